package com.brirator.magicalrays;

import org.junit.Test;

/** The start: runs MainActivity as the launcher icon would, with the studio's stand-in server. */
public class MainActivityLauncher extends GameTestBase {
	/**
	 * A full lifecycle with the settings fetch finished before teardown.
	 */
	@Test
	public void run() throws Exception {
		start();
		finishTasks();
		controller.pause().stop().destroy();
	}
}
