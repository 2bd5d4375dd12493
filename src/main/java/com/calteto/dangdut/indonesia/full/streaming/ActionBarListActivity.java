/*
 * Abstract base for list screens; subclasses must handle list item clicks themselves.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
