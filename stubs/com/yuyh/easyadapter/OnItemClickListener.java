// Stand-in for the EasyAdapter library's item-click listener. Not the real library.
package com.yuyh.easyadapter;

import android.view.View;

public interface OnItemClickListener<T> {
    /** An item was clicked. */
    void onItemClick(View view, int position, T item);
}
