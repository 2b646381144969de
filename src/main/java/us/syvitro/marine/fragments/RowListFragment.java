/*
 * Shared base for lists that load data through a loader and show it as RowAdapter rows. onCreate
 * registers a broadcast receiver that restarts loader 0. onCreateView builds the adapter and the
 * list, and onActivityCreated starts loader 0. Each result passes through the subclass's toRows
 * into the adapter. Subclasses supply the loader, toRows and tap handling, and may override
 * emptyText and reloadActions.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.service.MusicService;
import us.syvitro.utils.ThemeProvider;

/** A list of {@link RowAdapter} rows from a loader that reruns on MusicService.REFRESH and {@link #reloadActions()}. */
abstract class RowListFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T>,
        AdapterView.OnItemClickListener {
    /**
     * Null until onCreateView. applyColors checks for that.
     */
    RowAdapter adapter;
    private BroadcastReceiver reloadReceiver;

    /** Rows for the data; the subclass keeps what taps need. */
    abstract List<RowAdapter.Row> toRows(T data);

    /** Text shown while the list is empty; 0 for lists that are never empty. */
    int emptyText() {
        return 0;
    }

    /** Broadcast actions besides the library refresh that reload the list. */
    String[] reloadActions() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restarting drops any running or finished load for id 0 and runs a new one.
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getLoaderManager().restartLoader(0, null, RowListFragment.this);
            }
        };
        IntentFilter filter = new IntentFilter(MusicService.REFRESH);
        // reloadActions is called here, in onCreate, so an override must not depend on fields set
        // later.
        for (String action : reloadActions()) {
            filter.addAction(action);
        }
        // Registered on the activity and unregistered in onDestroy. The two calls must stay
        // paired, or the receiver leaks or unregisterReceiver throws.
        getActivity().registerReceiver(reloadReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        ThemeProvider theme = ThemeProvider.getInstance();
        // Icons take the primary colour, and rows marked secondColor take the accent colour.
        adapter = new RowAdapter(getActivity(), theme.getTextColor(), theme.getPrimaryColor(), theme.getAccentColor());
        ListView list = (ListView) root.findViewById(R.id.list);
        TextView empty = (TextView) root.findViewById(R.id.list_empty);
        // Without a message no empty view is attached, so an empty list shows no text.
        if (emptyText() != 0) {
            empty.setText(emptyText());
            empty.setTextColor(theme.getTextColor());
            list.setEmptyView(empty);
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 if there is one and delivers its last
        // result, instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        // toRows runs first, so the subclass stores the data that taps index before the rows
        // appear.
        adapter.setRows(toRows(data));
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
        adapter.setRows(new ArrayList<RowAdapter.Row>());
    }

    /** Re-reads the text and primary colours; the second icon colour is given. */
    void applyColors(int accentColor) {
        ThemeProvider theme = ThemeProvider.getInstance();
        if (adapter != null) {
            adapter.setColors(theme.getTextColor(), theme.getPrimaryColor(), accentColor);
        }
    }

    /** Loads off the main thread whenever started. */
    abstract static class QueryLoader<D> extends AsyncTaskLoader<D> {
        QueryLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh load every time the loader starts, so no earlier result is reused.
            forceLoad();
        }
    }
}
