/*
 * Decides whether the app keeps its files on external or internal storage and builds paths inside
 * the chosen place. Each instance checks the external storage state when it is constructed. The
 * static init reads the chosen kind from the default shared preferences; on first run it picks
 * external if writable, otherwise internal, and stores that choice. getKind, and the base and log
 * dirs built from it, throw until init has run. The recovery, working and messages dirs always sit
 * under ClarisketchApplication.getFilesDirectory(), whatever the kind.
 */
package com.renteren.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renteren.clarisketch.ClarisketchApplication;

import java.io.File;

public class StorageLocations
{
    private boolean externalReadable = false;
    private boolean externalWritable = false;
    
    /**
     * initIfNeeded checks this flag; storageKind still being 0 is what makes getKind throw.
     */
    private static boolean initialized = false;
    // 0 = not initialized, 1 = internal, 2 = external
    private static int storageKind = 0;
    
    private static File rootDir = null;
    private static Object rootLock = new Object();
    
    /**
     * The two flags are a snapshot taken at construction and are not refreshed later.
     */
    public StorageLocations()
    {
        String state = Environment.getExternalStorageState();
    
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalReadable = true;
            externalWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalWritable = false;
            // We can only read the media
            externalReadable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalReadable = false;
            externalWritable = false;
        }
    }

    public static void initIfNeeded(Context context) {
        if (!StorageLocations.initialized) StorageLocations.init(context);
    }

    public static void init(Context context) {
        StorageLocations sl = new StorageLocations();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key holds 1 or 2; 0 means no choice has been made yet.
        storageKind = sp.getInt("storage.kind", 0);
        if (storageKind == 0) {
            // by default use external storage if available, otherwise internal

            storageKind = sl.canWriteExternal() ? 2 : 1;

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("storage.kind", storageKind);
            // apply writes in the background, but the static field already holds the value for
            // this run.
            ed.apply();
        }
        initialized = true;
    }
    
    /**
     * Fetched once and cached under rootLock.
     */
    private static File getRootDir() {
        synchronized (rootLock)
        {
            if (rootDir == null) {
                rootDir = ClarisketchApplication.getFilesDirectory();
            }
        }
        return rootDir;
    }
    
    public int getKind() {
        if (storageKind == 0) {
            throw new Error("StorageUtil has not been initialized.");
        }
        return storageKind;
    }
    
    public File getTempFile(String prefix)
    {
        // getName drops any directory part, so the prefix "/x/y/draft" gives "draft.tmp" in
        // Recovery.
        return new File(getRecoveryDir(), new File(prefix).getName() + ".tmp");
    }

    public File getAudioFile(String prefix, int audioIndex) {
        // For example, prefix "a/b/sk" with index 2 gives "sk.2.audio" in Working.
        return new File(getWorkingDir(), String.format("%s.%d.audio", new File(prefix).getName(), audioIndex));
    }

    /**
     * Kind 1 gives the app files dir and kind 2 a "Clarisketch" folder at the external storage
     * root; any other stored value returns null.
     */
    public File getBaseDir()
    {
        File rootDir = null;

        switch (getKind())
        {
        case 1: // internal
            rootDir = getRootDir();
            break;
        case 2: // external
            rootDir = new File(Environment.getExternalStorageDirectory(), "Clarisketch");
            break;
        }

        return rootDir;
    }

    public File getRecoveryDir() {
        return new File(getRootDir(), "Recovery");
    }
    
    public File getWorkingDir()
    {
        return new File(getRootDir(), "Working");
    }

    /**
     * This follows the same kind switch as getBaseDir, with "Log" placed under the chosen base.
     */
    public File getLogDir()
    {
        File rootDir = null;
        
        switch (getKind())
        {
        case 1: // internal
            rootDir = new File(getRootDir(), "Log"); 
            break;
        case 2: // external
            rootDir = new File(Environment.getExternalStorageDirectory(), "Clarisketch/Log");
            break;
        }
        
        return rootDir;
    }
    
    public File getMessagesDir()
    {
        return new File(getRootDir(), "Messages");
    }
    
    /**
     * Needs both flags, so media mounted read-only gives false.
     */
    public boolean canWriteExternal() {
        return externalReadable && externalWritable;
    }

    public boolean isExternalKind() {
        return getKind() == 2;
    }

    public boolean isInternalKind() {
        return getKind() == 1;
    }
}
