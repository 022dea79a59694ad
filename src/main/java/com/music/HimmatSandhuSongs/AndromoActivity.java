package com.music.HimmatSandhuSongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens: sets the layout and title, colours the controls from the theme and
 * readies the ad space when the screen shows ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getActivityClasses();

    protected abstract String getPrefix();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setLayout();

    protected abstract void setControlColors(int color, int tintColor);

    public void onAdLayoutReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            View adLayout = findViewById(R.id.contentAdLayout);
            if (adLayout != null)
                adLayout.setVisibility(View.VISIBLE);
            onAdLayoutReady();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass has inflated its controls; -1 takes the tint from toolbar_theme.
        setControlColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected boolean createExtraOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
