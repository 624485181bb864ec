/*
 * Shows saved bookmarks from a content provider in a RecyclerView and deletes one when its row is
 * swiped left. onCreateView builds the list and the swipe handler. onActivityCreated, which runs
 * after it, attaches the adapter and starts loader 0. onCreateLoader queries the URI stored under
 * the shortcut key in AppSettings, and onLoadFinished hands the cursor to the adapter through
 * setCursor. A swipe deletes through that same URI plus the row id, so any refresh of the list
 * comes from the loader, not from the swipe handler.
 */
package com.gn.codebase.droidfiles.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.adapter.BaseCursorAdapter;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.droidfiles.R;
import com.gn.codebase.droidfiles.adapter.ShortcutAdapter;

public class BookmarkFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private RecyclerView recyclerView;

    private BaseCursorAdapter adapter;


    public static BookmarkFragment newInstance(){
        return new BookmarkFragment();
    }

    /**
     * The loader argument is unused; swapCursor just puts the new cursor in the adapter.
     */
    public void setCursor(Loader<Cursor> loader,  Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor and shows nothing until onLoadFinished delivers one.
        // Stable ids matter because the swipe handler builds its delete URI from getItemId().
        adapter = new ShortcutAdapter(getActivity(), null, 0);
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);

        // Loader id 0 is this fragment's only loader, and initLoader reuses an existing loader
        // with that id instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The row id column is included so that the adapter can supply item ids for the delete
        // URI.
        String[] PROJECTION = {

                "_id",
                "name",
                "path"

        };

        String sortOrder =   "name ASC";
        // The query and the swipe delete read the URI from the same key, so both always address
        // the same table.
        String uri       =   AppSettings.store.getContentUris().getString( "CONTENT_URI_KEY_SHORTCUT" );

        return new CursorLoader(getActivity(), Uri.parse(uri), PROJECTION, null, null , sortOrder);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shortcut, container, false);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager( new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));


        // No drag flags (0) and only LEFT as a swipe flag, so rows can be swiped left but never
        // dragged or swiped right.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Returning false refuses every move, so the bookmark order is only the
                        // loader's name ASC sort.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                        String uri = AppSettings.store.getContentUris().getString( "CONTENT_URI_KEY_SHORTCUT" );
                        ContentResolver cr = BookmarkFragment.this.getActivity().getContentResolver();
                        // The row id is appended as a path segment; with id 7 the delete targets
                        // the stored URI followed by "/7".
                        cr.delete(  Uri.parse(uri + "/" + viewHolder.getItemId()) , null , null );

                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setCursor( loader, (Cursor) data );
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor when the loader is reset, so the list no longer reads from
        // it.
        adapter.changeCursor(null);
    }


}
