/*
 * Shares content through the Tencent Open SDK. Each method fills a Bundle with share keys and
 * passes it to the single Tencent instance from getTencent, with a listener that ignores every
 * result. shareQqImage and shareQqNews use shareToQQ, while shareQqCalendar and shareQqArticle use
 * shareToQzone, which takes imageUrl as a list of strings rather than a single string.
 * shareQqCalendar first calls createThumbnail, which writes a 32x32 image into the cache
 * directory, and then shares that file's path.
 */
package com.quavatra.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ImageUtil;
import com.quavatra.forum.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QqShare {

	private static Tencent tencent;

	/** 分享图片 */
	public static void shareQqImage(Activity context, String file) {
		// The image share sends a local file path, not a URL, and the path is passed through as
		// given.
		Bundle params = new Bundle();
		params.putInt("req_type", 5);
		params.putString("imageLocalUrl", file);
		params.putString("appName",
				context.getResources().getString(R.string.app_name));
		params.putInt("cflag", 2);
		getTencent().shareToQQ(context, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
			}

			@Override
			public void onError(UiError uiError) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/** 分享安全日历 */
	public static void shareQqCalendar(Activity context, String file) {
		// The bitmap serves only as a success check, since what is shared is the file
		// createThumbnail saved. A null result ends the share silently.
		Bitmap bitmap = createThumbnail(file, 32, 32);
		if (bitmap == null) {
			return;
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("targetUrl",
				"https://www.baidu.com/");
		ArrayList<String> imageUrls = new ArrayList<>();
		// Must stay the same path that createThumbnail saves to under AppConfig.cacheDir.
		imageUrls.add(AppConfig.cacheDir+"share_img/share_img_thum.png");
		params.putString("title", "安全期日历");
		params.putString("summary", "安全期日历");
		params.putStringArrayList("imageUrl", imageUrls);
		params.putString("appName",
				context.getResources().getString(R.string.app_name));

		getTencent().shareToQzone(context, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
			}

			@Override
			public void onError(UiError uiError) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/** 分享新闻 */
	public static void shareQqNews(Activity context, String url, String title,
			String content, String thumb) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", content);
		params.putString("targetUrl", url);
		params.putString("imageUrl", thumb);
		params.putString("appName",
				context.getResources().getString(R.string.app_name));

		getTencent().shareToQQ(context, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
			}

			@Override
			public void onError(UiError uiError) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/** 分享文章 */
	public static void shareQqArticle(Activity context, String url,
			String title, String content, String thumb) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("targetUrl", url);
		ArrayList<String> imageUrls = new ArrayList<>();
		params.putString("title", title);
		params.putString("summary", content);
		imageUrls.add(thumb);
		params.putStringArrayList("imageUrl", imageUrls);
		params.putString("appName",
				context.getResources().getString(R.string.app_name));

		getTencent().shareToQzone(context, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
			}

			@Override
			public void onError(UiError uiError) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private static Bitmap createThumbnail(String filePath, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight. With inJustDecodeBounds set,
		// decodeFile returns no bitmap.
		opts.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(filePath, opts);
		opts.inJustDecodeBounds = false;
		int preWidth = opts.outWidth;
		int preHeight = opts.outHeight;
		int wRatio = preWidth / width;
		int hRatio = preHeight / height;

		// 如果超过指定大小的话就缩小相应的比例
		if (wRatio < hRatio) {
			opts.inSampleSize = wRatio;
		} else {
			opts.inSampleSize = hRatio;
		}
		// An image narrower or shorter than 32 px gives a ratio of 0, which is clamped to 1,
		// meaning full size.
		if (opts.inSampleSize <= 0) {
			opts.inSampleSize = 1;
		}
		bitmap = BitmapFactory.decodeFile(filePath, opts);
		// Center-crops to exactly width x height, and OPTIONS_RECYCLE_INPUT recycles the decoded
		// bitmap.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		ImageUtil.saveBitmap(AppConfig.cacheDir, "share_img/share_img_thum.png", bitmap);
		return bitmap;
	}

	/**
	 * Created once on first use with the app's QQ id and the application object, then shared by
	 * every share method.
	 */
	public static Tencent getTencent() {
		if (tencent == null)
			tencent = Tencent.createInstance(BaseApplication.app.getQqAppId(), BaseApplication.app);
		return tencent;
	}
}
