/*
 * Builds a launcher list from string resources and starts the screen at the tapped row. SCREENS
 * and TITLES are parallel arrays: the rows come from TITLES, and the tapped row's index picks the
 * class name from SCREENS, so both must keep the same order and length.
 */
package com.mivorio.dev731714.app798638;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Simple class names, which are joined to the application package name when a screen starts.
     */
    private static final String[] SCREENS = {"Audio317390", "Audio623467", "Audio623478", "Audio623486"};
    private static final int[] TITLES = {R.string.Audio317390_activity_title, R.string.Audio623467_activity_title,
            R.string.Audio623478_activity_title, R.string.Audio623486_activity_title};

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // Rows appear in TITLES order, and that order is what lines up each row position with
        // SCREENS.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
