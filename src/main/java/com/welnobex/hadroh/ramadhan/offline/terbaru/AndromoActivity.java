package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the audio screens: the subclass supplies its layout through setContentView(), the base
// then installs the layout's toolbar as the action bar, with an Up button when a parent screen exists.
public abstract class AndromoActivity extends AppCompatActivity {

    // Decides whether one of the activity's parent screens can be reached for Up navigation.
    public static class ParentChecker {

        // True when a class name from getParentClassNamesArray() is an activity declared in this package.
        boolean isReachable(Activity activity, String style) {
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this package: try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    // Title of the action bar (the toolbar follows the activity title).
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // The screens inflate their own menu and return through here; the base adds no items.
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    // Hook for a delayed (re)load of the screen's content ad.
    public void onDelayedAdLoad() {
    }

    // Hook for the toolbar colours: background (-1 = none) and foreground.
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    // Calls setContentView(int) with the screen's layout, which must contain R.id.toolbar.
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
