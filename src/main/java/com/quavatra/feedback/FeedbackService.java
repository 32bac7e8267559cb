/*
 * Reads and writes feedback conversation messages as backend records keyed by originId.
 * loadMessages pages through a thread newest-first on the server and reorders each page
 * oldest-first before handing it over. sendMessage copies every FeedbackMessage field onto a new
 * record and reports success as code 0 or failure as -1 with the wrapped error. fromAVObject reads
 * back the same field names that sendMessage writes, so the two must change together.
 */
package com.quavatra.feedback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.cloud.Exception.MUException;
import com.quavatra.cloud.callback.CloudCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The feedback threads on the cloud backend, one record of class "FeedbackMessage" a message.
 * Callbacks come on the main thread.
 */
public class FeedbackService {

    private static final String CLASS_NAME = "FeedbackMessage";
    /**
     * Size of one page; also the step used for skip.
     */
    private static final int PAGE_SIZE = 100;

    public interface Callback<T> {
        void onResult(List<T> list, MUException e);
    }

    /** Page (from 1) of the thread's newest messages, oldest first. */
    public static void loadMessages(String originId, int page, final Callback<FeedbackMessage> callback) {
        new AVQuery<AVObject>(CLASS_NAME)
                .whereEqualTo("originId", originId)
                .orderByDescending("createTime")
                .limit(PAGE_SIZE)
                .skip((page - 1) * PAGE_SIZE)
                .findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        if (e != null) {
                            // On failure the list is null and the backend error is wrapped as the
                            // cause.
                            callback.onResult(null, new MUException(e));
                            return;
                        }
                        List<FeedbackMessage> messages = new ArrayList<>();
                        for (AVObject object : list) {
                            messages.add(fromAVObject(object));
                        }
                        // The query returns newest first. Sorting ascending by createTime puts
                        // each page in reading order, with the oldest message of the page first.
                        Collections.sort(messages, new Comparator<FeedbackMessage>() {
                            @Override
                            public int compare(FeedbackMessage a, FeedbackMessage b) {
                                // Compares instead of subtracting, since the difference of two
                                // long times cast to int could overflow and flip the sign.
                                return a.createTime < b.createTime ? -1 : (a.createTime == b.createTime ? 0 : 1);
                            }
                        });
                        callback.onResult(messages, null);
                    }
                });
    }

    /** Saves the message to its thread; onSaved(0, null) when stored. */
    public static void sendMessage(FeedbackMessage message, final CloudCallback callback) {
        AVObject object = new AVObject(CLASS_NAME);
        object.put("originId", message.originId);
        object.put("userId", message.userId);
        object.put("type", message.type);
        object.put("content", message.content);
        object.put("localPath", message.localPath);
        object.put("sender", message.sender);
        object.put("appName", message.appName);
        object.put("packageName", message.packageName);
        object.put("version", message.version);
        object.put("createTime", message.createTime);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Any error gives code -1; success gives 0 with no exception.
                callback.onSaved(e == null ? 0 : -1, e == null ? null : new MUException(e));
            }
        });
    }

    /**
     * Turns a record back into a message; the field names match those written in sendMessage.
     */
    private static FeedbackMessage fromAVObject(AVObject object) {
        FeedbackMessage message = new FeedbackMessage();
        message.originId = object.getString("originId");
        message.userId = object.getString("userId");
        message.type = object.getString("type");
        message.content = object.getString("content");
        message.localPath = object.getString("localPath");
        message.sender = object.getString("sender");
        message.appName = object.getString("appName");
        message.packageName = object.getString("packageName");
        message.version = object.getString("version");
        message.createTime = object.getLong("createTime");
        return message;
    }
}
