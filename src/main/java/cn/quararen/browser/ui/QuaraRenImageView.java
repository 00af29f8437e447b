/*
 * Shows remote images through a bitmap cache shared by all instances, keyed by url and guarded by
 * one lock. On a cache miss the view goes to one of at most two reusable download runnables, each
 * run on a new lowest-priority thread. When both are busy, the view waits on a shared stack that
 * popNextImageView drains, newest first. A finished load reaches the view's own handler, where it
 * is decoded, cached, and shown only if the view still wants that url.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import cn.quararen.browser.controller.ImageDownloadRunnable;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class QuaraRenImageView extends ImageView {

    private static String LOGTAG = "cn.quararen.browser.ui.QuaraRenImageview";
    private static final Integer MAP_LOCK = 0; // mIconMap的锁，为mIconMap的操作加锁
    public static String IMAGE_PATH="image_path";
    /**
     * Static, so bitmaps stay cached across instances until onActivityDestroyed; this class never
     * removes single entries.
     */
    public static HashMap<String, Bitmap> mIconMap= new HashMap<String, Bitmap>();
    private String mImageUrl;
    private boolean mIsRssIcon;
    public static int MESSAGE_IMAGE_LOAD_COMPLETE = 0;
    private MyHandler mHandler = new MyHandler(); //接收主线程以及子线程消息的Handler
    /**
     * A Stack hands out the most recently queued view first, and one view can be queued more than
     * once.
     */
    private static Stack<QuaraRenImageView> sWaitingViews = new Stack<QuaraRenImageView>();
    private static final int sMaxLoadingTasks = 2;

    private static ImageDownloadRunnable[] sImageLoadingTasks = new ImageDownloadRunnable[sMaxLoadingTasks];
    public QuaraRenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * 用于ImageView加载图片
     * @param url 图片地址
     */
    public void setImageRemoteUrl(String url,boolean IsRssIcon){//如果有缓存图片，从缓存中取出
        // A null or empty url leaves the view, its tag and its image untouched; otherwise the url
        // also replaces the view's tag.
        if(!TextUtils.isEmpty(url)){
            mImageUrl = url;
            setTag(mImageUrl);
            mIsRssIcon = IsRssIcon;
            Bitmap bitmapInCache = null;
            // 如果已经在缓存中存在了，直接加载
            synchronized (MAP_LOCK) {
                if (mIconMap.containsKey(url)) {
                    bitmapInCache = mIconMap.get(url);
                }
            }
            // Takes the first slot that is empty (creating its runnable) or free, skipping busy
            // ones; the runnable is given this view and marked executing before its thread starts.
            if (bitmapInCache == null) {
                boolean hasLaunched = false;
                for (int i = 0; i < sImageLoadingTasks.length; ++i) {
                    if (sImageLoadingTasks[i] == null) {
                        sImageLoadingTasks[i] = new ImageDownloadRunnable();
                    } else if (!sImageLoadingTasks[i].isFree()) {
                        continue;
                    }
                    sImageLoadingTasks[i].setImageView(this);
                    sImageLoadingTasks[i].setExecuting();
                    Thread t = new Thread(sImageLoadingTasks[i]);
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                    hasLaunched = true;
                    break;
                }
                if (!hasLaunched) {
                    // If all threads are under used, push the view onto the stack.
                    // the next thread to complete will pop it off and run it.
                    synchronized (sWaitingViews) {
                        sWaitingViews.push(this);
                    }
                }
            } else
                setImageBitmap(bitmapInCache);
        }
        
    }
    
    /**
     * Returns null when no view is waiting.
     */
    public static QuaraRenImageView popNextImageView() {
        synchronized (sWaitingViews) {
            if (sWaitingViews.isEmpty()) {
                return null;
            }
            QuaraRenImageView view = sWaitingViews.pop();
            return view;
        }
    }
    public void setImageRemoteUrl(String url){
        setImageRemoteUrl(url,false);
    }
    /**
     * 加载的图片地址
     */
    public String getImageRemoteUrl(){
        return mImageUrl;
    }
    /**
     * 是否是RSSReader里的图标
     */
    public boolean getIsRSSIcon(){
        return mIsRssIcon;
    }
    /**
     * 在页面销毁时，调用此函数清除ImageView里的引用
     */
    public static void onActivityDestroyed() {
        if (sWaitingViews != null) {
            sWaitingViews.clear();
        }
        synchronized (MAP_LOCK) {
            mIconMap.clear();
        }
    }
    /**
     * Writes the decoded resource as a full-quality PNG named by the MD5 of url, creating the
     * folder if needed; if decoding gives null, an empty file is left, and errors are only logged.
     */
    public static void setRssIcon(Context context, int iconid, String url) {
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconid) ;
        File cacheFile = new File( QuararenConstants.IMAGECACHE_RSSICON_PATH + MD5.MD5_32(url) + ".png") ;
        try{
            File folder = new File(QuararenConstants.IMAGECACHE_RSSICON_PATH);
            if(!folder.exists()){
                folder.mkdirs();
            }
            cacheFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(cacheFile);
            if(iconBitmap != null) {
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            fos.close();
        } catch (SecurityException e) { 
            Log.e(LOGTAG, "SecEx while make directory", e);
        } catch (IOException e) {
            Log.e(LOGTAG, "error", e);
        }
    }
    class MyHandler extends Handler{    //接收主线程和子线程消息的handler
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_IMAGE_LOAD_COMPLETE){
                Bundle b = msg.getData();
                String url = (String) msg.obj;
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(b.getString(IMAGE_PATH));
                } catch (OutOfMemoryError e) {
                    Log.e(LOGTAG, "OutOfMemoryError in downloadImageSync");
                }
                if(bitmap != null){
                    // The view may have been given another url while this one loaded, in which
                    // case the bitmap is only cached.
                    if (url.equals(mImageUrl)) {
                        setImageBitmap(bitmap);
                    }
                    synchronized (MAP_LOCK) {
                        mIconMap.put(url, bitmap);
                    }
                }
            }
        }
    }
    
    /**
     * Returns this view's own handler rather than the window's, which View gives only while the
     * view is attached.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }
}
