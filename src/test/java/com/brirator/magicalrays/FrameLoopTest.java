package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

public class FrameLoopTest extends GameTestBase {
	/** One frame, the last one having run the given milliseconds ago; the steps the engine got. */
	private String frameAfter(long ms) {
		// lib_draw0 is taken as the time of the last frame; moving it back fakes the time gone by.
		activity.lib_draw0 = System.currentTimeMillis() - ms;
		activity.onDrawFrame(null);
		return kept("ndkOnDrawFrame");
	}

	@Test
	public void surfaceCreatedPassesTheSizesAndManagers() {
		start();
		activity.onSurfaceCreated(null, null);
		// Portrait sizes 320x464 (derived in StartTest) followed by three further values the
		// engine receives.
		assertEquals("320 464 2 1 1", kept("ndkOnSurfaceCreated"));
	}

	@Test
	public void stepsFollowTheTimeGoneByUpToThree() {
		start();
		activity.onDrawFrame(null);
		// The first frame after start gets one step.
		assertEquals("1", kept("ndkOnDrawFrame"));
		// 50 ms gives two steps and 500 ms is capped at three.
		assertEquals("2", frameAfter(50));
		assertEquals("3", frameAfter(500));
	}

	@Test
	public void aDisplayFasterThanTheBudgetStillCatchesUpAfterAStall() {
		start();
		// Ten 10 ms frames must not stop a later 50 ms gap from giving two steps.
		for (int i = 0; i < 10; i++) frameAfter(10);
		assertEquals("2", frameAfter(50));
	}

	@Test
	public void oneStepWithFrameskipOff() {
		start("gl_frameskip", false);
		assertEquals("1", frameAfter(500));
	}

	@Test
	public void noFrameWhilePausedOrWhileTheRankingPageIsOpen() {
		start();
		controller.pause();
		activity.onDrawFrame(null);
		assertNull(kept("ndkOnDrawFrame"));
		controller.resume();
		activity.web_showRanking(0);
		shadowOf(Looper.getMainLooper()).idle();
		activity.onDrawFrame(null);
		assertNull(kept("ndkOnDrawFrame"));
	}
}
