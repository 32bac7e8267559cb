package com.quavatra.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.util.ImageUtil;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;

/**
 * Share helpers for WeChat, using BaseApplication.wxApi for messages and a plain ACTION_SEND intent
 * for files.
 */
public class WeChatShare {

	/** 微信图片分享 */
	public static void shareWeChatImage(View v, int sendType, Bitmap bitmap) {
		if (!BaseApplication.wxApi.isWXAppInstalled()) {
			ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
			return;
		}

		try{
			WXImageObject imgObj = new WXImageObject(bitmap);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			// The thumbnail is stretched to 32x50 whatever the source aspect ratio.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 32, 50, true);
			msg.thumbData = ImageUtil.bitmapToBytes(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = sendType;
			BaseApplication.wxApi.sendReq(req);
		}catch (OutOfMemoryError error){
			error.printStackTrace();
			ToastUtils.show("内存溢出");
		}
	}

	private static void enableFileUriExposure(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
	}

	public static void shareFileToApp(Context context, File file, String packageName, String className){
		enableFileUriExposure();
		if(file == null) return;
		try {
			Intent shareIntent  = new Intent();
			if(!(packageName==null||className==null)) shareIntent.setComponent(new ComponentName(packageName, className));
			shareIntent.setAction(Intent.ACTION_SEND);
			// NEW_TASK lets a non-Activity context start the chooser.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.setType("image/*");
			context.startActivity(Intent.createChooser(shareIntent, "分享"));
		}catch (Exception e){
			ToastUtils.show("分享失败，未知错误");
		}
	}

	/***微信文件分享*/
	public static void shareWeChatFile(View v, File... files){
		if (!BaseApplication.wxApi.isWXAppInstalled()) {
			ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
			return;
		}
		String packageName = "com.tencent.mm";
		String className = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
		// Only the first file is shared, and an empty argument list throws
		// ArrayIndexOutOfBoundsException.
		shareFileToApp(v.getContext(), files[0], packageName, className);
	}

	/** 微信网页分享 */
	public static void shareWeChatWebpage(Context context, int sendType, String url, String title, String content, String thumb){
		if (!BaseApplication.wxApi.isWXAppInstalled()) {
			ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
			return;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		final WXMediaMessage msg = new WXMediaMessage(webpage);

		// Title and content are cut to their first 100 characters, so a 150-character title keeps
		// characters 0..99. Both must be non-null.
		if(title.length() > 100){
			title = title.substring(0, 100);
		}
		if(content.length() > 100){
			content = content.substring(0, 100);
		}

		msg.title = title;
		msg.description = content;
		// The request is sent from the loader callbacks, so nothing goes out until loading
		// finishes. A cancelled load sends nothing.
		ImageLoader.getInstance().loadImage(thumb, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
			}
			@Override
			public void onLoadingCancelled(String s, View view) {
			}
			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
				msg.thumbData = ImageUtil.bitmapToBytes(bitmap, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = sendType;
				BaseApplication.wxApi.sendReq(req);
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				try{
					Bitmap thumbBitmap = ImageUtil.scaleBitmap(context, bitmap, 108, 90);
					msg.thumbData = ImageUtil.bitmapToBytes(thumbBitmap, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = sendType;
					BaseApplication.wxApi.sendReq(req);
				} catch (Exception e){
					e.printStackTrace();
					Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
					msg.thumbData = ImageUtil.bitmapToBytes(logo, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = sendType;
					BaseApplication.wxApi.sendReq(req);
				}
			}
		});
	}

	/**
	 * The tag is the type followed by the current milliseconds, so "webpage" and 1234 give
	 * "webpage1234". A null type gives the milliseconds alone.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
