// Stand-in for the LeanCloud client's GetDataCallback: a file's bytes were read. Not the real SDK.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
