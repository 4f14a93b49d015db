package com.renteren.language;

import a.a.a.a.e_2;
import a.a.a.a.g.g;
import a.a.a.a.k.b_2;

import android.content.Context;

import com.b.a.a.t;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.IntHolder;
import com.renteren.clarisketch.model.RemovedSketchesChanged;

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

public class RemovedSketchStore {
    private static RemovedSketchStore instance;
    
    private com.b.a.a.a_2 client;
    private HashSet<String> removedPaths = new HashSet<>();
    private boolean loaded = false;
    
    private boolean dirty;
    
    public RemovedSketchStore() {
        loadAsync();
    }
    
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
        RetryPolicy retries = new RetryPolicy();

        while (retries.canAttempt()) {
            com.b.a.a.c handler = new com.b.a.a.c() {
                @Override
                public void a(int statusCode, e_2[] headers, byte[] body) {
                    synchronized (removedPaths) {
                        for (String path: paths) {
                            if (!removedPaths.contains(path)) {
                                removedPaths.add(path);
                                dirty = true;
                            }
                        }
                    }
                    saveAsync();

                    b.a.a.c.a().e(new IntHolder(paths.size()));
                }

                @Override
                public void a(int statusCode, e_2[] headers, byte[] body, Throwable error) {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        retries.allowRetry();
                    }
                }
            };

            String url = String.format("%s/removeSketches", ClarisketchApplication.getServerShareAddress());
            UserSession session = AppUtils.getAccount();

            e_2[] apiHeaders = session.hasIdentity() ?
                    new e_2[] { new b_2(AppConstants.HEADER_USER_ID, session.getUserId()),
                                    new b_2(AppConstants.HEADER_AUTH_TOKEN, session.getAuthToken()) }
                    : null;

            JSONArray jpaths = new JSONArray(paths);
            g enc = new g(jpaths.toString(), "UTF-8");

            getClient().a(context, url, apiHeaders, enc, "application/json;charset=UTF-8", handler);
        }
    }

    private com.b.a.a.a_2 getClient() {
        if (client == null) {
            client = new t();
        }
        return client;
    }
    
    private File getStoreFile() {
        StorageLocations sl = new StorageLocations();
        File f = sl.getBaseDir();
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f, "rfs.data");
    }
    
    private void saveToFile() {
        dirty = false;

        File storeFile = getStoreFile();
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
        
        synchronized (removedPaths) {
            removedPaths.clear();
            for (String path: loadedPaths) {
                removedPaths.add(path);
            }
        }
        dirty = false;
        loaded = true;

        notifyChanged();
    }

    private void notifyChanged() {
        b.a.a.c.a().e(new RemovedSketchesChanged());
    }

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
        
        if (dirty) {
            notifyChanged();
        }

        saveAsync();
    }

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
