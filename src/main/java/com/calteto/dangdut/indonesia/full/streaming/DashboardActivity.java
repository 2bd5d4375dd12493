package com.calteto.dangdut.indonesia.full.streaming;

/**
 * The base of the home screen, the parent of every other screen.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
