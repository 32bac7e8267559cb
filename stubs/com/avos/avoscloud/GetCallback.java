// Stand-in for the LeanCloud client's GetCallback: an object was read (e is null on success). Not the real SDK.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
