// Stand-in for the LeanCloud feedback module's FeedbackThread: keeps the contact in memory. Not the real SDK.
package com.avos.avoscloud.feedback;

public class FeedbackThread {

    private volatile String contact;

    FeedbackThread() {
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
