package com.galvatro.myguidecreator.feature.home.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galvatro.myguidecreator.feature.guides.view.ViewAllGuides;

/**
 * Screen that the floating icon opens: it shows the guide list. When it closes, the host screen's
 * resume shows the icon again.
 */
public class MGHomeDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ViewAllGuides())
                    .commit();
        }
    }
}
