package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends GameTestBase {
	/** The GL view's laid-out size and the sizes the engine gets, as "w h fbuf_w fbuf_h scale". */
	private String sizes() {
		View gl = layout().getChildAt(0);
		// The sizes passed in are 0. The engine still gets the sizes worked out at start.
		activity.onSurfaceChanged(null, 0, 0);
		return gl.getLayoutParams().width + "x" + gl.getLayoutParams().height + " " + kept("ndkOnSurfaceChanged");
	}

	@Test
	public void startsWithTheEngineManagersAndSizesTheViewFromTheManifest() {
		start();
		assertNotNull(activity.sys);
		assertNotNull(activity.rnk);
		assertNotNull(activity.ad);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// 320x470 display, GL 320x(400..568): GL 320x464, a buffer twice that, shown at half
		assertEquals("320x464 320 464 640 928 2", sizes());
		controller.pause().stop().destroy();
		// The pause call is checked after destroy, with the arguments it got last.
		assertEquals("1 1", kept("ndkPause"));
	}

	@Test
	public void deviceBufferTakesTheDisplaySize() {
		start("gl_fbuf_device", true);
		// With the device buffer, the GL height is the display's full 470 rather than 464, and the
		// buffer is not doubled.
		assertEquals("320x470 320 470 320 470 2", sizes());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheMinimumWidthAndFitsTheDisplay() {
		start("gl_width_min", 480, "gl_width_max", 568, "gl_height_min", 320, "gl_height_max", 320,
			"orientation_sensor", false);
		// orientation_sensor false gives fixed landscape. Left at its default, as below, it gives
		// sensor landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// 470/320 gives a width of 464, raised to the minimum 480; 960x640 shown at 470/960
		assertEquals("470x313 480 320 960 640 2", sizes());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDeviceBufferStretchesTheLongSide() {
		start("gl_width_min", 480, "gl_width_max", 568, "gl_height_min", 320, "gl_height_max", 320,
			"gl_fbuf_device", true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// The width follows the display's 470, even below gl_width_min 480.
		assertEquals("470x320 470 320 470 320 2", sizes());
	}
}
