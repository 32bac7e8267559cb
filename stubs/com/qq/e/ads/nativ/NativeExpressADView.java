// Stand-in for the GDT ad SDK's NativeExpressADView: the view of a loaded native ad (none is ever
// loaded here). Not the real SDK.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    /** Lays out the ad's content; there is none to lay out here. */
    public void render() {
    }
}
