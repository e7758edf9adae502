/*
 * Loads bitmaps by URL off the UI thread and shows them in ImageViews. DisplayImage uses the
 * in-memory map when it can. Otherwise it records the URL as pending, queues a PhotoToLoad and
 * wakes the single PhotosLoader thread. That thread reads the file named after the URL's hash in
 * cacheDir, or downloads it there, then posts the outcome to ImageHandler. On success ImageHandler
 * fills the first view and every view that asked for the same URL meanwhile; on failure it forgets
 * the pending URL. The thread starts with the first queued request and runs until stopThread
 * interrupts it.
 */
package com.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.lannelio.zenano.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class AsyncImageLoader {
  private static final String TAG = "AsyncImageLoader";

  /**
   * Decoded bitmaps keyed by URL, written on the loader thread and read on the UI side, hence the
   * synchronized wrapper; entries leave only through clearCache or clearBitmapCache.
   */
  private Map<String, Bitmap> cache =
    Collections.synchronizedMap(new HashMap<String, Bitmap>());
  /**
   * URLs with a load in flight, mapped to the extra views that asked for the same URL after the
   * first; the first view travels in the PhotoToLoad instead. Guarded by synchronizing on the map
   * itself.
   */
  private HashMap<String, Set<ImageView>> mImageQueue =
    new HashMap<String, Set<ImageView>>();

  /**
   * Message codes from the loader thread to ImageHandler; both carry the PhotoToLoad, and on
   * success its bitmap is already in cache.
   */
  private static final int IMAGE_LOAD_FINISH = 1;

  private static final int IMAGE_LOAD_FAILED = 2;

  private PhotosQueue photosQueue = new PhotosQueue();

  private PhotosLoader photoLoaderThread = new PhotosLoader();

  /**
   * Drawable resource put on a view that has no drawable while its image loads; the three-argument
   * constructor replaces it.
   */
  int stub_id = R.drawable.sync;

  private File cacheDir;

  /**
   * Target edge for decodeFile's power-of-two downsampling; -1, kept by the one-argument
   * constructor, means images at most 500 px wide decode at full size in one pass.
   */
  private int headPicSize = -1;
  public AsyncImageLoader(File cacheDir) {
    // The thread object exists from construction but is started only by the first DisplayImage
    // that queues work, since a Thread can be started once.
    photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    this.cacheDir = cacheDir;
  }

  public AsyncImageLoader(File cacheDir, int size) {
    photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    this.cacheDir = cacheDir;
    headPicSize = size;
  }

  public AsyncImageLoader(File cacheDir, int size, int defaultId) {
    photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    this.cacheDir = cacheDir;
    headPicSize = size;
    this.stub_id = defaultId;
  }

  /**
   * Built with the loader, so its messages run on the Looper of the constructing thread, which
   * must be the UI thread for the view updates in setImage.
   */
  private ImageHandler mImgHdl = new ImageHandler();

  public void DisplayImage(String thumb, String url, ImageView imageView) {
    DisplayImage(thumb, url, null, imageView);
  }

  /**
   * The activity argument is not read. A cached URL is shown at once, a URL in flight only gains a
   * waiting view, and any other URL starts a new load.
   */
  public void DisplayImage(String thumb, String url, Activity activity, ImageView imageView) {
    if (this.cache.containsKey(url)) {
      imageView.setImageBitmap(this.cache.get(url));
    } else if (this.mImageQueue.containsKey(url)) {
      synchronized(this.mImageQueue) {
        Set<ImageView> v = this.mImageQueue.get(url);
        v.add(imageView);
        this.mImageQueue.put(url, v);
      }
    } else {
      synchronized(this.mImageQueue) {
        // Left empty: the requesting view rides in the PhotoToLoad, and only later requesters are
        // added here.
        Set<ImageView> v = new HashSet<ImageView>();
        this.mImageQueue.put(url, v);
      }

      // setImage compares this tag with the URL, so a view reused for another URL is not given the
      // old image.
      imageView.setTag(url);
      this.photosQueue.Clean(imageView);
      PhotoToLoad p = new PhotoToLoad(url, imageView);

      // Offer and notifyAll under the queue's lock pair with the wait in PhotosLoader.run, waking
      // the thread when the queue was empty.
      synchronized (this.photosQueue.photosToLoad) {
        this.photosQueue.photosToLoad.offer(p);
        this.photosQueue.photosToLoad.notifyAll();
      }

      // After stopThread the state is TERMINATED rather than NEW, so later requests are queued but
      // no thread runs them.
      if (this.photoLoaderThread.getState() == Thread.State.NEW) {
        this.photoLoaderThread.start();
      }

      // Runs on the caller's thread, so only a thumb already on disk is shown; none is downloaded.
      if (thumb != null) {
        // The thumb file name follows getBitmap's scheme, the decimal hashCode of the thumb string
        // inside cacheDir.
        Bitmap bm = decodeFile(new File(cacheDir, String.valueOf(thumb.hashCode())));
        if (bm != null) {
          imageView.setImageBitmap(bm);
        }
      }

      // A reused view that already shows an image keeps it until the load finishes; only an empty
      // view gets the stub.
      if (imageView.getDrawable() == null) {
        imageView.setImageResource(this.stub_id);
      }
    }
  }

  /**
   * Runs on the loader thread. Disk file name is String.valueOf(url.hashCode()), so two URLs with
   * equal hash codes share one file. Returns null when the download or decode fails.
   */
  private Bitmap getBitmap(String url) {
      String filename = String.valueOf(url.hashCode());
      File f = new File(cacheDir, filename);

      // Is the bitmap in our cache?
      Bitmap b = decodeFile(f);
      if(b!=null)
          return b;

      // Nope, have to download it
      OutputStream os = null;
      InputStream is = null;
      try {
         // Opening the stream truncates any existing file; if it cannot be opened, the bitmap
         // comes from Utils.GetHttpBitmap and nothing is written to disk.
         os = new FileOutputStream(f);
      } catch (Exception e) {
         Log.e(TAG, "Fail to open output stream, " + f);
         e.printStackTrace();
      }

      try {
         is = new URL(url).openStream();
         if (os != null) {
            Utils.CopyStream(is, os);

            os.close();

            // Decoding the written file rather than the network stream gives the result
            // decodeFile's downsampling.
            b = decodeFile(f);
         } else {
            b = Utils.GetHttpBitmap(url, 480, 800);
         }
         is.close();
      } catch(Exception ex){
         ex.printStackTrace();
         try {
            if (os != null) os.close();
            if (is != null) is.close();
         } catch (IOException e) {}
         return null;
      }
      return b;
  }

  // decodes image and scales it to reduce memory consumption
  private Bitmap decodeFile(File f){
       Bitmap b = null;
       // A missing or unreadable file throws FileNotFoundException, an IOException, so the method
       // returns null.
       try {
           //Decode image size
           BitmapFactory.Options o = new BitmapFactory.Options();
           o.inPurgeable = true;
           o.inJustDecodeBounds = true;
           FileInputStream is = new FileInputStream(f);
           BitmapFactory.decodeStream(is,null,o);
           is.close();
            o.inJustDecodeBounds = false;
            // Example: a 400 px wide image with headPicSize -1 is decoded here at full size with
            // the bounds already read.
            if (o.outWidth <= 500 && this.headPicSize <= 0) {
               is = new FileInputStream(f);
               b = BitmapFactory.decodeStream(is, null, o);
               is.close();
               return b;
            }

            //Find the correct scale value. It should be the power of 2.
           int s=1;
           int max_width = 500;
           o.inSampleSize = o.outWidth / max_width;

           int width = o.outWidth, height = o.outHeight;
           // Halves until both sides fit within twice headPicSize. Example: headPicSize 60, a 500
           // by 400 image: 500, 250 and 125 exceed 120, so s goes 2, 4, 8, and at 8 the sides are
           // 62 and 50, giving roughly a 62 by 50 bitmap.
           if (headPicSize > 0) {
			   while (true) {
	              if (width / s > this.headPicSize * 2 || height / s > this.headPicSize * 2) {
	                s*=2;
	              } else {
	                break;
	              }
			   }
           }

           //Decode with inSampleSize
           BitmapFactory.Options o2 = new BitmapFactory.Options();
           o2.inSampleSize = s;
           is = new FileInputStream(f);
           b = BitmapFactory.decodeStream(is, null, o2);
           is.close();
       } catch (IOException e) {}
       return b;
  }

  //Task for the queue
  private class PhotoToLoad {
    public String url;

    public ImageView imageView;

    public PhotoToLoad(String u, ImageView i) {
      // A null url becomes the empty string so getBitmap's hashCode call and the map keys get a
      // non-null string.
      if (u != null) {
        this.url = u;
      } else {
        this.url = "";
      }
      this.imageView = i;
    }
  }

  class PhotosQueue {
    /**
     * FIFO of pending loads shared by DisplayImage and the loader thread; both sides lock on this
     * queue object when changing it.
     */
    private Queue<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

    public void Clean(ImageView image) {
      for (int j = 0 ; j < photosToLoad.size();){
        if (photosToLoad.contains(image)) {
          photosToLoad.remove(image);
        } else {
          ++j;
        }
      }
    }
  }

  /**
   * Sleeps while the queue is empty, then polls one task, loads it, caches a success and posts the
   * outcome. It exits when interrupted during wait, or when the interrupt flag is seen after a
   * task.
   */
  class PhotosLoader extends Thread {
    @Override
    public void run() {
      try {
        while(true) {
          synchronized (photosQueue.photosToLoad) {
            if (photosQueue.photosToLoad.size() == 0) {
              photosQueue.photosToLoad.wait();
            }
          }
          if (photosQueue.photosToLoad.size() != 0) {
            PhotoToLoad photoToLoad;
            synchronized (photosQueue.photosToLoad) {
              photoToLoad = photosQueue.photosToLoad.poll();
            }

            Bitmap bmp = getBitmap(photoToLoad.url);
            if (bmp == null) {
              Message msg = new Message();
              msg.what = IMAGE_LOAD_FAILED;
              msg.obj = photoToLoad;
              mImgHdl.sendMessage(msg);
            } else {
              // Caching before sending the message guarantees setImage's cache.get finds the
              // bitmap.
              cache.put(photoToLoad.url, bmp);

              Message msg = new Message();
              msg.what = IMAGE_LOAD_FINISH;
              msg.obj = photoToLoad;
              mImgHdl.sendMessage(msg);
            }
          }

          // Checked once per pass, so an interrupt that arrives during a download ends the loop
          // after that task.
          if (Thread.interrupted())
            break;
        }
      } catch (InterruptedException e) {
        //allow thread to exit
      }
    }
  }

  private class ImageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case IMAGE_LOAD_FINISH:
         setImage((PhotoToLoad) msg.obj);
         break;

      case IMAGE_LOAD_FAILED:
         releaseImage((PhotoToLoad) msg.obj);
         break;

      default:
         break;
      }
    }

    /**
     * Removing the entry lets a later DisplayImage for the URL queue a fresh attempt; waiting
     * views keep the stub or earlier image.
     */
    private void releaseImage(PhotoToLoad photoToLoad) {
      Log.e(TAG, "Failed to get URL:\t" + photoToLoad.url);
      synchronized (mImageQueue) {
        mImageQueue.remove(photoToLoad.url);
      }
    }

    /**
     * Sets the first view, unless it was reused for another URL, and every waiting view, then drops
     * the entry so later requests hit the cache.
     */
    private void setImage(PhotoToLoad photoToLoad) {
      Bitmap bmp = cache.get(photoToLoad.url);
      Object tag = photoToLoad.imageView.getTag();
      if (tag != null && ((String) tag).equals(photoToLoad.url)) {
        photoToLoad.imageView.setImageBitmap(bmp);
      }

      synchronized (mImageQueue) {
        Set<ImageView> v = mImageQueue.get(photoToLoad.url);
        if (v != null) {
          for (ImageView img : v) {
             img.setImageBitmap(bmp);
          }
        }

        mImageQueue.remove(photoToLoad.url);
      }
    }
  }

  /**
   * If the loader is waiting, wait throws and run returns; otherwise it stops after its current
   * task.
   */
  public void stopThread() {
    photoLoaderThread.interrupt();
  }

  /**
   * Recycles every cached bitmap, so any view still showing one must get a new image, then empties
   * the map and deletes each file in cacheDir, so the next request downloads again. Keys are
   * copied first so the loop runs over a snapshot.
   */
  public void clearCache(){
     List<String> urls = new ArrayList<String>(cache.keySet());
     if (urls != null) {
        for (String s : urls) {
            if (!cache.get(s).isRecycled())
                cache.get(s).recycle();
        }
     }
     cache.clear();

     // listFiles returns null when cacheDir is not a readable directory; then nothing is deleted.
     File[] files = cacheDir.listFiles();
     if (files != null)
        for(File f:files)
           f.delete();
  }

  /**
   * Writes each live bitmap as PNG under the name getBitmap reads, then recycles it and empties
   * the cache, so later requests read the files.
   */
  public void clearBitmapCache() {
    for (String s : new ArrayList<String>(cache.keySet())) {
       if (!cache.get(s).isRecycled()) {
          Bitmap b = cache.get(s);
          String fn = "" + s.hashCode();
          File f = new File(cacheDir, fn);
          try {
             OutputStream os = new FileOutputStream(f);
             // PNG is lossless, so decodeFile later reads back the same pixels; a failed write is
             // only logged and the bitmap is still recycled.
             b.compress(Bitmap.CompressFormat.PNG, 100, os);
             os.close();
          } catch (FileNotFoundException e) {
             e.printStackTrace();
          } catch (IOException e) {
             e.printStackTrace();
          }

          cache.get(s).recycle();
       }
    }
    cache.clear();
  }

  /**
   * Sets a non-null bitmap on the view when run; since it touches a view, it has to run on the UI
   * thread.
   */
  class BitmapDisplayer implements Runnable
  {
    Bitmap bitmap;
    ImageView imageView;
    public BitmapDisplayer(Bitmap b, ImageView i){
       bitmap = b;
       imageView = i;
    }
    @Override
    public void run()
    {
       if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
       }
    }
  }
}
