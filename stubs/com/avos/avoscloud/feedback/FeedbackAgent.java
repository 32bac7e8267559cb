// Stand-in for the LeanCloud feedback module's FeedbackAgent: there is no feedback service, so
// syncing fetches nothing and the vendor's conversation screen does not exist (starting it does
// nothing). Not the real SDK.
package com.avos.avoscloud.feedback;

import android.content.Context;

public class FeedbackAgent {

    /** One conversation per app, as with the vendor's default thread. */
    private static final FeedbackThread DEFAULT_THREAD = new FeedbackThread();

    public FeedbackAgent(Context context) {
    }

    /** No replies to fetch. */
    public void sync() {
    }

    /** The vendor's ThreadActivity is not part of this replacement: nothing is opened. */
    public void startDefaultThreadActivity() {
    }

    public FeedbackThread getDefaultThread() {
        return DEFAULT_THREAD;
    }
}
