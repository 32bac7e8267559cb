// Stand-in for the LeanCloud client's SaveCallback: a save finished (e is null on success). Not the real SDK.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
