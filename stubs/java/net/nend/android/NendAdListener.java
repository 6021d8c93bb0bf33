// Stand-in for the nend SDK, which is not part of this project: only what AdManager uses.
package net.nend.android;

public interface NendAdListener {
	void onClick(NendAdView view);
	void onDismissScreen(NendAdView view);
	void onFailedToReceiveAd(NendAdView view);
	void onReceiveAd(NendAdView view);
}
