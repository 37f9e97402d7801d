/*
 * Builds the host screen in code: a title, then the controls laid out two to a row. Each control
 * is a coloured button that adds its name to taps when clicked, so a run can read back the order
 * of the taps.
 */
package com.galvatro.myguidecreator.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example host app's one screen. The example guides' templates are cut from its controls.
 */
public class ExampleActivity extends Activity {
    /**
     * The index sets both position and colour: the control at index i gets COLORS[i], so COLORS
     * needs at least as many entries as CONTROLS.
     */
    static final String[] CONTROLS = {"Invoices", "New", "Save", "Remind", "Reports", "Settings"};
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF37474F};
    /** Taps on the controls, in order, so a run can show what the user did. */
    final StringBuilder taps = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.WHITE);
        screen.setPadding(16, 16, 16, 16);
        TextView title = new TextView(this);
        title.setText("Example Books");
        title.setTextColor(Color.BLACK);
        title.setTextSize(22);
        screen.addView(title);
        LinearLayout row = null;
        for (int i = 0; i < CONTROLS.length; i++) {
            // Even indexes open a new row; since index 0 is even, row is set before the first
            // button is added.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                screen.addView(row);
            }
            Button control = new Button(this);
            control.setText(CONTROLS[i]);
            control.setTextColor(Color.WHITE);
            control.setBackgroundColor(COLORS[i]);
            control.setGravity(Gravity.CENTER);
            String name = CONTROLS[i];
            control.setOnClickListener(v -> taps.append(name).append(' '));
            // Zero width with weight 1 splits each row's width equally between its two buttons; 80
            // is the height in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 80, 1);
            params.setMargins(12, 24, 12, 24);
            row.addView(control, params);
        }
        setContentView(screen);
    }
}
