/*
 * A dialog with no title bar that reads the raw resource opensource into one string, renders it as
 * HTML in the text view, and closes when the single button is pressed.
 */
package com.renteren.clarisketch;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenSourceDialog extends Dialog implements View.OnClickListener {

	public OpenSourceDialog(Context context, int style) {
		super(context, style);
		
	}

	@Override
	public void onClick(View v) {
		// Only the close button is registered with this listener in onCreate, so any other view id
		// is ignored.
		switch (v.getId()) {
		case R.id.butClose:
			dismiss();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opensource_dialog);

		Button button = (Button)findViewById(R.id.butClose);
        button.setOnClickListener(this);
        // The button label is uppercased at runtime using the device's default locale.
        button.setText(button.getText().toString().toUpperCase());
		
		android.content.res.Resources res = getContext().getResources(); 
		InputStream is = res.openRawResource(R.raw.opensource);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder builder = new StringBuilder();
		try {
			// Each line gets its newline back because readLine strips it; Html.fromHtml treats
			// those newlines as plain whitespace.
			while ((line = br.readLine()) != null) {
			    builder.append(line + "\n");
			}
			br.close();
		} catch (IOException e) {
		}
		
		TextView textView = (TextView)findViewById(R.id.text);
		textView.setText(Html.fromHtml(builder.toString()));
	}
}
