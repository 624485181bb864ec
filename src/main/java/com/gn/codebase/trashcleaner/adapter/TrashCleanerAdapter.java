/*
 * Adapts the cleaner's scan results into one flat RecyclerView list of group headers and, for
 * expanded groups, their child items. The scan feeds in groups through setGroupItems and
 * setGroupSize, and the ViewHolder click handlers call back into this adapter through
 * onItemChecked, setItemChecked, onItemSelected and onGroupClicked. Four shared structures must
 * stay in step: displayItems (what is on screen), childrenByGroup (every child per group),
 * checkedByGroup (the selected children per group) and groupSizes (selected bytes per group). Each
 * is keyed by the localized group title. Children can only be checked after setGroupItems has
 * created their group's checked list. The deep-cache header is expected at index 0 and the
 * big-file header in the last row.
 */
package com.gn.codebase.trashcleaner.adapter;

import com.gn.codebase.trashcleaner.R;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.storage.DrawableTinter;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.trashcleaner.activity.DeepCacheActivity;
import com.gn.codebase.trashcleaner.activity.LargeFileActivity;
import com.gn.codebase.trashcleaner.util.Comparators;
import com.gn.codebase.trashcleaner.view.SemiCircleTextView;
import com.gn.codebase.trashcleaner.whitelist.GroupHeader;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem;
import com.gn.codebase.trashcleaner.whitelist.model.AppCacheItem2;
import com.gn.codebase.trashcleaner.whitelist.model.BigFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;
import com.gn.codebase.trashcleaner.whitelist.model.EmptyFolderItem;
import com.gn.codebase.trashcleaner.whitelist.model.InternalCacheItem;
import com.gn.codebase.trashcleaner.whitelist.model.JunkItem;
import com.gn.codebase.trashcleaner.whitelist.model.LostDirItem;
import com.gn.codebase.trashcleaner.whitelist.model.PathEntry;
import com.gn.codebase.trashcleaner.whitelist.model.ResidualItem;
import com.gn.codebase.trashcleaner.whitelist.model.TempFileItem;
import com.gn.codebase.trashcleaner.whitelist.model.ThumbnailItem;
import com.gn.codebase.trashcleaner.whitelist.model.TrashBase;
import com.gn.codebase.trashcleaner.whitelist.model.TrashEntry;
import com.gn.file.codebase.preview.ThumbnailLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TrashCleanerAdapter extends BaseRecyclerAdapter implements ItemEventListener, ItemSelectionListener
{
    /**
     * The order of these six titles sets the order of the checkable headers built in the
     * constructor, the order of the array from getGroupSizes, and the order that
     * getSelectedPackages and rebuildList walk the groups. Each title, resolved to a string, is
     * the key used in childrenByGroup, checkedByGroup, groupsByName and groupSizes.
     */
    public int[] groupTitleIds = new int[]
            {
                    R.string.group_cache,
                    R.string.group_residual_junk,
                    R.string.group_temp,
                    R.string.group_ad_junk,
                    R.string.group_empty_folder,
                    R.string.group_redundant_apk,
            };

    private AdapterListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Flat list that the RecyclerView shows, with headers and children mixed. A child sits
     * directly after its own header only while that header is expanded, so positions change
     * whenever a group opens or closes.
     */
    private ArrayList<CleanItem> displayItems;
    /**
     * The deep-cache and big-file results are kept apart from childrenByGroup. Their groups never
     * expand in place; clicking their headers opens a separate screen instead.
     */
    private ArrayList<CleanItem> deepCacheItems;
    private ArrayList<CleanItem> largeFiles;
    /**
     * Every child of each checkable group. An entry appears only after setGroupItems delivers a
     * non-empty list, so a null value means that group is still scanning.
     */
    private HashMap<String, ArrayList<CleanItem>> childrenByGroup;
    /**
     * Selected children per group, always a subset of the matching childrenByGroup list. A header
     * checkbox shows as checked when the two lists have the same size.
     */
    private HashMap<String, ArrayList<CleanItem>> checkedByGroup;
    private HashMap<String, GroupHeader> groupsByName;
    /**
     * Selected bytes per checkable group. The constructor seeds all six keys with 0, so later
     * lookups and unboxing find a value. totalSize and getGroupSizes read from this map.
     */
    private ArrayMap<String, Long> groupSizes = new ArrayMap<String, Long>();
    /**
     * Off until enableSelection is called. While off, the header rows and their checkboxes are
     * bound as not clickable.
     */
    private boolean selectionEnabled;

    /**
     * A single span instance, colored with the accent color, that highlights the checked count in
     * a header title.
     */
    final ForegroundColorSpan sizeSpan;

    /**
     * Builds the initial header rows in a fixed layout. On API 23 and up the list holds 8 rows:
     * the deep-cache header at 0, the six checkable headers at 1 to 6, and the big-file header at
     * 7. Below API 23 it holds 7 rows and the checkable headers start at 0. No child rows exist
     * until data arrives.
     */
    public TrashCleanerAdapter(Context context, AdapterListener listener)
    {
        this.context = context;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
        displayItems = new ArrayList<CleanItem>();
        childrenByGroup = new HashMap<String, ArrayList<CleanItem>>();
        groupsByName = new HashMap<String, GroupHeader>();

        // viewType 2 selects CheckableGroupViewHolder in onCreateViewHolder. Only these six titles
        // get a groupSizes entry.
        for (int i = 0; i < groupTitleIds.length; i++)
        {
            GroupHeader groupHeader = new GroupHeader();
            groupHeader.viewType = 2;
            groupHeader.name = context.getString(groupTitleIds[i]);
            displayItems.add(groupHeader);
            groupsByName.put(groupHeader.name, groupHeader);
            groupSizes.put(groupHeader.name, 0L);
        }

        // The deep-cache group is added only on API 23 and up. Inserting it at index 0 is what
        // lets removeDeepCacheItems remove and refresh row 0 directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            GroupHeader groupHeader = new GroupHeader();
            groupHeader.viewType = 3;
            groupHeader.name = context.getString(R.string.group_deep_cache);
            displayItems.add(0, groupHeader);
            groupsByName.put(groupHeader.name, groupHeader);
        }

        // The big-file header (viewType 4) is appended after everything else. Child rows are
        // always inserted directly after their own header, which comes earlier, so this header
        // stays the last row. removeLargeFiles depends on that.
        GroupHeader groupHeader = new GroupHeader();
        groupHeader.viewType = 4;
        groupHeader.name = context.getString(R.string.group_big_file);
        displayItems.add(groupHeader);
        groupsByName.put(groupHeader.name, groupHeader);

        checkedByGroup = new HashMap<String, ArrayList<CleanItem>>();
        // The stable IDs come from getItemId, which returns each item's hashCode. This lets the
        // RecyclerView match rows across the notifyDataSetChanged calls made on every check
        // change.
        setHasStableIds(true);

        sizeSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme_trash_cleaner_accent));
    }

    /**
     * Expects a checkable header at groupPosition whose children are already loaded. Example: a
     * header at 2 with 4 children places them at rows 3 to 6, and the header's own position does
     * not change.
     */
    private void expandGroup(int groupPosition)
    {
        GroupHeader groupHeader = (GroupHeader) displayItems.get(groupPosition);
        ArrayList<CleanItem> items = childrenByGroup.get(groupHeader.name);
        displayItems.addAll(groupPosition + 1, items);
        notifyItemRangeInserted(groupPosition + 1, items.size());
    }

    /**
     * removeAll removes by equality from anywhere in displayItems. The notified range assumes the
     * children are the contiguous rows directly under the header, which expandGroup guarantees.
     */
    private void collapseGroup(int groupPosition)
    {
        GroupHeader groupHeader = (GroupHeader) displayItems.get(groupPosition);
        ArrayList<CleanItem> items = childrenByGroup.get(groupHeader.name);
        displayItems.removeAll(items);
        notifyItemRangeRemoved(groupPosition + 1, items.size());

        if (listener != null)
        {
            listener.onGroupCollapsed();
        }
    }

    /**
     * The confirmation dialog for whitelisting one child. The dialog theme comes from a stored
     * preference, with the trash-cleaner dialog style as the default. The position is captured
     * when the dialog opens and is used again when OK is pressed.
     */
    private void showAddToWhiteListDialog(final int position)
    {
        final CleanItem cleanItem = displayItems.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle));
        String msgStr;

        // Thumbnails and non-path items are named by their display name. Other JunkItem types are
        // named by their full path.
        if (!(cleanItem instanceof JunkItem) || cleanItem instanceof ThumbnailItem)
            msgStr = String.format(context.getString(R.string.dialog_add_to_white_list), cleanItem.name);
        else
            msgStr = String.format(context.getString(R.string.dialog_add_to_white_list_with_path), ((JunkItem) cleanItem).path);

        // App-cache entries show the app's own icon. Everything else goes through iconFor, which
        // gives null for any type other than residual and thumbnail, so the dialog then shows no
        // icon.
        builder.setIcon(cleanItem instanceof AppCacheItem ?
                IconLoader.getInstance(context.getApplicationContext()).loadIcon(((AppCacheItem) cleanItem).packageName) :
                iconFor(cleanItem))
                .setTitle(cleanItem.name)
                .setMessage(msgStr)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Each whitelisted type gets its own trash_group code, 0 through 5. The
                        // "package" column holds a package name for app-based items and a file
                        // path for file-based ones.
                        ContentValues values = new ContentValues();
                        values.put("name", cleanItem.name);

                        if (cleanItem instanceof AppCacheItem)
                        {
                            values.put("trash_group", 0);
                            values.put("package", ((AppCacheItem) cleanItem).packageName);
                        }
                        else if (cleanItem instanceof ResidualItem)
                        {
                            values.put("trash_group", 1);
                            values.put("package", ((ResidualItem) cleanItem).packageName);
                        }
                        else if (cleanItem instanceof ThumbnailItem)
                        {
                            values.put("trash_group", 2);
                            values.put("package", ((ThumbnailItem) cleanItem).path);
                        }
                        else if (cleanItem instanceof TempFileItem)
                        {
                            values.put("trash_group", 3);
                            values.put("package", ((TempFileItem) cleanItem).path);
                        }
                        else if (cleanItem instanceof PathEntry)
                        {
                            values.put("trash_group", 4);
                            values.put("package", ((PathEntry) cleanItem).path);
                        }
                        else if (cleanItem instanceof EmptyFolderItem)
                        {
                            values.put("trash_group", 5);
                            values.put("package", ((EmptyFolderItem) cleanItem).path);
                        }
                        else
                        {
                            // Any type not listed above, such as InternalCacheItem, closes the
                            // dialog without writing anything or changing the list.
                            return;
                        }

                        // The provider URI is read from the shared settings under a fixed key.
                        // Deleting the rows that match the same "package" value before inserting
                        // means a repeated whitelist replaces the entry instead of adding a second
                        // one.
                        Uri whitelistUri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER"));
                        context.getContentResolver().delete(whitelistUri,
                                "package=?",
                                new String[]{(String) values.get("package")});
                        context.getContentResolver().insert(whitelistUri, values);

                        // The row is removed from the list only after the provider writes. The
                        // listener is told afterward, so it sees the updated list.
                        removeWhiteListedItem(position);

                        if (listener != null)
                        {
                            listener.onWhiteListUpdated();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    /**
     * Removes the given paths from the big-file results and returns the bytes that remain in that
     * group. For each path, only the first matching item is removed, scanning from the end. Each
     * removed item's size is subtracted from the header. Example: a header of 900 bytes, minus
     * items of 200 and 100, returns 600.
     */
    public long removeLargeFiles(ArrayList<String> paths)
    {
        GroupHeader groupHeader = groupsByName.get(context.getString(R.string.group_big_file));

        for (int i = 0; i < paths.size(); i++)
        {
            String path = paths.get(i);

            for (int j = largeFiles.size() - 1; j >= 0; j--)
            {
                CleanItem cleanItem = largeFiles.get(j);

                if (((BigFileItem) cleanItem).path.equals(path))
                {
                    largeFiles.remove(j);
                    groupHeader.size -= cleanItem.size;
                    break;
                }
            }
        }

        // The big-file header is taken to be the last row, as the constructor and the insertion
        // rules keep it.
        int pos = displayItems.size() - 1;

        // When no large files remain, the header row itself goes away and 0 is returned. Otherwise
        // only the header is rebound to show the new count and size.
        if (largeFiles.size() == 0)
        {
            displayItems.remove(pos);
            groupsByName.remove(groupHeader);
            notifyItemRemoved(pos);
            return 0L;
        }
        else
        {
            notifyItemChanged(pos);
            return groupHeader.size;
        }
    }

    /**
     * Gives a fixed drawable only for residual and thumbnail items and null for any other type. It
     * is used as the dialog icon.
     */
    public Drawable iconFor(CleanItem item)
    {
        Drawable drawable = null;

        if (item instanceof ResidualItem)
        {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_app_residual);
        }
        else if (item instanceof ThumbnailItem)
        {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_gallery_cache);
        }

        return drawable;
    }

    /**
     * The row for one child item. Every interaction is passed to the adapter by adapter position.
     */
    static class ChildViewHolder extends RecyclerView.ViewHolder
    {
        private ItemEventListener listener;

        ImageView iconView;
        TextView titleView;
        SemiCircleTextView sizeView;
        TextView pathView;
        CheckBox checkBox;

        public ChildViewHolder(View itemView, TrashCleanerAdapter listener)
        {
            super(itemView);
            this.listener = listener;
            iconView = (ImageView) itemView.findViewById(R.id.list_item_trash_child_icon);
            titleView = (TextView) itemView.findViewById(R.id.list_item_trash_child_title);
            sizeView = (SemiCircleTextView) itemView.findViewById(R.id.list_item_trash_child_size);
            pathView = (TextView) itemView.findViewById(R.id.list_item_trash_child_path);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_trash_child_checkbox);
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition returns NO_POSITION while the holder is being removed or
                    // not yet laid out. The event is dropped then.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    CheckBox checkBox = ((CheckBox) v);
                    ChildViewHolder.this.listener.onItemChecked(getAdapterPosition(), checkBox.isChecked());
                }
            });

            // performClick toggles the checkbox and then runs its click listener. A tap anywhere
            // on the row therefore follows the same path as a tap on the box.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkBox.performClick();
                }
            });

            // A long press asks the adapter to offer whitelisting. Returning true consumes the
            // press, so the row's click does not also fire.
            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return false;
                    }

                    ChildViewHolder.this.listener.onItemSelected(getAdapterPosition());
                    return true;
                }
            });
        }
    }

    /**
     * Header row for the groups that open a separate screen (deep cache and large files). It has a
     * navigation arrow instead of a checkbox.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder
    {
        private ItemSelectionListener listener;

        TextView titleView;
        SemiCircleTextView sizeView;
        RelativeLayout controller;
        ImageView navIcon;
        ProgressWheel progressWheel;

        public GroupViewHolder(View itemView, TrashCleanerAdapter listener)
        {
            super(itemView);
            this.listener = listener;
            titleView = (TextView) itemView.findViewById(R.id.list_item_trash_group_title);
            sizeView = (SemiCircleTextView) itemView.findViewById(R.id.list_item_trash_group_size);
            controller = (RelativeLayout) itemView.findViewById(R.id.list_item_controller);
            navIcon = (ImageView) itemView.findViewById(R.id.list_item_trash_group_navi);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.list_item_trash_group_progress);

            // The arrow drawable is tinted with the accent color once, when the holder is created,
            // not on each bind.
            navIcon.setImageDrawable(DrawableTinter.tint(itemView.getContext(), R.drawable.ic_navigate_right, R.color.theme_trash_cleaner_accent));

            // The transition is set on the controller's parent so that showing and hiding the
            // controller and progress wheel animates. The CHANGE_DISAPPEARING type is turned off,
            // so the layout does not animate its bounds when those views disappear.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

            ((LinearLayout) controller.getParent()).setLayoutTransition(layoutTransition);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    GroupViewHolder.this.listener.onGroupClicked(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Same as the plain header but also looks up an icon view. That view is not set anywhere in
     * this adapter's binding.
     */
    static class DeepCacheViewHolder extends GroupViewHolder
    {
        ImageView iconView;

        public DeepCacheViewHolder(View view, TrashCleanerAdapter listener)
        {
            super(view, listener);
            iconView = (ImageView) view.findViewById(R.id.list_item_trash_group_icon);
        }
    }

    /**
     * A separate subclass so that onBindViewHolder can tell, by its type, that the big-file list
     * belongs to this row and not the deep-cache list.
     */
    static class BigFileViewHolder extends GroupViewHolder
    {
        public BigFileViewHolder(View view, TrashCleanerAdapter listener)
        {
            super(view, listener);
        }
    }

    /**
     * Header row for the six checkable groups. A tap on the row expands or collapses the group,
     * while the checkbox selects or clears all of the group's children.
     */
    static class CheckableGroupViewHolder extends RecyclerView.ViewHolder
    {
        private ItemSelectionListener listener;

        TextView titleView;
        SemiCircleTextView sizeView;
        RelativeLayout controller;
        CheckBox checkBox;
        ProgressWheel progressWheel;

        public CheckableGroupViewHolder(View itemView, TrashCleanerAdapter listener)
        {
            super(itemView);
            this.listener = listener;
            titleView = (TextView) itemView.findViewById(R.id.list_item_trash_group_title);
            sizeView = (SemiCircleTextView) itemView.findViewById(R.id.list_item_trash_group_size);
            controller = (RelativeLayout) itemView.findViewById(R.id.list_item_controller);
            checkBox = (CheckBox) itemView.findViewById(R.id.list_item_trash_group_checkbox);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.list_item_trash_group_progress);

            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

            ((LinearLayout) controller.getParent()).setLayoutTransition(layoutTransition);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    CheckableGroupViewHolder.this.listener.onGroupClicked(getAdapterPosition());
                }
            });

            // Enlarge the checkbox touch area once the layout is measured
            controller.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Rect rect = new Rect();
                    // The checkbox listener is attached inside the same posted runnable. It only
                    // starts working once that runnable has run after layout.
                    checkBox.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            {
                                return;
                            }

                            CheckBox checkBox = ((CheckBox) v);
                            CheckableGroupViewHolder.this.listener.setItemChecked(getAdapterPosition(), checkBox.isChecked());
                        }
                    });

                    // The hit rect is read after layout, so it has real bounds. Growing it by 200
                    // px on each side and 250 px above and below turns a 60×60 box into a 460×560
                    // touch target, which is handed to the parent through a TouchDelegate.
                    checkBox.getHitRect(rect);
                    rect.left -= 200;
                    rect.top -= 250;
                    rect.right += 200;
                    rect.bottom += 250;
                    TouchDelegate touchDelegate = new TouchDelegate(rect, checkBox);

                    if (checkBox.getParent() instanceof View)
                    {
                        ((View) checkBox.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });
        }
    }

    /**
     * Rebinds every row so the header rows and checkboxes pick up clickability from the new flag.
     */
    public void enableSelection()
    {
        selectionEnabled = true;
        notifyDataSetChanged();
    }

    /**
     * Called on a long press of a child. Lost-directory and trash entries are turned away first,
     * so they can never be whitelisted even if they also match a later type. Of the remaining
     * types, only those listed below open the dialog; any other type does nothing.
     */
    @Override
    public void onItemSelected(int position)
    {
        CleanItem cleanItem = displayItems.get(position);

        if ((cleanItem instanceof LostDirItem) || (cleanItem instanceof TrashEntry))
        {
            return;
        }

        else if (cleanItem instanceof AppCacheItem)
        {
            showAddToWhiteListDialog(position);
        }
        else if (cleanItem instanceof ResidualItem)
        {
            showAddToWhiteListDialog(position);
        }
        else if (cleanItem instanceof ThumbnailItem)
        {
            showAddToWhiteListDialog(position);
        }
        else if (cleanItem instanceof JunkItem)
        {
            showAddToWhiteListDialog(position);
        }
    }

    /**
     * Moves one child into or out of its group's checked list and adjusts that group's selected
     * bytes. The group is chosen from the item's runtime type. An item of no listed type is
     * ignored.
     */
    @Override
    public void onItemChecked(int position, boolean checked)
    {
        CleanItem cleanItem = displayItems.get(position);
        String groupKey;

        if (cleanItem instanceof PathEntry)
        {
            groupKey = context.getString(R.string.group_redundant_apk);
        }
        else if (cleanItem instanceof EmptyFolderItem)
        {
            groupKey = context.getString(R.string.group_empty_folder);
        }
        else if (cleanItem instanceof TrashEntry)
        {
            groupKey = context.getString(R.string.group_ad_junk);
        }
        else if ((cleanItem instanceof AppCacheItem) || (cleanItem instanceof InternalCacheItem))
        {
            groupKey = context.getString(R.string.group_cache);
        }
        else if ((cleanItem instanceof ResidualItem) || (cleanItem instanceof LostDirItem))
        {
            groupKey = context.getString(R.string.group_residual_junk);
        }
        else if ((cleanItem instanceof ThumbnailItem) || (cleanItem instanceof TempFileItem))
        {
            groupKey = context.getString(R.string.group_temp);
        }
        else
        {
            return;
        }

        // The list exists only if setGroupItems has already been called for this group.
        ArrayList<CleanItem> list = checkedByGroup.get(groupKey);

        if (checked)
        {
            // The contains check means checking an item that is already checked adds neither a
            // duplicate nor its size a second time. Example: a group at 0 bytes with a 4096-byte
            // item checked becomes 4096.
            if (!list.contains(cleanItem))
            {
                list.add(cleanItem);
                groupSizes.put(groupKey, groupSizes.get(groupKey) + cleanItem.size);
            }
        }
        else
        {
            list.remove(cleanItem);
            groupSizes.put(groupKey, groupSizes.get(groupKey) - cleanItem.size);
        }

        // A full refresh is used because both the child's row and its header's "(checked/total)"
        // title and checkbox change.
        notifyDataSetChanged();

        if (listener != null)
        {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void onItemClicked(int position)
    {
        // No action for this event
    }

    /**
     * Handles the header checkbox. Checking copies every child into the checked list and sets the
     * group's selected bytes to their sum. Example: children of 1000 and 2500 bytes give 3500.
     * Clearing empties the checked list, and the bytes fall to 0.
     */
    @Override
    public void setItemChecked(int position, boolean checked)
    {
        GroupHeader groupHeader = (GroupHeader) displayItems.get(position);
        String groupKey = groupHeader.name;
        long size = 0L;

        if (checked)
        {
            ArrayList<CleanItem> list = checkedByGroup.get(groupKey);
            ArrayList<CleanItem> items = childrenByGroup.get(groupKey);

            // The list is cleared before copying so that children that were already checked are
            // not added twice.
            list.clear();

            for (CleanItem cleanItem : items)
            {
                list.add(cleanItem);
                size += cleanItem.size;
            }
        }
        else
        {
            ArrayList<CleanItem> items = checkedByGroup.get(groupKey);
            items.clear();
        }

        groupSizes.put(groupKey, size);
        notifyDataSetChanged();

        if (listener != null)
        {
            listener.onSelectionChanged();
        }
    }

    /**
     * Records a group's total size on its header and rebinds that header. For the checkable groups
     * except redundant APKs, the same total also becomes the selected bytes. This matches
     * setGroupItems, which starts those groups fully checked.
     */
    public void setGroupSize(String groupTitle, long size)
    {
        GroupHeader groupHeader = groupsByName.get(groupTitle);
        groupHeader.size = size;
        notifyItemChanged(displayItems.indexOf(groupHeader));

        if (!groupTitle.equals(context.getString(R.string.group_big_file)) &&
                !groupTitle.equals(context.getString(R.string.group_deep_cache)) &&
                !groupTitle.equals(context.getString(R.string.group_redundant_apk)) &&
                !groupTitle.equals(context.getString(R.string.group_deep_cache)))
        {
            groupSizes.put(groupTitle, size);
        }
    }

    /**
     * Delivers a group's scan results. An empty result removes the header row and its lookup
     * entry. A non-empty result is stored, and the header is rebound so it switches from the
     * progress wheel to its checkbox or arrow.
     */
    public void setGroupItems(String groupTitle, ArrayList<CleanItem> items)
    {
        GroupHeader groupHeader = groupsByName.get(groupTitle);
        int position = displayItems.indexOf(groupHeader);

        if (items.size() == 0)
        {
            displayItems.remove(groupHeader);
            groupsByName.remove(groupTitle);
            notifyItemRemoved(position);

            return;
        }
        else
        {
            // Big-file and deep-cache results are kept only in their own fields, and no checked
            // list is made for them.
            if (groupTitle.equals(context.getString(R.string.group_big_file)))
            {
                largeFiles = items;
            }
            else if (groupTitle.equals(context.getString(R.string.group_deep_cache)))
            {
                deepCacheItems = items;
            }
            else
            {
                childrenByGroup.put(groupTitle, items);
                ArrayList<CleanItem> checkedItems = new ArrayList<CleanItem>();

                // Every checkable group except redundant APKs starts with all its children
                // selected. The redundant-APK group starts with nothing selected.
                if (groupTitle.equals(context.getString(R.string.group_cache)) ||
                        groupTitle.equals(context.getString(R.string.group_residual_junk)) ||
                        groupTitle.equals(context.getString(R.string.group_ad_junk)) ||
                        groupTitle.equals(context.getString(R.string.group_temp)) ||
                        groupTitle.equals(context.getString(R.string.group_empty_folder)))
                {
                    for (CleanItem item : items)
                    {
                        checkedItems.add(item);
                    }
                }

                checkedByGroup.put(groupTitle, checkedItems);
            }

            notifyItemChanged(position);
        }
    }

    /**
     * Adds up the selected bytes of the six checkable groups. Only those keys are ever put into
     * groupSizes, so large files and deep cache are never counted.
     */
    public long totalSize()
    {
        long size = 0;

        for (Long value : groupSizes.values())
        {
            size += value;
        }

        return size;
    }

    /**
     * Works like removeLargeFiles, for the deep-cache group, matching items by package name. The
     * header is assumed to be row 0, where the constructor placed it.
     */
    public long removeDeepCacheItems(ArrayList<String> packageNames)
    {
        GroupHeader groupHeader = groupsByName.get(context.getString(R.string.group_deep_cache));

        for (int i = 0; i < packageNames.size(); i++)
        {
            String packageName = packageNames.get(i);

            for (int j = deepCacheItems.size() - 1; j >= 0; j--)
            {
                CleanItem cleanItem = deepCacheItems.get(j);

                if (((AppCacheItem2) cleanItem).packageName.equals(packageName))
                {
                    deepCacheItems.remove(j);
                    groupHeader.size -= cleanItem.size;
                    break;
                }
            }
        }

        if (deepCacheItems.size() == 0)
        {
            displayItems.remove(0);
            groupsByName.remove(groupHeader);
            notifyItemRemoved(0);

            return 0L;
        }
        else
        {
            notifyItemChanged(0);
            return groupHeader.size;
        }
    }

    /**
     * Handles a header tap. Big-file and deep-cache headers open their own screens. Checkable
     * headers toggle open or closed, and only once their children have loaded.
     */
    @Override
    public void onGroupClicked(int position)
    {
        if (! (displayItems.get(position) instanceof GroupHeader))
            return;

        if (displayItems.get(position).viewType == 4)
        {
            // The context is cast to an Activity, so this adapter has to be created with an
            // Activity context for these headers to work.
            Activity activity = (Activity) context;

            Intent intent = new Intent(activity, LargeFileActivity.class);
            String[] largeFilesPaths = new String[largeFiles.size()];

            for (int i = 0; i < largeFiles.size(); i++)
            {
                largeFilesPaths[i] = ((BigFileItem) largeFiles.get(i)).path;
            }

            intent.putExtra("SCANNED_LARGE_FILES_PATHS", largeFilesPaths);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_right_in, R.anim.slide_left_out);
            // Activity.RESULT_FIRST_USER is used as the request code for the large-file screen,
            // while the deep-cache screen below uses 0. The caller's result handling can tell the
            // two screens apart by these codes.
            ActivityCompat.startActivityForResult(activity, intent, Activity.RESULT_FIRST_USER, options.toBundle());

            return;
        }
        else if (displayItems.get(position).viewType == 3)
        {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, DeepCacheActivity.class);

            // Three parallel arrays carry the deep-cache items, so index i in each describes the
            // same package. Sizes are sent as decimal strings.
            String[] packageNames = new String[deepCacheItems.size()];
            String[] packageLabels = new String[deepCacheItems.size()];
            String[] packageSizes = new String[deepCacheItems.size()];

            for (int i = 0; i < deepCacheItems.size(); i++)
            {
                packageNames[i] = ((AppCacheItem2) deepCacheItems.get(i)).packageName;
                packageLabels[i] = ((AppCacheItem2) deepCacheItems.get(i)).name;
                packageSizes[i] = ((AppCacheItem2) deepCacheItems.get(i)).size + "";
            }

            intent.putExtra("SCANNED_DEEP_CACHE_PACKAGES", packageNames);
            intent.putExtra("SCANNED_DEEP_CACHE_NAMES", packageLabels);
            intent.putExtra("SCANNED_DEEP_CACHE_SIZES", packageSizes);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_right_in, R.anim.slide_left_out);
            ActivityCompat.startActivityForResult(activity, intent, 0, options.toBundle());

            return;
        }

        GroupHeader groupHeader = (GroupHeader) displayItems.get(position);
        ArrayList<CleanItem> items = childrenByGroup.get(groupHeader.name);

        // The children are still null while the group is scanning, so a tap then does nothing.
        if (items == null)
        {
            return;
        }

        groupHeader.expanded = !groupHeader.expanded;

        if (groupHeader.expanded)
        {
            expandGroup(position);
        }
        else
        {
            collapseGroup(position);
        }
    }

    /**
     * Removes a child that has just been whitelisted from the list and from the group's
     * bookkeeping. Only the listed types have a group here, and any other type leaves everything
     * unchanged.
     */
    public void removeWhiteListedItem(int position)
    {
        CleanItem cleanItem = displayItems.get(position);
        String groupKey;

        if (cleanItem instanceof AppCacheItem)
        {
            groupKey = context.getString(R.string.group_cache);
        }
        else if (cleanItem instanceof ResidualItem)
        {
            groupKey = context.getString(R.string.group_residual_junk);
        }
        else if (cleanItem instanceof ThumbnailItem || cleanItem instanceof TempFileItem)
        {
            groupKey = context.getString(R.string.group_temp);
        }
        else if (cleanItem instanceof PathEntry)
        {
            groupKey = context.getString(R.string.group_redundant_apk);
        }
        else if (cleanItem instanceof EmptyFolderItem)
        {
            groupKey = context.getString(R.string.group_empty_folder);
        }
        else
        {
            return;
        }

        displayItems.remove(position);
        notifyItemRemoved(position);

        ArrayList<CleanItem> items = childrenByGroup.get(groupKey);
        items.remove(cleanItem);

        ArrayList<CleanItem> checkedItems = checkedByGroup.get(groupKey);
        boolean wasChecked = checkedItems.remove(cleanItem);

        // If this was the group's last child, it was sitting directly under its header, so the
        // header is at position - 1 and is removed as well.
        if (items.size() == 0)
        {
            childrenByGroup.remove(groupKey);
            checkedItems.remove(groupKey);
            groupsByName.remove(groupKey);
            displayItems.remove(position - 1);
            notifyItemRemoved(position - 1);
        }
        else
        {
            // Otherwise the header's total shrinks by the item's size, and the header is rebound
            // to show the new total.
            GroupHeader groupHeader = groupsByName.get(groupKey);
            groupHeader.size -= cleanItem.size;
            notifyItemChanged(displayItems.indexOf(groupHeader));
        }

        // Only a checked item's size is part of the selected total.
        long newSize = groupSizes.get(groupKey) - (wasChecked ? cleanItem.size : 0L);
        groupSizes.put(groupKey, newSize >= 0L ? newSize : 0L);
    }

    public boolean isInternalCacheSelected()
    {
        // On API 23 and up this always reports false, whatever is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return false;
        }

        boolean value = false;
        ArrayList<CleanItem> items = checkedByGroup.get(context.getString(R.string.group_cache));

        if (items == null)
        {
            return false;
        }

        for (CleanItem item : items)
        {
            if (item instanceof InternalCacheItem)
            {
                value = true;
                break;
            }
        }

        return value;
    }

    /**
     * Selected bytes for the six checkable groups, in the order of groupTitleIds. Each key is
     * seeded in the constructor, so the unboxing always finds a value.
     */
    public long[] getGroupSizes()
    {
        return new long[]
                {
                        groupSizes.get(context.getString(R.string.group_cache)),
                        groupSizes.get(context.getString(R.string.group_residual_junk)),
                        groupSizes.get(context.getString(R.string.group_ad_junk)),
                        groupSizes.get(context.getString(R.string.group_temp)),
                        groupSizes.get(context.getString(R.string.group_empty_folder)),
                        groupSizes.get(context.getString(R.string.group_redundant_apk))
                };
    }

    /**
     * Collects the file paths to delete from every checked child, walking the groups in
     * groupTitleIds order. A group that never received results is skipped.
     */
    public ArrayList<String> getSelectedPackages()
    {
        ArrayList<String> packages = new ArrayList<String>();

        for (int i = 0; i < groupTitleIds.length; i++)
        {
            String groupTitle = context.getString(groupTitleIds[i]);
            ArrayList<CleanItem> items = checkedByGroup.get(groupTitle);

            if (items == null)
                continue;

            for (CleanItem cleanItem : items)
            {
                // A TrashBase adds all of its paths, and a JunkItem adds its single path. A
                // checked item of neither type adds nothing.
                if (cleanItem instanceof TrashBase)
                {
                    packages.addAll(((TrashBase) cleanItem).paths);
                }
                else if (cleanItem instanceof JunkItem)
                {
                    packages.add(((JunkItem) cleanItem).path);
                }
            }
        }

        return packages;
    }

    /**
     * Replaces the list with only the checked children, sorted within each group and placed in
     * group order, with no header rows. Clearing childrenByGroup and groupsByName means header
     * taps and header lookups find nothing after this. checkedByGroup is kept so that the child
     * rows still bind as checked.
     */
    public void rebuildList()
    {
        displayItems.clear();

        for (int i = 0; i < groupTitleIds.length; i++)
        {
            String groupTitle = context.getString(groupTitleIds[i]);
            ArrayList<CleanItem> items = checkedByGroup.get(groupTitle);

            if (items != null && items.size() > 0)
            {
                Collections.sort(items, Comparators.newFileComparator());
                displayItems.addAll(items);
            }
        }

        childrenByGroup.clear();
        groupsByName.clear();
        notifyDataSetChanged();
    }

    /**
     * Uses the old length so that the removal animation covers every row that was on screen.
     */
    public void clearItems()
    {
        int length = displayItems.size();
        displayItems.clear();
        notifyItemRangeRemoved(0, length);
    }

    /*****************************************************************
     * Adapter implementation
     ****************************************************************/
    @Override
    public int getItemCount()
    {
        if (displayItems == null)
            return 0;

        return displayItems.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The row ID is the item's hashCode, so two items with equal hash codes would share an ID.
        return displayItems.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Headers carry viewType 2, 3 or 4. Any other value a child carries gets the child layout
        // in onCreateViewHolder.
        return displayItems.get(position).viewType;
    }

    public ArrayList<CleanItem> getLargeFiles()
    {
        return largeFiles;
    }

    public ArrayList<CleanItem> getDeepCacheItems()
    {
        return deepCacheItems;
    }

    /**
     * Binds one of four row kinds, chosen by holder type. A header with no loaded data shows a
     * scanning state, a header with data shows counts and selection, and a child shows its icon,
     * name, size and checked state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof CheckableGroupViewHolder)
        {
            // Header rows respond to taps only once selection has been enabled.
            holder.itemView.setClickable(selectionEnabled);

            CheckableGroupViewHolder groupViewHolder = (CheckableGroupViewHolder) holder;
            groupViewHolder.controller.setEnabled(selectionEnabled);
            groupViewHolder.checkBox.setClickable(selectionEnabled);

            String groupName = displayItems.get(position).name;
            ArrayList<CleanItem> items = childrenByGroup.get(groupName);

            // Children loaded: the checkbox is checked when every child is selected, and the title
            // shows "(checked/total)".
            if (items != null)
            {
                if (checkedByGroup.get(groupName).size() == items.size())
                    groupViewHolder.checkBox.setChecked(true);
                else
                    groupViewHolder.checkBox.setChecked(false);

                groupViewHolder.checkBox.setVisibility(View.VISIBLE);
                groupViewHolder.progressWheel.setVisibility(View.GONE);
                groupViewHolder.controller.setVisibility(View.VISIBLE);

                int checkedCount = checkedByGroup.get(displayItems.get(position).name).size();
                String text = groupName + " (" + checkedCount + "/" + items.size() + ")";

                if (checkedByGroup.get(displayItems.get(position).name).size() > 0)
                {
                    SpannableString span = new SpannableString(text);

                    // The span covers only the checked count. Example: for the title "Cache" with
                    // 3 of 5 checked, the text is "Cache (3/5)" and the span runs from index 7 to
                    // 8, which colors just the "3".
                    span.setSpan(sizeSpan, groupName.length() + 2,
                            groupName.length() + 2 + ("" + checkedCount).length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    groupViewHolder.titleView.setText(span);
                }
                else
                {
                    groupViewHolder.titleView.setText(text);
                }
            }
            else
            {
                // Still scanning: the progress wheel is shown and the checkbox is hidden. The
                // controller is hidden once a partial size has arrived, so the size text has room.
                GroupHeader groupHeader = groupsByName.get(groupName);
                groupViewHolder.controller.setVisibility(groupHeader.size > 0L ? View.GONE : View.VISIBLE);
                groupViewHolder.progressWheel.setVisibility(View.VISIBLE);
                groupViewHolder.checkBox.setVisibility(View.GONE);
                groupViewHolder.titleView.setText(groupName);
            }

            // A size of zero hides the size label instead of showing "0".
            if (displayItems.get(position).size > 0L)
            {
                groupViewHolder.sizeView.setVisibility(View.VISIBLE);
                groupViewHolder.sizeView.setText(FileSizeFormatter.formatBytes(displayItems.get(position).size));
            }
            else
            {
                groupViewHolder.sizeView.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof BigFileViewHolder || holder instanceof DeepCacheViewHolder)
        {
            String groupName = displayItems.get(position).name;
            holder.itemView.setClickable(selectionEnabled);

            // The holder type decides which separate result list the row counts. A null list means
            // that scan has not finished.
            ArrayList<CleanItem> items = holder instanceof BigFileViewHolder ? largeFiles : deepCacheItems;

            if (items != null)
            {
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                groupViewHolder.navIcon.setVisibility(View.VISIBLE);
                groupViewHolder.progressWheel.setVisibility(View.GONE);
                groupViewHolder.controller.setVisibility(View.VISIBLE);
                groupViewHolder.titleView.setText(groupName + " (" + items.size() + ")");
            }
            else
            {
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                GroupHeader groupHeader = groupsByName.get(groupName);
                groupViewHolder.controller.setVisibility(groupHeader.size > 0L ? View.GONE : View.VISIBLE);
                groupViewHolder.titleView.setText(groupName);
            }

            if (displayItems.get(position).size > 0L)
            {
                ((GroupViewHolder) holder).sizeView.setVisibility(View.VISIBLE);
                ((GroupViewHolder) holder).sizeView.setText(FileSizeFormatter.formatBytes(displayItems.get(position).size));
            }
            else
            {
                ((GroupViewHolder) holder).sizeView.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof ChildViewHolder)
        {
            CleanItem cleanItem = displayItems.get(position);
            ChildViewHolder childViewHolder = (ChildViewHolder) holder;

            // Holders are recycled, so the icon alpha is reset here in case another use of the
            // holder changed it.
            childViewHolder.iconView.setAlpha(1f);

            String groupKey = "";

            if ((cleanItem instanceof PathEntry) || (cleanItem instanceof EmptyFolderItem))
            {
                if (cleanItem instanceof PathEntry)
                {
                    groupKey = context.getString(R.string.group_redundant_apk);
                }
                else if (cleanItem instanceof EmptyFolderItem)
                {
                    groupKey = context.getString(R.string.group_empty_folder);
                }

                String path = ((JunkItem) cleanItem).path;
                ThumbnailLoader.getInstance(context.getApplicationContext()).display(path, childViewHolder.iconView);
                childViewHolder.pathView.setVisibility(View.VISIBLE);
                childViewHolder.pathView.setText(path);
            }
            else
            {
                // The path text is cleared as well as hidden, so a recycled holder does not keep
                // an earlier item's path.
                childViewHolder.pathView.setVisibility(View.GONE);
                childViewHolder.pathView.setText("");

                if (cleanItem instanceof AppCacheItem)
                {
                    groupKey = context.getString(R.string.group_cache);
                    IconLoader.getInstance(context.getApplicationContext()).loadIcon(((AppCacheItem) cleanItem).packageName, childViewHolder.iconView);
                }
                else if (cleanItem instanceof InternalCacheItem)
                {
                    groupKey = context.getString(R.string.group_cache);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_cache);
                }
                else if (cleanItem instanceof ResidualItem)
                {
                    groupKey = context.getString(R.string.group_residual_junk);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_app_residual);
                }
                else if (cleanItem instanceof LostDirItem)
                {
                    groupKey = context.getString(R.string.group_residual_junk);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_broken);
                }
                else if (cleanItem instanceof TrashEntry)
                {
                    groupKey = context.getString(R.string.group_ad_junk);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_adjunk);
                }
                else if (cleanItem instanceof ThumbnailItem)
                {
                    groupKey = context.getString(R.string.group_temp);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_gallery_cache);
                }
                else if (cleanItem instanceof TempFileItem)
                {
                    groupKey = context.getString(R.string.group_temp);
                    childViewHolder.iconView.setImageResource(R.drawable.ic_temp);
                }
                else
                {
                    childViewHolder.iconView.setImageResource(R.drawable.ic_file);
                }
            }

            // The checked state is looked up in the checked list of the group chosen above, so a
            // recycled checkbox always shows this item's own state.
            if (checkedByGroup.get(groupKey).contains(cleanItem))
                childViewHolder.checkBox.setChecked(true);
            else
                childViewHolder.checkBox.setChecked(false);

            childViewHolder.titleView.setText(displayItems.get(position).name);
            childViewHolder.sizeView.setText(FileSizeFormatter.formatBytes(displayItems.get(position).size));
        }
    }

    /**
     * Chooses the layout from the view type. viewType 2 is a checkable header, 3 is the deep-cache
     * header and 4 is the big-file header. Every other value becomes a child row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if (viewType == 2)
            return new CheckableGroupViewHolder(inflater.inflate(R.layout.layout_list_item_trash_parent, viewGroup, false), this);
        else if (viewType == 3)
            return new DeepCacheViewHolder(inflater.inflate(R.layout.layout_list_item_trash_parent_deep_cache, viewGroup, false), this);
        else if (viewType == 4)
            return new BigFileViewHolder(inflater.inflate(R.layout.layout_list_item_trash_parent_bigfile, viewGroup, false), this);

        return new ChildViewHolder(inflater.inflate(R.layout.layout_list_item_trash_child, viewGroup, false), this);
    }
}
