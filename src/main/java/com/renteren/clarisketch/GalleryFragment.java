/*
 * Shows the user's drawings as a grid of thumbnails: a tap opens one in DrawingActivity, and a
 * long press starts an action mode for selecting drawings to delete locally or from the server.
 * ThumbnailAdapter holds the list, and a drawing's selection is stored as its locked flag, so
 * every count and delete reads that flag. The list is filled and refreshed by EventBus events
 * delivered on the main thread. The fragment registers when the adapter is first built and
 * unregisters in onDestroy, and setRetainInstance keeps the adapter, the action mode and the
 * account id across activity re-creation.
 */
package com.renteren.clarisketch;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.squareup.picasso.Picasso;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.ChangeRecord;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.IntHolder;
import com.renteren.clarisketch.model.RefreshEvent;
import com.renteren.clarisketch.model.PairHolder;
import com.renteren.clarisketch.model.DirtyFlag;
import com.renteren.clarisketch.model.ItemRef;
import com.renteren.clarisketch.model.TransferTask;
import com.renteren.clarisketch.model.ItemSet;
import com.renteren.clarisketch.ui.DrawingTileView;
import com.renteren.language.AppUtils;
import com.renteren.util.ImageTransforms;
import com.renteren.language.RemovedSketchStore;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HintListener {

	/**
	 * Non-null only while the selection action mode is open; item taps select instead of open
	 * while it is set.
	 */
	private ActionMode actionMode;
	private ThumbnailAdapter adapter;
	/**
	 * Comes from the ConfigHolder event and stays null until that event arrives.
	 */
	private DocumentService drawingStore;
	private GridView gridView;
	private Handler handler;
	/**
	 * Set on resume so the next global layout recomputes the columns even if they were already
	 * set.
	 */
	private boolean layoutPending;
	/**
	 * Menu item of the current action mode, shown only while at least one selected drawing is
	 * synced to the current account.
	 */
	private MenuItem cloudDeleteItem;
	/**
	 * Id of the signed-in user, or null when the profile has no identity; decides which drawings
	 * show the cloud icon and can be removed from the server.
	 */
	private String accountId;
	private int thumbnailSize;
	private int thumbnailSpacing;
	private int thumbnailRounding;
	private boolean trackingFlag = false;
	/**
	 * Cleared in onPause so that the delayed action posted in onResume does nothing once the
	 * fragment is paused.
	 */
	private boolean delayedActionPending = false;

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The menu items have their own click listeners set in onCreateActionMode, so this
			// callback does nothing.
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.gallery_manage_menu, menu);
			MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean didHandle = true;
					if (item.getItemId() == R.id.confirm_del) {
						deleteSelected(item);
					} else if (item.getItemId() == R.id.but_cloud_delete) {
						confirmCloudDelete();
					} else {
						didHandle = false;
					}
					return didHandle;
				}
			};

			// Both items share one listener that dispatches on the item id and reports unknown ids
			// as unhandled.
			cloudDeleteItem = menu.findItem(R.id.but_cloud_delete);
			cloudDeleteItem.setOnMenuItemClickListener(clickListener);
			MenuItem deleteItem = menu.findItem(R.id.confirm_del);
			deleteItem.setOnMenuItemClickListener(clickListener);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after creation; visibility is updated
			// directly through cloudDeleteItem.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode in any way, including after a delete, clears every drawing's
			// selection flag.
			adapter.clearSelection();
			actionMode = null;
		}

	};

	private void updateCloudDeleteVisibility() {
		if (adapter != null) {
			int count = adapter.getSyncedCount();
			if (cloudDeleteItem != null) {
				cloudDeleteItem.setVisible(count > 0);
			}
		}
	}

	@SuppressLint("NewApi")
	private void openDrawing(View view, int position) {
		// REORDER_TO_FRONT brings an existing DrawingActivity forward instead of stacking a new
		// one.
		Intent intent = new Intent(getActivity(), DrawingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		DocumentSession drawing = adapter.getItem(position);
		// If there is no item at the position, the activity starts without the open command or a
		// path.
		if (drawing != null) {
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "open");
			bundle.putString("docFilePath", drawing.getPath());
			intent.putExtras(bundle);

		}
		if (AppUtils.isJellyBeanOrLater()) {
			// Scales the new activity up from the bounds of the tapped tile.
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
			getActivity().startActivity(intent, options.toBundle());
		} else {
			startActivity(intent);
		}
	}

	private void updateColumns(boolean animated) {
		// Runs on every global layout but only does work before the first column count is set or
		// after a resume.
		if (adapter.getColumns() == 0 || layoutPending) {
			layoutPending = false;
			// Integer division already truncates, so floor changes nothing; e.g. width 1080, size
			// 300 and spacing 20 give 1080/320 = 3 columns, each 360 px wide, so items are 340 px
			// high.
			int columns = (int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
			// A grid that has not been measured yet has width 0, giving 0 columns, so nothing is
			// set and the next layout retries.
			if (columns > 0) {
				int columnWidth = (gridView.getWidth() / columns);
				int itemHeight = columnWidth - thumbnailSpacing;
				if (animated) {
					gridView.startLayoutAnimation();
				}
				adapter.setColumns(columns);
				adapter.setItemHeight(itemHeight);
			}
		}
	}

	private boolean startManageMode() {
		// Reassigns actionMode, so calling this again after re-creation binds the mode to the new
		// activity.
		actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
		updateSelectionTitle();
		updateCloudDeleteVisibility();
		return true;
	}

	private void updateSelectionTitle() {
		if (actionMode != null) {
			int count = adapter.getSelectedCount();
			
			// Chooses among the zero, one, two and many wordings according to the selected count.
			actionMode.setTitle(AppUtils.getCountText(
					getResources(), count, R.string.zero_drawings_selected, R.string.one_drawing_selected, R.string.two_drawing_selected, R.string.n_drawing_selected
			));
		}
	}

	private void confirmCloudDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setMessage(getResources().getText(R.string.confirm_remove_shared_from_server)).setCancelable(false)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						deleteFromServer();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private void deleteFromServer() {
		// Counts only selected drawings that are shared and owned by the current account or by no
		// one.
		int count = adapter.getSyncedCount();
		if (count > 0) {
			boolean result = RemovedSketchStore.getInstance().removeSketches(getActivity(), adapter.getSyncedIds());
			// The action mode closes only if the removal request was accepted; the deleted count
			// is reported later by the IntHolder event.
			if (result) {
				if (actionMode != null) {
					actionMode.finish();
				}

				Toast.makeText(getActivity(), getResources().getString(R.string.removing_drawing_from_server), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.no_selected_to_delete_from_server), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void updateHint(final int viewId, final boolean showHint, final int showDelay, final int duration) {
		// Runs after showDelay ms on the main thread, re-reading the activity because the fragment
		// may have been detached by then.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				FragmentActivity ac = GalleryFragment.this.getActivity();
				if (ac != null) {
					View hintView = ac.findViewById(viewId);
					if (hintView != null) {
						if (showHint) {
							// Shows a hint only once it has never been discovered and is currently
							// hidden.
							if (!Hints.isHintDiscovered(ac, viewId) && hintView.getVisibility() == View.GONE) {
								AppUtils.animateShow(hintView, duration);
								Hints.setHintShown(viewId, true);
							}
						} else if (hintView.getVisibility() == View.VISIBLE) {
							// Hiding a visible hint counts as the user having discovered it, so it
							// is not shown again.
							Hints.markHintDiscovered(ac, viewId);
							AppUtils.animateHide(hintView, duration);
							Hints.setHintShown(viewId, false);
						}
					} else {
						// Let the hosting activity handle hints that are not part of this fragment.
						if (ac instanceof HintListener) {
							((HintListener) ac).updateHint(viewId, showHint, showDelay, duration);
						}
					}
				}
			}

		}, showDelay);

	}

	/**
	 * Deletes the documents from the store first, then drops them from the list; the count is
	 * taken before removal so the toast reports it.
	 */
	public void deleteSelected(MenuItem menuItem) {
		int count = adapter.getSelectedCount();
		if (count > 0) {
			drawingStore.deleteDocuments(adapter.getSelectedItems());
			adapter.removeSelected();

			if (actionMode != null) {
				actionMode.finish();
			}

			// A count of one uses the singular wording and larger counts the plural.
			if (count > 1) {
				Toast.makeText(getActivity(), String.format(getResources().getString(R.string.n_drawings_deleted), count), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), String.format(getResources().getString(R.string.n_drawing_deleted), count), Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.no_selected_to_delete), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void hideHint(final int viewId) {
		// Unlike updateHint, this hides at once without animation and does not pass the hint on to
		// the activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity ac = GalleryFragment.this.getActivity();
				if (ac != null) {
					View hintView = ac.findViewById(viewId);
					if (hintView != null && hintView.getVisibility() == View.VISIBLE) {
						Hints.markHintDiscovered(ac, viewId);
						hintView.setVisibility(View.GONE);
						Hints.setHintShown(viewId, false);
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, with its adapter, registration and action mode, across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		setHasOptionsMenu(true);

		// Thumbnail size and spacing drive the column calculation in updateColumns.
		thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		thumbnailRounding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_rounding);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gallery_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);

		gridView = (GridView) rootView.findViewById(R.id.gridView);

		// A retained fragment keeps its adapter, so the sticky registration happens only once per
		// instance and matches the single unregister in onDestroy.
		if (adapter == null) {
			adapter = new ThumbnailAdapter(getActivity(), new ArrayList<DocumentSession>());

			// Sticky registration delivers the latest posted events at once, such as the config
			// that triggers the first scan.
			EventBus.getDefault().registerSticky(this);
		}

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// A mode that survived re-creation belongs to the old activity, so it is started again on
		// the new one.
		if (actionMode != null) {
			startManageMode();
		}

		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				updateColumns(false);
			}

		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Redraws only when the account really changes, because cloud icons and server deletes depend
	 * on accountId.
	 */
	public void onEventMainThread(AccountHolder holder) {
		UserSession profile = holder.getProfile();
		String newAccountId = profile.hasIdentity() ? profile.getUserId() : null;
		if (!AppUtils.stringsEqual(newAccountId, accountId)) {
			accountId = newAccountId;
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(IntHolder event) {
		// Values above one use the plural wording, otherwise the singular.
		if (event.getValue() > 1) {
			Toast.makeText(getActivity(), String.format(getResources().getString(R.string.n_drawings_deleted_from_server), event.getValue()), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), String.format(getResources().getString(R.string.n_drawing_deleted_from_server), event.getValue()), Toast.LENGTH_SHORT).show();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(RefreshEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(PairHolder event) {
		if (adapter != null) {
			// Drops the cached thumbnail for this path so the redraw loads the new image.
			Picasso.with(getActivity()).invalidate("claskthumb://" + event.getSecond());
			adapter.notifyDataSetChanged();
			Log.i("clarisketch", String.format("GalleryFragment ThumbnailUpdatedEvent DONE: %s", event.getSecond()));
		}
	}

	public void onEventMainThread(ConfigHolder event) {
		// Scans for documents only if the list is still empty, so a new config does not duplicate
		// loaded items.
		drawingStore = event.getConfig();
		if (adapter != null) {
			adapter.loadIfEmpty();
		}
	}

	public void onEventMainThread(ItemRef event) {
		String pageId = event.getKey();
		if (adapter != null) {
			// Updates the info of the first drawing whose path matches the key and redraws once.
			for (DocumentSession drawing : adapter.items) {
				if (drawing.getPath().equals(pageId)) {
					drawing.setInfo(event.getItem());
					adapter.notifyDataSetChanged();
					Log.i("clarisketch", String.format("GalleryFragment DocumentSavedEvent: %s", pageId));
					break;
				}
			}
		}
	}

	public void onEventMainThread(ChangeRecord event) {
		String pageId = event.getPageId();
		DocumentSession drawing = drawingStore.getDocumentRef(pageId);
		// A new drawing goes to the front of the list and the grid scrolls to the top to show it.
		if (event.isCreated()) {
			if (adapter != null) {
				adapter.items.add(0, drawing);
				adapter.notifyDataSetChanged();

				if (gridView != null) {
					gridView.scrollTo(0, 0);
				}
			}
		} else {
			// For other changes the grid only redraws, and only if the page is in the list.
			if (adapter != null) {
				for (DocumentSession d : adapter.items) {
					if (d.getPath().equals(pageId)) {
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	public void onEventMainThread(TransferTask event) {
		// Only transfers in the OnBackground state whose name matches a local path cause a redraw.
		if (adapter != null && event.getState() == TransferTask.TransferState.OnBackground) {
			String sketchId = event.getName();
			boolean containsLocally = false;
			for (DocumentSession localPage : adapter.items) {
				if (localPage.getPath().equals(sketchId)) {
					containsLocally = true;
					break;
				}
			}

			if (containsLocally) {
				adapter.notifyDataSetChanged();

			}
		}
	}

	public void onEventMainThread(ItemSet event) {
		if (adapter != null) {
			// An unset event flushes with a full redraw, covering items that addItems left unshown
			// between batches.
			if (event.isUnset()) {
				adapter.refresh();
			} else {
				adapter.addItems(event.getGroups());
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		if (actionMode == null) {
			openDrawing(v, position);
		} else {
			// toggleSelected returns the new state, which is mirrored onto the tile right away
			// without a full redraw.
			boolean itemChecked = this.adapter.toggleSelected(position);
			if (v instanceof Checkable) {
				((Checkable) v).setChecked(itemChecked);
			}
			updateSelectionTitle();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
		// A long press outside the mode starts it with the pressed drawing selected; inside the
		// mode it closes the mode and clears the selection.
		if (actionMode == null) {
			startManageMode();
			this.adapter.setSelected(position, true);
			if (v instanceof Checkable) {
				((Checkable) v).setChecked(true);
			}
			updateSelectionTitle();
		} else {
			actionMode.finish();
		}
		return true;
	}

	public void onManageClick(MenuItem menuItem) {
		startManageMode();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending delayed action if the fragment is paused within the 3 second delay.
		delayedActionPending = false;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Forces a column recalculation on the next layout, since the width may have changed while
		// paused.
		layoutPending = true;
		EventBus.getDefault().post(new DirtyFlag());
		// Only in a development environment with the tester preference on does the delayed action
		// run, 3000 ms after resuming.
		if (AppUtils.getEnvironment().isDevelopment()) {
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_tester_on", false)) {
				delayedActionPending = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (delayedActionPending) {
							ClarisketchApplication.restartAutoDraw();
							delayedActionPending = false;
						}
					}
				}, 3000);
				
			} else {
				delayedActionPending = false;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		ClarisketchApplication.trackScreen("Gallery");
	}


	/**
	 * Backs the grid with a public list that event handlers change directly before calling
	 * notifyDataSetChanged.
	 */
	private class ThumbnailAdapter extends ArrayAdapter<DocumentSession> {

		private AbsListView.LayoutParams itemLayoutParams;

		public List<DocumentSession> items;
		/**
		 * Stays 0 until updateColumns measures the grid, and thumbnails are not loaded until then.
		 */
		private int imageViewHeight = 0;
		private Context context;
		/**
		 * A value of 0 means the column count has not been computed yet.
		 */
		private int columns = 0;

		public ThumbnailAdapter(Context ctx, List<DocumentSession> arrayList) {
			super(ctx, R.layout.item, arrayList);
			context = ctx;
			items = arrayList;
		}

		private boolean isSyncedToCurrentAccount(DocumentSession drawing) {
			// True only for a selected drawing that has a shared id and no owner or an owner equal
			// to the current account.
			return drawing.isLocked() && drawing.getInfo().sharedId != null && (drawing.getInfo().ownerId == null || AppUtils.stringsEqual(drawing.getInfo().ownerId, accountId)); 
		}
		
		public void loadIfEmpty() {
			if (drawingStore != null && items.size() == 0) {
				drawingStore.scanDocuments();
			}
		}

		public void setItemHeight(int viewSize) {
			imageViewHeight = viewSize;
			itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageViewHeight);
			notifyDataSetChanged();
		}

		/**
		 * Stores selection in the drawing's locked flag and rechecks whether the server delete
		 * item should be shown.
		 */
		public void setSelected(int position, boolean toggle) {
			items.get(position).setLocked(toggle);
			updateCloudDeleteVisibility();
		}

		public void addItems(DocumentSession... arr) {
			for (DocumentSession item : arr) {
				items.add(item);
			}

			// Refresh the grid in batches while items are still arriving.
			if (items.size() % 12 == 0) {
				notifyDataSetChanged();
			}
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		public void setColumns(int count) {
			columns = count;
		}

		public int getColumns() {
			return columns;
		}

		public boolean toggleSelected(int position) {
			setSelected(position, !isSelected(position));
			return isSelected(position);
		}

		public void clearSelection() {
			for (DocumentSession session : items) {
				session.setLocked(false);
			}
			notifyDataSetChanged();
			updateCloudDeleteVisibility();
		}

		public boolean isSelected(int position) {
			return items.get(position).isLocked();
		}

		public int getSelectedCount() {
			int count = 0;
			for (DocumentSession session : items) {
				if (session.isLocked()) {
					count++;
				}
			}
			return count;
		}

		public int getSyncedCount() {
			int count = 0;
			for (DocumentSession session : items) {
				if (isSyncedToCurrentAccount(session)) {
					count++;
				}
			}
			return count;
		}

		public void removeSelected() {
			// Collects the selected drawings first, because removing from items while iterating
			// over it would throw.
			ArrayList<DocumentSession> selected = new ArrayList<DocumentSession>();
			for (DocumentSession session : items) {
				if (session.isLocked()) {
					selected.add(session);
				}
			}
			for (DocumentSession itemToRemove : selected) {
				// Evicts the cached thumbnail so a later drawing with the same path does not show
				// the old image.
				Picasso.with(getActivity()).invalidate("claskthumb://" + itemToRemove.getPath());
				items.remove(itemToRemove);
			}
			notifyDataSetChanged();
			updateCloudDeleteVisibility();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DrawingTileView dtv;
			// New tiles get the current height; recycled tiles are reused and corrected below if
			// their height is stale.
			if (view == null) {
				dtv = new DrawingTileView(context);
				dtv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageViewHeight));
			} else {
				dtv = (DrawingTileView) view;
			}

			if (dtv.getLayoutParams().height != imageViewHeight) {
				dtv.setLayoutParams(itemLayoutParams);
			}

			DocumentSession drawing = items.get(position);
			// No thumbnail is requested while the height is unknown, because resizing to 0 would
			// be invalid.
			if (imageViewHeight > 0) {
				Picasso.with(getActivity()).load("claskthumb://" + drawing.getPath()).transform(ImageTransforms.THUMBNAIL).resize(imageViewHeight, imageViewHeight)
						.into(dtv.image);
			}

			int infoCount = 0; 
			if (!AppUtils.isNullOrEmpty(drawing.getInfo().title)) {
				dtv.nameView.setVisibility(View.VISIBLE);
				dtv.nameView.setText(drawing.getInfo().title);
				infoCount++;
			} else {
				dtv.nameView.setVisibility(View.GONE);
			}			
			
			int length = drawing.getInfo().badgeCount;
			if (length > 0) {
				dtv.durationView.setVisibility(View.VISIBLE);
				dtv.durationView.setText(AppUtils.formatCount(length));
				infoCount ++;
			} else { 
				dtv.durationView.setVisibility(View.GONE);
			}
			
			// The description area is hidden when neither a title nor a positive badge count is
			// shown.
			dtv.descView.setVisibility(infoCount > 0 ? View.VISIBLE : View.GONE);			
			
			String synced = drawing.getInfo().ownerId;
			
			// The cloud icon needs a signed-in user, a shared id, a matching or missing owner, and
			// a loaded removed store that does not list this shared id as removed.
			dtv.cloudView.setVisibility(accountId != null && drawing.getInfo().sharedId != null && (synced == null || AppUtils.stringsEqual(synced, accountId)) && RemovedSketchStore.getInstance().isLoaded() &&
					!RemovedSketchStore.getInstance().isRemoved(drawing.getInfo().sharedId) ? View.VISIBLE : View.GONE);

			// Local drawings pass their path to setBusy; other drawings pass null.
			if (items.get(position).isLocal()) {
				dtv.setBusy(items.get(position).getPath());
			} else {
				dtv.setBusy(null);
			}

			if (isSelected(position)) {
				dtv.setChecked(true);
			} else {
				dtv.setChecked(false);
			}

			return dtv;
		}

		public ArrayList<DocumentSession> getSelectedItems() {
			ArrayList<DocumentSession> specifiedPages = new ArrayList<DocumentSession>();
			for (DocumentSession session : items) {
				if (session.isLocked()) {
					specifiedPages.add(session);
				}
			}
			return specifiedPages;
		}

		/**
		 * Returns shared ids only for selected drawings synced to the current account, the same
		 * test getSyncedCount uses.
		 */
		public ArrayList<String> getSyncedIds() {
			ArrayList<String> specifiedSketches = new ArrayList<String>();
			for (DocumentSession session : items) {
				if (isSyncedToCurrentAccount(session)) {
					specifiedSketches.add(session.getInfo().sharedId);
				}
			}
			return specifiedSketches;
		}

	}
}
