/*
 * An image button for the drawing toolbar, configured from MenuCommand attributes: a command built
 * for its type, an optional popup with an offset, a target button, toggle and indicator behavior,
 * and a locked icon that depends on the account state. A click on a locked button opens a login or
 * premium dialog. Otherwise it dispatches the command to a CommandListener context and records
 * palette hints, shows its popup or selects itself, passes its command and icon to a target
 * button, and closes any enclosing PopupView. Selection is exclusive across the activity content
 * tree, and each selection reports a ToolConfig to a ToolListener context.
 */
package com.renteren.clarisketch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renteren.clarisketch.Hints;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.command.SetPenAlphaCommand;
import com.renteren.clarisketch.command.SetPenColorCommand;
import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.command.SetPenLevelCommand;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;
import com.renteren.language.PenSettings;

import java.util.HashMap;

public class ToolbarButton extends ImageButton implements View.OnClickListener,
		ActionListener {
	protected CommandType commandId;
	protected Command command;
	/**
	 * Command pushed onto this button by another button through setCommand.
	 */
	protected Command currentCommand;
	protected PenSettings penSettings;
	/**
	 * Icon shown when unlocked, also restored when a button whose icon was replaced is deselected.
	 */
	protected int unlockedIconRes;
	protected int popupId = -1;
	protected int indicatorViewId = -1;
	protected boolean popupAnchored = false;
	protected Point popupOffset = new Point(0, 10);
	protected boolean toggles = false;
	protected int targetViewId = -1;
	/**
	 * Holds the latest action of each class, keyed by class name, so a later action of the same
	 * type replaces the earlier one.
	 */
	protected HashMap<String, DrawAction> extraStateMap = new HashMap<>();
	/**
	 * Set once setCommand replaces the icon, so that a later deselect restores unlockedIconRes.
	 */
	protected boolean iconChanged;
	private int[] extraStates;
	protected int lockedIconRes = -1;
	protected String upgradeUrl;

	public ToolbarButton(Context context) {
		super(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ToolbarButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		readAttributes(context, attrs);
	}

	// the numeric arguments below are attribute indices within the MenuCommand styleable
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.MenuCommand);
		String s = a.getString(0);
		if (s != null) {
			try {
				commandId = CommandType.valueOf(s);
				// Pen settings are parsed for every command type, but only the pen, color and
				// alpha commands use them.
				penSettings = PenSettings.parse(a
						.getString(11));
				switch (commandId) {
				case SetPen:
					command = new SetPenCommand(penSettings.getPaint(),
							penSettings.getLevel());
					break;
				case SetPenColor:
					command = new SetPenColorCommand(penSettings.getColor());
					break;
				case SetPenLevel:
					command = new SetPenLevelCommand(
							a.getBoolean(
									2,
									true) ? Layer.Foreground : Layer.Background);
					break;
				case SetPenAlpha:
					command = new SetPenAlphaCommand(penSettings.getAlpha());
					break;
				default:
					command = new Command(commandId);
				}
			} catch (IllegalArgumentException e) {
				Log.e("clarisketch", "Unknown MenuCommandId value: " + s);
			}
		}
		// Popup offset and anchoring are read only when a popup resource is given; otherwise the
		// default offset (0, 10) stays.
		int popupId = a.getResourceId(1, -1);
		if (popupId >= 0) {
			this.popupId = popupId;
			popupOffset = new Point(
					Math.round(DimenParser.parseOrDefault(a
							.getString(4),
							0f)),
					Math.round(DimenParser.parseOrDefault(a
							.getString(5),
							10f)));
			popupAnchored = a.getBoolean(3,
					false);
		}
		targetViewId = a.getResourceId(7, -1);
		unlockedIconRes = a
				.getResourceId(8, -1);

		toggles = a.getBoolean(6, false);
		// Goes through the overridden setSelected, so a ToolListener context is notified during
		// inflation.
		if (a.getBoolean(9, false))
			setSelected(true);
		int id = a.getResourceId(10, -1);
		if (id >= 0)
			indicatorViewId = id;
		lockedIconRes = a
				.getResourceId(15, -1);
		upgradeUrl = a
				.getString(16);
		a.recycle();
		setOnClickListener(this);
	}

	/**
	 * The popup is looked up in the nearest parent ViewGroup, which must contain a PopupHider;
	 * without one a toast is shown and an Error is thrown. onPopupShown runs before the popup
	 * becomes visible.
	 */
	protected void showPopup(int popupId) {
		ViewGroup vg = AppUtils.findParentViewGroup(this);
		PopupHider hider = PopupHider.findHider(vg);
		if (hider != null)
			hider.setVisibility(View.VISIBLE);
		else {
			Toast.makeText(getContext(), "Error: Missing PopupHider!",
					Toast.LENGTH_LONG).show();
			throw new Error("Missing PopupHider!");
		}
		View popup = vg.findViewById(popupId);
		if (popup != null) {
			onPopupShown(popup);
			if (popup instanceof PopupView)
				((PopupView) popup).show();
			else
				popup.setVisibility(View.VISIBLE);
		}
	}

	protected void onPopupShown(View popup) {
	}

	/**
	 * Walks the whole subtree recursively. With exclude true, PenButtons are skipped unless this
	 * is a PenButton, and the same holds for ToolButtons.
	 */
	protected void deselectSiblings(ViewGroup vg, boolean exclude) {
		int n = vg.getChildCount();
		for (int i = 0; i < n; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup)
				deselectSiblings((ViewGroup) v, exclude);

			if (exclude
					&& ((v instanceof PenButton && !(this instanceof PenButton)) || (v instanceof ToolButton && !(this instanceof ToolButton))))
				continue;

			if (v instanceof ToolbarButton && ((ToolbarButton) v).isSelected()
					&& v != this)
				((ToolbarButton) v).setSelected(false);
		}
	}

	public void setCommand(Command cmd, int iconResId) {
		// iconChanged is set only after selectAndRefresh, so this selection keeps the new icon and
		// the next deselect restores the unlocked one.
		currentCommand = cmd;
		setImageResource(iconResId);
		selectAndRefresh();
		iconChanged = true;
	}

	@Override
	public void apply(DrawAction action) {
		extraStateMap.put(action.getClass().getName(), action);
	}

	protected void selectExclusive() {
		deselectSiblings((ViewGroup) ((Activity) getContext()).getWindow()
				.getDecorView().findViewById(android.R.id.content), false);
	}

	public void selectAndRefresh() {
		selectExclusive();
		setSelected(true);
	}

	public void updateLockedIcon() {
		// Only buttons declaring a locked icon switch icons; the others keep their own image.
		if (lockedIconRes >= 0) {
			if (!AppUtils.getAccount().isLoggedInAndValid())
				setImageResource(lockedIconRes);
			else
				setImageResource(unlockedIconRes);
		}
	}

	protected Command getCommand() {
		return command;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateLockedIcon();
	}

	@Override
	public void onClick(View view) {
		// A locked button neither dispatches its command nor changes selection or popups.
		if (lockedIconRes >= 0 && !AppUtils.getAccount().isLoggedInAndValid()) {
			if (AppUtils.isTouchOpen()) {
				AppUtils.showLoginRequiredDialog(getContext());
			} else {
				AppUtils.showPremiumMessageDialog(getContext(), upgradeUrl);
			}
		} else {
			if (getCommand() != null
					&& getContext() instanceof CommandListener) {
				Command cmd = getCommand();
				// When penF2 is pressed while not selected, the command's pen field is set to the
				// palette hint id before dispatch; the change stays on the shared command object.
				if (getId() == R.id.penF2 && !isSelected()
						&& cmd instanceof SetPenCommand)
					((SetPenCommand) cmd).pen = R.id.hint_palette_palette;
				((CommandListener) getContext()).onCommand(cmd);
				if (cmd instanceof SetPenCommand) {
					if (((SetPenCommand) cmd).getLevel() == Layer.Foreground)
						Hints.markHintDiscovered(getContext(),
								R.id.hint_palette_fore);
					else if (((SetPenCommand) cmd).getLevel() == Layer.Background)
						Hints.markHintDiscovered(getContext(),
								R.id.hint_palette_back);
					// Pressing a pen button that is already selected marks the palette hint as
					// discovered.
					if (isSelected()
							&& !Hints.isHintDiscovered(getContext(),
									R.id.hint_palette_palette))
						Hints.markHintDiscovered(getContext(),
								R.id.hint_palette_palette);
				}
			}
			// A toggling button selects itself on the first click and opens its popup on a click
			// while selected; selectExclusive skips this button because it excludes itself.
			if (toggles) {
				if (isSelected()) {
					if (popupId >= 0)
						showPopup(popupId);
				} else {
					setSelected(true);
					selectExclusive();
				}
			} else if (popupId >= 0) {
				showPopup(popupId);
			}
			if (targetViewId >= 0) {
				View v = ((Activity) getContext()).getWindow().getDecorView()
						.findViewById(android.R.id.content)
						.findViewById(targetViewId);
				if (v instanceof ToolbarButton)
					((ToolbarButton) v).setCommand(getCommand(), unlockedIconRes);
			}
			// A button inside a PopupView closes that popup and its hider after the click.
			View v = AppUtils.findParentOfType(this, PopupView.class);
			if (v != null) {
				v.setVisibility(View.GONE);
				PopupHider hider = PopupHider.findHider(AppUtils
						.findParentViewGroup(this));
				if (hider != null)
					hider.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves room for the extra states so that mergeDrawableStates has free slots to fill.
		int[] drawableState = super
				.onCreateDrawableState(extraSpace
						+ ((extraStates != null && extraStates.length > 0) ? extraStates.length
								: 0));
		if (extraStates != null && extraStates.length > 0)
			mergeDrawableStates(drawableState, extraStates);
		return drawableState;
	}

	public void setExtraStates(int states[]) {
		extraStates = states;
		// The refresh is posted to the view's handler instead of run directly.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshDrawableState();
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Every icon change, including those from setCommand and updateLockedIcon, is reported to
		// a ToolListener context.
		if (getContext() instanceof ToolListener)
			((ToolListener) getContext())
					.onIconChanged(getId(), resId);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected && getContext() instanceof ToolListener)
			((ToolListener) getContext())
					.onConfigChanged(new ToolConfig(getId(),
							this instanceof ToolButton, this instanceof PenButton));
		// Restores the unlocked icon when a non-ToolButton whose icon was replaced by setCommand
		// is deselected.
		if (!(this instanceof ToolButton) && !selected && iconChanged
				&& unlockedIconRes >= 0) {
			setImageResource(unlockedIconRes);
			iconChanged = false;
			invalidate();
		}
		if (indicatorViewId >= 0) {
			// The indicator is searched for in the parent view, shown while this button is
			// selected and hidden otherwise.
			View indicator = ((View) getParent()).findViewById(indicatorViewId);
			if (indicator != null)
				indicator.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}
}
