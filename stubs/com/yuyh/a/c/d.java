// Stand-in for the EasyAdapter library's item long-click listener, under the obfuscated name its
// callers use (com.yuyh.a.c.d). Not the real library.
package com.yuyh.a.c;

import android.view.View;

public interface d<T> {
    /** An item was long-clicked. */
    void b(View view, int position, T item);
}
