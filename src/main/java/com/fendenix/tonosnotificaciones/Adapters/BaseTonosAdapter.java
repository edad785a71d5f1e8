/*
 * Lists tones with an ad row inserted after each run of ten tones, and maps between list positions
 * and indexes into the tone data. getCount sizes the list, and getItemViewType and getView use
 * getDataPosition to send each row to getAdView or to the subclass's getToneView. getItem and
 * getItemId return null and -1 for ad rows. The tone list and the selected data index belong to
 * each adapter, while the throttle timestamp and the ad list are static and shared by all
 * instances. Subclasses must map positions through getDataPosition before they read data.
 */
package com.fendenix.tonosnotificaciones.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.fendenix.tonosnotificaciones.R;

import java.util.ArrayList;
import java.util.Date;

public abstract class BaseTonosAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_AD = 1;
    public static final int VIEW_TYPE_TONE = 0;
    /**
     * Ten tones come before each ad row; getCount and getDataPosition both depend on this value,
     * so they stay consistent.
     */
    protected static final int SPACE_BETWEEN_ADS = 10;
    /**
     * Static, so the 5 second throttle in loadAds spans every adapter instance.
     */
    private static long lastTimestamp;
    private static ArrayList<NativeAd> sNativeAds = new ArrayList<>();
	private final Context mContext;
    private ArrayList<Tono> mData;
	/**
	 * Index into mData, not a list position; -1 means nothing is selected.
	 */
	private int mDataSelection = -1;

    public BaseTonosAdapter(Context context, ArrayList<Tono> data){
		mContext = context;
		mData = data;
		loadAds();
	}

	@Override
	public int getCount() {
        // Adds one ad row per full run of ten tones: 25 tones give 25 + 2 = 27 rows, while 9 tones
        // give no ad row.
        int rows = mData.size();
        return rows + rows / SPACE_BETWEEN_ADS;
    }

	public int getDataCount(){
		return mData.size();
	}

	public int getDataSelection() {
		return mDataSelection;
	}

	/**
	 * Takes a data index; notifyDataSetChanged redraws the rows so the highlight moves.
	 */
	public void setDataSelection(int dataSelection) {
		this.mDataSelection = dataSelection;
		notifyDataSetChanged();
	}

    public Context getContext() {
        return mContext;
    }

    /**
     * Doesn't notify the list; callers must call notifyDataSetChanged before the rows change.
     */
    public void setData(ArrayList<Tono> data){
		this.mData = data;
    }

	public ArrayList<Tono> getData(){
		return mData;
	}

	@Override
	public Tono getItem(int position) {
        // position is a list position, so ad rows give null.
        int dataPosition = getDataPosition(position);
        if (dataPosition < 0) {
            return null;
        }
		return mData.get(dataPosition);
	}

	public Tono getTone(int position){
		// Takes a data index directly and skips the ad mapping.
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		Tono tono = getItem(position);
		if(tono == null) {
		    // Ad rows report id -1.
		    return -1;
        }
		return tono.getId();
	}

    @Override
    public int getViewTypeCount() {
        // With two types, the list hands getAdView only recycled ad views and getToneView only
        // recycled tone views.
        return 2;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_AD) {
            return getAdView(position, convertView, parent);
        }
		return getToneView(position, convertView, parent);
	}

    protected View getAdView(final int position, View convertView, ViewGroup parent) {
        // Inflates the ad layout on first use and otherwise returns the recycled view unchanged;
        // nothing fills it with ad content here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_app_install, parent, false);
        }
        return convertView;
    }

	@Override
	public int getItemViewType(int position) {
        if (getDataPosition(position) < 0) {
            return VIEW_TYPE_AD;
        }
		return VIEW_TYPE_TONE;
	}

    // Maps an adapter position to a data index; ad slots yield a negative value.
    public int getDataPosition(int adapterPosition) {
        // Rows 0 to 9 are all tones, so the index equals the position.
        if(adapterPosition < SPACE_BETWEEN_ADS) return adapterPosition;
        int position = adapterPosition + 1;
        int block = position / (SPACE_BETWEEN_ADS + 1);
        // Ad rows sit where position + 1 is a multiple of 11: row 10 gives 11 % 11 == 0 and
        // returns -1, and row 21 returns -2.
        boolean isAdPosition = (position % (SPACE_BETWEEN_ADS + 1)) == 0;
        if(isAdPosition){
            return -block;
        }
        // Subtracts the ad rows already passed: row 11 maps to 11 - 1 = 10, and row 26 maps to 26
        // - 2 = 24.
        return adapterPosition - (adapterPosition / (SPACE_BETWEEN_ADS + 1));
    }

    protected abstract View getToneView(int position, View convertView, ViewGroup parent);

    private synchronized void loadAds() {
        // Updates the shared timestamp only when more than 5000 ms have passed since the last
        // update; nothing else is loaded here.
        if (new Date().getTime() > lastTimestamp + 5000) {
            lastTimestamp = new Date().getTime();
        }
    }

    /**
     * Binds an app-install ad's assets to the child views of adView and sizes the video or image
     * to viewMenu's measured width.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView, ViewGroup viewMenu) {
        VideoController vc = nativeAppInstallAd.getVideoController();

        // Some assets are guaranteed to be in every NativeAppInstallAd.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView)adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button)adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView)adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);


        // Apps can check the VideoController's hasVideoContent property to determine if the
        // NativeAppInstallAd has a video asset.
        if (vc.hasVideoContent()) {
            ViewGroup.LayoutParams mediaLayoutParams = mediaView.getLayoutParams();
            // Height is width divided by aspect ratio: a 1080 px wide menu with 16:9 video gives
            // about 607 px.
            mediaLayoutParams.height = (int) ((float) viewMenu.getMeasuredWidth() / vc.getAspectRatio());
            mediaView.setLayoutParams(mediaLayoutParams);
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
            mediaView.setVisibility(View.VISIBLE);
        } else {
            adView.setImageView(mainImageView);
            mainImageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.GONE);

            // At least one image is guaranteed.
            NativeAd.Image imageAd = nativeAppInstallAd.getImages().get(0);
            // A drawable with no positive intrinsic height keeps its layout height, which avoids
            // dividing by zero.
            if (imageAd.getDrawable().getIntrinsicHeight() > 0) {
                float aspectRatio = (float) imageAd.getDrawable().getIntrinsicWidth() / (float) imageAd.getDrawable().getIntrinsicHeight();
                if (aspectRatio != 0) {
                    mainImageView.getLayoutParams().height = (int) ((float) viewMenu.getMeasuredWidth() / aspectRatio);
                }
            }

            mainImageView.setImageDrawable(imageAd.getDrawable());
        }

        // These assets aren't guaranteed to be in every NativeAppInstallAd, so it's important to
        // check before trying to display them.

        if (nativeAppInstallAd.getPrice() == null) {
            // INVISIBLE keeps the view's space, so the layout does not shift between ads with and
            // without a price.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView)adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        if (nativeAppInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView)adView.getStoreView()).setText(nativeAppInstallAd.getStore());
        }

        if (nativeAppInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd);
    }
}
