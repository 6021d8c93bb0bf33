/*
 * Tests of the quit dialog that onFinish posts to the main looper. Back and Search leave it open,
 * Cancel keeps the activity running, Quit finishes it, and its texts follow the Japanese locale.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuitTest extends GameTestBase {
	/**
	 * onFinish shows the dialog through the main looper, so idle() must run before the latest
	 * dialog is read.
	 */
	private AlertDialog ask() {
		activity.onFinish();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void quitFinishesCancelKeepsAndBackOrSearchLeaveTheDialogOpen() {
		start();
		AlertDialog dialog = ask();
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		// Each key is sent as a full press, down then up, and the dialog must still be showing
		// afterwards.
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH}) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertTrue(dialog.isShowing());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		dialog = ask();
		assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void japaneseTextsUnderAJapaneseLocale() {
		// Locale.setDefault is JVM-wide, so the old default is kept and restored in finally to
		// keep it from leaking into other tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			// Starts only after the locale change so that the dialog's strings resolve in
			// Japanese.
			start();
			AlertDialog dialog = ask();
			assertEquals("終了しますか？", shadowOf(dialog).getTitle());
			assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals("キャンセル", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
