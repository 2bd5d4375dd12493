/*
 * Shows the app's screens as a plain list. The titles come from one string array, and tapping a
 * row starts the activity whose class name sits at the same position in a parallel array.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: it lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    private ListView list;

    @Override
    protected void setContentView() {
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must line up, because position indexes dashboard_classes directly; a
        // shorter class array throws ArrayIndexOutOfBoundsException here.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.dashboard_classes)[position]));
    }
}
