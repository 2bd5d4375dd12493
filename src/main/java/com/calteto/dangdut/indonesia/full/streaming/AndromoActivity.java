/*
 * Base for the app's screens. onCreate lets the subclass build its layout through setContentView,
 * runs the onDelayedAdLoad hook, and shows the Up arrow only when isParentReachable says so.
 * Pressing Up starts the first usable parent from getParentClassNamesArray and finishes this
 * screen. The other hooks return neutral defaults for subclasses to override.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content, its action bar and Up navigation to
 * the parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be reached from it.
     */
    public static class ParentChecker {
        /**
         * True when findParentClassName yields a listed parent that is not the activity itself and
         * that the package manager can resolve.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.findParentClassName() != null;
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gates both the Up arrow in onCreate and the Home handling in onOptionsItemSelected; with the
     * default false, Home goes to the superclass.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before getSupportActionBar, so a toolbar the subclass
        // installs here is the bar that gets the Up flag.
        setContentView();
        onDelayedAdLoad();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, findParentClassName());
            // With CLEAR_TOP and SINGLE_TOP, a running parent is brought back with the screens
            // above it removed instead of a second copy being stacked; finish() then drops this
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the first parent class name that is not this activity and that this app holds, or null
     */
    private String findParentClassName() {
        String[] names = getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++) {
            // Skipping the activity's own class keeps a list that names it from leading back to
            // itself. resolveActivity must find the class in this app; for names {Main, Self} seen
            // from Self, Main is returned if it resolves, else null.
            if (!names[i].equals(getClass().getName())
                    && getPackageManager().resolveActivity(new Intent().setClassName(this, names[i]), 0) != null) {
                return names[i];
            }
        }
        return null;
    }
}
