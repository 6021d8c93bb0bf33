/*
 * Tests of input forwarding. Touches are scaled from view pixels into GL units and sent with the
 * action and pointer id. Back and Menu reach the engine as key events unless the ranking page is
 * open, in which case Back closes it. The accelerometer listener is registered between
 * accele_start and accele_stop, and each event passes its timestamp and x, y and z values.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class InputTest extends GameTestBase {
	/**
	 * One pointer per x,y pair; ids start at 7 so that a pointer id cannot be mistaken for its
	 * index.
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i + 7;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void touchesAreMappedFromViewPixelsToGlUnits() {
		// 480x320 GL units shown as a 470x313 view, 3 pixels down
		start("gl_width_min", 480, "gl_width_max", 568, "gl_height_min", 320, "gl_height_max", 320);
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 3, 235, 159.5f));
		assertEquals("2 8 240 160", kept("ndkTouchEvent"));
		// POINTER_DOWN with index 1 is reported as action 5 for pointer id 8; (470, 3) maps to the
		// corner (480, 0).
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 3, 470, 3));
		assertEquals("5 8 480 0", kept("ndkTouchEvent"));
		// The last call is for pointer id 7 at (47 * 480 / 470, (34.3 - 3) * 320 / 313) = (48,
		// 32).
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 47, 34.3f, 470, 3));
		assertEquals("0 7 48 32", kept("ndkTouchEvent"));
	}

	@Test
	public void backGoesToTheEngineOrClosesTheRankingPage() {
		start();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The key arrives as "0 0 4": action 0 for down and key code 4 for Back; Menu up below
		// gives action 1 and code 82.
		assertEquals("0 0 4", kept("ndkKeyEvent"));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("0 1 82", kept("ndkKeyEvent"));

		activity.web_showRanking(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so that null proves the next Back never reached the engine.
		System.clearProperty("ndkKeyEvent");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(kept("ndkKeyEvent"));
		assertNull(rankingPage());
		activity.onDrawFrame(null);
		// With the page closed, frames are drawn again.
		assertEquals("1", kept("ndkOnDrawFrame"));
	}

	@Test
	public void accelerometerEventsReachTheEngineBetweenStartAndStop() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The sensor_accele meta-data enables the accelerometer path.
		start("sensor_accele", true);
		activity.accele_start(0.02f);
		assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), accelerometer));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(accelerometer).setTimestamp(123).setValues(new float[] {1, -2, 9.5f}).build());
		// Timestamp first, then the three axis values as sent.
		assertEquals("123 1 -2 9.5", kept("ndkAcceleEvent"));
		activity.accele_stop();
		assertFalse(shadowOf(sensors).getListeners().iterator().hasNext());
	}
}
