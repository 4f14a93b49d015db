package com.renteren.clarisketch;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends Dialog implements View.OnClickListener {

	public AboutDialog(Context context, int style) {
		super(context, R.style.AppCompatDialogStyle);
		
	}

	@Override
	public void onClick(View v) {
		// Only the close button's id does anything; a click from any other view that routes here
		// is ignored.
		switch (v.getId()) {
		case R.id.butClose:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Html.fromHtml with a single String argument is deprecated on newer API levels, so its
	 * warnings are suppressed for the whole method.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this call
		// has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_dialog);

		Button button = (Button)findViewById(R.id.butClose);
        button.setOnClickListener(this);
        // The label keeps its localized resource text but is shown in capitals, converted at
        // runtime with the default locale.
        button.setText(button.getText().toString().toUpperCase());
		
		// If the package lookup throws NameNotFoundException, the empty catch leaves this default,
		// and the version line shows "unknown".
		String version = "unknown";
		try {
			android.content.pm.PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			version = packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)findViewById(R.id.version)).setText(String.format(getContext().getResources().getText(R.string.about_version).toString(), version));
		((TextView)findViewById(R.id.copyright)).setText(String.format("Copyright © 2014-2016 Sample Soft s.r.o.\n%s", getContext().getResources().getText(R.string.about_all_rights)));
		((TextView)findViewById(R.id.author)).setText(Html.fromHtml("<b>Adam Forster</b>"));
		((TextView)findViewById(R.id.support)).setText(Html.fromHtml("<b>Boris Forster</b>"));
		// The thanks text is HTML: bold names separated by <br/> breaks. The localized closing
		// string is appended after a blank line and is also parsed as HTML.
		String thanks = "<b>Carl Hudson</b> - English translation and spoken examples.<br/>" +
                "<b>Dirk Veenstra</b> - Dutch translation and beta testing.<br/>" +
				"<b>Diego M. Ramos Vega</b> - Spanish translation.<br/>" +
				"<b>Marek Hornak</b> - Slovak translation.<br/>" +
				"<b>Lenka Novotna</b> - English spoken examples.<br/>" +
				"<b>Droid Fan 7</b> - Arabic translation.<br/>" +
				"<b>Samir Haddad</b> - Arabic translation.<br/>" +
				"<b>Klaus Becker</b> - German translation.<br/>" +
				"<b>Peter Grant Moore</b> - Polish translation.<br/>" +
				"<b>Pawel Kowal</b> - Polish translation.<br/>" +
				"<b>Pierre Dubois</b> - French translation and a great help with correcting of one very irritating bug.<br/>" +
				"<b>Paulo Silveira</b> - Portuguese proofreading.<br/>" +
				"<b>Ana Lucia Costa</b> - Portuguese translation and proofreading, beta testing.<br/>" +
				"<b>Olga Petrova</b> - Russian translation.<br/>" +
				"<b>Luca Bianchi</b> - Italian translation.<br/>" +
				"<b>Javier Ortega</b> - Spanish translation of web site.<br/>" +
				"<b>Jakub Nowicki</b> - Polish translation of web site.<br/>" +
				"<b>Sabine Wolf</b> - German translation of web site.<br/>" +
				"<b>Karel Svoboda</b> - Beta testing and evangelizing Clarisketch on his nice site reviews.example.<br/>" +
				"<b>Ondrej Malek</b> - Beta testing.<br/>" +
				"<b>Lukas Dvorak</b> - Beta testing.<br/>" +
				"<b>Ivo Kral</b> - Beta testing.<br/>" +
				"<b>Milan Sykora</b> - Beta testing and lend of HTC.<br/>" +
				"<b>Vaclav Benes</b> - Beta testing.<br/><br/>" +
				getContext().getResources().getText(R.string.and_all_supporters).toString();
		
		TextView textView = (TextView)findViewById(R.id.thanks);
		textView.setText(Html.fromHtml(thanks));
		// Without LinkMovementMethod, any link spans produced by the HTML would still show but
		// would not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so each time the dialog reappears it is counted as a new view of
		// the About screen.
		ClarisketchApplication.trackScreen("About");
	}
}
