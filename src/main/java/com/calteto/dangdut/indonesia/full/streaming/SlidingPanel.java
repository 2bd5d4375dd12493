/*
 * LinearLayout panel configured from XML: the constructor reads a duration attribute, defaulting
 * to 300, and loads the fade animation. animationListener hides the panel when an animation it is
 * attached to ends. SavedState carries the panel's visibility through a Parcel alongside the base
 * view state.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout panel with an animation duration attribute and a fade animation.
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the hidden panel takes no layout space.
			setVisibility(GONE);
		};
	};
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Get data from the xml attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute declared in the SlidingPanel styleable; 300 applies when
		// the attribute is absent.
		duration = a.getInt(0, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	static class SavedState extends View.BaseSavedState {
		int visibility;

		/**
		 * Reads the fields in the same order writeToParcel writes them: base state first, then
		 * visibility.
		 */
		private SavedState( Parcel source ) {
			super( source );
			
			visibility = source.readInt( );
		}

		@Override
		public void writeToParcel( Parcel dest, int flags ) {
			super.writeToParcel( dest, flags );
		
			dest.writeInt( visibility );
		}
		
		/**
		 * Parcelable needs this static CREATOR to rebuild a SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>( ) {
			@Override
			public SavedState createFromParcel( Parcel in ) {
				return new SavedState( in );
			}
			
			@Override
			public SavedState[] newArray( int size ) {
				return new SavedState[ size ];
			}
		};
	}
}
