/*
 * Abstract dashboard-based list screen; subclasses must supply the list item click handling.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
