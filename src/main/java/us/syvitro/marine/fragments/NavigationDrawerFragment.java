/*
 * Holds the drawer's list and header and connects them to the host's DrawerLayout and action bar.
 * onCreateView binds the views and shows the empty header. The host must then call setUp, which
 * builds the rows, installs the adapter and, when possible, a toggle on the action bar's home
 * button. refresh and the header methods all write to views bound in onCreateView, so they need
 * that view to exist. The host activity must implement Callbacks, because a row tap casts it.
 */
package us.syvitro.marine.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.utils.ThemeProvider;

/**
 * The navigation drawer: a header with the playing track and the host's rows; a tapped row closes
 * the drawer and reaches {@link Callbacks#onNavigationItemSelected} with its 1-based number.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity. Row numbers start at 1, so the first row reports 1.
     */
    public interface Callbacks {
        void onNavigationItemSelected(int row);
    }

    /** The rows; null until setUp. */
    public BaseAdapter adapter;
    /**
     * Set by setUp. While it is null, isOpen returns false and close does nothing.
     */
    private DrawerLayout drawerLayout;
    /**
     * Stays null when the action bar is missing or already shows an up arrow. Every use checks for
     * null.
     */
    private ActionBarDrawerToggle drawerToggle;
    private ListView listView;
    private View header;
    private ImageView headerArt;
    private TextView headerTitle;
    private TextView headerArtist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView = (ListView) root.findViewById(R.id.drawer_list);
        listView.setOnItemClickListener(this);
        header = root.findViewById(R.id.drawer_header);
        headerArt = (ImageView) root.findViewById(R.id.drawer_header_art);
        headerTitle = (TextView) root.findViewById(R.id.drawer_header_title);
        headerArtist = (TextView) root.findViewById(R.id.drawer_header_artist);
        // Replaces whatever the layout shows with the app name and the default art until a track
        // is reported.
        clearHeader();
        // Before setUp the adapter is null, so this call only colours the header background.
        refresh();
        setHasOptionsMenu(true);
        return root;
    }

    /** One row per icon and title; without an up arrow in the action bar, its home button toggles the drawer. */
    public void setUp(DrawerLayout drawerLayout, int[] icons, String[] titles) {
        this.drawerLayout = drawerLayout;
        // icons must hold at least titles.length entries, read in step with titles.
        List<RowAdapter.Row> rows = new ArrayList<>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            rows.add(new RowAdapter.Row(icons[i], titles[i], null, false));
        }
        // Built with zero colours. The refresh below sets the theme's text and accent colours, and
        // every row takes the first tint since none sets secondColor.
        RowAdapter rowAdapter = new RowAdapter(getActivity(), 0, 0, 0);
        rowAdapter.setRows(rows);
        adapter = rowAdapter;
        listView.setAdapter(adapter);
        refresh();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The toggle is installed only when the host has not already turned on the up arrow, so
        // existing up navigation is left as it is.
        if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // Matches the indicator to whether the drawer is open at this moment.
            drawerToggle.syncState();
        }
    }

    public boolean isOpen() {
        // The fragment's root view is the view the DrawerLayout opens and closes, so it must be
        // the drawer view inside the host's DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(getView());
    }

    public void close() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(getView());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closes first, so the drawer starts closing before the host reacts. Position 0 reports
        // row 1.
        close();
        ((Callbacks) getActivity()).onNavigationItemSelected(position + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the toggle exists it handles the home button tap. Any other item falls through to
        // the default handling.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /** The playing track with the player's art; with useArtistImage that is the artist's, so the album's (artUri) is shown. */
    public void updateHeader(Bitmap art, String artUri, String title, String artist, boolean useArtistImage) {
        if (useArtistImage) {
            updateHeaderText(artUri, title, artist);
        } else {
            headerTitle.setText(title);
            headerArtist.setText(artist);
            headerArt.setImageBitmap(art);
        }
    }

    /** The playing track with the art artUri names, or the default art. */
    public void updateHeaderText(String artUri, String title, String artist) {
        headerTitle.setText(title);
        headerArtist.setText(artist);
        // Only a failed load sets an image in this code, the default art. The loaded and cleared
        // callbacks do nothing here.
        ArtworkLoader.with(getActivity()).load(headerArt, artUri, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(Bitmap loaded, Palette.Swatch swatch) {
            }

            @Override
            public void onArtworkFailed() {
                headerArt.setImageResource(R.drawable.default_artwork_small);
            }

            @Override
            public void onArtworkCleared() {
            }
        });
    }

    /** Nothing playing: the app name and the default art. */
    public void clearHeader() {
        headerTitle.setText(R.string.app_name);
        headerArtist.setText(null);
        headerArt.setImageResource(R.drawable.default_artwork_small);
    }

    /** Re-reads the theme: header in the primary colour, row icons in the accent colour. */
    public void refresh() {
        ThemeProvider theme = ThemeProvider.getInstance();
        header.setBackgroundColor(theme.getPrimaryColor());
        // The cast holds as long as adapter was set by setUp. Both icon tints get the accent
        // colour.
        if (adapter != null) {
            ((RowAdapter) adapter).setColors(theme.getTextColor(), theme.getAccentColor(), theme.getAccentColor());
        }
    }
}
