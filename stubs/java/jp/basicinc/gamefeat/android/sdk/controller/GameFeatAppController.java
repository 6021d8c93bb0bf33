// Stand-in for the GameFeat SDK, which is not part of this project. show puts a plain placeholder
// over the game, a purple screen that reads "gamefeat", until its Close button is pressed.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GameFeatAppController {
	public static void show(Activity activity) {
		final FrameLayout screen = new FrameLayout(activity);
		screen.setBackgroundColor(0xFF4A2C7A);
		TextView text = new TextView(activity);
		text.setText("gamefeat");
		text.setTextColor(Color.WHITE);
		screen.addView(text, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup)screen.getParent()).removeView(screen);
			}
		});
		screen.addView(close, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
		activity.addContentView(screen, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
