/*
 * Keeps decoded bitmaps in a process-wide two-level cache: an in-memory LRU sized to an eighth of
 * the heap, optionally backed by a disk LRU in a thumbnails directory. buildCache must run before
 * any other call, because it creates the memory cache and starts a background task that opens the
 * disk cache. Lookups fall through from memory to disk and copy disk hits back into memory.
 * Additions go to memory at once and are written to disk on a background task. All disk access is
 * guarded by one lock, and disk readers block on that lock until the opening task signals that it
 * has finished.
 */
package com.telvolix.eng.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCache {

    private static LruCache<String, Bitmap> mMemoryCache;
    private static boolean isDiskCache=false;


    private static DiskLruCache mDiskLruCache;
    private static final Object mDiskCacheLock = new Object();
    /**
     * Stays true until the opening task finishes, whether or not the open succeeded; disk readers
     * wait on mDiskCacheLock while it is true.
     */
    private static boolean mDiskCacheStarting = true;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    private static Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private static int mCompressQuality = 70;

    /**
     * Returns null when both levels miss. When disk caching is on, a memory miss can block the
     * caller until the disk cache has opened, then runs a disk read and decode on the calling
     * thread.
     */
    public static Bitmap getBitmapCache(String key) {
        Bitmap img=mMemoryCache.get(key);
        if(img==null && isDiskCache) {
            img=getBitmapFromDiskCache(key);
            // The second get keeps this from replacing an entry that another thread put while the
            // disk read ran.
            if(img!=null && mMemoryCache.get(key)==null) mMemoryCache.put(key, img);// update memory cache
        }
        return img;
    }

    public static void addBitmapToCache(String key, Bitmap bitmap) {
        if (mMemoryCache.get(key) == null)
            mMemoryCache.put(key, bitmap);
        // The background task checks the disk for the key first and writes only when it is absent.
        if(isDiskCache)
            new BitmapWorkerTask().execute(key, bitmap);
    }

    public static void buildCache(Context context, boolean isDiskCache) {
        // Sizes are in kilobytes: a 256 MB heap gives maxMemory 262144 and a cache of 32768.
        // sizeOf charges each bitmap its byte count divided by 1024, so a 512x512 ARGB_8888 bitmap
        // of 1,048,576 bytes costs 1024.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        // The flag is set before the init task starts, because that task returns without opening
        // anything when it reads false.
        ImageCache.isDiskCache = isDiskCache;
        if (ImageCache.isDiskCache) {
            File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
            new InitDiskCacheTask().execute(cacheDir);
        }
    }
    
    private static class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Object... params) {
            // params are positional: index 0 is the String key and index 1 the Bitmap to store.
            // The task returns the disk copy if one exists, otherwise the passed bitmap.
            final String imageKey = (String) params[0];
            Bitmap bitmap = getBitmapFromDiskCache(imageKey);
            if (bitmap == null) { // Not found in disk cache
                // Process as normal
                synchronized (mDiskCacheLock) {
                    bitmap = (Bitmap) params[1];
                    try {
                        // The existence check is repeated under the lock so that two tasks for the
                        // same key do not both write it; failures are only logged.
                        if (mDiskLruCache != null && mDiskLruCache.get(imageKey) == null) {
                            put(imageKey, bitmap);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

    }
    
    private static class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            if(!isDiskCache) return null;
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // Opens with version 1, one value per entry and a 10 MB cap. On failure
                    // mDiskLruCache stays null, and later disk reads and writes are skipped.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }
    
    private static Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    // An interrupt is logged and the loop waits again, so the caller stays blocked
                    // until the flag clears.
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            }
            if (mDiskLruCache != null) {
            	return getBitmap(key);
            }
        }
        return null;
    }

    
    private static File getDiskCacheDir(Context context, String uniqueName) {
    	String cachePath;
    	try {
    		 // The external cache is used when storage is mounted or not removable. Any exception
    		 // during this check falls back to the internal cache directory.
    		 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
    				 || !Utils.isExternalStorageRemovable()) {
    			 cachePath = Utils.getExternalCacheDir(context).getPath();
    		 }else {
    			 cachePath = context.getCacheDir().getPath();
    		 }
    	}catch(Exception e) {
    		cachePath = context.getCacheDir().getPath();
    	}
        return new File(cachePath + File.separator + uniqueName);
    }

    
    /**
     * The caller must hold mDiskCacheLock and have a non-null mDiskLruCache. edit returns null
     * when the entry is already being edited, and then nothing is written. A failed compress or an
     * IOException aborts the edit, so no partial entry is kept.
     */
    private static void put(String key, Bitmap data) {
    	DiskLruCache.Editor editor=null;
    	try {
            editor = mDiskLruCache.edit(key);
            if (editor != null) {
                if (writeBitmapToFile(data, editor)) {
                    mDiskLruCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        } catch (IOException e) {
            try{
            	if(editor!=null)
            		editor.abort();
            }catch(IOException e2) {}
        }
    }

   
    /**
     * Returns null when the key is absent, the stream is missing or decoding fails; the snapshot
     * is closed on every path.
     */
    private static Bitmap getBitmap(String key) {
    	Bitmap bitmap = null;
    	DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskLruCache.get(key);
            if (snapshot == null) return null;
           	InputStream in = snapshot.getInputStream(0);// each entry holds a single value
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) snapshot.close();
        }
        return bitmap;
    }
    
  
    private static boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            // Value index 0 matches the single value per entry set when the cache was opened.
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null){
                out.close();
            }
        }
    }

}
