// Stand-in for the LeanCloud feedback module's FeedbackAgent: there is no feedback service, so
// syncing fetches nothing. Not the real SDK.
package com.avos.avoscloud.feedback;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    /** No replies to fetch. */
    public void sync() {
    }
}
