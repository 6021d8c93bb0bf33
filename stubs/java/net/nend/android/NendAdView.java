// Stand-in for the nend SDK, which is not part of this project. No ad is fetched: loadAd answers
// at once with a plain placeholder banner, a green 320x50 dp box that reads "nend".
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NendAdView extends RelativeLayout {
	private NendAdListener listener;

	/**
	 * Ignores spotId and apiKey, which nend uses to identify the ad.
	 */
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		float dp = context.getResources().getDisplayMetrics().density;
		TextView banner = new TextView(context);
		banner.setText("nend");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF2E7D32);
		addView(banner, new LayoutParams((int)(320*dp), (int)(50*dp)));
	}

	public void setListener(NendAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) listener.onReceiveAd(this);
	}
}
