// Stand-in for the AdMob SDK, which is not part of this project. No ad is fetched: loadAd
// answers at once with a plain placeholder banner, a blue box of the ad size that reads "admob".
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		TextView banner = new TextView(activity);
		banner.setText("admob");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF1E5AA8);
		addView(banner, new LayoutParams((int)(size.width*dp), (int)(size.height*dp)));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Never fails, unlike AdMob, which may call onFailedToReceiveAd.
		if (listener != null) listener.onReceiveAd(this);
	}

	public void destroy() {
		listener = null;
	}
}
