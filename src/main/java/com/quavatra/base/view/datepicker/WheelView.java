/*
 * Draws a vertical wheel of adapter strings around a centre row and lets the user drag, fling or
 * tap it to change the current item. Position is kept as currentItem plus a pixel offset, and
 * scrollItems is the one place that folds offset into item changes. Both touch moves and
 * computeScroll, while the Scroller runs, go through scrollItems. After a fling or tap scroll
 * ends, computeScroll snaps any leftover offset back with a short scroll and then calls
 * onScrollingFinished. onChanged fires whenever currentItem changes, during a drag as well as from
 * setCurrentItem.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.quavatra.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮: a vertical wheel of text items. Drag or fling it; it settles on the item in the middle,
 * the current item. A tap on an item above or below the middle scrolls to it.
 */
public class WheelView extends View {

    public interface OnWheelChangedListener {
        /** The current item changed. */
        void onChanged(WheelView wheel);

        /** A drag or fling has settled. */
        void onScrollingFinished(WheelView wheel);
    }

    /**
     * Rows counted in the measured height; onDraw also paints one row beyond each edge, so items
     * sliding in are visible.
     */
    private static final int VISIBLE_ITEMS = 5;
    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private List<OnWheelChangedListener> changedListeners = new ArrayList<>();
    /**
     * 40dp converted to pixels once. It is the row spacing, the snap unit, and part of the
     * measured width.
     */
    private int itemHeight;
    // Pixels the items are moved from their rest place; > 0 means moved down
    private float offset;
    /**
     * lastY is the previous touch y, so each move scrolls by its own delta. downY is used only for
     * the touch-slop test.
     */
    private float lastY;
    private float downY;
    /**
     * Last Scroller y already applied. Each fling or snap starts at 0, so this is reset to 0 first
     * and getCurrY minus it gives the step.
     */
    private int lastScrollY;
    /**
     * While touching is true, computeScroll applies nothing. moving marks a drag, fling or tap
     * scroll that has not yet settled; clearing it is what fires onScrollingFinished.
     */
    private boolean touching;
    private boolean moving;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minFlingVelocity;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint();
    private int textColor;
    private int currentTextColor;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        textColor = getResources().getColor(R.color.gray_color);
        currentTextColor = getResources().getColor(R.color.text_color);
        linePaint.setColor(getResources().getColor(R.color.title_bg_color));
        // The line is at least 1px and scales with density, e.g. itemHeight 120px gives 3px.
        linePaint.setStrokeWidth(Math.max(1, itemHeight / 40));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter drops any partial scroll. If the old index is past the new end, it moves
        // to the last item; with an empty adapter that is setCurrentItem(-1), which returns early
        // because count is 0.
        offset = 0;
        int count = getItemsCount();
        if (currentItem >= count) {
            setCurrentItem(count - 1);
        }
        // Layout is requested because the measured width depends on the widest item text.
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes wrap on a cyclic wheel and are clamped otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        // With no items nothing changes, and currentItem keeps its old value.
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // The double modulo maps negatives into range: count 24, index -1 gives (-1 + 24) % 24
            // = 23.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        offset = 0;
        // Listeners hear only a real change; setting the same index just clears offset and
        // redraws.
        if (index != currentItem) {
            currentItem = index;
            notifyChanged();
        }
        invalidate();
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    public void removeChangedListener(OnWheelChangedListener listener) {
        changedListeners.remove(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void notifyChanged() {
        // Iterates a copy, so a listener may add or remove listeners inside its callback.
        for (OnWheelChangedListener listener : new ArrayList<>(changedListeners)) {
            listener.onChanged(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String item = adapter.getItem(i);
            if (item != null) {
                width = Math.max(width, (int) textPaint.measureText(item));
            }
        }
        // Width is the widest item text plus horizontal padding plus one itemHeight of room.
        // resolveSize lets the parent's spec cap or override both sizes.
        width += getPaddingLeft() + getPaddingRight() + itemHeight;
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Shifts the baseline so text is centred on y: ascent is negative and descent positive, so
        // minus half their sum moves the text down.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2f;
        // i runs from -3 to 3: the five visible rows plus one past each edge. When count is 0 no
        // text is drawn, but the two lines still are.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1 && count > 0; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String item = adapter.getItem(index);
            if (item == null) {
                continue;
            }
            // Example: itemHeight 120 and offset 30 put the row at i = -1 at centerY - 90.
            float y = centerY + i * itemHeight + offset;
            // Whichever row lies within half a row of the centre gets the current colour.
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? currentTextColor : textColor);
            canvas.drawText(item, centerX, y + textOffset, textPaint);
        }
        // 选中框
        float top = centerY - itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    /**
     * Moves the items by dy pixels, changing the current item on the way. Returns false when a
     * non-cyclic wheel stopped at its first or last item.
     */
    private boolean scrollItems(float dy) {
        int count = getItemsCount();
        if (count == 0) {
            return false;
        }
        offset += dy;
        // Rounding changes the item at half a row. With itemHeight 120, an offset of 70 gives
        // shift 1, so the item above becomes current and the offset becomes 70 - 120 = -50. Moving
        // down lowers the index.
        int shift = Math.round(offset / itemHeight);
        int item = currentItem - shift;
        if (cyclic) {
            item = ((item % count) + count) % count;
        } else if (item < 0) {
            shift = currentItem;
            item = 0;
        } else if (item >= count) {
            shift = currentItem - (count - 1);
            item = count - 1;
        }
        offset -= shift * itemHeight;
        if (item != currentItem) {
            currentItem = item;
            notifyChanged();
        }
        // At an end, an offset pointing past the edge is dropped and false is returned;
        // computeScroll uses that to stop a fling at once.
        if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0))) {
            offset = 0;
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed when the wheel is disabled or empty.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down stops any running fling or snap so the finger takes over.
                scroller.forceFinished(true);
                touching = true;
                lastY = downY = event.getY();
                if (getParent() != null) {
                    // Keeps an enclosing scrolling parent from taking the vertical drag away.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the finger leaves downY by the touch slop, moves are ignored so a tap
                // stays a tap. Once moving is set, every move scrolls.
                if (!moving && Math.abs(event.getY() - downY) < touchSlop) {
                    break;
                }
                moving = true;
                scrollItems(event.getY() - lastY);
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Velocity is in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                lastScrollY = 0;
                if (moving && Math.abs(velocity) > minFlingVelocity) {
                    // The huge bounds leave the fling's own deceleration to end it, and
                    // computeScroll feeds its y steps into scrollItems.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -1000000, 1000000);
                } else if (!moving && event.getAction() == MotionEvent.ACTION_UP) {
                    // 点击上下的项, 滚到该项
                    float centerY = getHeight() / 2f;
                    // Rows from the centre: a tap 1.4 rows below gives rows 1, and a scroll of
                    // -itemHeight moves the items up so the next item becomes current.
                    int rows = Math.round((event.getY() - centerY) / itemHeight);
                    if (rows != 0) {
                        moving = true;
                        scroller.startScroll(0, 0, 0, -rows * itemHeight, 300);
                    }
                }
                // This also covers a cancel or a slow release: computeScroll then finds the offset
                // and snaps it.
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (touching) {
            // A finger on the wheel freezes scroller-driven motion.
            return;
        }
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            if (!scrollItems(y - lastScrollY)) {
                scroller.forceFinished(true);
            }
            lastScrollY = y;
            invalidate();
        } else if (Math.abs(offset) >= 1) {
            // 回弹到最近的一项
            lastScrollY = 0;
            // The current offset is scrolled to zero over 200 ms, putting the current item back at
            // rest in the centre.
            scroller.startScroll(0, 0, 0, Math.round(-offset), 200);
            invalidate();
        } else if (moving) {
            // This is reached only after a drag, fling or tap scroll. Zeroing offset drops a
            // sub-pixel remainder before listeners hear that scrolling finished.
            moving = false;
            offset = 0;
            invalidate();
            for (OnWheelChangedListener listener : new ArrayList<>(changedListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
