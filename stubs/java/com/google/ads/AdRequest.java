// Stand-in for the AdMob SDK, which is not part of this project: only what AdManager uses.
package com.google.ads;

public class AdRequest {
	/**
	 * Empty, unlike AdMob's ErrorCode.
	 */
	public enum ErrorCode {
	}
}
