package com.brirator.magicalrays;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import studio.StudioServer;

/** Starts MainActivity as the launcher does, with the studio's stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startServerAndForgetTheEngineCalls() throws Exception {
		// The engine's native calls record their arguments as system properties named after the
		// method. Clearing them stops one test's calls from showing up in the next.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("ndk"));
		StudioServer.start();
	}

	/** Starts the activity (create, start, resume) after changing the given meta-data pairs. */
	void start(Object... meta) {
		// The meta-data is changed in the package info before the activity is built, so setup()
		// already sees it.
		Bundle data = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo("com.brirator.magicalrays").applicationInfo.metaData;
		// Pairs of name and value. A value that is not a Boolean must be an Integer, or the cast
		// throws.
		for (int i = 0; i < meta.length; i += 2) {
			if (meta[i + 1] instanceof Boolean) data.putBoolean((String)meta[i], (Boolean)meta[i + 1]);
			else data.putInt((String)meta[i], (Integer)meta[i + 1]);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time, in order. This marker therefore runs only
		// after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The result of the wait is ignored. After 20 s the test goes on and fails on its asserts
		// rather than hanging.
		done.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The game's layout: the GL view, then the banner and the ranking page when shown. */
	ViewGroup layout() {
		return (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The ranking page's WebView, or null while no page is open. */
	WebView rankingPage() {
		ViewGroup layout = layout();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// The ranking page is the only LinearLayout in the layout, with its WebView first.
			if (layout.getChildAt(i) instanceof LinearLayout) return (WebView)((LinearLayout)layout.getChildAt(i)).getChildAt(0);
		}
		return null;
	}

	/** The last arguments that the engine's stand-in got for a native method. */
	static String kept(String method) {
		return System.getProperty(method);
	}
}
