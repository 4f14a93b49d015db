/*
 * Supplies a RecyclerView with a fixed list of three premium feature cards, each with a title, a
 * description and an image taken from resource IDs. The array is built once in the constructor.
 * createFeatureHolder inflates the premium_feature layout into a FeatureViewHolder that caches its
 * three views. bindFeature then copies the item at the given position into those views.
 */
package com.renteren.clarisketch.premium;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteren.clarisketch.R;

public class PremiumFeaturesAdapter extends RecyclerView.Adapter {
    /**
     * Fixed at construction; its length is the item count, and adapter positions index straight
     * into it.
     */
    private FeatureItem[] features;

    public PremiumFeaturesAdapter() {
        features = createFeatures();
    }

    private FeatureItem[] createFeatures() {
        return new FeatureItem[]{
                new FeatureItem(R.string.premium_nolimit_title, R.string.premium_nolimit_desc, R.drawable.premium_no_limit),
                new FeatureItem(R.string.premium_multipages_title, R.string.premium_multipages_desc, R.drawable.premium_multiple_pages),
                new FeatureItem(R.string.premium_pointer_title, R.string.premium_pointer_desc, R.drawable.premium_pointer),
        };
    }

    @Override
    public int getItemCount() {
        return features.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeatureHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns FeatureViewHolder instances.
        bindFeature((FeatureViewHolder) holder, position);
    }

    public void bindFeature(FeatureViewHolder holder, int position) {
        holder.titleView.setText(features[position].titleRes);
        holder.descView.setText(features[position].descRes);
        holder.imageView.setImageResource(features[position].imageRes);
    }

    /**
     * viewType is ignored because every row uses the same layout; attachToRoot is false because
     * RecyclerView adds the view itself.
     */
    public FeatureViewHolder createFeatureHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.premium_feature, parent, false);
        return new FeatureViewHolder(view);
    }

    /**
     * Looks up the title, description and image views once per inflated row, so binding does no
     * view searches.
     */
    public static class FeatureViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descView;
        public ImageView imageView;

        public FeatureViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            descView = (TextView) v.findViewById(R.id.desc);
            imageView = (ImageView) v.findViewById(R.id.image);
        }
    }

    /**
     * Holds resource IDs only; the text and the image are resolved when a row is bound.
     */
    class FeatureItem {
        public int titleRes;
        public int descRes;
        public int imageRes;

        public FeatureItem(int titleR, int descR, int imageR) {
            this.titleRes = titleR;
            this.descRes = descR;
            this.imageRes = imageR;
        }
    }
}
