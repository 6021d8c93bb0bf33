/*
 * Tests of the web pages the game opens. The ranking page loads in a WebView with an address
 * carrying the stage, uid and language, and shows a loading dialog while a page loads. Studio
 * links stay inside the page while other links and mailto open elsewhere, and a Back button closes
 * the page so frames resume. Share and store links open outside activities.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PagesTest extends GameTestBase {
	/**
	 * Idles first because the start of the outside activity is posted to the main looper.
	 */
	private String opened() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void rankingPageShowsTheDaysRankingWithLoadingDialogLinkRuleAndBack() {
		start();
		activity.web_showRanking(2);
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = rankingPage();
		String url = shadowOf(web).getLastLoadedUrl();
		// web_showRanking(2) gives s=130; in SystemManagerTest a stage-1 score gives 129.
		assertTrue(url, url.startsWith("http://publisher.example/r/rank001.php?g=1&s=130&u=" + activity.sys.uid + "&l=0&t=1&n="));

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(web, url);
		assertFalse(loading.isShowing());

		// false lets the WebView load studio addresses itself, so no outside activity starts.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://studio-one.example/r/top.php"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals("http://other.example/page", opened());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:rank@studio-one.example"));
		assertEquals("mailto:rank@studio-one.example", opened());

		// Back is the second child of the LinearLayout that holds the WebView.
		Button back = (Button)((LinearLayout)web.getParent()).getChildAt(1);
		assertEquals("Back", back.getText());
		back.performClick();
		assertNull(rankingPage());
		activity.onDrawFrame(null);
		assertEquals("1", kept("ndkOnDrawFrame"));
	}

	@Test
	public void shareOpensTheShareAddressWithTheNameEncoded() {
		start();
		activity.twitter("Rays & Co 100", "http://publisher.example/app.php");
		// The text is form-encoded (space as +, & as %26), while the url parameter is passed as it
		// stands.
		assertEquals("http://twitter.com/share?url=http://publisher.example/app.php&text=Rays+%26+Co+100", opened());
	}

	@Test
	public void linksOpenThePublishersPageAndTheStorePage() {
		start();
		activity.sys.web();
		// The publisher address carries the game number, the language and the store name.
		assertEquals("http://publisher.example/app.php?g=1&lang=en&p=google", opened());
		activity.sys.showReview();
		assertEquals("market://details?id=com.brirator.magicalrays", opened());
	}
}
