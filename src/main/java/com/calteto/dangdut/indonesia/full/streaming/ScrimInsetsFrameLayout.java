/*
 * A FrameLayout that keeps the system window insets it receives and paints a scrim drawable over
 * those edge strips, on top of its children. The drawable is read from XML attributes at
 * construction, and drawing stays off until insets arrive. fitSystemWindows then stores the
 * insets, turns drawing on when a drawable exists and schedules a redraw.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrimDrawable;
  private Rect insetsRect;
  private Rect scrimBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  /**
   * Shared by both constructors; reads the scrim drawable from the styled attributes, with
   * defStyle as the default style.
   */
  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (array == null) {
      return;
    }

    // The scrim drawable is the first attribute of the styleable.
    scrimDrawable = array.getDrawable(0);

    array.recycle();

    // Drawing stays off until fitSystemWindows supplies insets, since there is nothing to paint
    // before then.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();

        // The scrim is painted after super.draw so it lies over the children, and only once both
        // insets and a drawable exist.
        if (insetsRect != null && scrimDrawable != null) {
          int restoreCount = canvas.save();
          // Translating by the scroll offset keeps the strips on the visible edges when content is
          // scrolled; restoreToCount undoes it.
          canvas.translate(getScrollX(), getScrollY());

          // Top
          scrimBounds.set(0, 0, width, insetsRect.top);
          scrimDrawable.setBounds(scrimBounds);
          scrimDrawable.draw(canvas);

          // Bottom
          scrimBounds.set(0, height - insetsRect.bottom, width, height);
          scrimDrawable.setBounds(scrimBounds);
          scrimDrawable.draw(canvas);

          // Left
          scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
          scrimDrawable.setBounds(scrimBounds);
          scrimDrawable.draw(canvas);

          // Right
          scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
          scrimDrawable.setBounds(scrimBounds);
          scrimDrawable.draw(canvas);

          canvas.restoreToCount(restoreCount);
        }
  }

  @Override
  protected boolean fitSystemWindows(Rect rect) {
    // Keeps its own copy of the insets; super is not called, so no padding is applied, and
    // returning true marks the insets consumed.
    insetsRect = new Rect(rect);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(scrimDrawable != null) {
      // The callback lets the drawable ask this view to redraw; it is cleared on detach so the
      // drawable stops referring to the view.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if(scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  /**
   * Sets the callback for inset changes.
   */
  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface OnInsetsCallback {
  }
}
