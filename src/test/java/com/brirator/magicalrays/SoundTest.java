/*
 * Tests of music and sound effects. Music goes through MediaPlayer slots that bgm_init sizes; each
 * is loaded with looping and a volume, played from a given second, and released on pause and
 * restored by bgm_resume. Sound effects go through a SoundPool whose requests se_update plays by
 * frame delay, dropping repeats, requests with no delay slot and those inside a sound's mute
 * window.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

public class SoundTest extends GameTestBase {
	/**
	 * Filled by the create listener, so index n is the nth MediaPlayer the activity created.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	private void startWithMusic() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A 60 s duration for every source lets the players prepare and seek.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		start();
		// Two slots, so a third load returns -1.
		activity.bgm_init(2);
	}

	@Test
	public void musicLoadsIntoFreeSlotsAndPlaysAtTheBoostedVolume() {
		startWithMusic();
		// A missing file returns -1 without taking a slot.
		assertEquals(-1, activity.bgm_load("missing.ogg", true, 1));
		assertEquals(0, activity.bgm_load("sound.ogg", true, 0.5f));
		assertEquals(1, activity.bgm_load("sound.ogg", false, 0.8f));
		assertEquals(-1, activity.bgm_load("sound.ogg", false, 1));
		// Each checked volume is 1.5 times the given one, capped at 1.0: 0.5 gives 0.75, 0.8 gives
		// 1.0, and 0.2 below gives 0.3.
		assertEquals(0.75f, shadowOf(players.get(0)).getLeftVolume(), 0);
		assertEquals(1.0f, shadowOf(players.get(1)).getLeftVolume(), 0);
		assertTrue(players.get(0).isLooping());

		// The last argument is a start time in seconds: 12.5 gives 12500 ms, and bgm_seek(1, 3)
		// gives 3000 ms.
		activity.bgm_play2(0, 0.2f, 12.5f);
		activity.bgm_seek(1, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.bgm_isPlaying(0));
		assertEquals(0.3f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
		assertEquals(12500, players.get(0).getCurrentPosition());
		activity.bgm_stop(0);
		assertFalse(activity.bgm_isPlaying(0));
		activity.bgm_play(0);
		activity.bgm_pause(0);
		assertFalse(activity.bgm_isPlaying(0));
		assertEquals(3000, players.get(1).getCurrentPosition());
		activity.bgm_volume(1, 0.9f);
		assertEquals(1.0f, shadowOf(players.get(1)).getLeftVolume(), 0);
	}

	@Test
	public void pauseStoresAndReleasesTheMusicAndResumeRestoresIt() {
		startWithMusic();
		activity.bgm_load("sound.ogg", true, 1);
		activity.bgm_load("sound.ogg", true, 1);
		activity.bgm_play2(0, 0.4f, 12.5f);
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing the activity releases the players, leaving them in state END.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		controller.resume();
		// the engine loads its music again, then asks for the stored state
		activity.bgm_load("sound.ogg", true, 1);
		activity.bgm_load("sound.ogg", true, 1);
		// Players 2 and 3 are the reloaded slots; only slot 0 was playing, so only it resumes, at
		// 12.5 s.
		activity.bgm_resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(players.get(2).isPlaying());
		assertEquals(12500, players.get(2).getCurrentPosition());
		assertFalse(players.get(3).isPlaying());
	}

	/**
	 * Reads a private field by reflection, since the SoundPool and its played list are not
	 * exposed.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The volumes of the sounds played so far; each sound here has its own volume. */
	@SuppressWarnings("unchecked")
	private List<Float> played() throws Exception {
		List<Float> volumes = new ArrayList<>();
		// Robolectric's SoundPool gives every asset the same id: the volume tells the sounds apart
		for (ShadowSoundPool.Playback p : (List<ShadowSoundPool.Playback>)field(shadowOf((SoundPool)field(activity, "soundPool")), "playedSounds")) {
			volumes.add(p.leftVolume);
		}
		return volumes;
	}

	private void update(int frames) {
		for (int i = 0; i < frames; i++) activity.se_update();
	}

	@Test
	public void soundEffectsQueueByDelayAndKeepTheirMuteWindow() throws Exception {
		start();
		// Two sounds can be loaded, so a third se_load returns -1.
		activity.se_init(2, 4, 2);
		assertEquals(0, activity.se_load("sound.ogg", 3, 0.5f));
		assertEquals(1, activity.se_load("sound.ogg", 0, 0.25f));
		assertEquals(-1, activity.se_load("sound.ogg", 0, 1));
		update(4);
		activity.se_play(1, 0);
		activity.se_play(1, 0); // a repeat of a queued request
		// Sound 0 with delay 2 plays on the third update after the request, as delay 0 plays on
		// the first.
		activity.se_play(0, 2);
		activity.se_play(1, 1); // no delay slot left
		update(1);
		assertEquals(List.of(0.25f), played());
		update(2);
		assertEquals(List.of(0.25f, 0.5f), played());
		// Sound 0 was loaded with 3 as its second argument; after it has just played, a delay-0
		// request is not heard, while delay 3 plays on the fourth update.
		activity.se_play(0, 0); // inside the mute window
		activity.se_play(0, 3); // falls due after it
		update(3);
		assertEquals(2, played().size());
		update(1);
		assertEquals(List.of(0.25f, 0.5f, 0.5f), played());

		controller.pause();
		// Pausing releases the pool and clears the field.
		assertNull(field(activity, "soundPool"));
	}
}
