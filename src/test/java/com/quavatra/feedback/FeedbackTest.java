/*
 * Robolectric tests of the feedback chat: typed text and a picked image go through
 * FeedbackActivity into FeedbackMessage records, and reopening the screen lists them again.
 * openChat and send drain the main looper after acting, because loading, saving and query results
 * arrive as posted work. rows forces a layout so list rows can be read, and stored reads back the
 * records whose originId is this test's. Each test first stores a fresh originId in PrefUtils, and
 * the assertions expect the screen's messages to carry it, so records left by other tests are not
 * counted.
 */
package com.quavatra.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.lib_ad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ScreenTestBase {

    /**
     * Unique per test (from nanoTime); every count that stored() returns is limited to it.
     */
    private String originId;

    @Before
    public void ownThread() {
        // The cloud stand-in keeps its data for the whole run: each test has its own thread.
        originId = "thread-" + System.nanoTime();
        PrefUtils.putString("originId", originId);
    }

    private FeedbackActivity openChat() {
        FeedbackActivity chat = start(FeedbackActivity.class, null);
        // Runs the work posted while the activity starts, such as reading earlier messages, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** The rows as laid out on screen. */
    private static RecyclerView rows(FeedbackActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recyclerview);
        // A RecyclerView that has never been measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would give null; a position that falls outside this 480
        // by 800 area also gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowText(FeedbackActivity chat, int position) {
        View row = rows(chat).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tvContent)).getText().toString();
    }

    private List<AVObject> stored() {
        final List<AVObject> found = new ArrayList<>();
        new AVQuery<AVObject>("FeedbackMessage").whereEqualTo("originId", originId).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        // The query result comes through a posted callback, so the main looper is idled before
        // found is returned; without this the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    private static void send(FeedbackActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etFeed)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textMessageIsSavedShownAndThereAfterReopening() {
        FeedbackActivity chat = openChat();
        assertEquals(View.GONE, chat.findViewById(R.id.layoutWait).getVisibility());
        // Whitespace-only text is rejected with a toast, and nothing is stored.
        send(chat, "  ");
        assertEquals("还没有填写反馈内容哦", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());

        send(chat, "能按周统计吗");
        send(chat, "谢谢");
        // Each send adds one row, with the newest at the end, and clears the input box.
        assertEquals(2, rows(chat).getAdapter().getItemCount());
        assertEquals("谢谢", rowText(chat, 1));
        assertEquals("", ((EditText) chat.findViewById(R.id.etFeed)).getText().toString());
        List<AVObject> saved = stored();
        assertEquals(2, saved.size());
        assertEquals("TEXT", saved.get(0).getString("type"));
        assertEquals("user", saved.get(0).getString("sender"));
        assertEquals("记账", saved.get(0).getString("appName"));

        // A new activity shows both messages again, in the order they were sent.
        FeedbackActivity reopened = openChat();
        assertEquals(2, rows(reopened).getAdapter().getItemCount());
        assertEquals("能按周统计吗", rowText(reopened, 0));
        assertEquals("谢谢", rowText(reopened, 1));
    }

    @Test
    public void imageIsSentOnlyOnceUploadedAndOpensFromItsFile() throws Exception {
        // Granted up front so that clicking imgSelect leads straight to the ACTION_GET_CONTENT
        // picker checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity chat = openChat();
        chat.findViewById(R.id.imgSelect).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A three-byte file in the cache folder is the photo that the picker returns as a file:
        // Uri.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Uploaded from the background; it fails on the empty keys, before any network.
        for (int i = 0; i < 500 && !"图片上传失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
            // Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round
            // so that the failure toast can be posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        // The image message is added and saved only after its upload succeeds, so a failed upload
        // leaves no row and no record.
        assertEquals(0, rows(chat).getAdapter().getItemCount());
        assertEquals(0, stored().size());

        // Writes an image message that is already uploaded, with a remote content URL and the
        // local file path, to check how the list opens it.
        AVObject sent = new AVObject("FeedbackMessage");
        sent.put("originId", originId);
        sent.put("type", "IMG");
        sent.put("content", "https://file.feedback.example/feed/bill/a.jpg");
        sent.put("localPath", photo.getAbsolutePath());
        sent.saveInBackground();
        chat = openChat();
        // Clicking the image row opens FeedbackImageActivity with the local file path, not the
        // content URL.
        rows(chat).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(FeedbackImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), open.getStringExtra("localImgPath"));
        FeedbackImageActivity image = start(FeedbackImageActivity.class, open);
        // A tap on the full-size image closes the viewer.
        image.findViewById(R.id.imgFeedback).performClick();
        assertTrue(image.isFinishing());
    }
}
