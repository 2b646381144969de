package us.syvitro.marine.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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
 * The navigation drawer: a header with the playing track's art, title and artist, and the rows
 * the host passes to {@link #setUp}. A tapped row closes the drawer and reaches the host's
 * {@link Callbacks#onNavigationItemSelected} with its 1-based number.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** The host activity hears of tapped rows. */
    public interface Callbacks {
        /** row is the 1-based position of the tapped row. */
        void onNavigationItemSelected(int row);
    }

    /** The rows' adapter; null until setUp. */
    public BaseAdapter adapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView listView;
    private ImageView headerBackground;
    private ImageView headerArt;
    private TextView headerTitle;
    private TextView headerArtist;
    /** Whether the header background shows an image rather than the theme colour. */
    private boolean headerHasImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView = (ListView) root.findViewById(R.id.drawer_list);
        listView.setOnItemClickListener(this);
        headerBackground = (ImageView) root.findViewById(R.id.drawer_header_bg);
        headerArt = (ImageView) root.findViewById(R.id.drawer_header_art);
        headerTitle = (TextView) root.findViewById(R.id.drawer_header_title);
        headerArtist = (TextView) root.findViewById(R.id.drawer_header_artist);
        clearHeader();
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Puts the drawer into the layout's DrawerLayout with one row per icon and title. When the
     * action bar shows no up arrow, its home button becomes the drawer toggle.
     */
    public void setUp(DrawerLayout drawerLayout, int[] icons, String[] titles) {
        this.drawerLayout = drawerLayout;
        ThemeProvider theme = ThemeProvider.getInstance();
        RowAdapter rowAdapter = new RowAdapter(getActivity(), theme.getTextColor(), theme.getAccentColor(), theme.getAccentColor());
        List<RowAdapter.Row> rows = new ArrayList<>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            rows.add(new RowAdapter.Row(icons[i], titles[i], null, false));
        }
        rowAdapter.setRows(rows);
        adapter = rowAdapter;
        listView.setAdapter(adapter);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
    }

    public boolean isOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(getView());
    }

    public void close() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(getView());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        close();
        ((Callbacks) getActivity()).onNavigationItemSelected(position + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Shows the playing track. art is the player's image: the artist's when useArtistImage,
     * else the album's; artUri names the other one, which the header loads beside it.
     */
    public void updateHeader(Bitmap art, String artUri, String title, String artist, boolean useArtistImage) {
        headerTitle.setText(title);
        headerArtist.setText(artist);
        if (useArtistImage) {
            headerArt.setImageBitmap(art);
            loadInto(headerBackground, artUri, true);
        } else {
            headerBackground.setImageBitmap(art);
            headerHasImage = true;
            loadInto(headerArt, artUri, false);
        }
    }

    /** Shows the playing track when its art could not be loaded: the theme colour and artUri's image. */
    public void updateHeaderText(String artUri, String title, String artist) {
        headerTitle.setText(title);
        headerArtist.setText(artist);
        showThemeBackground();
        loadInto(headerArt, artUri, false);
    }

    /** Nothing playing: the app name on the theme colour. */
    public void clearHeader() {
        headerTitle.setText(R.string.app_name);
        headerArtist.setText(null);
        headerArt.setImageResource(R.drawable.default_artwork_small);
        showThemeBackground();
    }

    /** Re-reads the theme: row colours and the header background colour. */
    public void refresh() {
        ThemeProvider theme = ThemeProvider.getInstance();
        if (adapter != null) {
            ((RowAdapter) adapter).setColors(theme.getTextColor(), theme.getAccentColor(), theme.getAccentColor());
        }
        if (!headerHasImage) {
            showThemeBackground();
        }
    }

    private void showThemeBackground() {
        headerHasImage = false;
        headerBackground.setImageDrawable(new ColorDrawable(ThemeProvider.getInstance().getPrimaryColor()));
    }

    /** Loads the key's image into the view; the background keeps the theme colour and the icon the default art when none is found. */
    private void loadInto(final ImageView view, String key, final boolean background) {
        ArtworkLoader.with(getActivity()).load(view, key, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(Bitmap loaded, Palette.Swatch swatch) {
                if (background) {
                    headerHasImage = true;
                }
            }

            @Override
            public void onArtworkFailed() {
                if (background) {
                    showThemeBackground();
                } else {
                    view.setImageResource(R.drawable.default_artwork_small);
                }
            }

            @Override
            public void onArtworkCleared() {
            }
        });
    }
}
