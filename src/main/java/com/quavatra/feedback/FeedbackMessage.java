package com.quavatra.feedback;

/**
 * One message of a feedback thread: text or an image (its URL, and the file on this device).
 */
public class FeedbackMessage {
    public String originId;
    public String userId;
    /** "TEXT" or "IMG". */
    public String type;
    /** The text, or the image's URL. */
    public String content;
    public String localPath;
    /** "user" for the user's own messages; anything else is a reply. */
    public String sender;
    public String appName;
    public String packageName;
    public String version;
    public long createTime;
}
