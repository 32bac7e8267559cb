// Stand-in for the LeanCloud client's FindCallback: a query's results (e is null on success). Not the real SDK.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);
}
