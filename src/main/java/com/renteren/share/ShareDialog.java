/*
 * Shows a grid of apps that can receive a plain-text share, then sends a link to the sketch
 * through the app the user picks. setShareContent must be called before the user taps an item,
 * because shareVia builds the link and subject from those fields. hasShareTargets may be called
 * before show to run the activity query early, and onCreate then reuses its cached list. onCreate
 * lists every resolved ACTION_SEND handler and adds built-in E-mail, Facebook and Google+ entries
 * when no matching package was found. A tap passes the ShareTarget to shareVia, which picks an
 * intent by its kind and then dismisses the dialog.
 */
package com.renteren.share;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.UploadProgressEvent;

import java.util.ArrayList;
import java.util.List;
import de.greenrobot.event.EventBus;

public class ShareDialog extends Dialog {

	private PackageManager packageManager;
	private Drawable emailIcon;
	private Drawable facebookIcon;
	private Drawable googlePlusIcon;

	private String shareUrl;
	private String shareTitle;
	private List<ResolveInfo> shareTargets;

	/**
	 * Package names treated as mail apps. A match suppresses the built-in E-mail entry in
	 * onCreate, and in shareVia it gets the longer e-mail body instead of the bare link.
	 */
	private String[] emailPackages = {
		"com.android.email",
		"com.google.android.gm",
	};
	private String[] googlePlusPackages = {
		"com.google.android.apps.plus",
	};
	private String[] facebookPackages = {
		"com.facebook.katana",
	};
	/**
	 * Values for ShareTarget.kind. Only typeOther targets carry a ResolveInfo, so shareVia's
	 * default branch is the only one that reads it.
	 */
	private final int typeOther = 0;
	private final int typeEmail = 1;
	private final int typeFacebook = 2;
	private final int typeGooglePlus = 3;

	public ShareDialog(Context context) {
		super(context, R.style.AppCompatAlertDialogStyle);
		emailIcon = context.getResources().getDrawable(R.drawable.email);
		facebookIcon = context.getResources().getDrawable(R.drawable.facebook);
		googlePlusIcon = context.getResources().getDrawable(R.drawable.googleplus);

		packageManager = context.getPackageManager();
	}

	/**
	 * The link template is the server share address with its host replaced and the /data path
	 * turned into a /sketch/%s slot that shareUrl fills. Example: an address ending in /data with
	 * shareUrl abc gives a link ending in /sketch/abc.
	 */
	private void shareVia(ShareTarget shareTarget) {
		String shareLinkTemplate = ClarisketchApplication.getServerShareAddress().replace(
			"api-server.example", "www.share-site.example").replace("/data", "/sketch/%s");
		String shareLink = String.format(shareLinkTemplate, shareUrl);
        switch (shareTarget.kind) {
            // Handles typeOther entries, which are the installed apps, by sending the ACTION_SEND
            // intent to the exact resolved activity, so no chooser appears.
            default:
			{
				ActivityInfo targetActivityInfo = shareTarget.resolveInfo.activityInfo;
				ComponentName targetApp = new ComponentName(targetActivityInfo.applicationInfo.packageName, targetActivityInfo.name);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				boolean isEmail = false;
				String sharePackage = targetActivityInfo.applicationInfo.packageName;
				for (String pkg : emailPackages) {
					if (pkg.equals(sharePackage)) {
						isEmail = true;
						break;
					}
				}

				shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(
					getContext().getResources().getString(R.string.share_email_subject_with_name), shareTitle));
				// Mail apps get the full message text around the link; every other app gets only
				// the link.
				if (isEmail) {
					shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(
						getContext().getResources().getString(R.string.share_email_text), String.format(shareLinkTemplate, shareUrl)));
				} else {
					shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(shareLinkTemplate, shareUrl));
				}
				shareIntent.setComponent(targetApp);

				// A failed start is only logged, and the dialog still closes below.
				try {
					getContext().startActivity(shareIntent);
				} catch (ActivityNotFoundException anfe) { 
					anfe.printStackTrace();
				}
                break;
			}

            // Fallback used when no listed mail app was resolved. A mailto intent with an empty
            // recipient lets any mailto handler open a compose screen with the subject and text
            // filled in.
            case typeEmail:
			{
                String subject = String.format(
                    getContext().getResources().getString(R.string.share_email_subject_with_name), shareTitle);
                String text = String.format(getContext().getResources().getString(R.string.share_email_text), shareLink);

                // E-mail send intent
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                break;
			}

            // Opens the web share page with the link as its u parameter in whatever app handles
            // ACTION_VIEW for that URL.
            case typeFacebook:
			{
                // Facebook send intent
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String urlToShare = String.format("https://www.facebook.com/sharer/sharer.php?u=%s", shareLink);
                facebookIntent.setData(Uri.parse(urlToShare));
                getContext().startActivity(facebookIntent);
                break;
			}

			// Same approach as Facebook, with the link passed as the url parameter of the web
			// share page.
			case typeGooglePlus:
			{
				Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW);
				String urlToShare = String.format("https://plus.google.com/share?url=%s", shareLink);
				googlePlusIntent.setData(Uri.parse(urlToShare));
				getContext().startActivity(googlePlusIntent);
				break;
			}
        }

        Log.i("clarisketch", "Sharing Finished");
        // Every branch ends here, so the dialog closes whether or not an activity started.
        this.dismiss();
    }

	/**
	 * shareVia formats the link and subject from these fields; a null value would appear as the
	 * text null.
	 */
	public void setShareContent(String shareUrl, String shareTitle) {
		this.shareUrl = shareUrl;
		this.shareTitle = shareTitle;
	}

	/**
	 * Caches the query result in shareTargets so that onCreate can skip a second query. Returns
	 * false when no activity accepts a text/plain ACTION_SEND.
	 */
	public boolean hasShareTargets() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareTargets = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		return shareTargets.size()  > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_select_dialog);
		setTitle(R.string.share_select_title);

		// Runs the query only if hasShareTargets was not called first.
		if (shareTargets == null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareTargets = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		}

		// Prepare share targets
		final List<ShareTarget> targetList = new ArrayList<ShareTarget>();
		for (ResolveInfo resolveInfo : shareTargets) {
            CharSequence appName = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager);
            Drawable icon = resolveInfo.loadIcon(packageManager);

			ShareTarget target = new ShareTarget(resolveInfo, appName, icon);

			targetList.add(target);
		}

		// Each of the three scans checks the whole list against one package table. A match means
		// the app already appears as an ordinary entry, so no fallback is added for that service.
		boolean hasEmail = false;
		for (ShareTarget target : targetList) {
			for (String pkg : emailPackages) {
				if (pkg.equals(target.resolveInfo.activityInfo.applicationInfo.packageName)) {
					hasEmail = true;
					break;
				}
			}
		}

		boolean hasFacebook = false;
		for (ShareTarget target : targetList) {
			for (String pkg : facebookPackages) {
				if (pkg.equals(target.resolveInfo.activityInfo.applicationInfo.packageName)) {
					hasFacebook = true;
					break;
				}
			}
		}

		boolean hasGooglePlus = false;
		for (ShareTarget target : targetList) {
			for (String pkg : googlePlusPackages) {
				if (pkg.equals(target.resolveInfo.activityInfo.applicationInfo.packageName)) {
					hasGooglePlus = true;
					break;
				}
			}
		}

		// Fallback entries have no ResolveInfo; their kind keeps shareVia out of the branch that
		// reads it.
		if (!hasEmail) {
			ShareTarget target = new ShareTarget(null, "E-mail", emailIcon);
			target.kind = typeEmail;
			targetList.add(target);
		}

		if (!hasFacebook) {
			ShareTarget target = new ShareTarget(null, "Facebook", facebookIcon);
			target.kind = typeFacebook;
			targetList.add(target);
		}

		if (!hasGooglePlus) {
			ShareTarget target = new ShareTarget(null, "Google+", googlePlusIcon);
			target.kind = typeGooglePlus;
			targetList.add(target);
		}

		final GridView gridView =  (GridView)findViewById(R.id.gridView);
		gridView.setAdapter(new ShareAdapter(getContext(), targetList));
		// Items are looked up by position, which is why the adapter can give every item the id 0.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				ShareTarget shareTarget = (ShareTarget)gridView.getItemAtPosition(position);
				shareVia(shareTarget);
			}
		});

		// Posts an UploadProgressEvent with the value 2.0 on the default bus each time the
		// dialog's view is created.
		EventBus.getDefault().post(new UploadProgressEvent(2.0f));
	}

    /**
     * One grid entry. kind stays typeOther unless onCreate sets it for a fallback entry.
     */
    private final class ShareTarget {
		int kind = typeOther;

		ResolveInfo resolveInfo;
		CharSequence label;
		Drawable icon;

		ShareTarget(ResolveInfo resolveInfo, CharSequence label, Drawable icon) {
			this.resolveInfo = resolveInfo;
			this.label = label;
			this.icon = icon;
		}
	}

    private final class ShareAdapter extends BaseAdapter {
		private List<ShareTarget> targets;
		private Context context;
		public ShareAdapter(Context context, List<ShareTarget> list){
			this.context = context;
			targets = list;
		}

		public ShareTarget getTarget(int pos){
			return targets.get(pos);
		}

		public int getCount() {
			return targets.size();
		}

		public Object getItem(int position) {
			return getTarget(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses the recycled view when the grid passes one; such views were all created here as
		 * ShareItemView, so the cast holds.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareItemView itemView;
			if (convertView == null)
				itemView = new ShareItemView(context);
			else
				itemView = (ShareItemView)convertView;

			itemView.label.setText(targets.get(position).label);
			itemView.icon.setImageDrawable(targets.get(position).icon);

			return itemView;
		}
	}
}
