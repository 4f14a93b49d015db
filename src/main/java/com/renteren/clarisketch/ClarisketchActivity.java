/*
 * Runs the launcher screen. It builds a layout with a floating action menu whose three buttons
 * start DrawingActivity with different "cmd" extras, and it shows and dismisses hints through a
 * delayed UI handler. It also handles EventBus events that start drawings, open the support or
 * store pages, show a rating panel, or display a pushed message banner. onCreate sets process-wide
 * state first (storage, crash handler, StrictMode, screen size) and creates uiHandler before the
 * layout is built, because building the main screen schedules a hint through it. The billing
 * connection bound in onCreate is released in onDestroy.
 */
package com.renteren.clarisketch;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.renteren.clarisketch.gcm.GcmMessage;
import com.renteren.clarisketch.gcm.RegistrationIntentService;
import com.renteren.clarisketch.model.ConnectedFlag;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.MessageHolder;
import com.renteren.clarisketch.model.NewDrawingEvent;
import com.renteren.clarisketch.model.PointHolder;
import com.renteren.clarisketch.model.RateAppEvent;
import com.renteren.clarisketch.model.SupportMessageEvent;
import com.renteren.clarisketch.rating.RateAppDialog;
import com.renteren.clarisketch.support.SendSupportMessageActivity;
import com.renteren.clarisketch.ui.NotificationLimitsDialog;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;
import com.renteren.language.CrashHandler;
import com.renteren.language.Logger;
import com.renteren.language.StorageLocations;
import com.renteren.language.ThemeColors;

import java.io.File;
import java.lang.reflect.Method;

public class ClarisketchActivity extends BaseActivity implements HintListener {
    /**
     * Holds the value built from the bound service's binder while the billing connection is up. It
     * is null before the first connection and after a disconnect, and onDestroy checks it before
     * unbinding.
     */
    com.a.a.a.a_2 billingService;
    /**
     * Banner for a pushed message; its tag carries the message id as a Long, which hideMessage
     * persists and the close button reports.
     */
    private View messageView;
    private Handler uiHandler;
    private FloatingActionMenu actionMenu;
    /**
     * Overlay whose alpha the two animators below fade in and out as the action menu opens and
     * closes.
     */
    private View dimPanel;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    /**
     * Created on the first connected event; after that it is only shown or hidden.
     */
    private RateAppDialog rateDialog;

    private boolean initialized = false;
    /**
     * Preference key that onAgreeEULA sets to true when the user accepts the agreement.
     */
    private final String eulaPrefKey = "EULA.v1.Accepted";

    @SuppressLint("NewApi")
    private void openDrawingFile(View view, String file) {
        Intent intentDraw = new Intent(this, DrawingActivity.class);
        intentDraw.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle extras = new Bundle();
        extras.putString("cmd", "open");
        extras.putString("docFilePath", file);

        intentDraw.putExtras(extras);

        if (AppUtils.isJellyBeanOrLater())
        {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0 , view.getWidth(), view.getHeight());
            startActivity(intentDraw, options.toBundle());
        }
        else
        {
            startActivity(intentDraw);
        }
    }

    /**
     * Inflates the main layout and wires its widgets. uiHandler must already exist, since the
     * first step schedules the new-drawing hint to appear after 500 ms with a 250 ms animation.
     */
    private void showMainScreen() {
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.clask_label_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        updateHint(R.id.hint_new_drawing, true, 500, 250);

        dimPanel = findViewById(R.id.dimPan);

        // Both animators drive the dim panel's alpha over 250 ms. On Lollipop or later they also
        // blend the status bar color between the two theme colors by the animation's fraction, so
        // at fraction 0.5 the bar is halfway between them; fade-out runs the blend in reverse.
        fadeInAnimator = ObjectAnimator.ofFloat(dimPanel, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(250);
        if (AppUtils.isLollipopOrLater()) {
            fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int color = (Integer) new ArgbEvaluator().evaluate(valueAnimator.getAnimatedFraction(), ThemeColors.colorStart, ThemeColors.colorEnd);
                    getWindow().setStatusBarColor(color);
                }
            });
        }

        fadeOutAnimator = ObjectAnimator.ofFloat(dimPanel, "alpha", 1f, 0f);
        fadeOutAnimator.setDuration(250);
        if (AppUtils.isLollipopOrLater()) {
            fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int color = (Integer) new ArgbEvaluator().evaluate(valueAnimator.getAnimatedFraction(), ThemeColors.colorEnd, ThemeColors.colorStart);
                    getWindow().setStatusBarColor(color);
                }
            });
        }

        actionMenu = (FloatingActionMenu) findViewById(R.id.menu);
        actionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Opening the menu dims the screen and dismisses the new-drawing hint, marking it
                // discovered so it is not offered again; closing only undims.
                if (opened)
                {
                    fadeInAnimator.start();
                    hideHint(R.id.hint_new_drawing);
                }
                else
                {
                    fadeOutAnimator.start();
                }
            }
        });
        actionMenu.setClosedOnTouchOutside(true);

        findViewById(R.id.butNewDrawing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDrawing(v);
            }
        });
        findViewById(R.id.butNewImageDrawing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPicDrawing(v);
            }
        });
        findViewById(R.id.butNewPhotoDrawing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPhotoDrawing(v);
            }
        });

        messageView = findViewById(R.id.message);
        // The banner is optional in the layout; when it is absent, no close handler is attached.
        if (messageView != null) {
            findViewById(R.id.butCloseMessage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing persists the id as last read, then reports a "close" event, but only
                    // when the tag holds a message id.
                    hideMessage();

                    if (messageView.getTag() instanceof Long) {
                        long messageId = (Long)messageView.getTag();

                        ClarisketchApplication
                                .getDefaultTracker()
                                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                        .setCategory("message")
                                        .setAction(Long.toString(messageId))
                                        .setLabel("close")
                                        .build());
                    }
                }
            });
        }
    }

    /**
     * Hides the banner and, when its tag holds a Long id, stores that id as the last read message;
     * apply writes in the background.
     */
    private void hideMessage() {
        messageView.setVisibility(View.GONE);

        if (messageView.getTag() instanceof Long) {
            long messageId = (Long)messageView.getTag();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("LastReadedMessage.Id", messageId);
            editor.apply();
        }
    }

    @Override
    public void updateHint(final int hintId, final boolean visible, int delay, final int duration) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View hintView = findViewById(hintId);
                if (hintView != null) {
                    if (visible) {
                        if (!Hints.isHintDiscovered(ClarisketchActivity.this, hintId)) {
                            if (hintView.getVisibility() == View.GONE) {
                                AppUtils.animateShow(hintView, duration);
                                Hints.setHintShown(hintId, true);
                            }
                        }
                    } else {
                        if (hintView.getVisibility() == View.VISIBLE) {
                            Hints.markHintDiscovered(ClarisketchActivity.this, hintId);
                            AppUtils.animateHide(hintView, duration);
                            Hints.setHintShown(hintId, false);
                        }
                    }
                }
            }
        }, delay);
    }

    @SuppressLint("NewApi")
    public void openDrawing(View view, Bundle param) {
        Intent intentDraw = new Intent(this, DrawingActivity.class);
        if (param != null) {
            intentDraw.putExtras(param);
        }

        if (AppUtils.isJellyBeanOrLater())
        {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0 , view.getWidth(), view.getHeight());
            startActivity(intentDraw, options.toBundle());
        }
        else
        {
            startActivity(intentDraw);
        }
    }

    @Override
    protected void onAccountEvent(CommandEvent event) {
        super.onAccountEvent(event);
    }

    @Override
    public void hideHint(final int hintId) {
        final ClarisketchActivity activity = this;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                View hintView = findViewById(hintId);
                if (hintView != null) {
                    if (hintView.getVisibility() == View.VISIBLE) {
                        Hints.markHintDiscovered(activity, hintId);
                        hintView.setVisibility(View.GONE);
                        Hints.setHintShown(hintId, false);
                    }
                }
            }
        });
    }

    /**
     * Dismisses the tapped hint view itself with a 200 ms animation; unlike the id-based variant,
     * it does not check the current visibility first.
     */
    public void hideHint(View view) {
        Hints.markHintDiscovered(this, view.getId());
        AppUtils.animateHide(view, 200);
        Hints.setHintShown(view.getId(), false);
    }

    /**
     * The three creation buttons differ only in the cmd extra passed to DrawingActivity.
     * Afterwards the menu closes without animation and the new-drawing hint is dismissed.
     */
    public void newDrawing(View view) {
        Bundle extras = new Bundle();
        extras.putString("cmd", "new");

        openDrawing(view, extras);

        actionMenu.close(false);
        hideHint(R.id.hint_new_drawing);
    }

    /**
     * Passes cmd "newPhotoDrawing"; what that command does is decided by the receiving activity.
     */
    public void newPhotoDrawing(View view) {
        Bundle extras = new Bundle();
        extras.putString("cmd", "newPhotoDrawing");

        openDrawing(view, extras);

        actionMenu.close(false);
        hideHint(R.id.hint_new_drawing);
    }

    public void newPicDrawing(View view) {
        Bundle extras = new Bundle();
        extras.putString("cmd", "newPicDrawing");

        openDrawing(view, extras);

        actionMenu.close(false);
        hideHint(R.id.hint_new_drawing);
    }

    public void notImpl(View view) {
        Toast.makeText(this, "Not implemented yet.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Records acceptance under eulaPrefKey, then builds the main screen in place of whatever
     * layout was showing.
     */
    public void onAgreeEULA(View view) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(eulaPrefKey, true);
        editor.apply();

        showMainScreen();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before any StorageLocations instance is created below.
        StorageLocations.init(this);

        // Installs the crash handler as the default for every thread in the process, not only this
        // one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "ClarisketchActivity"));
        Log.i("clarisketch", String.format("DeviceHash: %s", AppUtils.getDeviceId()));

        // Lets the calling main thread read and write disk under StrictMode without violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitDiskReads()
                .permitDiskWrites()
                .build();
        StrictMode.setThreadPolicy(policy);

        // Created on the main thread, so the handler posts to its looper; it must exist before
        // showMainScreen posts the first hint.
        uiHandler = new Handler();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size in pixels is posted sticky, so subscribers that register later still receive
        // the last value.
        de.greenrobot.event.EventBus.getDefault().postSticky(new PointHolder(new Point(metrics.widthPixels, metrics.heightPixels)));

        AppUtils.setDisplayMetrics(metrics);

        StorageLocations storageLocations = new StorageLocations();
        // When external storage is in use but not writable, a no-storage layout is shown instead
        // of the main screen, so actionMenu, dimPanel and messageView stay unset.
        if (storageLocations.isExternalKind()) {
            if (storageLocations.canWriteExternal()) {
                showMainScreen();
            } else {
                setContentView(R.layout.no_ext_storage);
            }
        } else {
            showMainScreen();
        }

        // setPackage makes the bind intent explicit, which bindService requires on Lollipop and
        // later; BIND_AUTO_CREATE creates the service if it is not running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Push registration starts only while no token has been recorded as sent, and only when
        // Play services are present.
        if (!pref.getBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false)) {
            if (AppUtils.isGooglePlayServicesAvailable(this)) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }

        // Asks for notification limits when the activity was opened from a notification (a
        // positive "notification" extra, e.g. 42) or the triggered flag is set, and only while no
        // limit preference is stored. The flag is cleared first, so one trigger shows the dialog
        // at most once.
        boolean triggered = pref.getBoolean("NotificationMsg.triggered", false);

        long messageId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            messageId = intent.getLongExtra("notification", 0);
        }
        if ((messageId > 0) || triggered)
        {
            if (triggered) {
                pref.edit().putBoolean("NotificationMsg.triggered", false).apply();
            }

            String limitValue = pref.getString("pref_notification_limit", null);
            if (limitValue == null) {
                NotificationLimitsDialog newFragment = new NotificationLimitsDialog();
                newFragment.show(getSupportFragmentManager(), "AskNotificationLimitsDialog");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while the connection is marked up; before any connection, or after
        // onServiceDisconnected, nothing is unbound.
        if (billingService != null) {
            unbindService(billingConnection);
        }

        super.onDestroy();
    }

    /**
     * Keeps billingService in step with the binding: connecting stores the value derived from the
     * binder and disconnecting clears it.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.a.a.a.a_2.a_3.a(service);
        }
    };

    /**
     * EventBus handler, run on the main thread, that shows a toast and starts a new blank drawing
     * with cmd "new". Unlike the button path, it uses no transition animation.
     */
    public void onEventMainThread(NewDrawingEvent event) {
        Toast.makeText(this, "Pavel vytv\u00e1\u0159\u00ed novou kresbu.", Toast.LENGTH_SHORT).show();

        Bundle extras = new Bundle();
        extras.putString("cmd", "new");

        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void onEventMainThread(SupportMessageEvent event) {
        startActivity(new Intent(this, SendSupportMessageActivity.class));
    }

    /**
     * Tries the store app's market link first and falls back to the web store page when no
     * activity handles it. The usage event is sent after either path succeeds.
     */
    public void onEventMainThread(RateAppEvent event) {
        Uri uri;

        final String appPackageName = getPackageName();
        try {
            uri = Uri.parse("market://details?id=" + appPackageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch(ActivityNotFoundException anfe) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        ClarisketchApplication
                .getDefaultTracker()
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("usage")
                        .setAction("rate")
                        .build());
    }

    /**
     * A connected event creates the rating panel once and inserts it right after the toolbar in
     * the main layout, or re-shows it if it exists; a disconnected event hides it. The "shown"
     * event is sent on every connected event, even when the layout views were missing and nothing
     * was added.
     */
    public void onEventMainThread(ConnectedFlag event) {
        if (event.getConnected()) {
            if (rateDialog == null) {
                rateDialog = new RateAppDialog(this);

                LinearLayout viewRate = (LinearLayout) findViewById(R.id.main);
                View appBar = findViewById(R.id.toolbar);
                if ((viewRate != null) && (appBar != null)) {
                    viewRate.addView(rateDialog, viewRate.indexOfChild(appBar) + 1);
                }
            } else {
                rateDialog.setVisibility(View.VISIBLE);
            }

            ClarisketchApplication
                    .getDefaultTracker()
                    .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("dialog")
                            .setAction("like_clarisketch_question")
                            .setLabel("shown")
                            .build());
        } else {
            if (rateDialog != null) {
                rateDialog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a pushed message only while the banner is hidden, so a message that arrives while
     * another is displayed is dropped. The text is rendered from HTML. Tapping it opens the
     * message's sketch file or its URL, reports an "open" event and hides the banner.
     */
    public void onEventMainThread(MessageHolder event) {
        if (messageView.getVisibility() == View.GONE) {
            final GcmMessage message = event.getMessage();

            TextView msgText = (TextView) messageView.findViewById(R.id.msgText);
            msgText.setText(Html.fromHtml(message.getMessage()));
            msgText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    if (message.hasSketch()) {
                        File base = new StorageLocations().getBaseDir();
                        // The sketch file sits in the storage base directory as
                        // "<sketch>.msg.clask".
                        File caskFile = new File(base, String.format("%s.msg.clask", message.getSketch()));
                        openDrawingFile(messageView, caskFile.getAbsolutePath());
                    } else {
                        String url = message.getUrl();
                        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                            url = "http://" + url;
                        }

                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                        catch (Exception ex) {
                            Logger.error(String.format("[ShowMessage] Invalid Url format: %s. Error: %s", url, ex.getMessage()));
                        }
                    }

                    ClarisketchApplication
                            .getDefaultTracker()
                            .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory("message")
                                    .setAction(Long.toString(message.getMessageId()))
                                    .setLabel("open")
                                    .build());

                    hideMessage();
                }
            });

            // Stores the id as the tag so hideMessage and the close button can read it back.
            messageView.setTag(message.getMessageId());
            messageView.setVisibility(View.VISIBLE);

            ClarisketchApplication
                    .getDefaultTracker()
                    .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("message")
                            .setAction(Long.toString(message.getMessageId()))
                            .setLabel("shown")
                            .build());
        }
    }

    public void onExitClick(View view) {
        finish();
    }

    /**
     * Passes the menu click to the gallery fragment found in the layout.
     */
    public void onManageClick(MenuItem item) {
        final GalleryFragment fragment = (GalleryFragment)getSupportFragmentManager()
                .findFragmentById(R.id.gallery_frag);
        fragment.onManageClick(item);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Makes the overflow menu show its icons
        if(menu != null) {
            if(menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    @SuppressLint("NewApi")
    public void onSettingsClick(MenuItem item) {
        Intent myIntent = new Intent(this, SettingsActivity.class);
        startActivity(myIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
