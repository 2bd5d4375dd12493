/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
