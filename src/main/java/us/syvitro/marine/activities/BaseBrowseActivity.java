package us.syvitro.marine.activities;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.ThemeProvider;

/** Base of the browse screens: the player panel, the drawer, and an action bar that fades in over the list header. */
public abstract class BaseBrowseActivity extends PlayQueueActivity {
    private ColorDrawable actionBarBackground;

    /** One drawer row per onNavigationItemSelected case 1 to 12, in order. */
    protected void initDrawer() {
        setUpNavigationDrawer(new int[]{R.drawable.ic_drawer_library, R.drawable.ic_headset_white_24dp,
                        R.drawable.ic_drawer_library, R.drawable.ic_audiotrack_white_24dp, R.drawable.ic_settings_light,
                        R.drawable.equalizer_light, R.drawable.ic_menu_star, R.drawable.ic_timer_white,
                        R.drawable.ic_share_white, R.drawable.ic_menu_star, R.drawable.ic_more_white_24dp,
                        R.drawable.ic_menu_help},
                getResources().getStringArray(R.array.browse_drawer_array));
    }

    /** Up navigation and a theme-colour background whose alpha setActionBarAlpha drives; starts transparent. */
    protected void styleActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBarBackground = new ColorDrawable(ThemeProvider.getInstance().getPrimaryColor());
        actionBarBackground.setAlpha(0);
        actionBar.setBackgroundDrawable(actionBarBackground);
    }

    /** Opacity (0 to 255) of the action bar background set by styleActionBar. */
    protected void setActionBarAlpha(int alpha) {
        if (actionBarBackground != null) {
            actionBarBackground.setAlpha(alpha);
        }
    }

    /** The song list (recyclerview_items) gets a fixed size and row dividers. */
    protected void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }
}
