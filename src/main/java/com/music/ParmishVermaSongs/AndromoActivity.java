package com.music.ParmishVermaSongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the toolbar, its title and colours, and the shared end of the
 * options menu
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the toolbar's colours are known, with its background and text colours
     */
    protected void onToolbarSwatchReady(int backgroundColorSwatch, int lightTextSwatch) {
    }

    /**
     * Called once the screen is shown, to load its ads
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.setContext(this);

        setContentView();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary),
                    ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarThemeId)));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The shared end of a screen's options menu
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent to go up to
     */
    public static class ParentResolver {
        /**
         * True when one of the activity's parent class names, other than the activity itself,
         * is an activity of this app
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}
