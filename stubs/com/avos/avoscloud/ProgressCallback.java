// Stand-in for the LeanCloud client's ProgressCallback: progress of a file read, 0..100. Not the real SDK.
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percent);
}
