// Stand-in for the LeanCloud client's LogInCallback: the logged-in user (e is null on success). Not the real SDK.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
