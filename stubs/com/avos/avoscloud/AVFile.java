// Stand-in for the LeanCloud client's AVFile: saving copies the file into a local folder
// (<java.io.tmpdir>/avfiles, the app's cache folder on Android) and its URL is a file: URL.
// Nothing is uploaded. Not the real SDK.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AVFile {

    private final String name;
    /** Where the data is read from: the source file, then the saved copy. */
    private String localPath;
    /** The saved copy's file: URL; null until saved. */
    private String url;

    private AVFile(String name, String localPath) {
        this.name = name;
        this.localPath = localPath;
    }

    /**
     * The path may also be a file: URL as returned by getUrl (this replacement's URLs are local,
     * so a re-saved record can hand one back).
     */
    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        String path = absoluteLocalPath;
        if (path != null && path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        return new AVFile(name, path);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        if (url == null) {
            try {
                File dir = new File(System.getProperty("java.io.tmpdir"), "avfiles");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                String safeName = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
                File copy = new File(dir, LocalStore.newId() + "_" + safeName);
                copy(new File(localPath), copy);
                localPath = copy.getAbsolutePath();
                url = "file://" + localPath;
            } catch (IOException e) {
                error = new AVException(AVException.OTHER_CAUSE, e.getMessage());
            }
        }
        final AVException result = error;
        if (callback != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result);
                }
            });
        }
    }

    public String getUrl() {
        return url;
    }

    /** Size in bytes of the file's data. */
    public int getSize() {
        return localPath == null ? 0 : (int) new File(localPath).length();
    }

    /** Reads the whole file; progress reports 100 once, then the data arrives. */
    public void getDataInBackground(final GetDataCallback callback, final ProgressCallback progress) {
        byte[] bytes = null;
        AVException error = null;
        try {
            bytes = read(new File(localPath));
        } catch (IOException e) {
            error = new AVException(AVException.OTHER_CAUSE, e.getMessage());
        }
        final byte[] data = bytes;
        final AVException result = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null && result == null) {
                    progress.done(100);
                }
                if (callback != null) {
                    callback.done(data, result);
                }
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
