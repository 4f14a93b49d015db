/*
 * Row view for a share option that inflates share_select_item into itself and exposes its text and
 * image views for callers to set.
 */
package com.renteren.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;

public class ShareItemView extends LinearLayout {

    public TextView label;
    public ImageView icon;

	public ShareItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the children here, so the findViewById calls below
        // can find them.
        inflater.inflate(R.layout.share_select_item, this);

        label  = (TextView) findViewById(R.id.text);
        icon = (ImageView) findViewById(R.id.img);
    }
}
