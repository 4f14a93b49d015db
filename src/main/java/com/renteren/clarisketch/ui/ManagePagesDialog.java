/*
 * Shows a dialog for reordering pages. The page list comes from a sticky EventBus event and is
 * shown in a sortable list view. Pressing Save posts that list back as a new event and closes the
 * dialog, while Cancel only cancels it. onStart must run for Save to work, because it puts the
 * real listener on that button. Every stop posts an active-flag event set to true.
 */
package com.renteren.clarisketch.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.ActiveFlag;
import com.renteren.clarisketch.model.PageOrderHolder;
import com.renteren.clarisketch.model.PageOrderListHolder;
import com.dorrivel.pagesorting.Page;
import com.dorrivel.pagesorting.PageAdapter;
import com.dorrivel.pagesorting.PageSortingView;

import java.util.List;

public class ManagePagesDialog extends DialogFragment
{
	private List<Page> pages;

	/**
	 * Posts the same list object that was handed to the adapter, then closes the dialog.
	 */
	private void savePages()
	{
		de.greenrobot.event.EventBus.getDefault().post(new PageOrderListHolder(pages));
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A PageOrderHolder sticky event must be posted before the dialog is created, because its
		// page list feeds the adapter below.
		PageOrderHolder event = de.greenrobot.event.EventBus.getDefault().getStickyEvent(PageOrderHolder.class);
		pages = event.getPageOrders();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View layout = inflater.inflate(R.layout.dialog_manage_pages, null);
		builder.setView(layout)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
				{
					// Left empty because onStart puts its own listener on this button.
					public void onClick(DialogInterface dialog, int id)
					{

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						getDialog().cancel();
					}
				})
				.setTitle(R.string.manage_pages_title);

		PageSortingView pageView = (PageSortingView) layout.findViewById(R.id.list);
		pageView.setHasFixedSize(true);
		PageAdapter pageViewAdapter = new PageAdapter(pages);
		pageView.setAdapter(pageViewAdapter);
		return builder.create();
	}

	@Override
	public void onStart()
	{
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null)
		{
			// Setting the button's own click listener replaces the builder's handler, which would
			// otherwise dismiss the dialog on every click.
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					savePages();
				}
			});
		}
		// override systemUIVisibility status of new added window to reapply the status
		int systemUIVisibility = dialog.getWindow().getDecorView().getSystemUiVisibility();
		dialog.getWindow().getDecorView().setSystemUiVisibility(systemUIVisibility);
		// Clearing the not-focusable flag lets the dialog window take input focus.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Posted on every stop, whether the dialog was saved or cancelled.
		de.greenrobot.event.EventBus.getDefault().post(new ActiveFlag(true));
	}

}
