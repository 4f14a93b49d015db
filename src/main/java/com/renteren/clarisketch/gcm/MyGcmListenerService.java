/*
 * Handles incoming push messages of type PromoMessage. Each message is stored as a JSON file named
 * by its message id, and its optional sketch is fetched from the share server. Only then is the
 * user notified and a MessageHolder posted on the EventBus. The id-named file doubles as the
 * duplicate check, so a message whose file already exists gets no notification. Sketch download
 * uses a blocking SyncHttpClient, so its response handler finishes before downloadSketch returns.
 * showNotification reads and updates a last-triggered time in default shared preferences to
 * enforce the user's notification limit.
 */
package com.renteren.clarisketch.gcm;

import cz.msebera.android.httpclient.Header;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.app.Notification;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.google.android.gms.gcm.GcmListenerService;
import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.MessageHolder;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;
import com.renteren.language.Logger;
import com.renteren.language.StorageLocations;
import com.renteren.language.ThemeColors;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import org.json.JSONException;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Mutable holder that lets the anonymous response handler report success back to
     * downloadSketch, since a local boolean cannot be assigned from inside it.
     */
    class DownloadResult {

        public boolean success;

    }

    /**
     * Created lazily by downloadSketch as a SyncHttpClient and reused for later messages handled
     * by this service instance.
     */
    private com.loopj.android.http.AsyncHttpClient httpClient;

    /**
     * Returns true only when this call newly wrote the message file. A duplicate id or any write
     * or JSON failure yields false, which suppresses notification in onMessageReceived.
     */
    private boolean saveMessage(GcmMessage message) {
        final File messagesDir = new StorageLocations().getMessagesDir();
        if (!messagesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            messagesDir.mkdirs();
        }

        // One file per message id, e.g. id 42 gives 42.msg; its existence is what marks the
        // message as already received.
        File messageFile = new File(messagesDir, String.format("%d.msg", message.getMessageId()));
        // Message already received before.
        if (messageFile.exists()) {
            return false;
        }

        try {
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter
                    (new BufferedOutputStream(new FileOutputStream(messageFile)));
            outputStreamWriter.write(message.toJson());
            outputStreamWriter.flush();
            outputStreamWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removing the partial file keeps a redelivered message from being taken for a
            // duplicate by the existence check above.
            messageFile.delete();
        } catch (JSONException e) {
            e.printStackTrace();
            messageFile.delete();
        }

        return false;
    }

    /**
     * Returns true when the sketch file is already present or was written by this call. An HTTP
     * failure leaves the result false because onFailure does nothing.
     */
    private boolean downloadSketch(GcmMessage message) {
        final DownloadResult result = new DownloadResult();

        final File baseDir = new StorageLocations().getBaseDir();
        // Target is the sketch value plus .msg.clask in the base directory, e.g. sketch abc gives
        // abc.msg.clask.
        final File target = new File(baseDir, String.format("%s.msg.clask",
                message.getSketch()));

        // Do not download the sketch several times.
        if (!target.exists()) {
            if(httpClient == null) {
                // A synchronous client runs the handler on this thread before get returns, which
                // is what lets result.success be read right after the request.
                httpClient = new SyncHttpClient();
            }

            final AsyncHttpResponseHandler onResponse = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    if (!baseDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        baseDir.mkdirs();
                    }

                    try {
                        final BufferedOutputStream outputStream = new BufferedOutputStream(new
                                FileOutputStream(target));
                        outputStream.write(binaryData);
                        outputStream.flush();
                        outputStream.close();
                        result.success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Deleting the partial file keeps the existence check above from treating
                        // a broken download as complete.
                        target.delete();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                }
            };

            final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

            final String serverUrl = String.format("%s/serve-clask",
                    ClarisketchApplication.getServerShareAddress());

            final RequestParams params = new RequestParams();
            // The server is queried by message id and the token carried in the message, not by the
            // sketch name used for the local file.
            params.add("mid", Long.toString(message.getMessageId()));
            params.add("token", message.getToken());

            httpClient.get(serverUrl, params, onResponse);
        } else {
            result.success = true;
        }

        return result.success;
    }

    /**
     * Shows a notification subject to the pref_notification_limit setting, and records when it
     * fired and for which message.
     */
    private void showNotification(GcmMessage message) {
        final SharedPreferences sharedPreferences = PreferenceManager  
            .getDefaultSharedPreferences(this);

        long triggered = sharedPreferences.getLong("NotificationMsg.triggered.time", 0);
        String limitType = sharedPreferences.getString("pref_notification_limit", "anytime");

        // The value never suppresses everything. Monthly suppresses while less than MONTH_MILLIS
        // has passed since the last trigger, e.g. triggered at T and now T plus half a month
        // returns early; with no stored time the default 0 lets the first one through. Any other
        // value, including the default anytime, falls through and notifies.
        switch (limitType) {
            case "never":
                return;
            case "monthly":
                if (triggered + AppConstants.MONTH_MILLIS > System.currentTimeMillis()) {
                    return;
                }
        }

        // Stored only after the limit check passes, so suppressed messages do not restart the
        // monthly window.
        sharedPreferences.edit()
                .putLong("NotificationMsg.triggered.time", System.currentTimeMillis())
                .putLong("NotificationMsg.id", message.getMessageId())
                .putBoolean("NotificationMsg.triggered", true)
                .apply();

        final Intent intent =  new Intent(this, ClarisketchActivity.class);
        intent.putExtra("notification", message.getMessageId());
        // The message id is passed as the notification extra; CLEAR_TOP brings an existing
        // instance of the activity to the top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        final Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Tags in the message text are replaced by spaces and the result trimmed, e.g. <b>Hi</b>
        // becomes Hi.
        final Notification.Builder notificationBuilder = new Notification.Builder(this)
            .setSmallIcon(R.drawable.clask_notification)
            .setContentTitle((message.hasTitle()) ?
                    message.getTitle() : AppUtils.getString(R.string.clarisketch_message))
            .setContentText(message.getMessage().replaceAll("<[^>]*>", " ").trim())
            .setAutoCancel(true)
            .setColor(ThemeColors.NOTIFICATION_COLOR)
            .setContentIntent(pendingIntent);

        // Sound is set only for hours 9 through 21 inclusive, so 21:59 plays while 22:00 or 8:59
        // stays silent.
        final Calendar cal = Calendar.getInstance();
        // Do not play sound during night
        if (cal.get(Calendar.HOUR_OF_DAY) >= 9 && cal.get(Calendar.HOUR_OF_DAY) <= 21) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService
            (Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Only PromoMessage, compared case-insensitively, is handled; any exception during parsing,
     * saving or download is logged and the message dropped.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Storage paths must be initialised before saveMessage and downloadSketch ask
        // StorageLocations for directories.
        StorageLocations.initIfNeeded(this.getApplicationContext());

        try {
            final String messageType = data.getString("msgType");
            if ("PromoMessage".equalsIgnoreCase(messageType)) {
                final GcmMessage message = new GcmMessage(data);
                final boolean saved = saveMessage(message);

                // With a sketch, the download is attempted even for duplicates, but notification
                // and event need both a fresh save and the sketch on disk. Without a sketch, a
                // fresh save alone is enough.
                if (message.hasSketch()) {
                    final boolean downloaded = downloadSketch(message);
                    if (saved && downloaded) {
                        if (message.isNotify()) {
                            showNotification(message);
                        }

                        de.greenrobot.event.EventBus.getDefault().post(new MessageHolder(message));
                    }
                } else if (saved) {
                    if (message.isNotify()) {
                        showNotification(message);
                    }

                    de.greenrobot.event.EventBus.getDefault().post(new MessageHolder(message));
                }
            } else {
                Logger.error(String.format("Unknown message type: %s", messageType));
            }
        } catch (Exception e) {
            Logger.error(String.format("Cannot process received message, error: %s", e.getMessage()));
        }
    }

}
