/*
 * Draws a divider drawable between RecyclerView items and reserves room for it, for a vertical or
 * horizontal linear list. getItemOffsets widens each item's leading side by the divider size plus
 * padding. onDraw paints the divider at each child's top edge for VERTICAL or left edge for
 * HORIZONTAL. Both consult shouldDivide, so a view holder implementing DividerItemProvider decides
 * for each item whether it gets a divider. Edge padding is added before the first counted item and
 * after the last.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	// This interface should be implemented by every ViewHolder that should
	// be used along with SelectiveDividerItemDecoration.
	public interface DividerItemProvider {
		/**
		 * Return false to leave this item without a divider; the result is read by both
		 * getItemOffsets and onDraw.
		 */
		boolean isDividable();
	}

	private Drawable divider;
	private int     orientation;
	/**
	 * Set to true by the constructor, so the leading edge padding goes to adapter position 1
	 * rather than 0.
	 */
	private boolean skipFirstItem;
	/**
	 * Used for view holders that don't implement DividerItemProvider; it stays false unless
	 * assigned, so such items get no divider.
	 */
	private boolean drawByDefault;
	private int     basePadding; // extra space added in front of every divider
	private int     edgePadding; // this padding applies vertically for VERTICAL orientation or horizontally for HORIZONTAL orientation

	public SelectiveDividerItemDecoration( Context context, AttributeSet attrs, int orientation ) {
		// The divider drawable comes from the theme's android:listDivider attribute, which is
		// index 0 in this one-entry array.
		final TypedArray a   = context.obtainStyledAttributes( attrs, new int[]{android.R.attr.listDivider} );
		divider = a.getDrawable( 0 );
		a.recycle();
		if( orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL ) {
			throw new IllegalArgumentException( "invalid orientation" );
		}
		this.orientation = orientation;
		skipFirstItem = true;
		Resources resources = context.getResources();
		basePadding = resources.getDimensionPixelOffset( R.dimen.material_padding );
		// Both paddings start from the same material_padding dimension.
		edgePadding = basePadding;
	}

	@Override
	public void onDraw( final Canvas c, final RecyclerView parent, RecyclerView.State state ) {
		if( orientation == LinearLayoutManager.VERTICAL ) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();

			// NOTE: border case for first item is handled in the getItemOffsets method
			for ( int i = 1; i < childCount; i++ ) {
				final View child = parent.getChildAt(i);
				if ( shouldDivide(child, parent) ) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before truncating rounds the translation, e.g. 2.6 becomes 3, so
					// the divider follows an animated child.
					final int  translationY = ( int ) ( child.getTranslationY() + 0.5f );
					// Measured from the outer edge of the child's top margin, extending
					// dividerHeight downward.
					final int  top          = child.getTop() - params.topMargin + translationY;
					final int  bottom       = top + dividerHeight;
					divider.setBounds( left, top, right, bottom );
					divider.draw( c );
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();

			// NOTE: border case for first item is handled in the getItemOffsets method
			for ( int i = 1; i < childCount; i++ ) {
				final View child = parent.getChildAt(i);
				if ( shouldDivide(child, parent) ) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int  translationX = ( int ) ( child.getTranslationX() + 0.5f );
					// Same placement along x: it starts at the outer edge of the left margin and
					// is dividerWidth wide.
					final int  left         = child.getLeft() - params.leftMargin + translationX;
					final int  right        = left + dividerWidth;
					divider.setBounds( left, top, right, bottom );
					divider.draw( c );
				}
			}
		}
	}

	@Override
	public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
		// Adapter layout position, which can differ from the child index that onDraw loops over.
		final int pos = parent.getChildLayoutPosition( view );
		final int itemCount = parent.getAdapter().getItemCount();
		int leftOffset = 0;
		int rightOffset = 0;
		// With skipFirstItem true, position 1 gets the leading edge padding and position 0 does
		// not. Because of the else, a padded first item that is also the last item gets only
		// leading padding, e.g. a two-item list.
		if ( pos == (skipFirstItem ? 1 : 0) ) {
			leftOffset = edgePadding;
		}
		else if ( pos == itemCount - 1 ) { // last item
			rightOffset = edgePadding;
		}
		// Worked example, VERTICAL, 2 px divider, basePadding and edgePadding 16: position 1 gets
		// a top inset of 2+16+16=34, a middle item 18, and the last item top 18 and bottom 16.
		// Position 0 never reserves divider space.
		if ( pos > 0 && shouldDivide(view, parent) ) {
			int offset = leftOffset + basePadding;
			if ( orientation == LinearLayoutManager.VERTICAL ) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// In VERTICAL mode the leading and trailing offsets become the top and bottom
				// insets.
				outRect.set(0, divider.getIntrinsicHeight() + offset, 0, rightOffset);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + offset, 0, rightOffset, 0);
			}
		}
		else {
			// Items without a divider still receive edge padding, so the list ends stay padded.
			if ( orientation == LinearLayoutManager.VERTICAL ) {
				outRect.set(0, leftOffset, 0, rightOffset);
			} else {
				outRect.set(leftOffset, 0, rightOffset, 0);
			}
		}
	}

	/**
	 * View holders implementing DividerItemProvider decide for themselves; all others fall back to
	 * drawByDefault.
	 */
	private boolean shouldDivide( View view, RecyclerView parent ) {
		final RecyclerView.ViewHolder vh = parent.getChildViewHolder( view );
		if ( vh instanceof DividerItemProvider ) {
			return ((DividerItemProvider) vh).isDividable();
		}
		else return drawByDefault;
	}

}
