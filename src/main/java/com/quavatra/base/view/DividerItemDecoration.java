/*
 * Reserves space after each item in getItemOffsets and paints a light grey rectangle into that
 * space in onDraw. Both go through hasDivider with the same view, so the reserved gap and the
 * drawn line always match.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavatra.base.util.DensityUtils;

/**
 * A plain divider line between RecyclerView items.
 * orientation: 1 vertical list (line below each item), 0 horizontal list (line right of it);
 * size: thickness in dp, 0 for a 1px line; drawLast: also draw after the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation;
    private int size;
    private boolean drawLast;
    private Paint paint = new Paint();

    public DividerItemDecoration(Context context, int orientation, int size, boolean drawLast) {
        this.orientation = orientation;
        // Thickness is kept in pixels: a positive dp value is converted, and 0 or any negative
        // value becomes a 1px line.
        this.size = size > 0 ? DensityUtils.dp2px(size) : 1;
        this.drawLast = drawLast;
        paint.setColor(0xFFEEEEEE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            // Vertical lists reserve size pixels below the item and horizontal lists reserve them
            // to its right; the other edges stay 0.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // The line starts past the child's bottom margin, so it fills the reserved offset
                // instead of covering the item, and it spans the parent's width inside its
                // padding.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                // Same rule across: the line starts past the right margin and runs the parent's
                // height inside its top and bottom padding.
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }

    // the last item gets a divider only when drawLast is set
    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, position 4 returns false unless drawLast is set, while positions 0 to 3
        // always get a divider.
        return drawLast || position != state.getItemCount() - 1;
    }
}
