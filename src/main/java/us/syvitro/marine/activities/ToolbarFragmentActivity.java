package us.syvitro.marine.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;

/**
 * A screen that is one fragment under the toolbar (with up navigation). Subclasses name the
 * fragment in {@link #createFragment()}.
 */
public abstract class ToolbarFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    /** Colours the toolbar and the status bar. */
    public void setThemeColor(int color) {
        updateToolbarColor(color);
        updateStatusBarColor(color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
