// Stand-in for the LeanCloud client's CountCallback: a count finished. Not the real SDK.
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
