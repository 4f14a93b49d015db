/*
 * Hosts the drawing canvas view and keeps the surrounding controls, hints and dialogs in step with
 * what the canvas and the player are doing. Player state changes arrive as DiffPair events and
 * select one of five controls pages through setControlsPage, which also decides which hints to
 * show. Recording progress (StyleSettings), document updates, share results and premium requests
 * also arrive as EventBus events on the main thread, while commands and draw actions come in
 * through the CommandListener and ActionListener callbacks. Hint show and hide requests are posted
 * to a Handler, so they run later and recheck that the activity is still attached. Lifecycle calls
 * register the event subscription in onCreate, attach the view's listeners in onResume and save
 * and detach them in onPause.
 */
package com.renteren.clarisketch;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.greenrobot.event.EventBus;

import com.renteren.clarisketch.media.BitmapCache;
import com.renteren.clarisketch.media.PlayerState;
import com.renteren.clarisketch.media.Tag;
import com.renteren.clarisketch.media.VoiceRecorder;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.ClearAction;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.NoOpAction;
import com.renteren.clarisketch.draw.ResetAction;
import com.renteren.clarisketch.draw.TextAction;
import com.renteren.clarisketch.model.ActiveFlag;
import com.renteren.clarisketch.model.AutoDrawRequest;
import com.renteren.clarisketch.model.ChangeRecord;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.DirtyFlag;
import com.renteren.clarisketch.model.DocumentUpdateEvent;
import com.renteren.clarisketch.model.ErrorMessageEvent;
import com.renteren.clarisketch.model.FloatHolder;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.LabelledEntry;
import com.renteren.clarisketch.model.PageOrderHolder;
import com.renteren.clarisketch.model.PathHolder;
import com.renteren.clarisketch.model.PremiumRequest;
import com.renteren.clarisketch.model.RecordingCheckRequest;
import com.renteren.clarisketch.model.SelectedFlag;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.clarisketch.premium.PremiumSettingsActivity;
import com.renteren.clarisketch.ui.AskRecordedCorrectlyDialog;
import com.renteren.clarisketch.ui.HintView;
import com.renteren.clarisketch.ui.IdlePlayMenu;
import com.renteren.clarisketch.ui.ManagePagesDialog;
import com.renteren.clarisketch.ui.PaletteView;
import com.renteren.clarisketch.ui.ShareDialogFragment;
import com.renteren.clarisketch.ui.ToolButton;
import com.renteren.language.AppUtils;
import com.renteren.language.Callbacks;
import com.renteren.language.EventBusHolder;
import com.renteren.language.RemovedSketchStore;
import com.renteren.share.ShareDialog;
import com.dorrivel.pagesorting.Page;

import java.util.List;

/**
 * Being retained across configuration changes, the fragment instance and its fields outlive the
 * activity, so every UI lookup goes through getActivity() rather than a stored activity reference.
 */
public class DrawingFragment extends Fragment implements Tag, CommandListener, ActionListener, HintListener, Callbacks {
	/**
	 * Item currently shown; filled lazily from the hosting ItemProvider in onResume and replaced
	 * with a fresh ImageItem once a New item is first saved.
	 */
	private ImageItem document = null;
	/**
	 * Created in onCreateView and disposed and cleared in onDestroyView, so it is null between
	 * those calls.
	 */
	private DrawingView drawingView;
	/**
	 * Recomputed on controls page 0 from drawingView.hasContent(); chooses between the Idle and
	 * New play menu states.
	 */
	private boolean hasRecording;
	/**
	 * Controls page from 0 to 4; the flipper shows child max(0, page - 1), so pages 0 and 1 share
	 * child 0 and differ only in the play menu state.
	 */
	private int controlsPage;
	private ShareDialog shareDialog;
	private Handler handler;
	/**
	 * Set when the last-15-seconds hint appears so that the next Recording to Encoding transition
	 * shows the no-limit notice.
	 */
	private boolean pendingRecordingCheck;
	/**
	 * Keeps the last-15-seconds hint to a single showing per pass into that window; cleared once
	 * the position drops below it.
	 */
	private boolean last15SecShown;
	/**
	 * Lets a later onResume cancel a screen size capture that is still waiting on its delayed
	 * runnable.
	 */
	private boolean screenSizePending = false;
	/**
	 * The input check in shouldShowHints runs only once; its outcome is then cached in
	 * hintsEnabled.
	 */
	private boolean touchHintChecked = false;
	private boolean hintsEnabled = true;

	/**
	 * On the first call with an attached activity, shows the touch hint view or the keyboard hint
	 * view depending on which AppUtils check succeeds; if neither does, hints are turned off for
	 * the lifetime of this instance. Later calls just return the cached answer.
	 */
	private boolean shouldShowHints(FragmentActivity activity) {
		if (!touchHintChecked && activity != null) {
			if (AppUtils.hideSystemUi(activity)) {
				View hint = activity.findViewById(R.id.hpz_touch);
				if (hint != null)
					hint.setVisibility(View.VISIBLE);
			} else if (AppUtils.showSystemUi(activity)) {
				View hint = activity.findViewById(R.id.hpz_keyb);
				if (hint != null)
					hint.setVisibility(View.VISIBLE);
			} else {
				hintsEnabled = false;
			}
			touchHintChecked = true;
		}
		return hintsEnabled;
	}

	/**
	 * Posts a Created record the first time a New item is saved and an Updated record afterwards;
	 * replacing document with a path-based ImageItem is what makes later saves count as updates.
	 * Nothing is posted while the view still reports canEdit().
	 */
	private void saveDocument() {
		if (drawingView != null && !drawingView.canEdit()) {
			ChangeRecord event;
			if (document != null && document.state == ImageItem.ItemState.New) {
				event = new ChangeRecord(drawingView.getDocumentPath(), ChangeRecord.ChangeKind.Created);
				document = new ImageItem(drawingView.getDocumentPath());
			} else {
				event = new ChangeRecord(drawingView.getDocumentPath(), ChangeRecord.ChangeKind.Updated);
			}
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Rebuilds the pen-detected hint text, adding the zoom wording only when the view disables
	 * zoom for stylus input.
	 */
	private void updatePenHint() {
		boolean disableZoom = drawingView.getDisableZoomIfStylusUsed();
		HintView penView = (HintView) getActivity().findViewById(R.id.hint_enable_fingers);
		if (penView != null) {
			TextView tv = (TextView) penView.getChildAt(0);
			tv.setText(String.format("%s\n\n%s", getResources().getText(R.string.pen_detected), disableZoom ? getResources().getText(R.string.hint_allow_finger_paint_and_zoom) : getResources().getText(R.string.hint_allow_finger_paint)));
		}
	}

	/**
	 * An Open item leaves the current page untouched; New goes to page 0 and any other state to
	 * page 3.
	 */
	private void updateDisplayState() {
		if (document.state != ImageItem.ItemState.Open) {
			switch (document.state) {
				case New:
					setControlsPage(0);
					break;
				default:
					setControlsPage(3);
					break;
			}
		}
	}

	/**
	 * Shown at most once per install: the preference flag is written right after the dialog opens,
	 * and accounts that have not expired skip the whole check.
	 */
	private void showNoLimitNoticeOnce() {
		if (AppUtils.getAccount().isNotExpired())
			return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (!pref.getBoolean("pref_noPrem2limShown", false) && !AppUtils.isTouchOpen()) {
			AppUtils.showPremiumDialog(getActivity(), R.string.premium_feature_no_limit_title, R.string.premium_feature_no_limit);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("pref_noPrem2limShown", true);
			editor.apply();
		}
	}

	/**
	 * Unlike setControlsPage, this restores the flipper and menu for the stored controlsPage
	 * without changing it and without touching hints.
	 */
	private void updateControlsVisibility() {
		ViewFlipper controls = (ViewFlipper) getActivity().findViewById(R.id.drawing_controls);
		if (controls != null) {
			controls.setDisplayedChild(Math.max(0, controlsPage - 1));
			IdlePlayMenu menu = (IdlePlayMenu) getActivity().findViewById(R.id.idlePlayMenu);
			if ((controlsPage == 0)) {
				menu.setViewState(hasRecording ? IdlePlayMenu.ViewState.Idle : IdlePlayMenu.ViewState.New);
			} else if (controlsPage == 1) {
				menu.setViewState(IdlePlayMenu.ViewState.Playing);
			}
		}
		showControls();
	}

	private void showControls() {
		if (getActivity().findViewById(R.id.drawing_controls) != null)
			getActivity().findViewById(R.id.drawing_controls).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the play menu to its initial state; apply calls this after a reset or clear.
	 */
	private void resetPlayMenu() {
		IdlePlayMenu menu = (IdlePlayMenu) getActivity().findViewById(R.id.idlePlayMenu);
		if (menu != null) {
			menu.onTap();
		}
	}

	/**
	 * Posted through the handler so the dialog is built after the current callback returns; on API
	 * 17 and later, dismissing it posts ActiveFlag(true), which this fragment handles by switching
	 * fullscreen back on.
	 */
	private void showFirstStrokeDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
						R.style.AppCompatAlertDialogStyle).setTitle(getResources().getText(R.string.but_play)).setMessage(getResources().getText(R.string.did_you_speak)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});

				if (AppUtils.isJellyBeanMr1OrLater()){
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							EventBus.getDefault().post(new ActiveFlag(true));
						}
					});
				}
				builder.show();
			}
		});
	}

	private void showRecordingCheckDialog() {
		handler.post(new Runnable() {
			@TargetApi(17)
			@Override
			public void run() {
                AskRecordedCorrectlyDialog dlg = new AskRecordedCorrectlyDialog();
				dlg.show(getFragmentManager(), "AskRecordedCorretlyDialog");
			}
		});
	}

	/**
	 * Counts a connecting network as available, so a share can start before the connection has
	 * fully come up.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Checks, in order, network, share targets and then content: when the view can fill a
	 * LabelledEntry that entry is shared directly; otherwise a saved document needs a signed-in
	 * identity and a valid login before the share dialog fragment opens. An unsaved document skips
	 * the account checks.
	 */
	private void shareDocument() {
		if (!isNetworkAvailable()) {
			showError(getResources().getText(R.string.no_network).toString());
			return;
		}

		// Created lazily; the LabelledEntry handler clears this field after each use, so a new
		// dialog is built for the next share.
		if (this.shareDialog == null)
			this.shareDialog = new ShareDialog(getActivity());

		if (!this.shareDialog.hasShareTargets()) {
			showError(getResources().getText(R.string.no_share_receiver).toString());
			return;
		}

		LabelledEntry entry = new LabelledEntry();
		if (drawingView.fillEntry(entry)) {
			this.shareDialog.setShareContent(entry.title, entry.subtitle);
		} else {
			if (drawingView.isSaved()) {
				// Without an identity the user is offered sign-in; with an identity but no valid
				// login the share is refused.
				UserSession account = AppUtils.getAccount();
				if (!account.hasIdentity()) {
					Context context = getActivity();
					// Ask user to log in
					new AlertDialog.Builder(context,
							R.style.AppCompatAlertDialogStyle).setTitle(context.getResources().getText(R.string.please_signin)).setMessage(context.getResources().getText(R.string.must_login_to_share_premium_content)).setNeutralButton(R.string.account_login,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									openSignIn();
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).show();
					return;
				} else if (!account.isLoggedInAndValid()) {
					AppUtils.showAlertDialog(getActivity(), R.string.problem, R.string.cannot_share_premium_no_subscription);
					return;
				}
			}
			ShareDialogFragment dialog = ShareDialogFragment.newInstance(drawingView.getDocumentPath(), drawingView.getDocumentName().toString());
			dialog.show(getFragmentManager(), "ShareDialog");
			return;
		}
		this.shareDialog.show();
	}

	private void openSignIn() {
		Intent signinIntent = new Intent(getActivity(), SignInActivity.class);
		startActivity(signinIntent);
	}

	/**
	 * Pointer tool visibility follows the account: shown only for a valid logged-in account,
	 * hidden with GONE otherwise.
	 */
	private void updatePointerVisibility() {
		boolean isPremium = AppUtils.getAccount().isLoggedInAndValid();
		int[] ids = new int[] { R.id.pointer };
		for (int id : ids) {
			View menuItem = getActivity().findViewById(id);
			if (menuItem != null) {
				menuItem.setVisibility(isPremium ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * The page list is posted as a sticky event so it stays available to subscribers that register
	 * after the post.
	 */
	private void showManagePages() {
		List<Page> pages = drawingView.getPagesList();
		EventBus.getDefault().postSticky(new PageOrderHolder(pages));
		ManagePagesDialog dlg = new ManagePagesDialog();
		dlg.show(getFragmentManager(), "showManagePagesDialog");
	}

	public int getControlsPage() {
		return controlsPage;
	}

	/**
	 * Applies a controls page and the hints tied to it. Example: page 3 flips to child 2 and runs
	 * no hint logic; page 0 flips to child 0, recomputes hasRecording and shows the start-draw
	 * hint until the view can play, then the play hint once start-draw is discovered.
	 */
	public void setControlsPage(int page) {
		ViewFlipper controls = (ViewFlipper) getActivity().findViewById(R.id.drawing_controls);
		if (controls != null) {
			// Both pages 0 and 1 map to child 0.
			controls.setDisplayedChild(Math.max(0, page - 1));
			IdlePlayMenu menu = (IdlePlayMenu) getActivity().findViewById(R.id.idlePlayMenu);
			// Stored only when the flipper exists, so without the controls layout the recorded
			// page stays as it was.
			controlsPage = page;
			if (controlsPage == 0) {
				hasRecording = drawingView != null && drawingView.hasContent();
				menu.setViewState(hasRecording ? IdlePlayMenu.ViewState.Idle : IdlePlayMenu.ViewState.New);

				if (drawingView != null && !drawingView.canPlay()) {
					updateHint(R.id.hint_start_draw, true, 500, 250);
				} else if (drawingView != null && drawingView.canPlay()) {
					if (Hints.isHintDiscovered(getActivity(), R.id.hint_start_draw))
						updateHint(R.id.hint_play, true, 1000, 250);
				}

				if (Hints.isHintShown(R.id.hint_end_draw))
					hideHint(R.id.hint_end_draw);
			} else if (controlsPage == 1) {
				// Entering playback either hides a visible play hint or marks it discovered, so it
				// is not offered again.
				menu.setViewState(IdlePlayMenu.ViewState.Playing);
				if (Hints.isHintShown(R.id.hint_play))
					hideHint(R.id.hint_play);
				else
					Hints.markHintDiscovered(getActivity(), R.id.hint_play);

			} else if (controlsPage == 2) {
				// The palette hint is chained after the draw-and-speak hint; the second check
				// reads the discovered state again because a user may already have dismissed the
				// first.
				if (!Hints.isHintDiscovered(getActivity(), R.id.hint_draw_and_speak))
					updateHint(R.id.hint_draw_and_speak, true, 500, 250);
				if (Hints.isHintDiscovered(getActivity(), R.id.hint_draw_and_speak)) {
					if (!Hints.isHintDiscovered(getActivity(), R.id.hint_palette_fore)) {
						updateHint(R.id.hint_palette_fore, true, 500, 250);
						View palette = getActivity().findViewById(R.id.palette);
						if (palette instanceof PaletteView) {
							((PaletteView)palette).deselectPrimary();
						}
					}
				}
				// The pinch hint needs playable content and the flag set tested by Hints.hasFlags;
				// updateHint additionally gates it through shouldShowHints.
				if (drawingView != null && drawingView.canPlay() && Hints.hasFlags(getActivity(), 511L)) {
					if(!Hints.isHintDiscovered(getActivity(), R.id.hint_pinch_to_zoom)) {
						updateHint(R.id.hint_pinch_to_zoom, true, 1000, 250);
					}
				}
				updatePointerVisibility();
			}
		}
		showControls();
	}

    /**
     * Runs after the delay on the main thread and first checks that the activity is still
     * attached. A show only takes effect on a view that is GONE and whose hint is undiscovered,
     * except the last-15-seconds hint, which may repeat. A hide only acts on a VISIBLE view and
     * marks the hint discovered. Hint ids not found in the activity are forwarded to the activity
     * when it implements HintListener.
     */
    @Override public void updateHint(final int hintId, final boolean show, int delay, final int duration) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
				FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (hintId == R.id.hint_pinch_to_zoom && show && !shouldShowHints(activity)) return;
                    View hintView = activity.findViewById(hintId);
                    if (hintView != null) {
                        int visibility = hintView.getVisibility();
                        if (show) {
                            if (hintId == R.id.hint_last_15_sec || !Hints.isHintDiscovered(activity, hintId)) {
								if (visibility == View.GONE) {
									// The palette slot the hint points at is deselected before the
									// hint appears.
									if (hintId == R.id.hint_palette_back) {
										View palette = activity.findViewById(R.id.palette);
										if (palette instanceof PaletteView) {
											((PaletteView)palette).deselectSecondary();
										}
									} else if (hintId == R.id.hint_palette_fore) {
										View palette = activity.findViewById(R.id.palette);
										if (palette instanceof PaletteView) {
											((PaletteView)palette).deselectPrimary();
										}
									}
                                	AppUtils.animateShow(hintView, duration);
									Hints.setHintShown(hintId, true);
                            	}
							}

                        } else if (visibility == View.VISIBLE) {
                            Hints.markHintDiscovered(activity, hintId);
                            AppUtils.animateHide(hintView, duration);
							Hints.setHintShown(hintId, false);
                        }
                    } else {
                        if (activity instanceof HintListener)
                            ((HintListener)activity).updateHint(hintId, show, delay, duration);
                    }
                }
            }
        }, delay);
    }

	/**
	 * The view sees every command first, then this fragment updates hints; Share and ManagePages
	 * are handled after that whether or not the view exists.
	 */
	@Override
	public void onCommand(Command command) {
		if (drawingView != null) {
			drawingView.onCommand(command);
			if (command.getType() == CommandType.MicMuteToggle) {
				if (Hints.isHintShown(R.id.hint_mic_unmute)) {
					hideHint(R.id.hint_mic_unmute);
				}
			}
			if (command.getType() == CommandType.SetPen) {
				SetPenCommand setpen = (SetPenCommand)command;
				// The palette hint appears for a pen not yet marked discovered when the flag set
				// is present; any other pen change hides a visible palette hint.
				if (setpen.pen != null && Hints.hasFlags(getActivity(), 1023L) && !Hints.isHintDiscovered(getActivity(), setpen.pen)) {
					updateHint(R.id.hint_palette_palette, true, 250, 250);
				} else if(Hints.isHintShown(R.id.hint_palette_palette)) {
					hideHint(R.id.hint_palette_palette);
				}
				// Changing the pen while drawing also makes sure some tool is selected, falling
				// back to the line tool.
				if (drawingView.isDrawing())
					selectDrawTool();
			}
		}
		switch(command.getType()) {
			case Share:
				if(Hints.isHintShown(R.id.hint_share)) {
					hideHint(R.id.hint_share);
				}
				shareDocument();
				// Marked discovered even when the share stops early on a network or account check.
				Hints.markHintDiscovered(getActivity(), R.id.hint_share);
				break;
			case ManagePages:
				showManagePages();
				break;
		}
	}

	/**
	 * Expects drawingView to exist, so it can only be called between onCreateView and
	 * onDestroyView.
	 */
	public void setDocument(ImageItem document) {
		this.document = document;
		drawingView.runCommand(document);
		updateDisplayState();
	}

	/**
	 * The hosting activity receives every action before the fragment reacts to it.
	 */
	@Override
	public void apply(DrawAction action) {
		if (getActivity() instanceof ActionListener)
			((ActionListener)getActivity()).apply(action);
		if (action instanceof NoOpAction) {
			showFirstStrokeDialog();
		}
		if ((action instanceof ResetAction) || (action instanceof ClearAction)) {
			resetPlayMenu();
			EventBus.getDefault().post(new ActiveFlag(true));
		}
	}

	public void showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.AppCompatAlertDialogStyle);
		builder.setMessage(message);
		builder.setTitle(R.string.problem);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Depth-first search for a selected ToolButton. A child that is a ViewGroup but has no
	 * selected descendants still falls through to the ToolButton check, so a tool button that
	 * contains its own children is still tested.
	 */
	protected boolean hasSelectedTool(ViewGroup container)
	{
		for(int i = 0, childCount = container.getChildCount(); i < childCount; ++i) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup && hasSelectedTool((ViewGroup)child)) {
				return true;
			}
			else if (child instanceof ToolButton) {
				ToolButton toolButton = (ToolButton) child;
				if (toolButton.isSelected()) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Activates the line tool only when no tool anywhere under the content root is selected,
	 * leaving an existing choice alone.
	 */
	protected void selectDrawTool()
	{
		View decorView = getActivity().getWindow().getDecorView();
		View drawer = decorView.findViewById(android.R.id.content);
		if (!hasSelectedTool((ViewGroup)drawer)) {
			View drawLine = drawer.findViewById(R.id.drawLine);
			if (drawLine instanceof ToolButton) {
				((ToolButton)drawLine).activate();
			}
		}
	}

	/**
	 * Hides without animation, and only when Hints.isHintDue reports the hint has been up long
	 * enough for the 400 value; earlier requests are dropped, not retried. Hiding draw-and-speak
	 * leads straight on to the foreground palette hint.
	 */
	@Override public void hideHint(final int hintId) {
        handler.post(new Runnable() {
            @Override public void run() {
				FragmentActivity activity = getActivity();
                if (activity != null) {
                    View hintView = activity.findViewById(hintId);
                    if (hintView != null && hintView.getVisibility() == View.VISIBLE) {
                        if (Hints.isHintDue(hintId, 400) ) {
                            Hints.markHintDiscovered(activity, hintId);
                            hintView.setVisibility(View.GONE);
							Hints.setHintShown(hintId, false);
                            if (hintId == R.id.hint_draw_and_speak)
                                updateHint(R.id.hint_palette_fore, true, 500, 250);
                        }
                    }
                }
            }
        });
    }

	/**
	 * Sticky registration means the latest sticky event of each handled type is delivered as soon
	 * as the fragment registers. A DirtyFlag is posted right after.
	 */
	@TargetApi(17)
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		this.handler = new Handler();
		setRetainInstance(true);
		EventBus.getDefault().registerSticky(this);
		EventBus.getDefault().post(new DirtyFlag());
	}

	/**
	 * Because the instance is retained, the view is created only when none is held; onDestroyView
	 * clears it, so a new view comes after each view teardown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.i("clarisketch", "Drawing fragment onCreateView() called.");
		if (drawingView == null) {
			BitmapCache bitmapCache = BitmapCache.getInstance(getActivity(), getFragmentManager());
			drawingView = new DrawingView(getActivity().getApplicationContext(), bitmapCache, this);
		}
		return drawingView;
	}

	/**
	 * Unregisters from EventBus to match the registration in onCreate.
	 */
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		if (drawingView != null) {
			drawingView = null;
		}
		super.onDestroy();
	}
	/**
	 * The view is detached from its parent before dispose() so the disposed view does not stay in
	 * the hierarchy.
	 */
	@Override
	public void onDestroyView() {
		if (drawingView != null) {
			if (drawingView.getParent() != null)
				((ViewGroup)drawingView.getParent()).removeView(drawingView);
			drawingView.dispose();
			drawingView = null;
		}
		super.onDestroyView();
	}

	/**
	 * A result of 0 means Play Services are usable and the premium settings screen opens; any
	 * other code shows the platform's own error dialog.
	 */
	public void onEventMainThread(PremiumRequest ev) {
		int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (result == 0) {
			Intent paymentIntent = new Intent(getActivity(), PremiumSettingsActivity.class);
			startActivity(paymentIntent);
		} else {
			com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(result, getActivity(), 0);
		}
	}

	/**
	 * Shows a short notice and then starts recording through a CommandEvent instead of calling the
	 * view directly.
	 */
	public void onEventMainThread(AutoDrawRequest ev) {
		Toast.makeText(getActivity(), "Milo začíná kreslit.", Toast.LENGTH_SHORT).show();
		EventBus.getDefault().post(new CommandEvent(new Command(CommandType.StartRecording)));
	}

	public void onEventMainThread(FloatHolder ev) {
		Toast.makeText(getActivity(), String.format("Warning! The external storage space is getting too low. Free space: %.1f MB.", ev.getValue()), Toast.LENGTH_LONG).show();
	}

	public void onEventMainThread(RecordingCheckRequest ev) {
		showRecordingCheckDialog();
	}

	/**
	 * The view is updated before saveDocument so the change record carries the new path; the
	 * PathHolder event then announces that path.
	 */
	public void onEventMainThread(DocumentUpdateEvent ev) {
		drawingView.updateDocumentInfo(ev.getPath(), ev.getFlags(), ev.getData());
		saveDocument();
		EventBus.getDefault().post(new PathHolder(ev.getPath()));
	}

	/**
	 * A non-null count turns into an error event; otherwise the entry is shared in a dialog that
	 * is dropped afterwards, so the next share builds a new one.
	 */
	public void onEventMainThread(LabelledEntry entry) {
		if (entry.count != null) {
			EventBus.getDefault().post(new ErrorMessageEvent(R.string.problem, entry.count));
		} else {
			RemovedSketchStore.getInstance().markRestored(entry.title);
			if (this.shareDialog == null)
				this.shareDialog = new ShareDialog(getActivity());
			this.shareDialog.setShareContent(entry.title, entry.subtitle);
			this.shareDialog.show();
			this.shareDialog = null;
		}
	}

	public void onEventMainThread(ActiveFlag ev) {
		AppUtils.setFullscreen(getActivity(), ev.getActive());
	}

	/**
	 * The height value is used as the recording position and compared with
	 * VoiceRecorder.getMaxLimitMs(). Example with a 60000 limit: from 45000 up to 59999 the
	 * last-15-seconds hint shows once and arms the recording check; a later event in that window
	 * hides it when Hints.isHintDue allows it for the 5000 value; dropping below 45000 re-arms it.
	 */
	public void onEventMainThread(StyleSettings ev) {
		boolean hide = ev.getHidden();
		if (hide && Hints.isHintShown(R.id.hint_mic_mute)) {
			hideHint(R.id.hint_mic_mute);
		}
		// After the mute hint has been discovered, a hidden state prompts the unmute hint;
		// otherwise an outlined state hides it.
		if (hide &&  Hints.isHintDiscovered(getActivity(), R.id.hint_mic_mute)) {
			updateHint(R.id.hint_mic_unmute, true, 300, 250);
		} else {
			boolean outlined = ev.getOutlined();
			if (outlined) {
				if (Hints.isHintShown(R.id.hint_mic_unmute))
					hideHint(R.id.hint_mic_unmute);
			}
		}
		if (ev.getHeight() > 8000 && Hints.isHintDiscovered(getActivity(), R.id.hint_mic_unmute)) {
			updateHint(R.id.hint_end_draw, true, 1000, 250);
		}
		int recordingPosition = ev.getHeight();
		boolean maxReached = recordingPosition >= VoiceRecorder.getMaxLimitMs();
		if (recordingPosition >= VoiceRecorder.getMaxLimitMs() - 15000 && !maxReached && !last15SecShown) {
			updateHint(R.id.hint_last_15_sec, true, 0, 250);
			last15SecShown = true;
			pendingRecordingCheck = true;
		} else if (Hints.isHintDue(R.id.hint_last_15_sec, 5000) && recordingPosition >= VoiceRecorder.getMaxLimitMs() - 15000) {
			updateHint(R.id.hint_last_15_sec, false, 0, 150);
		}
		if (recordingPosition < VoiceRecorder.getMaxLimitMs() - 15000) {
			last15SecShown = false;
		}
	}

	public void onEventMainThread(ConfigHolder ev) {
	}

	/**
	 * Maps player state transitions to controls pages: Playing 1, Recording 2, Encoding and
	 * Loading 3, Idle, Error and Loaded 0, AdjustingZero 4.
	 */
	public void onEventMainThread(DiffPair event) {
		PlayerState newState = event.getAfter();
		PlayerState previousState = event.getBefore();
		switch (newState) {
			case Encoding:
				// The no-limit notice appears only for a recording that reached the last 15
				// seconds and has just moved on to encoding.
				if (PlayerState.Recording.equals(previousState) && pendingRecordingCheck) {
					pendingRecordingCheck = false;
					showNoLimitNoticeOnce();
				}
				setControlsPage(3);
				break;
			case Playing:
				setControlsPage(1);
				break;
			case Recording: {
				// Starting a recording applies a TextAction for any palette id already selected
				// before switching to page 2.
				if (EventBusHolder.getInstance().getSelectedPaletteId() != null) {
					apply(new TextAction(EventBusHolder.getInstance().getSelectedPaletteId()));
				}
				setControlsPage(2);
			} break;
			case Loading:
				setControlsPage(3);
				break;
			case Idle:
				// After playback finishes, the share hint is offered once the flag set is present
				// and there is playable content; the case then continues into the Loaded branch to
				// set page 0.
				if (PlayerState.Playing.equals(previousState)) {
					if(!Hints.isHintDiscovered(getActivity(), R.id.hint_share)) {
						if (Hints.hasFlags(getActivity(), 2047L) && drawingView != null && drawingView.canPlay()) {
							updateHint(R.id.hint_share, true, 500, 250);
						}
					}
				}
			case Error:
			case Loaded:
				setControlsPage(0);
				break;
			case AdjustingZero: {
				setControlsPage(4);
			} break;

		}
	}

	/**
	 * Order matters: pending changes are saved and the change record posted before the document is
	 * closed, and listeners are detached before the view goes inactive. Setting page 3 leaves the
	 * controls on the child shown during encoding and loading.
	 */
	@Override
	public void onPause() {
		EventBus.getDefault().post(new SelectedFlag(false));
		drawingView.saveIfNeeded();
		saveDocument();
		drawingView.closeDocument();
		drawingView.setListeners(null);
		AppUtils.setFullscreen(getActivity(), false);
		setControlsPage(3);
		drawingView.setViewActive(false);
		super.onPause();
	}

	/**
	 * Listeners detached in onPause are reattached first, then the document is fetched from the
	 * activity if none is held yet and replayed into the view.
	 */
	@Override
	public void onResume() {
		// put back data flow
		drawingView.setListeners(this);
		drawingView.setViewActive(true);
		AppUtils.setFullscreen(getActivity(), true);
		updatePenHint();
		if (document == null)
			document = ((ItemProvider)getActivity()).getItem();
		if (document != null) {
			if (drawingView != null)
				drawingView.runCommand(document);
			updateControlsVisibility();
		}
		// For admin accounts with the preference on, the view size is read one second later,
		// presumably after layout; a following resume without the preference cancels a pending
		// read through screenSizePending.
		if (AppUtils.getAccount().isAdmin()) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			if (pref.getBoolean("pref_milo_on", false)) {
				screenSizePending = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!screenSizePending)
							return;
						if (drawingView != null) {
							ClarisketchApplication.setScreenSize(drawingView.getViewSize());
							screenSizePending = false;
						}
					}
				}, 1000);
			} else {
				screenSizePending = false;
			}
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.i("clarisketch", "DRD Drawing fragment onStart() called.");
		super.onStart();
		// Screen tracking is reported after the superclass start.
		ClarisketchApplication.trackScreen("Drawing");
	}

	@Override
	public void onStop() {
		Log.i("clarisketch", "DRD Drawing fragment onStop() called.");
		super.onStop();
	}

}
