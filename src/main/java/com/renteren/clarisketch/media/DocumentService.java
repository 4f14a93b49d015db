/*
 * Coordinates everything done to sketch documents on disk: opening, saving, closing, deleting,
 * importing images, recording audio pages, scanning the library and sharing to the server. Each
 * document path gets its own JobQueue worker thread, and jobs on it run one at a time in the sort
 * order of their string keys, not in the order they were queued. Callers hand over work through
 * public methods, and results go back as EventBus events. Shared maps (open documents, queues,
 * progress, pending deletions, states) are guarded by synchronized blocks, and nested locks are
 * taken in the order documentLock, then jobQueues, then a queue's jobsByKey. start() must run
 * before images are imported and before billing or account events are handled, and onDestroy()
 * undoes its bindings.
 */
package com.renteren.clarisketch.media;

import cz.msebera.android.httpclient.Header;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renteren.cache.SketchProto;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.StringHolder;
import com.renteren.clarisketch.account.GoogleTokenFetcher;
import com.renteren.clarisketch.account.PurchaseHistory;
import com.renteren.clarisketch.account.Purchase;
import com.renteren.clarisketch.account.UploadRetry;
import com.renteren.clarisketch.account.TokenUpdater;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.gcm.GcmMessage;
import com.renteren.clarisketch.model.AccountInfoHolder;
import com.renteren.clarisketch.model.AccountInfoStore;
import com.renteren.clarisketch.model.AccountRefreshEvent;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.ConnectedFlag;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.DirtyFlag;
import com.renteren.clarisketch.model.ErrorMessageEvent;
import com.renteren.clarisketch.model.GoogleAccountEvent;
import com.renteren.clarisketch.model.ImportLimitReached;
import com.renteren.clarisketch.model.ItemHolder;
import com.renteren.clarisketch.model.ItemRef;
import com.renteren.clarisketch.model.ItemSet;
import com.renteren.clarisketch.model.LabelledEntry;
import com.renteren.clarisketch.model.ListenerHolder;
import com.renteren.clarisketch.model.LoadResult;
import com.renteren.clarisketch.model.MessageHolder;
import com.renteren.clarisketch.model.NameSourceHolder;
import com.renteren.clarisketch.model.PairHolder;
import com.renteren.clarisketch.model.SelectionHolder;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.clarisketch.model.PremiumChangedEvent;
import com.renteren.clarisketch.model.TextHolder;
import com.renteren.clarisketch.model.DocumentProgressEvent;
import com.renteren.clarisketch.model.TransferTask;
import com.renteren.clarisketch.model.UploadCancelEvent;
import com.renteren.clarisketch.model.UploadProgressEvent;
import com.renteren.language.AppUtils;
import com.renteren.language.CachedBitmap;
import com.renteren.language.CrashHandler;
import com.renteren.language.ImageInfo;
import com.renteren.language.Logger;
import com.renteren.language.StorageLocations;
import com.renteren.language.UsageStats;
import com.renteren.share.ShareResponseHandler;
import com.renteren.storage.Cell;
import com.renteren.storage.AmrPage;
import com.renteren.storage.InvalidHeaderException;
import com.renteren.storage.UnsupportedVersionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

/**
 * Plain ContextWrapper rather than an Android Service, so its lifetime is whatever owns it: call
 * start() once after construction and onDestroy() when done.
 */
public class DocumentService extends ContextWrapper {

    /**
     * Last state passed to setDocumentStateUnless for any path, kept so a late ListenerHolder
     * subscriber can be told the latest state.
     */
    private PlayerState currentState;


    /**
     * Assigned by billingConnection on connect and nulled on disconnect; while it is null,
     * onEventAsync(DirtyFlag) only counts the attempt and returns.
     */
    com.a.a.a.a_2 billingService;

    public DocumentService(Context base) {
        super(base);
    }

    /**
     * Base unit of work run by a JobQueue; subclasses override doWork and set jobKey, because the
     * key both picks the run order and lets a newer job of the same kind replace a pending one.
     */
    private class DocumentJob {
        protected String filePath = null;
        /**
         * Default key that sorts after every named key (digits and uppercase letters all come
         * before "ZZZ"), so a subclass that forgets to set a key runs last.
         */
        protected String jobKey = "ZZZ";

        public DocumentJob(String path) {
            filePath = path;
        }

        /**
         * Progress is stored per job key inside the document's tracker, so several jobs on one
         * path are averaged together rather than overwriting each other.
         */
        protected void reportProgress(float progress) {
            DocumentService.this.reportProgress(filePath, jobKey, progress);
        }

        protected void doWork() {

        }

        public String getKey() {
            return jobKey;
        }

        /**
         * Only logs around doWork; exceptions propagate to JobQueue.run, which logs them and moves
         * on to the next job.
         */
        public void run() {
            Log.d("clarisketch", String.format("DocumentService job: %s started at %s", jobKey, new Date().toString()));
            doWork();
            Log.d("clarisketch", String.format("DocumentService job: %s finished at %s", jobKey,  new Date().toString()));
        }

    }


    /**
     * Adds one image from a content Uri to an existing document page in the background, while
     * handing the caller an id right away.
     */
    private class PutBitmapJob extends DocumentJob {
        private Uri uri;
        private DocumentStore document;
        private int pageIndex = 0;
        private int bitmapId;

        public PutBitmapJob(DocumentStore doc, Uri uri, int pageIndex) {
            super(doc.getFilePath());
            this.uri = uri;
            this.pageIndex = pageIndex;
            document = doc;

            // The id is taken on the caller's thread at construction, so putBitmap can return it
            // before the job runs and loadBitmap can find this pending job by its key.
            bitmapId = doc.allocateId();
            // Example: bitmap id 7 gives key "H-PutBitmap.7"; keys compare as strings, so
            // "H-PutBitmap.10" runs before "H-PutBitmap.2".
            jobKey = String.format("%s.%d", putBitmapKey, bitmapId);
        }

        /**
         * Lets loadBitmap show the image before it is stored, by decoding straight from the source
         * Uri with the same sampling doWork will use.
         */
        public Bitmap getBitmap() {
            ImageInfo info = readImageInfo(uri, bitmapId);
            return decodeBitmapFromUri(uri, info);
        }

        @Override
        protected void doWork() {
            // Progress 0 is reported before decoding so the document's tracker shows this job as
            // in flight.
            reportProgress(0f);
            ImageInfo info = readImageInfo(uri, bitmapId);
            Bitmap bitmap = decodeBitmapFromUri(uri, info);
            try {
                if (bitmap != null) {
                    // A failed decode (null) stores nothing, but the ItemHolder below is still
                    // posted, so listeners learn the id even without image data.
                    document.addBitmapChunk(bitmap, info.mimeType, bitmapId, pageIndex);
                }
                // Skipped when addBitmapChunk throws IOException, since the catch is jumped to
                // before the post.
                EventBus.getDefault().post(new ItemHolder(bitmapId, pageIndex, info));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Recycled in finally because the pixels were already written into the document,
                // and a decoded full image can hold a large amount of memory.
                if (bitmap != null) bitmap.recycle();
            }
            reportProgress(1f);
        }


        public int getBitmapId() {
            return bitmapId;
        }
    }

    /**
     * Decodes the Uri downscaled by imageInfo.sampleSize, which readImageInfo must have worked out
     * first; returns null when the Uri cannot be opened or the decode fails.
     */
    private Bitmap decodeBitmapFromUri(Uri uri, ImageInfo imageInfo) {
        ContentResolver resolver = getContentResolver();
        InputStream is = null;
        try {
            is = resolver.openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();

            // A sample size of 4 keeps every fourth pixel in each direction, so a 4000x3000 source
            // decodes to about 1000x750.
            opt.inSampleSize = imageInfo.sampleSize;
            opt.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Builds the ImageInfo for a Uri in two steps: rotation from EXIF or the media store, then
     * size and MIME type from a bounds-only decode, without ever loading pixels.
     */
    private ImageInfo readImageInfo(Uri uri, int id) {
        ImageInfo inf = new ImageInfo();
        inf.id = id;
        // Rotation is read before the stream is opened, because readOrientation may open the file
        // or query the resolver on its own.
        inf.rotation = readOrientation(uri);

        ContentResolver resolver = getContentResolver();
        InputStream is = null;
        try {
            is = resolver.openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            try {
                // With inJustDecodeBounds only outWidth, outHeight and outMimeType are filled in
                // and no bitmap is allocated, so this pass is cheap even for very large photos.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opt);
            } finally {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }

            is = resolver.openInputStream(uri);
            try {
                // cacheSize is the byte budget set in start(); AppUtils picks the sample factor
                // from it and from the bounds just read.
                opt.inSampleSize = AppUtils.calculateInSampleSize(cacheSize, opt);
                inf.mimeType = opt.outMimeType;
                // Width and height are scaled to what the sampled decode will give, e.g. 4000 wide
                // with a factor of 4 gives 1000; rounding keeps odd sizes close.
                inf.width = Math.round((float)opt.outWidth / opt.inSampleSize);
                inf.height = Math.round((float)opt.outHeight / opt.inSampleSize);
                inf.sampleSize = opt.inSampleSize;
            } finally {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }

        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }
        return inf;
    }


    /**
     * Frees a document's in-memory state on its worker; while still queued it can be taken back by
     * getDocument through JobQueue.takeDocument.
     */
    private class CloseDocumentJob extends DocumentJob {

        private DocumentStore document;

        public CloseDocumentJob(DocumentStore doc) {
            super(doc.getFilePath());
            jobKey = closeKey;
            document = doc;
        }

        public DocumentStore getDocument() {
            return document;
        }


        @Override
        protected void doWork() {
            String path = document.getFilePath();
            // A DocRecorder made by createRecorder is released and forgotten here, so a later
            // getDocumentRef for this path gets no recorder.
            if (documentViews.containsKey(path)) {
                documentViews.get(path).release();
                documentViews.remove(path);
            }
            document.clear();
        }
    }

    /**
     * Removes a document's files from disk and then lifts the hidden flag that keeps the library
     * scan from listing it.
     */
    private class DeleteDocumentJob extends DocumentJob {

        public DeleteDocumentJob(String path) {
            super(path);
            jobKey = deleteKey;
        }

        @Override
        protected void doWork() {
            StorageLocations locations = new StorageLocations();
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Only the audio file with index 0 and the temp file next to the drawing are removed
            // here.
            File audioFile = locations.getAudioFile(filePath, 0);
            if (audioFile.exists()) {
                audioFile.delete();
            }
            File meta = locations.getTempFile(filePath);
            if (meta.exists()) {
                meta.delete();
            }

            // The path was put in pendingPaths by deleteDocuments before this job was queued;
            // removing it here ends the window in which scans skip the path.
            synchronized (pendingPaths) {
                if (pendingPaths.contains(filePath)) {
                    pendingPaths.remove(filePath);
                }
            }
        }
    }


    /**
     * Loads a document's drawing and streams its parts to the UI as EventBus events, moving the
     * document's state through Loading to Loaded or Error.
     */
    private class OpenDocumentJob extends DocumentJob {


        public OpenDocumentJob(final String path) {
            super(path);
            jobKey = openKey;
        }

        /**
         * Each part goes out wrapped in a loading LoadResult, so subscribers can tell partial
         * pieces from the final result.
         */
        private void postEvents(Object... events) {
            EventBus.getDefault().post(LoadResult.createLoading(events));
        }

        /**
         * Parses the protobuf cache and posts, in order, an optional view Matrix, every section,
         * every group, a Point of page count and version, and finally a LoadResult carrying the
         * weight as its count.
         */
        private void parseDocument(DocumentStore document, byte[] drawingBytes) throws com.google.protobuf.InvalidProtocolBufferException {
            SketchProto.Cache newCache;
            newCache = SketchProto.Cache.parseFrom(drawingBytes);

            if (newCache.hasHeader()) {
                // The header's float list is copied in order into the nine values of a 3x3 Matrix;
                // unfilled slots stay 0.
                Matrix m = new Matrix();
                float[] values = new float[9];
                int index = 0;
                for (float val : newCache.getHeader().getWidthsList()) {
                    values[index] = val;
                    index++;
                }
                m.setValues(values);
                postEvents(m);
            }

            for (SketchProto.Cache.Section section : newCache.getSectionsList()) {
                postEvents(section);
            }
            for (SketchProto.Cache.Group group : newCache.getGroupsList()) {
                postEvents(group);
            }

            // The Point is posted only when both page count and version are present; x is the page
            // count and y the version.
            if (newCache.hasPageCount() && newCache.hasVersion()) {
                postEvents(new Point(newCache.getPageCount(), newCache.getVersion()));
            }

            LoadResult result = new LoadResult();
            // Without a weight, count keeps its LoadResult default; the plain result marks the end
            // of the stream and is posted even when the cache has no sections or groups.
            if (newCache.hasWeight()) {
                result.count = newCache.getWeight();
            }
            EventBus.getDefault().post(result);
            setDocumentState(document.getFilePath(), PlayerState.Loaded);
        }

        /**
         * Used by reloadDocument off the worker thread; a parse failure (the protobuf parse error
         * is an IOException) becomes an error LoadResult and the Error state instead of an
         * exception.
         */
        public void parseDocumentOrFail(DocumentStore document, byte[] data) {
            try {
                parseDocument(document, data);
            } catch (IOException e) {
                Log.e("clarisketch", String.format("File cannot be parsed. Error: %s", e.getMessage()));
                e.printStackTrace();
                EventBus.getDefault().post(LoadResult.createError(0));
                setDocumentState(document.getFilePath(), PlayerState.Error);
            }
        }

        @Override
        protected void doWork() {

            Log.d("clarisketch", "[DocumentService] DocOpenJob started.");

            try {
                // Pauses the worker for 10 ms before the file is touched; an interrupt only cuts
                // the pause short.
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }

            // openDocument also registers the document in openDocuments, so later calls for this
            // path reuse the same instance.
            DocumentStore doc = openDocument(filePath);
            if (doc == null) {
                // the file's header or version is not valid
                EventBus.getDefault().post(LoadResult.createError(0));
                setDocumentState(filePath, PlayerState.Error);
                return;
            }
            try {
                long start = System.currentTimeMillis();
                setDocumentState(filePath, PlayerState.Loading);

                // The Cell is posted before the drawing is read: row carries the layout type, and
                // only layout type 1 also sends the total size in column.
                Cell dim = new Cell();
                dim.row = doc.getLayoutType();
                if (dim.row == 1) {
                    dim.column = doc.totalSize();
                }
                postEvents(dim);
                byte[] drawingBytes = doc.readDrawingBytes();
                parseDocument(doc, drawingBytes);
                // upgradeVersion runs only after a successful parse, so a document that fails to
                // parse is left at its old version.
                doc.upgradeVersion();
                AppUtils.logElapsedTime(start, "Drawing loading duration.");
            } catch (IOException e) {
                Log.e("clarisketch", String.format("File cannot be parsed. Error: %s", e.getMessage()));
                e.printStackTrace();
                EventBus.getDefault().post(LoadResult.createError(0));
                setDocumentState(doc.getFilePath(), PlayerState.Error);
            }

            Log.d("clarisketch", "[DocumentService] DocOpenJob finished.");
        }
    }


    /**
     * Fills a newly created document with pages from picked images, one page per image, subject to
     * the premium check and the page cap.
     */
    private class ImportImagesJob extends DocumentJob {
        private DocumentSession session;
        private DocumentStore document;
        private ArrayList<Uri> uris;

        public ImportImagesJob(DocumentSession session, String path, ArrayList<Uri> images) {
            super(path);
            jobKey = createFromBitmapsKey;
            this.session = session;
            // The document is looked up when the job is built, on the caller's thread;
            // createDocument has already registered it as open, so this reuses that instance.
            document = getDocument(path);
            uris = images;

        }

        @Override
        protected void doWork() {
            ClarisketchApplication.getImageCacheSize();

            setDocumentState(session.getPath(), PlayerState.Loading);
            ArrayList<ImageInfo> updatedImages = new ArrayList<ImageInfo>();
            // Page ids start at 1 and advance only when an image is actually added, so skipped or
            // undecodable images leave no gaps.
            int pageId = 1;
            for (Uri pUri : uris) {
                try {
                    ImageInfo info = readImageInfo(pUri, -1);
                    Bitmap bitmap = decodeBitmapFromUri(pUri, info);
                    if (bitmap != null) {
                        // importing more than one image requires premium
                        if (updatedImages.size() >= 1) {
                            // Premium is recognised when the stored preference equals the SHA-1 of
                            // the install id with a fixed suffix; otherwise the loop stops after
                            // the first image and ImportLimitReached is posted.
                            String hash = AppUtils.sha1(String.format("%sano", ClarisketchApplication.getLocalDatabase().getInstallId()));
                            SharedPreferences sharedPref = ClarisketchApplication.getDefaultPreferences();
                            String premiumString = sharedPref.getString("open_touch_pref", null);
                            if (!AppUtils.stringsEqual(premiumString, hash)) {
                                EventBus.getDefault().post(new ImportLimitReached(R.string.premium_feature, R.string.only_one_image_imported));
                                break;
                            }
                        }

                        // The check comes before the add, so at most 30 images become pages; a
                        // 31st decodable image posts the limit message and ends the loop.
                        if (updatedImages.size() == 30) {
                            EventBus.getDefault().post(new ErrorMessageEvent(R.string.page_limit_count_reached_title, R.string.page_limit_count_reached_info));
                            break;
                        }

                        // addBitmap returns the id the document assigned, which replaces the -1
                        // placeholder set when the ImageInfo was read.
                        info.id = document.addBitmap(bitmap, info.mimeType, pageId++);
                        updatedImages.add(info);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Posted even when nothing was imported, with an empty list, so the UI always gets a
            // reply for the new session.
            EventBus.getDefault().post(new SelectionHolder(updatedImages, session));

            setDocumentState(session.getPath(), PlayerState.Loaded);
            // Cleared after every import; onEventAsync(DirtyFlag) sets it again when the account
            // is not expired.
            subscribed = false;
        }
    }

    /**
     * Holds the latest progress of every job on one document so that a single combined figure can
     * be reported.
     */
    private class ProgressTracker {

        public ProgressTracker() {
        }

        private final TreeMap<String, Float> progressByPath = new TreeMap<String, Float>();

        /**
         * Returns the job count and the mean progress, e.g. one job at 0.0 and one at 1.0 give
         * count 2 and 0.5; with no jobs the mean is 0 rather than a division by zero.
         */
        public TimedValue getStats() {
            synchronized (progressByPath) {

                int count = progressByPath.size();
                float total = 0f;
                for (float i : progressByPath.values()) {
                    total += i;
                }
                return new TimedValue(count, count > 0 ? total / count : 0f);
            }
        }

        public void setProgress(String path, float pr) {
            synchronized (progressByPath) {
                progressByPath.put(path, pr);
            }
        }
    }

    /**
     * One worker thread per document path, started when the first job is queued; it drains
     * jobsByKey and ends as soon as the map is empty.
     */
    private class JobQueue implements Runnable {

        private Thread worker;
        private String path;
        /**
         * Keyed by job key, so the smallest key runs next and putting a job with an existing key
         * replaces the one still waiting.
         */
        private final TreeMap<String, DocumentJob> jobsByKey = new TreeMap<String, DocumentJob>();
        private boolean finished;
        private DocumentJob currentJob;

        public JobQueue(String path, DocumentJob job) {
            this.path = path;
            addJob(path, job);
            worker = new Thread(this, String.format("%s jobs", new File(path).getName()));
            // This sets the process-wide default handler, so an uncaught error on any thread goes
            // to this CrashHandler labelled with this queue's name until something else replaces
            // it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(DocumentService.this, String.format("%s jobs", new File(path).getName())));
            worker.start();
        }

        /**
         * Cancels a waiting CloseDocumentJob and gives back its document, re-registering it as
         * open, so a document reopened before its close ran is reused instead of reloaded; returns
         * null if no close is waiting.
         */
        public DocumentStore takeDocument(String path) {
            DocumentStore result = null;
            synchronized (jobsByKey) {
                if (jobsByKey.containsKey(closeKey)) {
                    result = ((CloseDocumentJob)jobsByKey.get(closeKey)).getDocument();
                    jobsByKey.remove(closeKey);
                    openDocuments.put(path, result);
                }
            }
            return result;
        }

        /**
         * A second job with the same key overwrites the first while it waits, e.g. two quick saves
         * leave only the later SaveDocumentJob.
         */
        public void addJob(String path, DocumentJob job) {
            String key = job.getKey();
            synchronized (jobsByKey) {
                jobsByKey.put(key, job);
            }
            Log.d("clarisketch", String.format("DocumentService job: %s-%s added at %s", path, key, new Date().toString()));
        }

        /**
         * Looks at waiting jobs first and then at the one now running, so callers also find a save
         * or bitmap job that has started but not finished.
         */
        public DocumentJob getJob(String key) {
            DocumentJob result;
            synchronized (jobsByKey) {
                if (jobsByKey.containsKey(key)) {
                    result = jobsByKey.get(key);
                } else if (currentJob != null && currentJob.jobKey.equals(key)) {
                    result = currentJob;
                } else {
                    result = null;
                }
            }
            return result;
        }

        /**
         * Each pass takes the first key under both locks, then runs the job outside them, so
         * queueJob and getJob are never blocked by a long job.
         */
        @Override
        public void run() {
            finished = false;
            String nextKey;
            DocumentJob nextJob;
            while (!finished) {
                nextKey = null;
                nextJob = null;
                // jobQueues is held while the map is found empty, so no job can be queued for this
                // path between that check and the queue being removed.
                synchronized (jobQueues) { synchronized (jobsByKey) {
                    if (jobsByKey.size() > 0) {
                        nextKey = jobsByKey.firstKey();
                        if (nextKey != null) {
                            nextJob = jobsByKey.get(nextKey);
                            currentJob = nextJob;
                            jobsByKey.remove(nextKey);
                        }
                    } else {
                        // EventBus delivers onEvent(StringHolder) on this posting thread, so the
                        // queue leaves jobQueues while the lock is still held and the next
                        // queueJob for this path starts a new JobQueue.
                        EventBus.getDefault().post(new StringHolder(path));
                        finished = true;
                    }
                }}
                if (nextJob != null) {
                    try {
                        nextJob.run();
                    } catch (Exception e) {
                        Log.e("clarisketch", String.format("DocumentService job: %s, error: %s", nextKey, e.getMessage()));
                        e.printStackTrace();
                    } finally {
                        // Cleared even when the job throws, so getJob never returns a job that has
                        // already ended.
                        currentJob = null;
                    }
                }
            }
            // Removes the path's progress tracker and posts an empty progress event so the UI can
            // drop its indicator.
            removeProgress(path);
        }
    }

    /**
     * Starts at Integer.MAX_VALUE until the first scan, is reset to 0 when a scan begins, and
     * grows by one for each listed document.
     */
    private int scannedCount = Integer.MAX_VALUE;

    private Object documentLock = new Object();
    /**
     * Recorders made by createRecorder, keyed by path; CloseDocumentJob releases and removes the
     * entry.
     */
    private HashMap<String, DocRecorder> documentViews = new HashMap<String, DocRecorder>();
    /**
     * Documents kept in memory between open and close, keyed by path and guarded by documentLock.
     */
    private HashMap<String, DocumentStore> openDocuments = new HashMap<String, DocumentStore>();
    /**
     * On connect it stores the binder wrapper and posts a DirtyFlag, which forces onEventAsync to
     * run the billing query now that it can.
     */
    private ServiceConnection billingConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.a.a.a.a_2.a_3.a(service);
            EventBus.getDefault().post(new DirtyFlag());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    /**
     * Byte budget for decoded import images, set in start() and read by readImageInfo.
     */
    private int cacheSize;

    // true when the share request with this id has been cancelled
    private boolean isShareActive(int requestId) {
        // The set is filled by onEvent(UploadCancelEvent) with the current request counter; this
        // class never removes ids from it.
        synchronized (activeShareIds) {
            return activeShareIds.contains(requestId);
        }
    }

    /**
     * Returns rotation in degrees, trying EXIF on the Uri's path when that path is an existing
     * file and otherwise asking the content resolver; any failure leaves 0.
     */
    private int readOrientation(Uri uri) {
        int result = 0;
        String path;
        boolean exists;
        try {
            path = uri.getPath();
            exists = new File(path).exists();
        } catch (Exception ex) {
            return result;
        }

        // getRotationDegrees reports an unreadable file as 0 instead of throwing, so the resolver
        // is asked only when the path is not a file or some other exception occurs.
        boolean exifOk = false;
        if (exists) {
            try {
                result = this.getRotationDegrees(path);
                exifOk = true;
            } catch (Exception ex) {
                // fall back to the content resolver below
            }
        }

        if (!exifOk) {
            try {
                result = this.orientationFromUri(uri);
            } catch (Exception ex) {
                // keep the default orientation
            }
        }
        return result;
    }

    /**
     * Writes the drawing and thumbnail to the document, after first starting a recovery copy so a
     * save that fails still leaves the data on disk.
     */
    private class SaveDocumentJob extends DocumentJob {

        private byte[] drawingBytes;
        private byte[] bitmapBytes;
        private DocumentStore document;
        private Thread thread;

        public SaveDocumentJob(DocumentStore doc, byte[] drawing, byte[] bitmap) {
            super(doc.getFilePath());
            jobKey = saveKey;
            drawingBytes = drawing;
            bitmapBytes = bitmap;
            document = doc;
            // The copy thread starts in the constructor, on the caller's thread, so the recovery
            // file is written even if this job is later replaced by a newer save with the same
            // key.
            final File recoveryDir = new StorageLocations().getRecoveryDir();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!recoveryDir.exists()) {
                            recoveryDir.mkdirs();
                        }
                        document.saveCopy(recoveryDir.getAbsolutePath(), drawingBytes, bitmapBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "Create recovery file.");
            thread.start();
        }

        /**
         * Lets getThumbnail show the new thumbnail from memory while the save is still waiting in
         * the queue.
         */
        public Bitmap getBitmap() {
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        }

        @Override
        protected void doWork() {
            try {
                try {
                    if (thread != null) {
                        // The save waits for the recovery copy so the copy is complete before
                        // deleteCopy removes it below.
                        thread.join();
                    }
                } catch (InterruptedException e) {
                    // save without waiting for the recovery copy
                }
                // The order matters: the real save must succeed before the copy is deleted and the
                // recovering mark lifted; an IOException skips all three, so the copy stays.
                document.saveWithDrawing(drawingBytes, bitmapBytes);
                document.deleteCopy();
                DocumentService.this.unmarkRecovering(document.getFilePath());
                EventBus.getDefault().post(new ItemRef(document.getFilePath(), document.getInfo()));
            } catch (IOException e) {
                Log.e("clarisketch", String.format("DocumentService cannot save document: %s, error: %s", document.getFilePath(), e.getMessage()));
                e.printStackTrace();
            }
        }

        public DocumentStore getDocument() {
            return document;
        }

        public byte[] getDrawingBytes() {
            return drawingBytes;
        }
    }

    /**
     * Resolver fallback used by readOrientation; it delegates to the public query.
     */
    private int orientationFromUri(Uri uri) {
        return queryOrientation(uri);
    }

    /**
     * Writes the sharing details into the document if they changed, then asks the server whether
     * this title and revision already exist; the reply goes to the given handler.
     */
    private class ShareDocumentJob extends DocumentJob {

        private ShareResponseHandler listener;
        private DocumentStore document;
        private String documentId;
        private int version;
        private String title;

        public ShareDocumentJob(DocumentStore doc, ShareResponseHandler listener, String documentId, int version, String title) {
            super(doc.getFilePath());
            jobKey = shareKey;
            document = doc;
            this.documentId = documentId;
            this.version = version;
            this.title = title;
            this.listener = listener;
        }

        @Override
        protected void doWork() {
            try {
                boolean needsSave = false;
                // The document is rewritten only when the id, version or file name differs from
                // what was passed, so repeated shares of an unchanged document skip the disk
                // write.
                if (!documentId.equals(document.getDocumentId()) || document.getVersion() != version
                        || !title.equals(document.getFileName())) {
                    document.setMeta(documentId);
                    document.setVersion(version);
                    document.setTitle(title);
                    needsSave = true;
                }

                if (needsSave) {
                    document.write(true);
                }

                // The server is asked about the stored title and revision, e.g.
                // "<server>/info/<title>/3" for revision 3.
                String url = String.format("%s/info/%s/%d", ClarisketchApplication.getServerShareAddress(), document.getTitle(), document.getRevision());
                httpClient.get(url, listener);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Waits on the worker for one audio encoding to finish, then sets the document back to Idle
     * unless it is playing or adjusting zero.
     */
    private class MicSensitivityJob extends DocumentJob {

        public MicSensitivityJob(String path, int id) {
            super(path);
            jobKey = String.format("%s.%d", saveAudioKey, id);
            // Progress 0 is reported while the job is built, so the document shows activity from
            // the moment the audio page is opened.
            reportProgress(0f);
        }

        @Override
        protected void doWork() {


            // A non-zero mic_sensitivity is copied to recorder_with_mic_sensitivity, which
            // applyMicSensitivity reads on the next start.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DocumentService.this);
            float recorderSensitivity = sharedPref.getFloat("mic_sensitivity", 0f);
            if (recorderSensitivity != 0) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putFloat("recorder_with_mic_sensitivity", recorderSensitivity);
                editor.apply();
            }

            synchronized (audioLock) {
                try {
                    // Each TextHolder event adds one to finishedAudioCount and wakes this wait;
                    // the job takes one unit, so one finished encoding releases exactly one
                    // waiting job, and an interrupt ends the wait without taking any.
                    while (finishedAudioCount == 0) {
                        audioLock.wait();
                    }
                    finishedAudioCount--;
                } catch (InterruptedException e) {
                }
            }

            // Idle is applied only when the state is not Playing or AdjustingZero, so playback
            // that started meanwhile is not cut off.
            setDocumentStateUnless(filePath, PlayerState.Idle, PlayerState.Playing, PlayerState.AdjustingZero);
            reportProgress(1f);
        }
    }

    /**
     * Saves only the document's metadata, queued after an upload receives its server id, then
     * posts the updated info.
     */
    private class SaveInfoJob extends DocumentJob {

        private DocumentStore document;

        public SaveInfoJob(DocumentStore doc) {
            super(doc.getFilePath());
            jobKey = saveInfoKey;
            document = doc;
        }

        @Override
        protected void doWork() {
            try {
                document.save();
                EventBus.getDefault().post(new ItemRef(document.getFilePath(), document.getInfo()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists every sketch file in the given folders on a background thread and reports each titled
     * document to the UI as it is found.
     */
    private class ScanDocumentsTask extends AsyncTask<File, DocumentSession, Void> {

        /**
         * Asks for the rating dialog only when it has not been shown, the app has at least 3 daily
         * starts and 10 runs, at least 5 documents were listed, and the network is up.
         */
        private void promptForRating(int count) {
            UsageStats stats = new UsageStats();
            if (!stats.rateDialogShown && stats.dailyStartCount >= 3 && stats.runCount >= 10 && count >= 5) {
                if (ClarisketchApplication.isNetworkAvailable()) {
                    EventBus.getDefault().post(new ConnectedFlag(true));
                }
            }
        }


        /**
         * Shows at most one stored push message per scan and returns true when it posted one,
         * which stops the rating prompt.
         */
        private boolean importPendingMessages() {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".msg");
                }
            };
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DocumentService.this);

            // Files whose numeric name is at or below this last-read id are deleted; newer ones
            // are kept in ascending order, e.g. with last id 10, "7.msg" is deleted and "12.msg"
            // is kept.
            long lastMsg = sharedPref.getLong("LastReadedMessage.Id", 0L);

            StorageLocations locations = new StorageLocations();
            File msgdir = locations.getMessagesDir();
            if (msgdir.exists()) {
                File[] files = msgdir.listFiles(filter);
                long id;
                File file;
                TreeMap<Long, File> idsToFile = new TreeMap<Long, File>();


                for (File inboxFile : files) {
                    // file name without the ".msg" extension
                    String idString = inboxFile.getName().substring(0, inboxFile.getName().length() - 4);
                    id = -1;
                    try {
                        id = Long.parseLong(idString);
                    } catch (NumberFormatException nfe) {
                        // not a numeric message file
                    }
                    // Names that are not positive numbers keep id -1 and are neither kept nor
                    // deleted.
                    if (id > 0) {
                        if (id > lastMsg) {
                            idsToFile.put(id, inboxFile);
                        } else {
                            inboxFile.delete();
                        }
                    }
                }

                // a message opened from a notification is shown first
                long msgid = sharedPref.getLong("NotificationMsg.id", 0);
                while (idsToFile.size() > 0) {
                    GcmMessage msg;
                    file = null;
                    id = 0;
                    // The notification id is used once and removed from preferences whether or not
                    // its file is still there; if it is gone, the oldest pending message is taken
                    // instead.
                    if (msgid != 0L) {
                        sharedPref.edit().remove("NotificationMsg.id").apply();
                        if (idsToFile.containsKey(msgid)) {
                            file = idsToFile.get(msgid);
                            id = msgid;
                        }
                    }

                    // Taking the first key of the TreeMap gives the lowest, oldest message id.
                    if (id == 0) {
                        id = idsToFile.firstKey();
                        file = idsToFile.get(id);
                    }
                    idsToFile.remove(id);
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\n');
                        }
                        br.close();

                        msg = new GcmMessage(sb.toString());
                        // A message with no sketch, or one whose sketch file already exists, is
                        // shown and ends the method; a message whose sketch is missing is deleted
                        // and the loop tries the next one.
                        if (!msg.hasSketch()) {
                            EventBus.getDefault().post(new MessageHolder(msg));
                            return true;
                        }
                        // The attached sketch is looked up in the base folder under
                        // "<sketch>.msg.clask".
                        File sketch = new File(locations.getBaseDir(), String.format("%s.msg.clask", msg.getSketch()));
                        if (sketch.exists()) {
                            EventBus.getDefault().post(new MessageHolder(msg));
                            return true;
                        }
                        file.delete();
                    } catch (Exception e) {
                        // A file that cannot be read or parsed is deleted so it will not fail
                        // again on the next scan.
                        if (file != null) {
                            file.delete();
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Files are listed newest first; paths waiting for deletion and untitled documents are
         * left out, and the scan stops early when cancelled.
         */
        protected Void doInBackground(File... params) {

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".clask");
                }
            };

            // Reset here, on the background thread, then increased by onProgressUpdate on the UI
            // thread as results arrive.
            scannedCount = 0;
            int totalCount = 0;
            for (File dir : params) {
                if (dir.exists()) {
                    Date start = new Date();
                    File[] files = dir.listFiles(filter);
                    // Comparing rhs to lhs sorts by descending modification time, so the most
                    // recently changed drawing is listed first.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                        }
                    });
                    Log.i("clarisketch", String.format("%d files sorted in %d ms.", files.length, new Date().getTime() - start.getTime()));
                    for (File file : files) {

                        // Paths in pendingPaths are still on disk but already queued for deletion,
                        // so they are kept out of the list.
                        synchronized (pendingPaths) {
                            if (pendingPaths.contains(file.getAbsolutePath())) {
                                continue;
                            }
                        }

                        DocumentSession session = getDocumentRef(file.getAbsolutePath());
                        if (session.isTitled()) {
                            publishProgress(session);
                            ++totalCount;
                        }
                        if (isCancelled()) break;
                    }
                    if (isCancelled()) break;
                }
            }

            // The rating prompt is tried only when no message was shown in this scan.
            if (!importPendingMessages()) {
                this.promptForRating(totalCount);
            }
            return null;
        }

        /**
         * An empty ItemSet marks the end of the scan for subscribers.
         */
        protected void onPostExecute(Void v) {
            EventBus.getDefault().post(new ItemSet());
        }
        /**
         * Runs on the UI thread for each publishProgress batch and forwards the sessions as an
         * ItemSet.
         */
        protected void onProgressUpdate(DocumentSession... paths) {
            scannedCount += paths.length;
            EventBus.getDefault().post(new ItemSet(paths));
        }
    }

    /**
     * Adds the job to the path's running queue, or starts a new queue and worker thread; holding
     * jobQueues makes this atomic with a queue ending in JobQueue.run.
     */
    private void queueJob(String path, DocumentJob job) {
        synchronized (jobQueues) {
            if (jobQueues.containsKey(path)) {
                JobQueue q = jobQueues.get(path);
                q.addJob(path, job);
            } else {
                jobQueues.put(path, new JobQueue(path, job));
            }
        }
    }

    /**
     * Creates the tracker on first use, then posts the combined stats for the path after every
     * update.
     */
    private void reportProgress(String path, String key, float progress) {
        synchronized (progressTrackers) {
            ProgressTracker tracker;
            if (!progressTrackers.containsKey(path)) {
                tracker = new ProgressTracker();
                progressTrackers.put(path, tracker);
            } else {
                tracker = progressTrackers.get(path);
            }
            tracker.setProgress(key, progress);
            EventBus.getDefault().post(new DocumentProgressEvent(path, tracker.getStats()));
        }
    }

    /**
     * Posts the empty event only when a tracker existed, so ending a queue that reported nothing
     * stays silent.
     */
    private void removeProgress(String path) {
        synchronized (progressTrackers) {
            if (progressTrackers.containsKey(path)) {
                progressTrackers.remove(path);
                EventBus.getDefault().post(new DocumentProgressEvent(path));
            }
        }
    }


    /**
     * Returns the raw EXIF orientation tag, ORIENTATION_NORMAL when the tag is absent, and 0 when
     * the file cannot be read.
     */
    private int getExifOrientation(String imagePath) {

        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("clarisketch", "got orientation " + orientation);

        return orientation;
    }

    /**
     * Only the three pure rotation values map to degrees; normal, undefined and mirrored
     * orientations all give 0.
     */
    private int getRotationDegrees(String imagePath) {
        int degrees = 0;
        switch (getExifOrientation(imagePath)) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: break;
        }
        return degrees;
    }


    private String[] jobKeys = {"A-SaveAudio", "H-PutBitmap", "C-Save", "X-Share", "U-Close" };
    /**
     * The characters before the dash set the run order within a queue: "0-..." import first, then
     * A save audio, C save, G open, H put bitmap, U close, X share, Y save info, Z delete last.
     */
    private final String createFromBitmapsKey = "0-CreateFromBitmaps";
    private final String saveAudioKey = "A-SaveAudio";
    private final String saveKey = "C-Save";
    private final String openKey = "G-Open";
    private final String putBitmapKey = "H-PutBitmap";
    private final String closeKey = "U-Close";
    private final String shareKey = "X-Share";
    private final String saveInfoKey = "Y-SaveInfo";
    private final String deleteKey = "Z-Delete";
    /**
     * One JobQueue per path while it has work; entries are removed by onEvent(StringHolder) when a
     * queue runs dry.
     */
    private TreeMap<String, JobQueue> jobQueues = new TreeMap<String, JobQueue>();
    private final TreeMap<String, ProgressTracker> progressTrackers = new TreeMap<String, ProgressTracker>();
    /**
     * Monitor shared by MicSensitivityJob, which waits on it, and onEventMainThread(TextHolder),
     * which notifies it.
     */
    private Object audioLock = new Object();
    private int finishedAudioCount = 0; // audio encodings finished and not yet waited for
    /**
     * Last known state per path; setDocumentStateUnless compares against it so only real changes
     * are posted.
     */
    private HashMap<String, PlayerState> documentStates = new HashMap<String, PlayerState>();
    /**
     * Paths queued for deletion; added by deleteDocuments, removed by DeleteDocumentJob, checked
     * by the scan.
     */
    private HashSet<String> pendingPaths = new HashSet<String>();
    /**
     * Paths whose audio transfer has started and not yet finished, kept up to date from
     * TransferTask events.
     */
    private HashSet<String> audioSavingPaths = new HashSet<String>();
    /**
     * Paths of newly created documents whose recovery copy should be kept until a save succeeds.
     */
    private HashSet<String> recoveringPaths = new HashSet<String>();

    private com.loopj.android.http.AsyncHttpClient httpClient = AppUtils.createHttpClient();
    /**
     * Increased once per shareDocument call; each share handler and upload captures the value so a
     * cancel can be matched to it.
     */
    private int shareRequestCounter = 0;
    /**
     * Handle of the most recent upload request, used by onProgress to cancel it after the user
     * cancels.
     */
    private com.loopj.android.http.RequestHandle uploadHandle;
    /**
     * Request ids the user has cancelled; results for these ids are dropped and their uploads
     * stopped.
     */
    private ArrayList<Integer> activeShareIds = new ArrayList<Integer>();
    private Object shareLock = new Object();
    private String lastPath = null;

    /**
     * Marks the latest share request as cancelled; the contains check keeps the id from being
     * listed twice.
     */
    private void addActiveShare() {
        synchronized (activeShareIds) {
            if (!activeShareIds.contains(shareRequestCounter)) {
                activeShareIds.add(shareRequestCounter);
            }
        }
    }

    /**
     * Looks in openDocuments first, then tries to take back a document whose close is still
     * waiting, and only then loads a new instance from disk; the loaded instance is not
     * registered, so repeated calls on a closed path each read the file.
     */
    private DocumentStore getDocument(String path) {
        DocumentStore doc = null;
        synchronized (documentLock) {
            if (openDocuments.containsKey(path)) {
                doc = openDocuments.get(path);
            } else {
                synchronized (jobQueues) {
                    JobQueue q;
                    if (jobQueues.containsKey(path)) {
                        q = jobQueues.get(path);
                        doc = q.takeDocument(path);
                    }
                }
            }
        }
        if (doc == null) {
            doc = loadDocument(path);
        }
        return doc;
    }

    /**
     * Returns null instead of throwing when the file cannot be read, has a bad header or an
     * unsupported version, or raises any Error while loading.
     */
    private DocumentStore loadDocument(String path) {
        DocumentStore doc = null;
        try {
            // Only logs; loading still runs when called on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log.e("clarisketch", "DocumentService.loadDocument() has been called from UI thread!");
            }
            doc = new DocumentStore(path);
        } catch (IOException e) {
            Log.e("clarisketch", String.format("Cannot load Clask doc: %s. Error: %s.", path, e.getMessage()));
        } catch (InvalidHeaderException e) {
            Log.w("clarisketch", String.format("Invalid file format: %s.", path));
        } catch (UnsupportedVersionException e) {
            Log.w("clarisketch", String.format("Invalid file version: %d. File: %s.", e.getVersion(), path));
        } catch (Error e) {
            Log.w("clarisketch", String.format("Invalid file format: %s.", path));
        }

        return doc;
    }

    /**
     * Tries "Drawing 1.clask", "Drawing 2.clask" and so on; with the first two present it returns
     * "Drawing 3.clask".
     */
    private File nextUnusedFile(File dir) {
        File result = null;
        int i = 1;
        do {
            String name = String.format("Drawing %d.clask", i++);
            result = new File(dir, name);
        } while (result.exists());
        return result;
    }

    /**
     * Opens the document and registers it as open unless another thread already registered an
     * instance for the path.
     */
    private DocumentStore openDocument(String path) {
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            doc.open();
            synchronized (documentLock) {
                if (!openDocuments.containsKey(path)) {
                    openDocuments.put(path, doc);
                }
            }
        }
        return doc;
    }

    /**
     * Runs once per start: when MicSensitivityJob left a non-zero recorder value that differs from
     * the reported one, the recorder key is removed and an analytics event is sent.
     */
    private void applyMicSensitivity() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        float currentSensitivity = sharedPref.getFloat("reported_mic_sensitivity", 0f);
        float recorderSensitivity = sharedPref.getFloat("recorder_with_mic_sensitivity", 0f);
        if (recorderSensitivity != 0f && recorderSensitivity != currentSensitivity) {

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("reported_mic_sensitivity", currentSensitivity);
            editor.remove("recorder_with_mic_sensitivity");
            editor.apply();


            // The event value is the sensitivity times 100, rounded, e.g. 0.75 is sent as 75.
            ClarisketchApplication.getDefaultTracker().send(
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("settings")
                            .setAction("microphone")
                            .setLabel("sensitivity")
                            .setValue(Math.round(recorderSensitivity * 100))
                            .build()
            );
        }
    }

    /**
     * Reads the media store's orientation column for the Uri; any row count other than exactly
     * one, or a query that throws SQLiteException, leaves 0.
     */
    public int queryOrientation(Uri uri) {
        String[] orientationColumn = {"orientation"};
        int orientation = 0;
        Cursor cur = null;
        try {
            cur = getContentResolver().query(uri, orientationColumn, null, null, null);
        } catch (SQLiteException exc) {
            Log.w("clarisketch", "Cannot get exif orientation. Error: " + exc.getMessage());
        }
        if (cur != null && cur.getCount() == 1) {
            cur.moveToFirst();
            orientation = cur.getInt(0);
            cur.close();
        }
        return orientation;
    }

    /**
     * Queues the image for the document and returns the new bitmap id at once; throws IOException
     * when no document can be found or loaded for the path.
     */
    public int putBitmap(String path, Uri uri, int pageIndex) throws IOException {
        DocumentStore doc = this.getDocument(path);
        if (doc == null) {
            throw new IOException("[DocumentService.putBitmap] filePath mismatch.");
        }
        PutBitmapJob job =  new PutBitmapJob(doc, uri, pageIndex);
        queueJob(path, job);
        return job.getBitmapId();
    }

    /**
     * Prefers a waiting PutBitmapJob for the id, decoding straight from the source, and otherwise
     * reads the stored bitmap; a negative id or a missing document gives null.
     */
    public Bitmap loadBitmap(String path, int id) {
        Bitmap result = null;
        if (id >= 0) {
            DocumentJob queued = null;
            synchronized (jobQueues) {
                if (jobQueues.containsKey(path)) {
                    JobQueue q = jobQueues.get(path);
                    queued = q.getJob(String.format("%s.%d", putBitmapKey, id));
                }
            }
            if (queued != null) {
                Log.i("clarisketch", String.format("DocumentService.loadBitmap(%s) from DocPutBitmapJob", new File(path).getName()));
                result = ((PutBitmapJob)queued).getBitmap();
            } else {
                DocumentStore doc = this.getDocument(path);
                if (doc != null) {
                    Log.i("clarisketch", String.format("DocumentService.loadBitmap(%s) from DocumentHidden", new File(path).getName()));
                    result = doc.loadBitmap(id);
                } else {
                    Log.i("clarisketch", String.format("DocumentService.loadBitmap(%s) returned no thumbnail.", new File(path).getName()));
                }
            }
        }

        return result;
    }

    /**
     * Creates the folder if needed, picks the next free "Drawing N.clask" name, opens it and marks
     * it as recovering until its first successful save.
     */
    public DocumentSession createDocument(File baseDir) {
        if (!baseDir.exists())
            baseDir.mkdirs();
        String fileName = nextUnusedFile(baseDir).getAbsolutePath();
        openDocument(fileName);
        markRecovering(fileName);
        return getDocumentRef(fileName);
    }

    public CachedBitmap loadObsoleteThumbnail(String path, Resources resources, int thumbwidth, int thumbheight) {
        throw new Error("Obsolete method.");
    }

    /**
     * True once a DirtyFlag check found a non-expired account; ImportImagesJob resets it.
     */
    protected boolean subscribed = false;

    /**
     * Must run before images are imported and before billing is needed, since it sets cacheSize
     * and starts the billing binding.
     */
    public void start() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "DocumentService"));
        EventBus.getDefault().postSticky(new ConfigHolder(this));
        // Registered with priority 10, so these handlers get events before subscribers of lower
        // priority.
        EventBus.getDefault().register(this, 10);
        // An eighth of the app's memory class in bytes, e.g. a 64 MB class gives 64 * 1048576 / 8
        // = 8388608 bytes.
        cacheSize = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1048576 / 8;
        applyMicSensitivity();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binding is kept until onDestroy; billingConnection fires once it connects.
        bindService(serviceIntent, this.billingConnection, Context.BIND_AUTO_CREATE);
    }

    public void setDocumentState(String path, PlayerState state) {
        setDocumentStateUnless(path, state, new PlayerState[0]);
    }

    /**
     * Leaves the state unchanged when the current state is one of the listed exceptions; otherwise
     * stores the new state, updates currentState and posts a DiffPair with the old and new values.
     */
    public void setDocumentStateUnless(String path, PlayerState state, PlayerState... except) {
        if (path == null) throw new Error("DocumentService.setDocumentState() called with filePath=null.");
        PlayerState oldState = null;
        if (documentStates.containsKey(path)) {
            oldState = documentStates.get(path);
        }

        // Example: with the current state Playing and Playing among the exceptions, a request to
        // set Idle is ignored.
        if (except != null && except.length > 0) {
            for (PlayerState ps : except) {
                if (ps.equals(oldState)) return;
            }
        }

        // Only an actual change is stored and posted, so setting Loaded twice sends one DiffPair.
        if ((state != null && oldState == null) || (state == null && oldState != null) || !state.equals(oldState)) {
            documentStates.put(path, state);
            currentState = state;
            EventBus.getDefault().post(new DiffPair(path, oldState, state));
            Log.d("clarisketch", String.format("DocumentService set state from %s to %s.", oldState, state));
        }
    }

    public void setDocumentTitle(String path, String title) {
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            doc.setTitle(title);
        }
    }

    public void onDestroy() {
        unbindService(billingConnection);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts a share: queues a job that updates the document's sharing details and asks the server
     * whether the revision exists, uploading it when the server says it does not.
     */
    public void shareDocument(String path, String documentId, int version, String title) {
        synchronized(activeShareIds) {
            shareRequestCounter++;
        }

        DocumentStore doc = getDocument(path);
        if (doc != null) {
            ShareResponseHandler requestCallback = new ShareResponseHandler(shareRequestCounter) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("clarisketch", "Share get Success");
                    // Responses for a request the user cancelled are ignored.
                    if (!isShareActive(shareRequestId)) {
                        try {
                            String result = new String(responseBody, "UTF-8");
                            JSONObject json = new JSONObject(result);
                            boolean exists = json.getBoolean("exists");
                            if (!exists) {
                                // The upload runs with the same request id so a later cancel still
                                // applies to it.
                                uploadDocument(doc, shareRequestId);
                            } else {
                                LabelledEntry label = new LabelledEntry();
                                label.subtitle = doc.getDocumentId();
                                label.title = doc.getTitle();
                                EventBus.getDefault().post(label);
                            }
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("clarisketch", "Share get Failure");
                    try {
                        String errorResponse = responseBody != null ? new String(responseBody) : "(null)";
                        Logger.error(String.format("Share get Failure.\r\nStatus: %d\r\nError response:\r\n%s\r\nError message:\r\n%s\r\nCause error message:%s\r\nError class:%s\r\nError cause class:%s\r\n",
                                statusCode,
                                errorResponse,
                                error.getMessage(),
                                error.getCause() != null ? error.getCause().getMessage() : "(null)",
                                error.getClass().getName(),
                                error.getCause() != null ? error.getCause().getClass().getName() : "(null)"));
                    } catch (Exception e) {
                        Logger.error(String.format("Share get Failure.\r\nStatus: %d\r\nError message:\r\n%s",
                                statusCode,
                                error.getMessage()));
                    }

                    LabelledEntry label = new LabelledEntry();
                    // A status of 0 with an IOException (which includes a socket timeout) means no
                    // response arrived and maps to the bad-connection message; anything else is a
                    // server error.
                    label.count = statusCode == 0 && (error instanceof SocketTimeoutException || error instanceof IOException)
                            ? R.string.err_sharing_bad_connection : R.string.err_sharing_server_error;
                    EventBus.getDefault().post(label);
                }
            };

            // Nothing is queued and no event is posted when the document cannot be found.
            queueJob(path, new ShareDocumentJob(doc, requestCallback, documentId, version, title));
        }
    }

    /**
     * A grouped StyleSettings event sets the document named by its label back to Idle on a
     * background thread.
     */
    public void onEventBackgroundThread(StyleSettings event) {
        if (event.getGrouped()) {
            setDocumentState(event.getLabel(), PlayerState.Idle);
        }
    }

    /**
     * Stamps the owner from the signed-in account and the revision from recorderTimeZero, then
     * queues the save; the recovery copy starts right away in the job's constructor.
     */
    public void saveDocument(String path, byte[] drawingBytes, byte[] bitmapBytes, int recorderTimeZero) {

        DocumentStore doc = getDocument(path);
        String title = null;
        if (doc != null) {

            UserSession account = AppUtils.getAccount();
            if (account.hasIdentity()) {
                doc.setOwnerId(account.getUserId());
                doc.setOwnerName(account.getFullName());
            }
            doc.setRevision(recorderTimeZero);

            title = doc.getName();
            queueJob(path, new SaveDocumentJob(doc, drawingBytes, bitmapBytes));
        }
        // Posted even when the document is missing, then with a null title;
        // onEventMainThread(PairHolder) uses the path to drop the cached thumbnail.
        EventBus.getDefault().post(new PairHolder(title, path));

    }

    /**
     * Each path is hidden from scans before its delete job is queued, so a scan running now cannot
     * list a file that is about to vanish.
     */
    public void deleteDocuments(ArrayList<DocumentSession> docs) {
        try {
            synchronized (pendingPaths) {
                for (DocumentSession doc : docs) {
                    String path = doc.getPath();
                    if (!pendingPaths.contains(path)) {
                        pendingPaths.add(path);
                    }
                    queueJob(path, new DeleteDocumentJob(path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A waiting save's bitmap is newer than what is on disk, so it is used first; otherwise the
     * stored thumbnail is read, or null when the document is missing.
     */
    public Bitmap getThumbnail(String path) throws IOException {
        SaveDocumentJob saveJob = null;
        synchronized (jobQueues) {
            if (jobQueues.containsKey(path)) {
                JobQueue queue = jobQueues.get(path);
                saveJob = (SaveDocumentJob)queue.getJob(saveKey);
            }
        }

        if (saveJob != null) {
            return saveJob.getBitmap();
        } else {
            DocumentStore doc = this.getDocument(path);
            if (doc != null) {
                return doc.readThumbnail();
            } else {
                return null;
            }
        }
    }


    /**
     * Creates or reuses the audio chunk for page id and returns an encoder for it, queueing a job
     * that waits for the encoding to finish; below Jelly Bean it throws an Error.
     */
    public ChunkWriter openPage(String path, int id) {

        if (AppUtils.isJellyBeanOrLater()) {

            DocumentStore doc = this.getDocument(path);
            AmrPage info = doc.getOrCreateAudioChunk(id);
            ChunkWriter writer = new AmrChunkEncoder(path, id, info);
            queueJob(path, new MicSensitivityJob(path, id));
            return writer;
        }

        throw new Error("Not implemented!");
    }

    /**
     * Counts billing checks, including those skipped because no billing binding was there yet.
     */
    protected int subscriptionCheckCount = 0;

    /**
     * Posted by a JobQueue when it runs dry; removing it here lets the next queueJob for the path
     * start a fresh worker.
     */
    public void onEvent(StringHolder holder) {
        synchronized (jobQueues) {
            if (jobQueues.containsKey(holder.getValue())) {
                jobQueues.remove(holder.getValue());
            }
        }
    }

    private void uploadDocument(DocumentStore doc, final int shareRequestId) {
        uploadDocument(doc, shareRequestId, false);
    }

    /**
     * Uploads the document file with account and latest-purchase data; a 401 on the first attempt
     * triggers a token update and one retry with retried set to true.
     */
    private void uploadDocument(final DocumentStore doc, final int shareRequestId, final boolean retried) {
        ShareResponseHandler responseListener = new ShareResponseHandler(shareRequestId) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String answer = new String(response, "UTF-8");
                    JSONObject json = new JSONObject(answer);
                    // A "skid" answer is the server id: it is stored and persisted by a queued
                    // SaveInfoJob even if the share was cancelled, but the success label and share
                    // count are posted only when it was not.
                    if (json.has("skid")) {
                        String skid = json.getString("skid");
                        doc.setServerId(skid);
                        queueJob(doc.getFilePath(), new SaveInfoJob(doc));
                        if (!isShareActive(shareRequestId)) {
                            LabelledEntry label = new LabelledEntry();
                            label.subtitle = doc.getDocumentId();
                            label.title = skid;
                            EventBus.getDefault().post(label);
                            UsageStats.recordShare();
                        }
                    } else if (json.has("error")) {
                        int err = json.getInt("error");
                        // Error 5001 reports a missing subscription and returns early; the final
                        // progress event has already been posted inside this branch.
                        if (err == 5001) {
                            EventBus.getDefault().post(new UploadProgressEvent(1f));
                            LabelledEntry label = new LabelledEntry();
                            label.count = R.string.cannot_share_premium_no_subscription;
                            EventBus.getDefault().post(label);
                            Logger.warn(String.format("Server returned invalid subscription."));
                            return;
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                EventBus.getDefault().post(new UploadProgressEvent(1f));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                // The retry comes back through onEventMainThread(UploadRetry), which passes
                // retried as true, so a second 401 ends in the error label.
                if (statusCode == 401 && !retried) {
                    new TokenUpdater(new UploadRetry(doc, shareRequestId)).start(DocumentService.this);
                } else {
                    EventBus.getDefault().post(new UploadProgressEvent(1f));
                    try {
                        String errorResponse = response != null ? new String(response) : "(null)";
                        Logger.error(String.format("Share get Failure.\r\nStatus: %d\r\nError response:\r\n%s\r\nError message:\r\n%s\r\nCause error message:%s\r\nError class:%s\r\nError cause class:%s\r\n",
                                statusCode,
                                errorResponse,
                                error.getMessage(),
                                error.getCause() != null ? error.getCause().getMessage() : "(null)",
                                error.getClass().getName(),
                                error.getCause() != null ? error.getCause().getClass().getName() : "(null)"));
                    } catch (Exception e) {
                        Logger.error(String.format("Share get Failure.\r\nStatus: %d\r\nError message:\r\n%s",
                                statusCode,
                                error.getMessage()));
                    }

                    LabelledEntry label = new LabelledEntry();
                    label.count = statusCode == 0 && (error instanceof SocketTimeoutException || error instanceof IOException)
                            ? R.string.err_sharing_bad_connection : R.string.err_sharing_server_error;
                    EventBus.getDefault().post(label);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (!isShareActive(shareRequestId)) {
                    EventBus.getDefault().post(new UploadProgressEvent(((float) bytesWritten) / totalSize));
                } else {
                    uploadHandle.cancel(true);
                }
            }
        };

        File drawing = new File(doc.getFilePath());
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        UserSession account = AppUtils.getAccount();
        if (account.hasIdentity()) {
            params.put("user", account.toJson());
        }

        // Purchase data is added only when an AccountInfoHolder sticky event exists and has a
        // latest purchase.
        AccountInfoHolder holder = EventBus.getDefault().getStickyEvent(AccountInfoHolder.class);
        if (holder != null) {
            Purchase purchase = holder.getAccountInfo().getLatestPurchase();
            if (purchase != null) {
                params.put("subsData", purchase.getRawData());
                params.put("subsSign", purchase.getSignature());
            }
        }
        try {
            params.put("claskfile", drawing);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Without the file nothing is sent and no progress or error event is posted.
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(this);
        final String url = String.format("%s/upload", ClarisketchApplication.getServerShareAddress());

        // Kept so that onProgress can cancel this request.
        uploadHandle = httpClient.post(url,  params, responseListener);
    }

    /**
     * Creates a new document in the base folder and fills it from the images; its key sorts first,
     * so it runs before any other job queued for the new path.
     */
    public void importImages(ArrayList<Uri> uris) {
        StorageLocations locations = new StorageLocations();

        DocumentSession session = createDocument(locations.getBaseDir());
        ImportImagesJob job = new ImportImagesJob(session, session.getPath(), uris);
        queueJob(session.getPath(), job);
    }

    /**
     * Scans only the base folder; results arrive as ItemSet events, ending with an empty one.
     */
    public void scanDocuments() {
        new ScanDocumentsTask().execute(new StorageLocations().getBaseDir());
    }

    /**
     * Does nothing unless the path is open; the document leaves openDocuments at once, but its
     * memory is freed later by the queued CloseDocumentJob unless getDocument takes it back first.
     */
    public void closeDocument(String path) {
        synchronized (documentLock) {
            if (openDocuments.containsKey(path)) {
                DocumentStore doc = openDocuments.get(path);
                openDocuments.remove(path);
                queueJob(path, new CloseDocumentJob(doc));
            }
        }
    }


    public void setDocumentMeta(String path, String meta) {
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            doc.setMeta(meta);
        }
    }

    public void setDocumentSetting(String path, int setting) {
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            doc.setVersion(setting);
        }
    }

    public int getScannedCount() {
        return scannedCount;
    }

    /**
     * With a save waiting, the drawing is parsed from that save's bytes on a new thread at once,
     * so the UI shows the unsaved state; otherwise an OpenDocumentJob is queued.
     */
    public DocumentSession reloadDocument(String path) {
        SaveDocumentJob job = null;
        synchronized (jobQueues) {
            if (jobQueues.containsKey(path)) {
                job = (SaveDocumentJob)jobQueues.get(path).getJob(saveKey);
            }
        }

        if (job != null) {
            // a pending save already holds the drawing, so parse it directly
            final OpenDocumentJob openJob = new OpenDocumentJob(path);
            // The document is taken from the waiting save rather than from getDocument, so both
            // work on the same instance.
            final DocumentStore doc = job.getDocument();
            final byte[] drawingBytes = job.getDrawingBytes();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    openJob.parseDocumentOrFail(doc, drawingBytes);
                }
            });
            t.start();
        } else {
            queueJob(path, new OpenDocumentJob(path));
        }

        return getDocumentRef(path);
    }

    public void setDocumentNumber(String path, int pageNumber) {
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            doc.setPageNumber(pageNumber);
        }
    }

    public DocPlayer createPlayer(String path) {
        DocumentStore doc = getDocument(path);
        return doc != null ? new DocPlayer(doc) : null;
    }

    /**
     * The recorder is remembered by path so getDocumentRef can attach it and CloseDocumentJob can
     * release it.
     */
    public DocRecorder createRecorder(String path) {
        DocRecorder result = null;
        DocumentStore doc = getDocument(path);
        if (doc != null) {
            result = new DocRecorder(this, doc);
            documentViews.put(path, result);
        }
        return result;
    }

    /**
     * Builds a new session each call; the recorder is attached only if createRecorder was called
     * for this path.
     */
    public DocumentSession getDocumentRef(String path) {
        return new DocumentSession(path, this, documentViews.containsKey(path) ? documentViews.get(path) : null);
    }

    /**
     * A document that cannot be found counts as locked.
     */
    public boolean isDocumentLocked(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.isLocked() : true;
    }

    /**
     * Reports only membership in openDocuments; it does not load anything.
     */
    public boolean isDocumentLoaded(String path) {
        synchronized (documentLock) {
            return openDocuments.containsKey(path);
        }
    }

    public boolean isAudioSaving(String path) {

        synchronized (audioSavingPaths) {
            return audioSavingPaths.contains(path);
        }
    }

    /**
     * Paired with unmarkRecovering, which SaveDocumentJob calls after a successful save.
     */
    public void markRecovering(String path) {
        synchronized (recoveringPaths) {
            recoveringPaths.add(path);
        }
    }
    public void unmarkRecovering(String path) {
        synchronized (recoveringPaths) {
            if (recoveringPaths.contains(path))  {
                recoveringPaths.remove(path);
            }
        }
    }

    public String getDocumentId(String path) {
        DocumentStore doc = getDocument(path);
        return doc != null ? doc.getDocumentId() : null;
    }

    public DocumentInfo getDocumentSummary(String path) {
        DocumentStore doc = getDocument(path);
        return doc != null ? doc.getInfo() : null;
    }

    public int getDocumentVersion(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.getVersion() : 0;
    }

    public int getDocumentSize(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.getSize() : 0;
    }

    public String getDocumentFileName(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.getFileName() : null;
    }

    public String getDocumentName(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.getName() : null;
    }

    public String getDocumentTitle(String path) {
        DocumentStore doc = getDocument(path);
        return (doc != null) ? doc.getTitle() : null;
    }


    /**
     * Starts registration only when none is running; GoogleAccountRegistrar clears the field in
     * onPostExecute.
     */
    public void onEvent(GoogleAccountEvent registerEvent) {
        if (googleRegisterTask == null) {
            googleRegisterTask = new GoogleAccountRegistrar(registerEvent.getId(), registerEvent.getName(), registerEvent.getEmail());
            googleRegisterTask.execute();
        }
    }

    /**
     * Marks the current share request as cancelled; running handlers check this set by id.
     */
    public void onEvent(UploadCancelEvent holder) {
        addActiveShare();
    }




    /**
     * Refreshes billing on the existing account info, or creates a PurchaseHistory from this
     * context and posts it as the sticky AccountInfoHolder when none exists.
     */
    public void onEvent(AccountRefreshEvent event) {
        System.currentTimeMillis();
        UserSession account = AppUtils.getAccount();
        AccountInfoHolder holder = EventBus.getDefault().getStickyEvent(AccountInfoHolder.class);
        if (holder != null) {
            holder.getAccountInfo().refreshBilling(this);
        } else {
            PurchaseHistory history = new PurchaseHistory(this);
            history.refreshBilling(this);
            EventBus.getDefault().postSticky(new AccountInfoHolder(history));
        }

        account.refreshFromStore();
    }

    /**
     * Runs on an EventBus async thread: a clean flag with valid cached info just reposts it,
     * otherwise a fresh PurchaseHistory is built from the bound billing service's Bundle and
     * posted sticky and plain.
     */
    public void onEventAsync(DirtyFlag event) {
        try {
            System.currentTimeMillis();
            AccountInfoHolder holder = EventBus.getDefault().getStickyEvent(AccountInfoHolder.class);
            if (!event.getDirty() && holder != null && holder.getAccountInfo().isCacheValid()) {
                EventBus.getDefault().postSticky(new AccountInfoHolder(holder.getAccountInfo()));
            } else {
                // billingConnection posts a DirtyFlag once it connects, so a check skipped here is
                // repeated then.
                if (billingService == null) {
                    ++subscriptionCheckCount;
                    return;
                }

                Bundle response = billingService.a(3, getPackageName(), "subs", (String) null);
                PurchaseHistory history = new PurchaseHistory(response);
                history.refreshBilling(this);
                EventBus.getDefault().postSticky(new AccountInfoHolder(history));
                EventBus.getDefault().post(new AccountInfoStore(history));
            }

            UserSession account = AppUtils.getAccount();
            account.refreshFromStore();
            // Once true it stays true until ImportImagesJob clears it.
            subscribed = subscribed || account.isNotExpired();
            subscriptionCheckCount++;
            EventBus.getDefault().post(new PremiumChangedEvent());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when TokenUpdater finishes; with no error the upload is sent again marked as retried,
     * otherwise the token error label is shown.
     */
    public void onEventMainThread(UploadRetry event) {
        if (event.getError() == null) {
            uploadDocument(event.getDocument(), event.getShareRequestId(), true);
        } else {
            LabelledEntry label = new LabelledEntry();
            label.count = R.string.err_update_token_error;
            EventBus.getDefault().post(label);
        }
    }



    /**
     * Keeps audioSavingPaths in step with transfer start and end, and reports retryable transfers
     * under a per-attempt key, e.g. attempt 2 gives "A-SaveAudio.2".
     */
    public void onEvent(TransferTask task) {

        if (task.getState() == TransferTask.TransferState.Started) {
            synchronized (audioSavingPaths) {
                audioSavingPaths.add(task.getName());
            }
        } else if (task.getState() == TransferTask.TransferState.Done) {
            synchronized (audioSavingPaths) {
                if (audioSavingPaths.contains(task.getName())) {
                    audioSavingPaths.remove(task.getName());
                }
            }
        }

        if (task.isRetryable()) {
            reportProgress(task.getName(), String.format("%s.%d", saveAudioKey, task.getAttempt()), task.getProgress());
        }
    }

    public void onEvent(ListenerHolder listenerHolder) {
        if (currentState != null) {
            listenerHolder.getListener().onSelected(currentState);
        }
    }

    /**
     * Running registration task, or null; guards against starting two at once.
     */
    private GoogleAccountRegistrar googleRegisterTask = null;

    /**
     * Fetches a Google token for the email on a background thread and posts it to the server with
     * the account details and install id.
     */
    private class GoogleAccountRegistrar extends AsyncTask<Void, Void, Object> {

        GoogleTokenFetcher accountProvider;
        com.loopj.android.http.AsyncHttpClient registerClient;
        String email;
        String googleId;
        String personName;

        GoogleAccountRegistrar(String id, String name, String maill) {
            email = maill;
            googleId = id;
            personName = name;
            // A synchronous client, so the POST completes inside doInBackground rather than on
            // another thread.
            registerClient = new com.loopj.android.http.SyncHttpClient();
        }

        /**
         * Returns the token on success or the caught exception; onPostExecute does not look at it,
         * and a failure only ends the task.
         */
        @Override
        protected Object doInBackground(Void... params) {
            Object result;
            accountProvider = new GoogleTokenFetcher() {
                @Override
                public void onToken(String token) {
                }
            };
            try {
                String token = accountProvider.fetchToken(DocumentService.this, email);
                result = token;
                registerGoogleAccount(token);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        /**
         * Clears the guard so the next GoogleAccountEvent can start a new registration.
         */
        @Override
        protected void onPostExecute(Object token) {
            super.onPostExecute(token);
            googleRegisterTask = null;
        }

        /**
         * Without network the token is not sent and nothing is retried; the response handlers only
         * log.
         */
        private void registerGoogleAccount(String token) {

            if (ClarisketchApplication.isNetworkAvailable()) {
                com.loopj.android.http.AsyncHttpResponseHandler responseHandler = new com.loopj.android.http.AsyncHttpResponseHandler()
                {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.d("clarisketch", String.format("Google account registered. Id: %s, name: %s.", googleId, personName));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                        Log.w("clarisketch", String.format("Cannot register google account. Id: %s, name: %s. Http-status: %d", googleId, personName, statusCode));
                    }
                };
                String url = String.format("%s/register-guser", ClarisketchApplication.getServerShareAddress());
                registerClient.addHeader("X-Clask_app-Id", "YOUR_APP_ID");
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("gtoken", token);
                params.put("id", googleId);
                params.put("email", email);
                params.put("personname", personName);
                params.put("ci", ClarisketchApplication.getLocalDatabase().getInstallId());
                registerClient.post(url, params, responseHandler);
            }
        }

    }

    /**
     * Loads the named image into the event's target with Picasso on the UI thread.
     */
    public void onEventMainThread(NameSourceHolder event) {
        com.squareup.picasso.Picasso.with(this).load(event.getName()).into(event.getSource());
    }


    public void onEventMainThread(PairHolder event) {
        String uri = "claskthumb://" + event.getSecond();
        com.squareup.picasso.Picasso.with(this).invalidate(uri);
    }

    /**
     * Signals one finished audio encoding to a waiting MicSensitivityJob, then sets the named
     * document to Idle.
     */
    public void onEventMainThread(TextHolder event) {
        synchronized (audioLock) {
            finishedAudioCount++;
            audioLock.notifyAll();
        }
        setDocumentState(event.getText(), PlayerState.Idle);
    }


}
