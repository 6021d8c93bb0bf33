package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void startsWithTheEngineManagersAndSizesTheViewFromTheManifest() {
		start();
		assertNotNull(activity.sys);
		assertNotNull(activity.rnk);
		assertNotNull(activity.ad);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// 320x470 display, GL 320x(320..568): GL 320x464, buffer twice that, shown at half
		View gl = ((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(GLSurfaceView.class, gl.getClass().getSuperclass());
		assertEquals(320, gl.getLayoutParams().width);
		assertEquals(464, gl.getLayoutParams().height);
		activity.onSurfaceChanged(null, 320, 464);
		assertEquals("320 464 640 928 2", kept("ndkOnSurfaceChanged"));
		controller.pause().stop().destroy();
		assertEquals("1 1", kept("ndkPause"));
	}
}
