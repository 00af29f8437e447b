/*
 * Downloads a remote image into a local PNG cache named by the MD5 of its URL, then tells the
 * requesting QuaraRenImageView through that view's Handler. A run serves the view set with
 * setImageView, then keeps taking queued views from QuaraRenImageView.popNextImageView until it
 * returns null. The owner calls setExecuting before starting the runnable and uses isFree to see
 * whether it can take new work, since run clears the flag only after the queue is drained.
 */
package cn.quararen.browser.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.ui.QuaraRenImageView;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

/**
 * 下载并缓存 QuaraRenImageView 的远程图片
 * 
 */
public class ImageDownloadRunnable implements Runnable {
	/**
	 * Downloads and caches remote images for QuaraRenImageView, then serves any queued views.
	 */
	private static String LOGTAG = "cn.quararen.browser.controller.ImageDownloadRunnable";
	private boolean mIsRunning = false;
	QuaraRenImageView mImageView;
	
	/**
	 * Builds the root plus the MD5 of the URL plus ".png", choosing the RSS icon root or the
	 * general image root and creating that directory if needed; an empty or null URL gives null.
	 */
	public static String getQuararenImageLocalCachePath(String imageRemoteUrl, boolean isRSSIcon){
		if (TextUtils.isEmpty(imageRemoteUrl)) {
			return null;
		} else {
			String localImagePathRoot;
			if(isRSSIcon){
				localImagePathRoot = QuararenConstants.IMAGECACHE_RSSICON_PATH;
			}else{
				localImagePathRoot = QuararenConstants.IMAGECACHE_PATH;
			}
			File dir = new File(localImagePathRoot);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String imageUrlMD5 = MD5.MD5_32(imageRemoteUrl);
			String localUrl = localImagePathRoot + imageUrlMD5 + ".png";
			return localUrl;
		}
	}

	private String downloadImage(String imageRemoteUrl, boolean isRSSIcon) {
		try {
			String localFileUrl = getQuararenImageLocalCachePath(
					imageRemoteUrl, isRSSIcon);
			if (localFileUrl == null) {
				return null;
			} else {
				File imgFile = new File(localFileUrl);
				// A cached file is returned at once with no network request.
				if (imgFile.exists()) {
					return localFileUrl;
				} else {
					URL r = new URL(imageRemoteUrl); 
					HttpURLConnection conn = (HttpURLConnection) r.openConnection();
					// Connect and read each time out after 8 seconds.
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					conn.connect();
					Bitmap imageOrig = BitmapFactory.decodeStream(conn.getInputStream());
					if(null != imageOrig){
						int nHeight = imageOrig.getHeight();
						int nWidth = imageOrig.getWidth();
						
						int nMax = nHeight > nWidth ? nHeight : nWidth;
						
						Bitmap imageScale = null;
						
						// The scale divisor is an integer: a 400x300 image gives 400/150=2 and is
						// saved as 200x150, while any longest side from 150 to 299 gives a divisor
						// of 1.
						if(nMax > 150){	
							imgFile.createNewFile();
							FileOutputStream out = new FileOutputStream(imgFile);
							try {
								imageScale = Bitmap.createScaledBitmap(imageOrig, nWidth/(nMax/150), nHeight/(nMax/150), true);
								imageScale.compress(Bitmap.CompressFormat.PNG, 100, out);
							} finally {
								out.close();
							}
						}else if(nMax < 10){		
							imageScale = null;
						}else{
							imgFile.createNewFile();
							FileOutputStream out = new FileOutputStream(imgFile);
							try {
								imageScale = imageOrig;
								imageScale.compress(Bitmap.CompressFormat.PNG, 100, out);
							} finally {
								out.close();
							}
						}
						
						// In the middle branch imageScale is imageOrig, so the isRecycled check
						// below keeps it from being recycled twice.
						if(null != imageScale && false == imageScale.isRecycled()){
							imageScale.recycle();
						}
						
						if(null != imageScale && false == imageOrig.isRecycled()){
							imageOrig.recycle();	
						}
						
					}
					return localFileUrl;
				}
			}
		} catch (StringIndexOutOfBoundsException ex) {
			Log.e(LOGTAG, "Error while get input stream", ex);
		} catch (SecurityException ex) {
			Log.e(LOGTAG, "SecEx while make directory", ex);
		} catch (MalformedURLException ex) {
			Log.e(LOGTAG, "IOEx while image downloadImageSync", ex);
		} catch (SocketException ex) {
			Log.e(LOGTAG, "IOEx while image downloadImageSync", ex);
		} catch (IOException ex) {
			Log.e(LOGTAG, "IOEx while image downloadImageSync", ex);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "OutOfMemoryError in downloadImageSync");
		} catch (ClassCastException e) {
			Log.e(LOGTAG, "ClassCastException in downloadImageSync");
		}
		return null;
	}

	private void runDownloading(QuaraRenImageView mImageView) {
		// 返回图片的远程路径
		String imageRemoteUrl = mImageView.getImageRemoteUrl();
		String imageLocalPath = downloadImage(imageRemoteUrl, mImageView.getIsRSSIcon());
		// The remote URL goes in obj so the view can match the reply to its request; the local
		// path, null on failure, travels in the bundle.
		Message msg = new Message();
		msg.what = QuaraRenImageView.MESSAGE_IMAGE_LOAD_COMPLETE;
		msg.obj = imageRemoteUrl;
		Bundle data = new Bundle();
		data.putString(QuaraRenImageView.IMAGE_PATH, imageLocalPath);
		msg.setData(data);
		Handler hander = mImageView.getHandler();
		hander.sendMessage(msg);
	}

	@Override
	public void run() {
		if (mImageView != null) {
			runDownloading(mImageView);
		}
		// After its own view, the runnable keeps serving queued views until none remain.
		QuaraRenImageView nextImageView = QuaraRenImageView.popNextImageView();
		while (null != nextImageView) {
			runDownloading(nextImageView);
			nextImageView = QuaraRenImageView.popNextImageView();
		}
		// The runnable is reported free only after the queue is empty.
		mIsRunning = false;
	}

	public void setExecuting() {
		mIsRunning = true;
	}

	public boolean isFree() {
		return !mIsRunning;
	}

	public void setImageView(QuaraRenImageView imageView) {
		mImageView = imageView;
	}

}
