/*
 * Loads bitmaps from file paths and caches them per path behind soft references, so the garbage
 * collector may reclaim them under memory pressure and a later get decodes the file again. One
 * shared instance is handed out by getInstance. asyncBitmapLoader decodes on a new background
 * thread through get and posts the result to a Handler on the calling thread. That Handler sets
 * the bitmap on the ImageView only if the view still carries the same path tag and the fragment is
 * still showing.
 */
package com.velrero.ecardflow.system;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.ECardFlow;
import com.velrero.ecardflow.R;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapManager {
    private final static String TAG = BitmapManager.class.getName();

    private static BitmapManager instance;
    private Context context;
    private Map<String, SoftReference<Bitmap>> bitmapCached = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /**
     * Lazily creates the one shared instance; synchronized so two threads cannot both create it,
     * and every call replaces the stored context with the caller's.
     */
    public synchronized static BitmapManager getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapManager();
        }
        instance.context = context;
        return instance;
    }

    private BitmapManager() {
    }

    /**
     * Decodes the file again and replaces any cached entry, so a file changed on disk is seen by
     * the next get.
     */
    public void reload(String path)
    {
        Log.d(TAG, "Reloading :" + path);
        Bitmap bitmap = loadBitmap(path);

        if(bitmapCached.containsKey(path)){
            SoftReference<Bitmap> bmpRef= bitmapCached.get(path);
        }
        bitmapCached.put(path, new SoftReference<Bitmap>(bitmap));
    }

    public Bitmap get(String path) {
        Bitmap bitmap = null;
        // A cached entry may hold a reclaimed bitmap or a null one from a failed decode; either
        // way the code falls through to decoding the file again.
        if (bitmapCached.containsKey(path)) {
            SoftReference<Bitmap> bmpRef = bitmapCached.get(path);
            bitmap = bmpRef.get();
            if (bitmap != null) return bitmap;
        }
        bitmap = loadBitmap(path);
        bitmapCached.put(path, new SoftReference<Bitmap>(bitmap));
        return bitmap;
    }


    private Bitmap loadBitmap(String path) {
        long start = System.currentTimeMillis();
        // decodeFile returns null when the file is missing or cannot be decoded; that null is
        // still cached and returned.
        Bitmap bitmap =BitmapFactory.decodeFile(path);
        long end = System.currentTimeMillis();
        Log.i(TAG, "Load Bitmap time:" + (end - start));
        return bitmap;
    }



    public void asyncBitmapLoader(final String path, final ImageView imageView, final Fragment fragment, final boolean anim) {
        // The Handler binds to the Looper of the calling thread, so this method must be called on
        // a thread with a Looper, such as the main thread, where the ImageView may be touched.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (fragment.isVisible() && !fragment.isDetached() && ECardFlow.isActive())
                    if (msg.what == 53) {
                        // tag image
                        Object tag = imageView.getTag(R.id.tag_bitmap_manager);
                        // Drops stale results: if a later call tagged the view with another path,
                        // as with a recycled list row, this bitmap is not shown.
                        if (tag == null || !tag.equals(path)) return;
                        if (msg.obj != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            // set image
                            BitmapDrawable drawable = new BitmapDrawable(Application.getInstance().getResources(), bitmap);
                            imageView.setImageDrawable(drawable);
                            // animation
                            if (anim) {
                                // Optional fade-in from 60% to full opacity over 400 ms.
                                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.6f, 1f);
                                objectAnimator.setDuration(400);
                                objectAnimator.start();
                            }
                        }
                    }
            }
        };
        // tag image, on the caller's thread, so the latest call's path is the one kept
        imageView.setTag(R.id.tag_bitmap_manager, path);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // get bitmap
                Bitmap bitmap = BitmapManager.this.get(path);
                // update ui
                Message msg = handler.obtainMessage(53, bitmap);
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }
}
