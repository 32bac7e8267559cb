// Stand-in for the LeanCloud client's AVException: an error code and message. Not the real SDK.
package com.avos.avoscloud;

public class AVException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Any failure without a more precise code (e.g. a local file that cannot be read). */
    public static final int OTHER_CAUSE = -1;
    /** The object named by class and objectId is not stored. */
    public static final int OBJECT_NOT_FOUND = 101;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
