// Stand-in for the AdMob SDK, which is not part of this project: only what AdManager uses.
package com.google.ads;

public interface AdListener {
	void onDismissScreen(Ad ad);
	void onLeaveApplication(Ad ad);
	void onPresentScreen(Ad ad);
	void onReceiveAd(Ad ad);
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
}
