/*
 * Lists history rows from a content provider, newest first by time, in a swipeable RecyclerView.
 * onCreateView builds the list and a swipe handler; onActivityCreated then creates the adapter and
 * starts loader 0. The loader's cursor goes through updateCursor into the adapter. A right swipe
 * deletes the row whose id the adapter reports for that view.
 */
package com.gn.codebase.droidfiles.fragment;

import android.app.Activity;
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
import com.gn.codebase.droidfiles.adapter.HistoryAdapter;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private RecyclerView recyclerView;
    private BaseCursorAdapter adapter;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * An empty cursor makes the activity rebuild its options menu before the cursor is swapped
     * into the adapter.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {

        if (data.getCount() == 0) {
            getActivity().invalidateOptionsMenu();
        }

        adapter.swapCursor(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has set recyclerView, and with stable ids because
        // onSwiped uses getItemId as the row id.
        adapter = new HistoryAdapter(getActivity(), null, 0);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection includes "_id", the column that stable ids and row deletion depend on.
        final String projection[] = {"_id",
                "name",
                "path",
                "extension",
                "time"};

        String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
        return new CursorLoader(getActivity(), Uri.parse(contentUri), projection, null, null,
                "time DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shortcut, container, false);
        recyclerView = (RecyclerView) root.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ItemDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);

        // Only right swipes are handled, and onMove returns false, so rows cannot be dragged.
        ItemTouchHelper.SimpleCallback touchCallBack = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                String contentUri = AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_HISTORY");
                // Deletes one row by appending the item id to the history URI, e.g. contentUri +
                // "/42".
                getActivity().getContentResolver().delete(Uri.parse(contentUri + "/" + viewHolder.getItemId()), null, null);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallBack);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removing the cursor on reset stops the adapter from reading a cursor the loader has
        // released.
        adapter.changeCursor(null);
    }
}
