// Stand-in for the EasyAdapter library's item long-click listener. Not the real library.
package com.yuyh.easyadapter;

import android.view.View;

public interface OnItemLongClickListener<T> {
    /** An item was long-clicked. */
    void onItemLongClick(View view, int position, T item);
}
