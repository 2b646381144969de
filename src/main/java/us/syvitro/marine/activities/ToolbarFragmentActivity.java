/*
 * Base for screens that show one fragment, supplied by createFragment, under a toolbar with an up
 * arrow; the fragment is added only on first creation, and setThemeColor recolours the toolbar and
 * status bar together.
 */
package us.syvitro.marine.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;

/** One fragment, from {@link #createFragment()}, under the toolbar with up navigation. */
public abstract class ToolbarFragmentActivity extends BaseActivity {

    /**
     * Called only on first creation, not when the activity is restored.
     */
    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    public void setThemeColor(int color) {
        updateToolbarColor(color);
        updateStatusBarColor(color);
    }
}
