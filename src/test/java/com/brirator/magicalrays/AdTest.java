/*
 * Robolectric tests of the ad layer: ad settings fetched from StudioServer and cached in
 * ad_setting0.txt, the choice of network, banner placement and fade, house and dummy banners, the
 * offline path and the fullscreen ad. Most tests set StudioServer.adSettings, call start() and
 * finishTasks() so the download finishes, then drive activity.ad_update twice through showBanner:
 * the first call picks and loads a network, the second places its view. A single main-looper task
 * between placement and the assertions keeps the fade animation visible to the checks.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.ads.AdView;

import java.io.FileOutputStream;
import java.nio.file.Files;

import net.nend.android.NendAdView;

import org.junit.Test;

import studio.StudioServer;

public class AdTest extends GameTestBase {
	/** Starts with the given ad settings on the server, then lets the engine ask for a banner. */
	private View banner(String settings, int pos) throws Exception {
		StudioServer.adSettings = settings;
		start();
		finishTasks();
		return showBanner(pos);
	}

	private View showBanner(int pos) throws Exception {
		activity.ad_update(0, 1, pos); // pick and load
		// Three rounds, so that tasks queued by tasks that just finished also complete before the
		// banner is placed.
		for (int i = 0; i < 3; i++) finishTasks();
		activity.ad_update(0, 1, pos); // place and start the fade
		// Runs one task, not idle(), so the placed banner still carries its fade animation when a
		// test inspects it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The banner is taken as the layout's last child because it is added after the GL view.
		return layout().getChildAt(layout().getChildCount() - 1);
	}

	@Test
	public void settingsAreDownloadedAndCached() throws Exception {
		StudioServer.adSettings = "admob,2,0,30/nend,1,0,30";
		start();
		finishTasks();
		assertEquals("admob,2,0,30/nend,1,0,30", new String(Files.readAllBytes(activity.getFileStreamPath("ad_setting0.txt").toPath())));
	}

	@Test
	public void bannerOfTheWeightedNetworkIsPlacedByTheFlagsAndFadesIn() throws Exception {
		// The admob entry has 0 in its second field and nend has 1, and the test expects the nend
		// banner.
		View banner = banner("admob,0,0,30/nend,1,0,30", 0x21);
		assertTrue(banner instanceof NendAdView);
		// Flags 0x21 are expected to give bottom-right gravity.
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams)banner.getLayoutParams()).gravity);
		assertTrue(banner.getAnimation() instanceof AlphaAnimation);
		shadowOf(Looper.getMainLooper()).idle();
		// The third argument repeats the same flags; only the second argument drops from 1 to 0.
		for (int i = 0; i < 2; i++) { // the scene drops the banner once it is shown
			activity.ad_update(0, 0, 0x21);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void houseBannerShowsItsImageAndOpensItsLink() throws Exception {
		// A dgad banner is a ViewGroup whose first child is the ImageView holding the house image;
		// the image is 320 pixels wide.
		ImageView house = (ImageView)((ViewGroup)banner("dgad,1,0,30", 0x01)).getChildAt(0);
		assertEquals(320, ((BitmapDrawable)house.getDrawable()).getBitmap().getWidth());
		house.performClick();
		// The click starts an activity on the link that StudioServer serves for the house banner.
		assertEquals("http://adserver.example/app.php", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aHouseBannerThatArrivesAfterTheWaitIsDropped() throws Exception {
		StudioServer.adSettings = "dgad,0,1,30/nend,1,0,30";
		start();
		finishTasks();
		activity.ad_update(0, 1, 0); // the house banner is asked for
		shadowOf(Looper.getMainLooper()).idle();
		activity.ad.banner_release(); // its wait runs out and the next network is asked
		activity.ad.banner_new();
		for (int i = 0; i < 3; i++) finishTasks();
		activity.ad_update(0, 1, 0);
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The nend banner, not the late house banner, ends up on top of the layout.
		assertTrue(layout().getChildAt(layout().getChildCount() - 1) instanceof NendAdView);
	}

	@Test
	public void offlineTheDefaultsThenTheCachedSettingsRule() throws Exception {
		// With the server down the settings download fails, so the defaults choose admob or nend.
		StudioServer.stop();
		start();
		finishTasks();
		View banner = showBanner(0);
		assertTrue(banner instanceof AdView || banner instanceof NendAdView);
		// A failed download writes no cache file.
		assertFalse(activity.getFileStreamPath("ad_setting0.txt").exists());

		// cached settings that give no network: the dummy banner takes over
		try (FileOutputStream out = activity.openFileOutput("ad_setting0.txt", 0)) {
			out.write("admob,0,0,30/nend,0,0,30".getBytes());
		}
		// Re-initialising reads the cached file written above, in which both networks have 0 in
		// their second field.
		activity.ad_init(1, -1);
		finishTasks();
		ImageView dummy = (ImageView)((ViewGroup)showBanner(0)).getChildAt(0);
		// The pixel is the same grey that EngineServicesTest reads from dummy.png, here in ARGB
		// order.
		assertEquals(0xFF606060, ((BitmapDrawable)dummy.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void fullscreenAdShowsOverTheGame() throws Exception {
		start();
		finishTasks();
		ViewGroup content = activity.findViewById(android.R.id.content);
		activity.ad_show_fullscreen(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Two children: the game layout and the fullscreen ad view laid over it.
		assertEquals(2, content.getChildCount());
	}
}
