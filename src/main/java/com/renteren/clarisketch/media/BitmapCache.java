package com.renteren.clarisketch.media;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.renteren.language.CachedBitmap;

import java.util.HashSet;

/**
 * Byte-bounded LRU of rendered bitmaps keyed by keyFor, plus a queue of pending renders that one
 * loader thread works off.
 */
public class BitmapCache {

  // DATA MEMBERS
  private SparseArray<DocumentSession> loaders = new SparseArray<>();
  private LoaderThread loaderThread = null;
  private HashSet<Integer> failedKeys = new HashSet<>();

  // CONSTRUCTOR

  public BitmapCache(int cacheSize) {
    memoryCache = new LruCache<String, CachedBitmap>(cacheSize) {

      @Override
      protected int sizeOf(String key, CachedBitmap bitmap) {
        return sizeOfBitmap(key, bitmap);
      }

      protected int sizeOfBitmap(String key, CachedBitmap bitmap) {
        // The cache size will be measured in bytes rather than number of items.
        Bitmap image = bitmap.getBitmap();
        // Cost in bytes: a 100x100 ARGB_8888 bitmap counts 400 * 100 = 40000.
        int bitmapByteCount = image.getRowBytes() * image.getHeight();
        return bitmapByteCount;
      }

      // Called on eviction, on remove and when put replaces a key, so the flag is cleared in each
      // case.
      @Override
      protected void entryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
        // mark the bitmap as no longer cached
        oldValue.setCached(false);
        super.entryRemoved(evicted, key, oldValue, newValue);
      }
    };
  }

  // RETAINED OBJECT

  /**
   * Retained fragment that keeps the cache across configuration changes.
   */
  public static class RetainedFragment extends Fragment {

    // DATA MEMBERS

    private Object cache;

    // ACCESSORS

    public Object getCache() {
      return cache;
    }

    public void setCache(Object cache) {
      this.cache = cache;
    }

    // OVERRIDDEN METHODS

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps the fragment, and the cache it holds, alive across configuration changes.
      setRetainInstance(true);
    }
  }

  // LOADER THREAD CLASS

  private class LoaderThread extends Thread {

    // DATA MEMBERS

    BitmapCache cache;

    // OVERRIDDEN METHODS

    @Override
    public void run() {
      // keep looking for an unfinished cache item until none is left.
      while (!interrupted()) {
        int key = -1;
        DocumentSession loader = null;
        CachedBitmap cb = null;
        // find next applicable loader data
        synchronized (cache.loaders) {
          if (cache.loaders.size() <= 0) {
            break;
          }
          // Picks the first queued key that has not failed before. A failed key stays queued but
          // is never tried again by this thread.
          for (int i = 0; i < cache.loaders.size(); ++i) {
            key = cache.loaders.keyAt(i);
            loader = cache.loaders.get(key);
            if (!cache.failedKeys.contains(key)) {
              break;
            }
            key = -1;
            loader = null;
          }
          // every queued key has failed before: none is left to render
          if (key < 0) {
            break;
          }
        }
        // load the bitmap if found. Note that if it runs with key = -1, CB will be null.
        if (key >= 0 && loader != null) {
          // render Bitmap
          cb = loader.renderBitmap(key, cache.memoryCache.maxSize());
          // if rendering is successful, add to cache
          if (cb != null) {
            cb.setCached(true);
            cache.memoryCache.put(cache.keyFor(key), cb);
          }
        }
        // free memory and remove the obsolete object
        synchronized(cache.loaders) {
          // Success drops the key from the queue; a failure is recorded so the next pass skips it.
          if (cb != null) {
            cache.loaders.remove(key);
          }
          else if (key >= 0) {
            cache.failedKeys.add(key);
          }
          // if the queue is empty, cease running.
          if (cache.loaders.size() == 0) {
            break;
          }
        }
      }
      // END WHILE: the thread ceases
      synchronized(cache.loaders) {
        // Cleared under the loaders lock, the same lock held while taking work.
        cache.loaderThread = null;
      }

    }
  }

  // CACHE METHODS
  private LruCache<String, CachedBitmap> memoryCache;

  // SINGLETON PATTERN METHODS

  //region Singleton pattern methods

  private static RetainedFragment getFragment(FragmentManager fragmentManager) {
    RetainedFragment fragment = (RetainedFragment) fragmentManager.findFragmentByTag("BitmapCache");
    if (fragment == null) {
      fragment = new RetainedFragment();
      // commitAllowingStateLoss does not throw when called after the state has been saved.
      fragmentManager.beginTransaction().add(fragment, "BitmapCache").commitAllowingStateLoss();
    }
    return fragment;
  }

  public static BitmapCache getInstance(Context context, FragmentManager fragmentManager) {
    RetainedFragment fragment = getFragment(fragmentManager);
    BitmapCache cache = (BitmapCache) fragment.getCache();
    if (cache == null) {
      final int memClass = ((ActivityManager) context.getSystemService(
          Context.ACTIVITY_SERVICE)).getMemoryClass();
      // Use 1/8th of the available memory for this memory cache.
      final int cacheSize = 1024 * 1024 * memClass / 8;
      // A memory class of 64 gives 1024 * 1024 * 64 / 8 = 8388608 bytes.
      cache = new BitmapCache(cacheSize);
      fragment.setCache(cache);
    }
    return cache;
  }

  //endregion

  // KEY FORMATTER

  private String keyFor(int time) {
    // Every cache key is built here, so 42 becomes "42" both on put and on lookup.
    return String.format("%d", time);
  }
}
