package com.galvatro.myguidecreator.feature.details.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.galvatro.myguidecreator.feature.details.fragment.GuideDetailFragment;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MyGuideApplication;

/**
 * "Show Me" screen: plays the guide given by the "tour_id" extra as tabs, with the "tour_title"
 * extra as the action bar title.
 */
public class MGGuideDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("tour_title"));
        }
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GuideDetailFragment(MyGuideApplication.mCloud,
                        new AppSessionManager(this).getUser().cdnSignature,
                        getIntent().getIntExtra("tour_id", 0)))
                .commit();
    }

    /**
     * Toggles the action bar. VideoFragment calls it whenever the player controls appear or
     * disappear, so the bar comes and goes with them.
     */
    public void hideShowActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
