package com.brameto.lagugeishaoffline;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate calls the setContentView() hook, then sets up the
 * toolbar and the Up arrow as the subclass's hooks ask. Once onCreate has finished and the
 * controls are inflated, onToolbarSwatchReady is called; -1 means no swatch colour is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay before onDelayedAdLoad, so the screen is drawn before ads are asked for.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Subclasses inflate their own menu, then hand on to the base menu handling.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ScreenUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Posted, so it runs once the subclass's onCreate has inflated its controls, and before
        // the services that onStart binds connect.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Tells whether a screen has a parent to go up to: one named in its parent class list other
     * than itself. Every navigation style reaches a parent the same way.
     */
    static class NavigationHelper {
        boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
