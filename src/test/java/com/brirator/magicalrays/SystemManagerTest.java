/*
 * Tests of SystemManager. Settings are saved and reloaded together with the uid. A new uid is 10
 * alphanumeric characters whose last one is a check character, and malformed stored uids are
 * replaced. The name dialog sends a cleaned name with the score to StudioServer and then offers
 * the leaderboard, or reports failure when the server is down.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

public class SystemManagerTest extends GameTestBase {
	/**
	 * Each character's index in this 64-character alphabet is its value.
	 */
	private static final String UID_ENC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";

	private static void assertNewUid(String uid) {
		// New uids use only letters and digits, the first 62 characters of the alphabet.
		assertTrue(uid, uid.matches("[a-zA-Z0-9]{10}"));
		int check = 0;
		// The check character sits at the sum of the first nine values mod 62; for example, nine
		// 'a's sum to 0 and give 'a'.
		for (int i = 0; i < 9; i++) check += UID_ENC.indexOf(uid.charAt(i));
		assertEquals(UID_ENC.charAt(check % 62), uid.charAt(9));
	}

	@Test
	public void settingsAreSavedAndLoadedWithTheirUid() {
		start();
		assertNewUid(activity.sys.uid);
		activity.sys.mute_se = true;
		activity.sys.tile = 5;
		activity.sys.send_name = "Ray";
		activity.sys.save();
		SystemManager loaded = new SystemManager(activity, 1);
		assertEquals(activity.sys.uid, loaded.uid);
		assertTrue(loaded.mute_se);
		assertEquals(5, loaded.tile);
		assertEquals("Ray", loaded.send_name);
	}

	@Test
	public void malformedUidsAreReplaced() {
		start();
		// Too short, 10 characters with invalid ones, and 11 characters.
		for (String bad : new String[] {"short", "bad uid!!!", "abcdefghijk"}) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uid", bad).commit();
			String uid = new SystemManager(activity, 1).uid;
			assertNotEquals(bad, uid);
			assertNewUid(uid);
		}
		// Kept even though its last character is not the check value (sum 358, 358 % 62 = 48,
		// 'W'), so a stored uid is not required to carry a valid check character.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uid", "Ab-_012xyz").commit();
		assertEquals("Ab-_012xyz", new SystemManager(activity, 1).uid);
	}

	/** Opens the name dialog, types the name and presses Submit; the dialog that answers. */
	private AlertDialog submit(String name) throws Exception {
		// Stage 1 and the four values come back as e=1, g=10, h=20, i=30 and j=40, with f=129.
		activity.sys.showNameDialog(1, 10, 20, 30, 40, "Score 100");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click; it starts the request
		// Waits for the submission request and for the dialog it posts.
		finishTasks();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void submittedScoreOffersTheLeaderboard() throws Exception {
		start();
		AlertDialog done = submit("Ray,1%\tX");
		// A comma becomes '.', '%' becomes '/', and a tab becomes a space; the name is then
		// form-encoded as Ray.1%2F+X.
		assertEquals("Ray.1/ X", activity.sys.send_name);
		String sent = StudioServer.lastSubmission;
		assertTrue(sent, sent.contains("&c=" + activity.sys.uid + "&d=Ray.1%2F+X&e=1&f=129&g=10&h=20&i=30&j=40"));
		assertEquals("Submitted", shadowOf(done).getTitle());
		assertEquals("View Leaderboard?", shadowOf(done).getMessage());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The leaderboard opens the ranking page for the same s value, 129.
		assertTrue(shadowOf(rankingPage()).getLastLoadedUrl().contains("&s=129&"));
	}

	@Test
	public void emptyNameIsSentAsName() throws Exception {
		start();
		submit("");
		// An empty name is sent as "name".
		assertTrue(StudioServer.lastSubmission.contains("&d=name&"));
	}

	@Test
	public void submitFailsWithTheServerDown() throws Exception {
		start();
		// Stopped after start, so only the submission meets the dead server.
		StudioServer.stop();
		assertEquals("Submit failed", shadowOf(submit("Ray")).getMessage());
	}
}
