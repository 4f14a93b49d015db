/*
 * Hosts the drawing screen. onCreate reads the launching intent (a "cmd" extra, or a single or
 * multiple image share) to choose the document, inflates the layout, and may start a gallery pick
 * or camera capture whose result returns through onActivityResult. Images to import go to a
 * DocumentService read from a sticky ConfigHolder event; if none is posted yet, they wait in
 * pendingImages until onEvent(ConfigHolder) hands them over. Key presses, commands and draw
 * actions flow through onCommand and apply, which forward to the DrawingFragment, toggle the undo
 * and finger-mode controls, and pass the state to every ActionListener view. Bus registration made
 * in onStart is undone in onStop.
 */
package com.renteren.clarisketch;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.BoolAction;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.FlagsAction;
import com.renteren.clarisketch.model.ActiveFlag;
import com.renteren.clarisketch.model.BackPressedEvent;
import com.renteren.clarisketch.model.CloseDrawingEvent;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.DataHolder;
import com.renteren.clarisketch.model.ErrorMessageEvent;
import com.renteren.clarisketch.model.ImportLimitReached;
import com.renteren.clarisketch.model.PointHolder;
import com.renteren.clarisketch.model.SelectedFlag;
import com.renteren.clarisketch.model.SignInRequestEvent;
import com.renteren.clarisketch.model.UriHolder;
import com.renteren.clarisketch.ui.PopupHider;
import com.renteren.clarisketch.ui.ToolConfig;
import com.renteren.clarisketch.ui.ToolListener;
import com.renteren.clarisketch.ui.ToolbarButton;
import com.renteren.language.AppUtils;
import com.renteren.language.CrashHandler;
import com.renteren.language.EventBusHolder;
import com.renteren.language.StorageLocations;

import java.util.ArrayList;
import java.util.Hashtable;

public class DrawingActivity extends BaseActivity implements CommandListener, ActionListener, ItemProvider, ToolListener {
	
	/**
	 * Item returned to the fragment through getItem; set by resetDocument and by the "new" and
	 * "open" commands, and left null on paths that only launch a picker.
	 */
	private ImageItem document;
	/**
	 * Last orientation seen, so onConfigurationChanged rebuilds the controls only when it actually
	 * changes.
	 */
	private int orientation;
	/**
	 * Guards setContentView so the layout is inflated once, while later showDrawingLayout calls
	 * only rebuild the controls.
	 */
	private boolean layoutInflated = false;
	private boolean pendingAction = false;
	/**
	 * True while a picker or camera is launched; saved in instance state so a recreated activity
	 * does not launch it a second time.
	 */
	private boolean galleryRequested = false;
	/**
	 * These three flags together decide in updateUndoToolbar whether the undo toolbar is shown.
	 */
	private boolean undoAvailable = false;
	private boolean redoAvailable = false;
	private boolean fingerModeActive = false;
	
	/**
	 * Button id of the latest sub-selection; -1 means none, which updateControlsLayout tests with
	 * >= 0.
	 */
	private int selectedToolbarId = -1;
	private ToolConfig selectedTool = null;
	/**
	 * Button id to drawable id, so re-inflated toolbar buttons get their changed icon back.
	 */
	private Hashtable<Integer, Integer> toolbarIconOverrides = new Hashtable<Integer, Integer>();
	private boolean restoreFlag = false;
	/**
	 * Output file handed to the camera; the result is read from this path rather than from the
	 * returned intent, so it is kept across recreation.
	 */
	private Uri capturedPhotoUri;
	private ArrayList<Uri> pendingImages = null;
	
	/**
	 * Keeps only the latest icon per button id, since put replaces an earlier entry for the same
	 * key.
	 */
	@Override
	public void onIconChanged(int resourceId, int drawableId) {
		toolbarIconOverrides.put(resourceId, drawableId);
	}

	/**
	 * Returns false only for a null uri, which callers treat as failure. The document is reset
	 * before the import; if no loader is posted yet, the list is parked in pendingImages,
	 * replacing any list already waiting there.
	 */
	private boolean openImageUri(Uri imageUri) {
		boolean openedImage = false;
		if (imageUri != null) {
			resetDocument();

			ArrayList<Uri> importObjects = new ArrayList<>();
			importObjects.add(imageUri);
			DocumentService docLoader = getDocumentLoader();
			if (docLoader != null) {
				docLoader.importImages(importObjects);
			}
			else {
				pendingImages = importObjects;
			}
			
			openedImage = true;
		}
		return openedImage;
	}
	
	/**
	 * Null until some ConfigHolder has been posted sticky.
	 */
	private DocumentService getDocumentLoader() {
		DocumentService loader = null;
		ConfigHolder holdedConfig = EventBus.getDefault().getStickyEvent(ConfigHolder.class);
		if (holdedConfig != null)
			loader = holdedConfig.getConfig();
		return loader;
	}
	
	/**
	 * The new item is marked pending; if the fragment is not attached yet, only the field changes.
	 */
	private void resetDocument() {
		ImageItem doc = new ImageItem(ImageItem.ItemState.New);
		doc.pending = true;
		DrawingFragment f = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawing_frag);
		document = doc;
		if (f != null){
			f.setDocument(document);
		}
	}
	
	/**
	 * Depth-first walk: children are visited before a group that is itself an ActionListener gets
	 * the state.
	 */
	private void dispatchDrawingState(ViewGroup vg, DrawAction state){
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup)
				dispatchDrawingState((ViewGroup) v, state);
			if (v instanceof ActionListener){
				((ActionListener) v).apply(state);
			}
		}
	}
	
    /**
     * A missing EXTRA_STREAM gives null, which openImageUri ignores; the return value is dropped,
     * so the activity stays open.
     */
    private void openSharedImage(Intent intent){
    	Uri imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	openImageUri(imageUri);	
    }
    
    /**
     * Same as openSharedImage for a list; a null list leaves the document untouched.
     */
    private void openSharedImages(Intent intent){
    	ArrayList<Uri> imageUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    	if (imageUri != null)
    	{
    		resetDocument();
			DocumentService docLoader = getDocumentLoader();
			if (docLoader != null) {
				docLoader.importImages(imageUri);
			}
			else {
				pendingImages = imageUri;
			}
    	}
    }
    
    private void showDrawingLayout(){		
    	if (!layoutInflated)
    	{
	    	setContentView(R.layout.drawing_activity);
	    	layoutInflated = true;
		}
    	updateControlsLayout();
    }
    
    /**
     * Existing controls are swapped in place at the same child index, so their position in the
     * parent is kept, and the fragment's controls page is read before and set after, because a
     * fresh inflation starts from its default. The fragment is assumed present whenever the
     * controls view exists.
     */
    private void updateControlsLayout(){
    	
		ViewGroup mf = (ViewGroup) findViewById(R.id.drawing_view);
    	View dc = findViewById(R.id.drawing_controls);
		if (dc != null)
		{
			DrawingFragment f = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawing_frag);
			int currentControlsPage = f.getControlsPage();
			int idx = mf.indexOfChild(dc);
			mf.removeView(dc);
			mf.addView(getLayoutInflater().inflate(R.layout.drawing_controls, mf, false), idx);
			f.setControlsPage(currentControlsPage);
		}
		else 
			mf.addView(getLayoutInflater().inflate(R.layout.drawing_controls, mf, false));
		
    	// Fresh buttons lose their selected state and icon, so both are reapplied from the
    	// remembered tool and overrides.
    	if (selectedTool != null)
    	{
    		View tb = findViewById(selectedTool.buttonId);
				if (tb instanceof ToolbarButton) {
					((ToolbarButton) tb).setSelected(true);
					if (toolbarIconOverrides.containsKey(selectedTool.buttonId)) {
						int overrideIcon = toolbarIconOverrides.get(selectedTool.buttonId);
						((ToolbarButton) tb).setImageResource(overrideIcon);
					}
				}
	    		
    		// The sub-selection button is marked only when the tool has sub-selections and one has
    		// been recorded.
    		if (selectedTool.hasSubSelection && selectedToolbarId >= 0){
    			tb = findViewById(selectedToolbarId);
					if (tb instanceof ToolbarButton) {
						((ToolbarButton) tb).setSelected(true);
					}
    		}
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "DrawingActivity"));
		
		StorageLocations.init(this);
		
		// Each key is read only if present, falling back to false or null, so a bundle saved
		// without a photo uri restores cleanly.
		if (savedInstanceState != null){
			galleryRequested = savedInstanceState.containsKey("IsGalleryRequested") ? savedInstanceState.getBoolean("IsGalleryRequested") : false;
			capturedPhotoUri = savedInstanceState.containsKey("CapturePhotoUri") ? Uri.parse(savedInstanceState.getString("CapturePhotoUri")) : null;
			// These application statics are saved with the instance state so the append-page flow
			// survives the process being recreated.
			ClarisketchApplication.appendImagePageReady = savedInstanceState.containsKey("AppendImagePageReady") ? savedInstanceState.getBoolean("AppendImagePageReady") : false;
			ClarisketchApplication.appendImagePageLastDoc = savedInstanceState.containsKey("AppendImagePageLastDoc") ? savedInstanceState.getString("AppendImagePageLastDoc") : null;
		}
		
		// Permits disk reads and writes on this thread under StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitDiskReads()
		                                                                      .permitDiskWrites().build();
		StrictMode.setThreadPolicy(policy);			
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Posted sticky so subscribers registering later can still read the screen size.
		EventBus.getDefault().postSticky(new PointHolder(new Point(dm.widthPixels, dm.heightPixels)));
		AppUtils.setDisplayMetrics(dm);
		orientation = getResources().getConfiguration().orientation;
		
		StorageLocations storageLocations = new StorageLocations();
		// Needs writable external storage, or internal storage; otherwise a no-storage screen is
		// shown and onCreate returns with no document and no drawing layout.
		if (!((storageLocations.isExternalKind() && storageLocations.canWriteExternal())
				|| storageLocations.isInternalKind())
				){
			setContentView(R.layout.no_ext_storage);
			return;
		}
		
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.hide();
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		
		Bundle extras = this.getIntent().getExtras();
		if ((extras != null) && (extras.getString("cmd") != null))
		{
			String cmd = extras.getString("cmd");
			// A ready append-image page overrides whatever cmd says and reopens the last document
			// path.
			if (ClarisketchApplication.appendImagePageReady)
			{
				document = new ImageItem(ClarisketchApplication.appendImagePageLastDoc);
				// Two separate items are built from the same path: one kept as the field, one
				// posted sticky.
				EventBus.getDefault().postSticky(new DataHolder(new ImageItem(ClarisketchApplication.appendImagePageLastDoc)));
				showDrawingLayout();
				return;
			}
			else 
				if (cmd.equals("new"))
				{	
					document = new ImageItem(ImageItem.ItemState.New);
					showDrawingLayout();
				}
				else if (cmd.equals("newPicDrawing"))
				{
					showDrawingLayout();
					// Skipped when recreated while the picker is open, so only one picker runs;
					// the document stays null until the result arrives.
					if (!galleryRequested)
						pickImageFromGallery(); 			
				}
				else if (cmd.equals("newPhotoDrawing"))
				{
					showDrawingLayout();
					if (!galleryRequested)
						capturePhoto();
				}
				else if (cmd.equals("open"))
				{	
					document = new ImageItem(extras.getString("docFilePath"));
					EventBus.getDefault().postSticky(new DataHolder(new ImageItem(extras.getString("docFilePath"))));
					showDrawingLayout();
				}
		}
		else {
			// Get intent, action and MIME type
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();

			if (Intent.ACTION_SEND.equals(action) && type != null) {
			    if (type.startsWith("image/") || type.equals("*/*")) {
			    	showDrawingLayout();
			        openSharedImage(intent); // Handle single image being sent
			    }
			    else{
			        finish(); // Handle other intents
			    }
			} else 
				if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
					if (type.startsWith("image/") || type.equals("*/*")) {
						showDrawingLayout();
						openSharedImages(intent);
					}
					else {
						finish(); // Handle other intents
					}
				} else {
					finish();
				}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
    	EventBusHolder.getInstance().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
    	EventBusHolder.getInstance().unregister(this);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cleared first, since any result ends the picker or camera launch.
		galleryRequested = false;
    	// Request codes are CommandType ordinals. For append requests only RESULT_OK is handled
    	// and a cancel keeps the drawing open; for new-drawing requests anything but RESULT_OK, or
    	// any unknown code, finishes. Example: cancelling the picker for NewPicDrawing returns
    	// RESULT_CANCELED and the activity finishes.
    	if (requestCode == CommandType.AppendImagePage.ordinal() || 
    			requestCode == CommandType.AppendPhotoPage.ordinal()
    			) {
    		if (resultCode == RESULT_OK)
    			handleResultIntent(requestCode, data);
    	}
		else
			if ((requestCode == CommandType.NewPicDrawing.ordinal()
				|| (requestCode == CommandType.NewPhotoDrawing.ordinal())) && (resultCode == RESULT_OK)){
				handleNewDrawingResult(requestCode, data);
        }
    	else
    		this.finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * If the needed data or photo uri is missing, imageUri stays null, so openImageUri returns
	 * false and the activity finishes.
	 */
	private void handleNewDrawingResult(int requestCode, Intent data) {
		Uri imageUri = null;
		if (requestCode == CommandType.NewPicDrawing.ordinal()){
			if (data != null)
			{
				imageUri = data.getData();
			}
			else
				this.finish();
		}
		else if (requestCode == CommandType.NewPhotoDrawing.ordinal()){
			if (capturedPhotoUri != null)
			{
				imageUri = capturedPhotoUri;
			}
			else
				this.finish();
		}
		if (!openImageUri(imageUri)){
			this.finish();
		}
	}
	
	/**
	 * The picked or captured uri is posted sticky as a UriHolder for whatever appends the page;
	 * the camera path uses capturedPhotoUri because the photo went to EXTRA_OUTPUT.
	 */
	private void handleResultIntent(int requestCode, Intent data){
		if(requestCode == CommandType.AppendImagePage.ordinal()){
    		if (data != null){
    			EventBus.getDefault().postSticky(new UriHolder(data.getData()));
    		}
		}
		else if(requestCode == CommandType.AppendPhotoPage.ordinal()){
    		if (capturedPhotoUri != null){
    			EventBus.getDefault().postSticky(new UriHolder(capturedPhotoUri));
    		}
		}
	}
	
	/**
	 * Keys must match those read back in onCreate; null values are not written, so onCreate sees
	 * them as absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save page state
		outState.putBoolean("IsGalleryRequested", galleryRequested);
		if (capturedPhotoUri != null)
			outState.putString("CapturePhotoUri", capturedPhotoUri.toString());
		outState.putBoolean("AppendImagePageReady", ClarisketchApplication.appendImagePageReady);
		if (ClarisketchApplication.appendImagePageLastDoc != null)
			outState.putString("AppendImagePageLastDoc", ClarisketchApplication.appendImagePageLastDoc);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Releasing either Ctrl or either Shift becomes a command and is consumed; other keys go to
	 * the default handling.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
    	
        switch (keyCode) {
    	case KeyEvent.KEYCODE_CTRL_LEFT:
    	case KeyEvent.KEYCODE_CTRL_RIGHT:
    		onCommand(new Command(CommandType.CtrlUp));
    		break;
    	case KeyEvent.KEYCODE_SHIFT_LEFT:
    	case KeyEvent.KEYCODE_SHIFT_RIGHT:
    		onCommand(new Command(CommandType.ShiftUp));
    		break;
    	default:
    		ret = super.onKeyUp(keyCode, event);
    		break;
        }
        return ret;
    }

	/**
	 * Ctrl and Shift send their down command only on the first press, repeat count 0. With Ctrl
	 * held on API levels where isHoneycombMr1OrLater holds, = or numpad + zooms in, - or numpad -
	 * zooms out and 0 or numpad 0 zooms to all. A held Ctrl repeating with count 1 matches no
	 * branch and reaches super.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if ((event.getRepeatCount() == 0)
                && (event.getRepeatCount() == 0)
                && ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT) || (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT))) {
            onCommand(new Command(CommandType.CtrlDown));
        } else if ((event.getRepeatCount() == 0)
                && ((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) || (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT))) {
            onCommand(new Command(CommandType.ShiftDown));
        } else if (AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()
                && ((keyCode == KeyEvent.KEYCODE_EQUALS) ||
                // Numpad's '+'
                (keyCode == KeyEvent.KEYCODE_NUMPAD_ADD))) {
            onCommand(new Command(CommandType.ZoomIn));
        } else if (AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()
                && ((keyCode == KeyEvent.KEYCODE_MINUS) ||
                // Numpad's '-'
                (keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT))) {
            onCommand(new Command(CommandType.ZoomOut));
        } else if (AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()
                && ((keyCode == KeyEvent.KEYCODE_0) ||
                // Numpad's '0'
                (keyCode == KeyEvent.KEYCODE_NUMPAD_0))) {
            onCommand(new Command(CommandType.ZoomAll));
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}
	
	/**
	 * Hands parked images to the newly posted loader; the field is cleared before importing, so a
	 * later ConfigHolder does not import them again.
	 */
	public void onEvent(ConfigHolder event){
		try {
			if (pendingImages != null){
				ArrayList<Uri> images = pendingImages;
				pendingImages = null;
				event.getConfig().importImages(images);
			}
		} catch (Exception e) {
		}
	}

	public void onEventMainThread(SignInRequestEvent signInRequestEvent){
		openSignIn();
	}
	
    private void openSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }
	
	public void onEventMainThread(CloseDrawingEvent closeDrawingEvent){
		finish();
	}

	/**
	 * Only gaining focus posts ActiveFlag(true); losing focus posts nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			EventBus.getDefault().post(new ActiveFlag(true));
		Log.d("clarisketch", String.format("DrawingActivity.onWindowFocusChanged. hasFocus=%s", hasFocus ? "true" : "false"));
	}
	
	public void onExitClick(View v) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Deselects first, then rebuilds the controls for the new orientation.
		if (newConfig.orientation != orientation){
			
			EventBus.getDefault().post(new SelectedFlag(false));
			orientation = newConfig.orientation;
			showDrawingLayout();
		}
	}

	/**
	 * The fragment, when attached, sees every command first. Back also deselects and finishes; the
	 * two append commands launch the gallery or camera.
	 */
	@Override
	public void onCommand(Command command){
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.drawing_frag) != null)
		{
			((DrawingFragment)fm.findFragmentById(R.id.drawing_frag)).onCommand(command);
		}
		if (command.getType() == CommandType.Back){
			EventBus.getDefault().post(new SelectedFlag(false));
			finish();
		}
		
		switch (command.getType()) {
			case AppendImagePage:
				appendImageFromGallery();
				break;
			case AppendPhotoPage:
				appendPhotoFromCamera();
				break;
			default:
				break;
		}
		
	}

	@Override
	public void apply(DrawAction state) {
		// Each availability flag is updated only when its button exists, then the toolbar
		// visibility is recomputed.
		if (state instanceof FlagsAction){
			FlagsAction sp = (FlagsAction)state;
			View v = findViewById(R.id.undo);
			if (v != null){
				v.setVisibility(sp.canUndo ? View.VISIBLE : View.GONE);
				undoAvailable = sp.canUndo;
			}
			v = findViewById(R.id.redo);
			if (v != null){
				v.setVisibility(sp.canRedo ? View.VISIBLE : View.GONE);
				redoAvailable = sp.canRedo;
			}
			
			updateUndoToolbar();
		}
		else if(state instanceof BoolAction){
			BoolAction ba = (BoolAction)state;
			View v = findViewById(R.id.finger_allow);
			if (v != null){
				v.setVisibility(ba.value ? View.GONE : View.VISIBLE);
				if (fingerModeActive != !ba.value){
					fingerModeActive = !ba.value;
					if (fingerModeActive){
						if (!Hints.isHintDiscovered(this, R.id.hint_enable_fingers)){
							showHint(R.id.hint_enable_fingers, 250, 250);
						}
						else {
							Toast.makeText(this, R.string.pen_detected, Toast.LENGTH_LONG).show();			
						}
					}
					else {
						Toast.makeText(this, R.string.finger_allowed, Toast.LENGTH_LONG).show();			
						Hints.markHintDiscovered(this, R.id.hint_enable_fingers);
						View hintView = findViewById(R.id.hint_enable_fingers);
						if (hintView != null)
							hideHint(hintView);
					}
				}
			}
			updateUndoToolbar();
		}
		// Every state, whatever its type, is passed to all ActionListener views under the content
		// view.
		View vg = getWindow().getDecorView().findViewById(android.R.id.content);
		if (vg instanceof ViewGroup)
		{
			dispatchDrawingState((ViewGroup)vg, state);
		}
	}
	
	/**
	 * Does nothing when the fragment is not attached.
	 */
	private void showHint(int id, int delay, int duration){
		
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.drawing_frag) != null)
		{
			 DrawingFragment df = (DrawingFragment)fm.findFragmentById(R.id.drawing_frag);
			 df.updateHint(id, true, delay, duration);
		}
	}
	

	/**
	 * A sub-selection only records its button id; any other config replaces the selected tool and
	 * keeps the recorded id.
	 */
	@Override
	public void onConfigChanged(ToolConfig c){
		if (c.isSubSelection)
		{
			selectedToolbarId = c.buttonId;
		}
		else 
			selectedTool = c;		
	}

	/**
	 * Shown when undo or redo is available or finger mode is on.
	 */
	protected void updateUndoToolbar() {
		View ut = findViewById(R.id.undo_toolbar);
		if (ut != null){
			ut.setVisibility(undoAvailable || redoAvailable || fingerModeActive ? View.VISIBLE : View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        // On KitKat and later, limit the picker to JPEG and PNG.
        if (AppUtils.isKitKatOrLater()) {
            String[] mimeTypes = {"image/jpeg", "image/png"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        
		// Set before launching, so state saved while the picker is open keeps it.
		galleryRequested = true;
        startActivityForResult(intent, CommandType.NewPicDrawing.ordinal());
	}
	
	/**
	 * An open popup that hides itself consumes Back; otherwise the selection is cleared,
	 * BackPressedEvent is posted and default handling runs.
	 */
	@Override
	public void onBackPressed(){
        View mainView = getWindow().getDecorView().findViewById(
                android.R.id.content);
        ViewGroup mainGroup = AppUtils.findParentViewGroup(mainView);
        boolean handled = false;
        PopupHider hider = PopupHider.findHider(mainGroup);
        if (hider != null && (hider.hide()))
    		handled = true;
        if (!handled){	
	    	EventBus.getDefault().post(new SelectedFlag(false));
	    	EventBus.getDefault().post(new BackPressedEvent());
	    	super.onBackPressed();
        }
	}

	@Override
	public ImageItem getItem() {
		return document;
	}
	
	/**
	 * Marks the hint discovered, animates it out over 200 and flags it not shown; closing the
	 * draw-and-speak hint chains to the palette hint with delay 500 and duration 250.
	 */
	public void hideHint(View view){
		int id = view.getId(); 
		
		Hints.markHintDiscovered(this, id);
		AppUtils.animateHide(view, 200);
		Hints.setHintShown(id, false);

		if (id == R.id.hint_draw_and_speak){
			showHint(R.id.hint_palette_fore, 500, 250);
		}
	}
	
	/**
	 * The output uri is created and stored before launch, since the camera writes there and
	 * onActivityResult reads it from this field.
	 */
	public void capturePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capturedPhotoUri = AppUtils.getOutputFileUri(AppUtils.MediaType.MEDIA_TYPE_IMAGE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
		galleryRequested = true;
		startActivityForResult(cameraIntent, CommandType.NewPhotoDrawing.ordinal());
		
	}

	/**
	 * Same picker as pickImageFromGallery, but its result goes to handleResultIntent to append a
	 * page.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void appendImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // On KitKat and later, limit the picker to JPEG and PNG.
        if (AppUtils.isKitKatOrLater()) {
            String[] mimeTypes = {"image/jpeg", "image/png"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
		galleryRequested = true;
        startActivityForResult(intent, CommandType.AppendImagePage.ordinal());
	}

	/**
	 * Same capture as capturePhoto, but the result appends a page instead of starting a drawing.
	 */
	public void appendPhotoFromCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capturedPhotoUri = AppUtils.getOutputFileUri(AppUtils.MediaType.MEDIA_TYPE_IMAGE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
		galleryRequested = true;
		startActivityForResult(cameraIntent, CommandType.AppendPhotoPage.ordinal());
		
	}

	/**
	 * Runs on the main thread, as the dialog requires.
	 */
	public void onEventMainThread(ErrorMessageEvent e){
		AppUtils.showAlertDialog(this, e.getTitle(), e.getMessage());		
	}
	
	/**
	 * Shows the premium dialog with the event's title and message when the import limit is
	 * reached.
	 */
	public void onEventMainThread(ImportLimitReached e){
		AppUtils.showPremiumDialog(this, e.getTitle(), e.getMessage());		
	}
}
