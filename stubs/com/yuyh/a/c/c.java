// Stand-in for the EasyAdapter library's item-click listener, under the obfuscated name its
// callers use (com.yuyh.a.c.c). Not the real library.
package com.yuyh.a.c;

import android.view.View;

public interface c<T> {
    /** An item was clicked. */
    void a(View view, int position, T item);
}
