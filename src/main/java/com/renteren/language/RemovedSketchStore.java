/*
 * Keeps a set of sketch paths that the server has been asked to delete, and mirrors it in a local
 * text file with one path per line. The singleton starts loading that file on a background thread
 * when it is created. removeSketches posts the paths to the server from another thread, and on
 * success adds them to the set and saves it on a third thread. isRemoved answers queries and
 * markRestored takes a path back out, while EventBus events announce reloads, restores and
 * successful removals; every access to the set synchronizes on the set itself.
 */
package com.renteren.language;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.IntHolder;
import com.renteren.clarisketch.model.RefreshEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import de.greenrobot.event.EventBus;

public class RemovedSketchStore {
    private static RemovedSketchStore instance;
    
    private com.loopj.android.http.AsyncHttpClient client;
    private HashSet<String> removedPaths = new HashSet<>();
    /**
     * This becomes true only after loadFromFile has replaced the set, and until then isRemoved
     * answers from an empty set.
     */
    private boolean loaded = false;
    
    /**
     * Set when the in-memory set differs from the file; saveAsync does nothing while it is false.
     */
    private boolean dirty;
    
    /**
     * Every instance reads the store file once, starting as soon as it is built.
     */
    public RemovedSketchStore() {
        loadAsync();
    }
    
    /**
     * Lazy singleton, created under the class lock and checked a second time inside it so that
     * only one instance is made.
     */
    public static RemovedSketchStore getInstance() {
        if (instance == null) {
            synchronized (RemovedSketchStore.class) {
                if (instance == null) {
                    instance = new RemovedSketchStore();
                }
            }
        }
        return instance;
    }

    /**
     * Send delete request to the server.
     */
    private void removeRemote(Context context, final ArrayList<String> paths) {
        // Attempts repeat while the policy allows; only a 401 failure calls allowRetry from the
        // handler.
        RetryPolicy retries = new RetryPolicy();

        while (retries.canAttempt()) {
            // Because the client is a SyncHttpClient, these callbacks run on this worker thread
            // before post returns.
            com.loopj.android.http.AsyncHttpResponseHandler handler = new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    // Only paths that are new set dirty, so sending an already removed path again
                    // causes no save.
                    synchronized (removedPaths) {
                        for (String path: paths) {
                            if (!removedPaths.contains(path)) {
                                removedPaths.add(path);
                                dirty = true;
                            }
                        }
                    }
                    saveAsync();

                    // The event carries the number of paths sent, for example 3 for three paths,
                    // even if some were already in the set.
                    EventBus.getDefault().post(new IntHolder(paths.size()));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        retries.allowRetry();
                    }
                }
            };

            String url = String.format("%s/removeSketches", ClarisketchApplication.getServerShareAddress());
            UserSession session = AppUtils.getAccount();

            // User id and auth token headers are sent only when the session has an identity;
            // otherwise the headers are null.
            Header[] apiHeaders = session.hasIdentity() ?
                    new Header[] { new BasicHeader(AppConstants.HEADER_USER_ID, session.getUserId()),
                                    new BasicHeader(AppConstants.HEADER_AUTH_TOKEN, session.getAuthToken()) }
                    : null;

            // The body is a JSON array of the path strings, for example ["a","b"].
            JSONArray jpaths = new JSONArray(paths);
            StringEntity enc = new StringEntity(jpaths.toString(), "UTF-8");

            getClient().post(context, url, apiHeaders, enc, "application/json;charset=UTF-8", handler);
        }
    }

    /**
     * Created on first use; the field is typed as AsyncHttpClient, but it holds a SyncHttpClient
     * whose calls block.
     */
    private com.loopj.android.http.AsyncHttpClient getClient() {
        if (client == null) {
            client = new SyncHttpClient();
        }
        return client;
    }
    
    /**
     * The location comes from StorageLocations.getBaseDir, which needs the storage kind to be
     * initialized first; the directory is created if it is missing.
     */
    private File getStoreFile() {
        StorageLocations sl = new StorageLocations();
        File f = sl.getBaseDir();
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f, "rfs.data");
    }
    
    private void saveToFile() {
        // Cleared before the copy is taken, so a change made during the write sets it again and
        // lets a later saveAsync run.
        dirty = false;

        File storeFile = getStoreFile();
        // Paths are copied under the lock so that the slow file write happens without holding it.
        ArrayList<String> paths = new ArrayList<String>();
        
        synchronized (removedPaths) {
            for (String path: removedPaths) {
                paths.add(path);
            }
        }

        FileOutputStream s = null;
        try {
            s = new FileOutputStream(storeFile);
            for (String path: paths) {
                // Each path ends in CRLF, which readLine strips when loading, so the same strings
                // come back.
                s.write(String.format("%s\r\n", path).getBytes("UTF-8"));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {}
        }
    }
    
    private void loadFromFile() {
        File storeFile = getStoreFile();
        ArrayList<String> loadedPaths = new ArrayList<>();

        if (storeFile.exists()) {
            FileReader sr = null;
            try {
                sr = new FileReader(storeFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            
            BufferedReader bs = new BufferedReader(sr);
            String line;
            try {
                while ((line = bs.readLine()) != null) {
                    loadedPaths.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            try {
                sr.close();
            } catch (IOException e) {}
        }
        
        // The set's contents are replaced with what the file held, not merged with them.
        synchronized (removedPaths) {
            removedPaths.clear();
            for (String path: loadedPaths) {
                removedPaths.add(path);
            }
        }
        dirty = false;
        loaded = true;

        // Posts a RefreshEvent once loading has finished, including when no file exists and the
        // set is empty.
        notifyChanged();
    }

    private void notifyChanged() {
        EventBus.getDefault().post(new RefreshEvent());
    }

    /**
     * Returns false after showing an alert when there is no network; otherwise it returns true as
     * soon as the worker starts, before the server answers, and success is reported later through
     * the IntHolder event.
     */
    public boolean removeSketches(final Context context, final ArrayList<String> paths) {
        if (!ClarisketchApplication.isNetworkAvailable()) {
            AppUtils.showAlertDialog(context, R.string.problem, R.string.err_need_internet_connection);
            return false;
        }

        // remove the file remotely
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                removeRemote(context, paths);
            }
        }, "RFC.remove");
        t.start();
        return true;
    }
    
    public boolean isRemoved(String file) {
        synchronized (removedPaths) {
            return removedPaths.contains(file);
        }
    }
    
    public void loadAsync() {
        // load the removed list asynchronously
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadFromFile();
            }
        }, "RFS.load");
        t.start();
    }

    public void markRestored(String file) {
        synchronized (removedPaths) {
            if (removedPaths.contains(file)) {
                removedPaths.remove(file);
                dirty = true;
            }
        }
        
        // Notifies and saves whenever dirty is set, which includes earlier changes that have not
        // been saved yet.
        if (dirty) {
            notifyChanged();
        }

        saveAsync();
    }

    /**
     * Each call that gets past the dirty check starts its own save thread.
     */
    public void saveAsync() {
        if (!dirty) {
            return;
        }

        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                saveToFile();
            }
        }, "RFS.save");
        t.start();
    }
    
    public boolean isLoaded() {
        return loaded;
    }
}
