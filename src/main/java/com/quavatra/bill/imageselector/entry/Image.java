/*
 * Holds one picker image, with every field set in the constructor and only getters after that.
 * PreviewActivity's contains and remove on its lists go through equals.
 */
package com.quavatra.bill.imageselector.entry;

import android.net.Uri;

/**
 * One image of the picker: a local path (or a URL of an uploaded image). Equal by path.
 */
public class Image {
    private String path;
    private long time;
    private String name;
    private String mimeType;
    private Uri uri;

    public Image(String path, long time, String name, String mimeType, Uri uri) {
        this.path = path;
        this.time = time;
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        Image other = (Image) o;
        // Two null paths are equal; time, name, mimeType and uri are ignored, so Images that
        // differ only in those match.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Uses only path, like equals, so equal images hash alike; a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
