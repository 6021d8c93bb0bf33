/*
 * Rotates banner ads from several ad networks inside a given FrameLayout and shows a fullscreen ad
 * on request, using weights from a settings server. reload downloads a "/"-separated list of
 * entries, each holding a name, a normal weight, a special weight and a number of seconds on
 * screen. If the download fails it falls back to a per-channel cached file and then to a built-in
 * string, and it fills the per-network arrays. Banners advance only when update is called: each
 * call posts update_async to the handler, which steps banner_state, calls banner_new to draw a
 * network by weight and start its request, and calls banner_release to drop the old banner.
 * Network callbacks report back through ad_recieve and ad_error, which set view, refresh and
 * banner_state for the next update to act on.
 */
package com.brirator.magicalrays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// Ad Manager
public class AdManager {

	/**
	 * Position in this array is the network index used as ad_num and as the index into every
	 * per-network array; banner_new has request branches for indexes 0, 1 and 3, plus 99 for the
	 * dummy banner.
	 */
	private final String[] ad_name  = {"admob", "nend", "x", "dgad"};

	// fullscreen
	private final String[] ad_name2 = {"gamefeat2", "x"};

	// position flags: low nibble = vertical, high nibble = horizontal
	public final int AD_TOP         = 0x00;
	public final int AD_BOTTOM      = 0x01;
	
	public final int AD_CENTER      = 0x00;
	public final int AD_LEFT        = 0x10;
	public final int AD_RIGHT       = 0x20;
	
	/**
	 * Combined positions are the OR of one vertical and one horizontal flag, e.g. AD_BOTTOM_RIGHT
	 * 0x21 = AD_BOTTOM 0x01 | AD_RIGHT 0x20; update_async splits them again with the 0x0f and 0xf0
	 * masks.
	 */
	public final int AD_TOP_LEFT    = 0x10;
	public final int AD_TOP_CENTER  = 0x00;
	public final int AD_TOP_RIGHT   = 0x20;
	public final int AD_BOTTOM_LEFT = 0x11;
	public final int AD_BOTTOM_CENTER=0x01;
	public final int AD_BOTTOM_RIGHT= 0x21;

	/**
	 * Derived from ad_name, so the per-network arrays below always match the name list in length.
	 */
	private final int AD_NUM        = ad_name.length;

	// fullscreen
	private final int AD_NUM2       = ad_name2.length;

	/**
	 * ad_setting holds each network's normal weight from the settings, ad_normal the draws left in
	 * the current round, ad_special priority draws taken before any normal ones, and ad_timer the
	 * seconds a banner stays before refresh.
	 */
	private int[] ad_setting        = new int[AD_NUM];
	private int[] ad_special        = new int[AD_NUM];
	private int[] ad_normal         = new int[AD_NUM];
	private int[] ad_timer          = new int[AD_NUM];

	// fullscreen
	private int[] ad_setting2       = new int[AD_NUM2];
	private int[] ad_special2       = new int[AD_NUM2];
	private int[] ad_normal2        = new int[AD_NUM2];

	public Activity activity;
	public Handler handler;
	
	/**
	 * Container that received banners are added to and removed from.
	 */
	private FrameLayout layout;
	private boolean dummy_visible;
	private boolean landscape;
	/**
	 * Child position for the banner in layout; -1 appends it after the existing children.
	 */
	private int     index;

	/**
	 * Set only after settings are parsed with at least one known network; state 0 will not request
	 * a banner before then.
	 */
	private boolean init_completed;
	/**
	 * Time of the last settings download; reload skips the network for one hour after it.
	 */
	private long    setting_date;
	/**
	 * Records whether the current ad_num came from the special pool, so ad_error zeroes the weight
	 * in the pool it was drawn from.
	 */
	private boolean load_special;

	private int app;
	private int ch;
	/**
	 * Banner size class picked in the constructor: 0 for 320x50, 1 for 468x60, 2 for 728x90.
	 */
	private int dev_type;

	// number of ads received since the normal weights were last refilled
	private int ad_recieve;

	/**
	 * Device class sent to the server as the dev query parameter.
	 */
	private int dev;

	/**
	 * Container of the banner received last; it is null until a network reports success and again
	 * after banner_release.
	 */
	private RelativeLayout view;
	private AdView admob;
	private NendAdView nend;
	private DgAd dgad;
	private DummyAd dummy;
	private String lang;

	private int pad_l;
	private int pad_t;
	private int pad_r;
	private int pad_b;

	// banner flag
	public int state;

	// ad position
	public int pos;

	// ad:request refresh
	public boolean refresh;

	/**
	 * Time banner_state last changed; cases 1 and 3 measure their 10-second and 5-second timeouts
	 * from it.
	 */
	private long state_date;
	/**
	 * Time at which the current banner is due for replacement; update_async raises refresh once it
	 * has passed.
	 */
	private long banner_date;
	/**
	 * Value of banner_state seen by the previous update_async, used to detect a change and restart
	 * state_date.
	 */
	private int banner_state_old;

	// banner state
	// -1: init (long sleep)
	//  0: init (show)
	//  1: new ad appear : load
	//  2: new ad appear : loaded
	//  3: show->animation
	//  4: show ad completed : show
	//  5: refresh->animation
	//  6: dummy
	private int banner_state;

	// banner number
	private int ad_num;

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the calling thread and
	 * every later post runs there. Until the first reload finishes, every network has weight 1 and
	 * a 30-second timer.
	 */
	@SuppressWarnings("deprecation")
	public AdManager(
		Activity activity_,
		int app_ ,
		int ch_  ,
		FrameLayout layout_, 
		boolean dummy_visible_,
		boolean landscape_,
		int index_) {

		this.activity = activity_;
		this.handler = new Handler();
		this.layout = layout_;
		this.dummy_visible = dummy_visible_;
		this.landscape = landscape_;
		this.index = index_;

		this.init_completed = false;
		this.setting_date = 0;
		this.load_special = false;

		// application number
		// ad.php
		this.app = app_;

		// channel number
		// ad.php
		this.ch = ch_;

		// Dimension of AdBenner Type
		// 0: 320x 50 BANNER
		// 1: 468x 60 IAB_BANNER
		// 2: 728x 90 IAB_LEADERBOARD
		DisplayMetrics disp = new DisplayMetrics();
		// Example: density 2.0 and width 1080 px; 728*2 = 1456 exceeds 1080, but 468*2 = 936 fits,
		// so dev_type is 1 and dev becomes 3 unless the device reports Kindle.
		activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		int disp_width;
		// When landscape is set, the display height is measured instead of the width.
		if (landscape)
			disp_width  = disp.heightPixels;
		else 
			disp_width  = disp.widthPixels;
		if (728.0f*disp.density <= disp_width)
			this.dev_type = 2;
		else if (468.0f*disp.density <= disp_width)
			this.dev_type = 1;
		else
			this.dev_type = 0;

		// デバイス
		// 2: Android Phone
		// 3: Android Tablet
		// 4: Kindle Fire
		if (Build.PRODUCT.indexOf("Kindle") != -1 ||
		    Build.PRODUCT.indexOf("kindle") != -1 ||
		    Build.PRODUCT.indexOf("KINDLE") != -1 ||
		    Build.MODEL.indexOf("Kindle")   != -1 ||
		    Build.MODEL.indexOf("kindle")   != -1 ||
		    Build.MODEL.indexOf("KINDLE")   != -1)
			this.dev = 4;
		else if (this.dev_type == 1 || this.dev_type == 2)
			this.dev = 3;
		else
			this.dev = 2;

		// Two-letter language code sent to the settings and DgAd servers.
		this.lang = Locale.getDefault().getLanguage();

		this.ad_recieve = 0;

		pad_l = 0;
		pad_t = 0;
		pad_r = 0;
		pad_b = 0;

		this.state = 0;
		this.pos   = 0;
		this.refresh = false;

		this.state_date = 0;
		this.banner_date= 0;
		this.banner_state_old = 0;
		this.banner_state = 0;
		this.ad_num = 0;

		// Defaults used until settings arrive: every banner network is enabled with weight 1 and
		// 30 seconds on screen.
		for (int i = 0 ; i < AD_NUM ; i++) {
			ad_setting[i] = 1;
			ad_special[i] = 0;
			ad_normal[i]  = 0;
			ad_timer[i]   = 30;
		}

		// fullscreen
		for (int i = 0 ; i < AD_NUM2 ; i++) {
			ad_setting2[i] = 1;
			ad_special2[i] = 0;
			ad_normal2[i]  = 0;
		}

		// Starts the first settings fetch; it completes asynchronously, so init_completed stays
		// false for a while after construction.
		reload();
	}
	
	/**
	 * Stored only; the padding is applied the next time a banner is shown in state 2 of
	 * update_async.
	 */
	public void setPadding(int l, int t, int r, int b) {
		pad_l = l;
		pad_t = t;
		pad_r = r;
		pad_b = b;
	}

	public void app_pause() {
	}

	public void app_resume() {
	}

	/**
	 * Refreshes the weights from the server at most once an hour. The fetch runs on an AsyncTask,
	 * and parsing happens in onPostExecute on the thread that started it.
	 */
	public void reload() {
		long now = System.currentTimeMillis();
		// With setting_date still 0 the window check fails and a fetch starts; it also fails if
		// the clock now reads earlier than setting_date.
		if (!(now > setting_date && now < setting_date + 60*60*1000)) {
			String req = String.format(
				"http://adserver.example/ad/ad.php?app=%d&ch=%d&dev=%d&lang=%s",
				app, ch, dev, lang
				);

			// Returns the response body, or null on any exception or non-200 status.
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String result = null;
					HttpClient httpclient = new DefaultHttpClient();

					try {
						HttpGet httpget = new HttpGet(params[0]);
						HttpResponse response = httpclient.execute(httpget);
						int code = response.getStatusLine().getStatusCode();
						// The thrown exception only routes a non-200 status into the catch,
						// leaving result null.
						if (code != HttpStatus.SC_OK) throw new Exception("");
						result = EntityUtils.toString(response.getEntity());
					}

					catch (Exception e) {
					}
					// Runs after both success and failure, closing the client's connections.
					httpclient.getConnectionManager().shutdown();
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// Cache file is per channel, e.g. ch 3 gives ad_setting3.txt in app-private
					// storage.
					final String file = String.format("ad_setting%d.txt", ch);

					boolean loaded = false;

					// loaded is true when the network gave nothing, so a cached or built-in string
					// is never written back and setting_date is left unchanged for the next reload
					// to retry.
					if (result == null) loaded = true;

					// ad_setting.txt
					if (result == null && activity.getFileStreamPath(file).exists()) {
						try {
							FileInputStream fileInputStream = activity.openFileInput(file);
							// Reads the whole file in one call, sized by available().
							byte[] buf = new byte[fileInputStream.available()];
							fileInputStream.read(buf);
							fileInputStream.close();
							result = new String(buf);
						}
						catch (FileNotFoundException e) {
						}
						catch (IOException e) {
						}
					}

					// default
					if (result == null) {
						// Built-in list used only when neither the network nor the cache produced
						// a string.
						result =
						"admob,1,0,35" + "/" +
						"nend,1,0,35"  + "/" +
						"appc,1,0,35"  + "/" +
						"gamefeat2,1,0,0" + "/" +
						"appc2,1,0,0";
					}

					// Entries are separated by "/" and fields by ","; e.g. "nend,1,0,35" gives
					// normal weight 1, special weight 0 and 35 seconds.
					String[] list = result.split("/");

					// init
					for (int i = 0 ; i < AD_NUM ; i++) {
						// Networks missing from the string end up with weight 0 and timer 0;
						// ad_normal is not cleared here, so it keeps its old value for unmentioned
						// networks.
						ad_setting[i] = 0;
						ad_special[i] = 0;
						ad_timer[i]   = 0;
					}

					// fullscreen
					for (int i = 0 ; i < AD_NUM2 ; i++) {
						ad_setting2[i] = 0;
						ad_special2[i] = 0;
					}

					boolean check = false;

					for (String str : list) {
						String[] param = str.split(",");
						// Entries with fewer than four fields are skipped, and names not in
						// ad_name fill nothing; a non-numeric field makes parseInt throw.
						if (param.length >= 4) {
							for (int i = 0 ; i < AD_NUM ; i++) {
								if (param[0].equals(ad_name[i])) {
									ad_setting[i] = Integer.parseInt(param[1]);
									ad_normal[i]  = ad_setting[i];
									ad_special[i] = Integer.parseInt(param[2]);
									ad_timer[i]   = Integer.parseInt(param[3]);
									check = true;
								}
							}

							// fullscreen
							ad_normal2[0] = ad_setting2[0] = 1;
							// Every accepted entry resets fullscreen slot 0 to weight 1 with no
							// special draws.
							ad_special2[0] = 0;
						}
					}

					Log.d("", "check:" + check + " loaded:" + loaded + " " + result);

					// check is true only when at least one entry matched a banner network name.
					if (check) {
						if (!loaded) {
							try {
								FileOutputStream fileOutputStream = activity.openFileOutput(file, Context.MODE_PRIVATE);
								fileOutputStream.write(result.getBytes("UTF-8"));
								fileOutputStream.close();
							}
							catch (FileNotFoundException e) {
							}
							catch (IOException e) {
							}
							// Stamped only after a successful download, starting the one-hour
							// window.
							setting_date = System.currentTimeMillis();
						}
						init_completed = true;
					}
					else {
						// Reruns the parse with null so that the cached file, and then the
						// built-in string, are tried instead.
						onPostExecute(null);
					}
				}
			};
			task.execute(req);
		}
	}

	/**
	 * Posts to the handler so the selection and the SDK call run on the handler's thread.
	 */
	public void show_fullscreen() {
		this.handler.post(new Runnable() {
			public void run() {
				show_fullscreen_async();
			}
		});
	}

	/**
	 * Draws a fullscreen slot by the same weighted scheme as banner_new, without the dummy
	 * fallback.
	 */
	public void show_fullscreen_async() {
		int sel = -1;

		// special
		int special_count = 0;
		for (int i = 0 ; i < AD_NUM2 ; i++) {
			if (ad_special2[i] > 0) special_count += ad_special2[i];
		}

		// normal
		int normal_count = 0;
		for (int i = 0 ; i < AD_NUM2 ; i++) {
			if (ad_normal2[i] > 0) normal_count += ad_normal2[i];
		}

		if (normal_count <= 0) {
			for (int i = 0 ; i < AD_NUM2 ; i++) {
				// When no normal draws remain, every slot is refilled from ad_setting2 and the
				// total is recounted.
				normal_count += ad_normal2[i] = ad_setting2[i];
			}
		}

		int count_ = 0;
		if (special_count > 0) {
			// r_ lies in [0, special_count); the slot whose running sum first exceeds r_ wins, so
			// each slot is chosen in proportion to its weight.
			int r_ = (int)(Math.random()*special_count);
			for (int i = 0 ; i < AD_NUM2 ; i++) {
				if (r_ < (count_ += ad_special2[i])) {
					sel = i;
					ad_special2[i] --;
					break;
				}
			}
		}
		else {
			int r_ = (int)(Math.random()*normal_count);
			for (int i = 0 ; i < AD_NUM2 ; i++) {
				if (r_ < (count_ += ad_normal2[i])) {
					sel = i;
					ad_normal2[i] --;
					break;
				}
			}
		}

		// If the weights sum to zero, no slot wins and a uniformly random slot is used.
		if (sel < 0 || sel >= AD_NUM2) {
			sel = (int)(Math.random()*AD_NUM2);
		}

		// Both branches call GameFeatAppController.show.
		switch (sel) {
		case 0:
			GameFeatAppController.show(this.activity);
			break;
		default:
			GameFeatAppController.show(this.activity);
			break;
		}
	}

	/**
	 * Callback from DgAd: recieveOk receives the loaded image view, and recieveError reports any
	 * failed step.
	 */
	private interface AdDelegate {
		void recieveOk(ImageView view);
		void recieveError();
	}

	/**
	 * Called on success by every network. It counts the receipt for banner_new's dummy rule,
	 * stores the banner container and clears refresh. A banner arriving in states 0 to 2 moves the
	 * machine to 2; in a later state only view is replaced.
	 */
	private void ad_recieve(RelativeLayout view_) {
		this.ad_recieve++;
		this.view = view_;
		this.refresh = false;
		if (this.banner_state == 0 ||
		    this.banner_state == 1 ||
		    this.banner_state == 2) {
			this.banner_state = 2;
			Log.d("Ad", "banner_state:" + this.banner_state);
		}
	}

	/**
	 * A failure while a banner is on screen only asks for a refresh. With no banner, the failing
	 * network's weight in the pool it was drawn from is zeroed, so it is not drawn again until the
	 * pool is refilled, and the machine returns to 0.
	 */
	private void ad_error() {
		if (this.view != null) {
			this.refresh = true;
		}
		else {
			if (this.load_special) ad_special[this.ad_num] = 0;
			else                   ad_normal[this.ad_num] = 0;
			this.banner_state = 0; 
			Log.d("Ad", "banner_state:" + this.banner_state);
		}
	}

	/**
	 * Picks the next banner network and starts its request; the result arrives later through
	 * ad_recieve or ad_error. It creates views, so it must run on the UI thread, as it does from
	 * update_async.
	 */
	public void banner_new() {
		boolean dummy_ad = false;

		// special
		int special_count = 0;
		for (int i = 0 ; i < AD_NUM ; i++) {
			if (ad_special[i] > 0) special_count += ad_special[i];
		}

		// normal
		int normal_count = 0;
		for (int i = 0 ; i < AD_NUM ; i++) {
			if (ad_normal[i] > 0) normal_count += ad_normal[i];
		}

		if (normal_count <= 0) {
			for (int i = 0 ; i < AD_NUM ; i++) {
				normal_count += ad_normal[i] = ad_setting[i];
			}
			// If a whole round of normal draws passed with no ad received, the dummy banner is
			// used before the refilled round starts.
			if (this.ad_recieve <= 0) dummy_ad = true;
			this.ad_recieve = 0;
		}

		this.load_special = false;
		if (dummy_ad) {
			// 99 selects the dummy branch below, shown for 10 seconds.
			this.ad_num = 99;
			this.banner_date = System.currentTimeMillis() + 1000*10;
		}
		else {
			int count_ = 0;
			if (special_count > 0) {
				// Example: ad_normal {2,1,0,1} gives normal_count 4; with r_ = 2 the running sums
				// are 2 and then 3, and 2 < 3 picks index 1, whose count drops to 0.
				int r_ = (int)(Math.random()*special_count);
				for (int i = 0 ; i < AD_NUM ; i++) {
					if (r_ < (count_ += ad_special[i])) {
						this.ad_num = i;
						Log.d("Ad", String.format("special:%d (%d %d %d %d)",
							ad_num,
							ad_special[0], ad_special[1], ad_special[2], ad_special[3]));
						ad_special[i] --;
						this.load_special = true;
						break;
					}
				}
			}
			else {
				int r_ = (int)(Math.random()*normal_count);
				for (int i = 0 ; i < AD_NUM ; i++) {
					if (r_ < (count_ += ad_normal[i])) {
						this.ad_num = i;
						Log.d("Ad", String.format("normal:%d (%d %d %d %d)",
							ad_num,
							ad_normal[0], ad_normal[1], ad_normal[2], ad_normal[3]));
						ad_normal[i] --;
						break;
					}
				}
			}
			// Display time comes from the chosen network's timer, e.g. 35 gives 35 000 ms.
			this.banner_date = System.currentTimeMillis() + ad_timer[this.ad_num]*1000;
		}

		// Index 2 has no branch here, so drawing it starts no request and the machine waits in
		// state 1 for its 10-second timeout.
		switch (this.ad_num) {
		case 0:
			{
				// admob
				AdSize size = AdSize.BANNER;
				// Maps dev_type to the AdMob size: 1 gives IAB_BANNER, 2 gives IAB_LEADERBOARD,
				// and anything else keeps BANNER.
				switch (dev_type) {
				case 1:
					size = AdSize.IAB_BANNER;
					break;
				case 2:
					size = AdSize.IAB_LEADERBOARD;
					break;
				default:
					break;
				}
				ApplicationInfo appliInfo = null;
				try {
					appliInfo = activity.getPackageManager().getApplicationInfo(
						activity.getPackageName(),
						PackageManager.GET_META_DATA );
				} catch (PackageManager.NameNotFoundException e1) {
				}
				// Ad unit ids are read from the manifest meta-data keys admob_phone and
				// admob_tablet.
				String ADMOB_PHONE =
					appliInfo.metaData.getString("admob_phone");
				String ADMOB_TABLET =
					appliInfo.metaData.getString("admob_tablet");
				// Tablet-sized displays (dev_type 1 or 2) use the tablet id.
				admob = new AdView(activity,
							   size,
							   dev_type==1 || dev_type==2 ? ADMOB_TABLET : ADMOB_PHONE);
				admob.setAdListener(new AdListener() {
					@Override
					public void onDismissScreen(Ad arg0) {
					}
					@Override
					public void onLeaveApplication(Ad arg0) {
					}
					@Override
					public void onPresentScreen(Ad arg0) {
					}
					@Override
					public void onReceiveAd(Ad arg0) {
						// AdView is itself the container passed on as the banner view.
						ad_recieve(admob);
					}
					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
						ad_error();
					}
				});
				admob.loadAd(new AdRequest());
				Log.d("Ad", "++ admob");
			}
			break;
		case 1:
			{
				// nend
				ApplicationInfo appliInfo = null;
				try {
					appliInfo = activity.getPackageManager().getApplicationInfo(
						activity.getPackageName(),
						PackageManager.GET_META_DATA );
				} catch (PackageManager.NameNotFoundException e1) {
				}
				// Spot id and key come from the nend_spot and nend_key meta-data entries.
				int NEND_SPOT =
					appliInfo.metaData.getInt("nend_spot");
				String NEND_KEY =
					appliInfo.metaData.getString("nend_key");
				nend = new NendAdView(activity.getApplicationContext(),
								  NEND_SPOT,
								  NEND_KEY);
				nend.setListener(new NendAdListener() {
					@Override
					public void onClick(NendAdView arg0) {
					}
					@Override
					public void onDismissScreen(NendAdView arg0) {
					}
					@Override
					public void onFailedToReceiveAd(NendAdView arg0) {
						ad_error();
					}
					@Override
					public void onReceiveAd(NendAdView arg0) {
						ad_recieve(nend);
					}
				});
				nend.loadAd();
				Log.d("Ad", "++ nend");
			}
			break;
		case 3:
			{
				// DgAd
        			final String req = String.format(
					"http://adserver.example/ad/dg.php?app=%d&ch=%d&dev=%d&lang=%s",
					app, ch, dev, lang
					);
				// DgAd starts its own download in the constructor; dgad must be assigned before
				// those tasks finish, since they compare it against themselves.
				dgad = new DgAd(activity, req,
					new AdDelegate() {
						// The image is wrapped in a RelativeLayout so that ad_recieve receives the
						// same container type as the other networks.
						public void recieveOk(ImageView view) {
							RelativeLayout layout_= new RelativeLayout(activity.getApplicationContext());
							layout_.addView(view);
							ad_recieve(layout_);
						}
						public void recieveError() {
							ad_error();
						}
					});
				Log.d("Ad", "++ DgAd");
			}
			break;
		case 99:
			{
				// DummyAd
				if (dummy_visible) {
					// The dummy image comes from the asset dummy.png and is reported as received
					// at once, without any network request.
					dummy = new DummyAd(activity, "dummy.png");
					RelativeLayout layout_= new RelativeLayout(activity.getApplicationContext());
					layout_.addView(dummy);
					ad_recieve(layout_);
				}
				else {
					// When dummy_visible is false nothing is shown; state 6 waits for the next
					// refresh.
					this.banner_state = 6;
					this.refresh = false;
				}
				// Reset so the next empty round can again fall back to the dummy banner.
				this.ad_recieve = 0;
				Log.d("Ad", "++ DummyAd");
			}
			break;
		}
	}

	/**
	 * Detaches the shown banner and drops every network object, so the next banner_new starts
	 * fresh. Clearing dgad also makes any DgAd download still in flight discard its result.
	 */
	public void banner_release() {
		if (view != null) {
			// Only a view already attached to a parent is removed from layout.
			if (view.getParent() != null) layout.removeView(view);
			view  = null;
		}
		if (admob  != null) {
			admob.destroy();
			admob = null;
			Log.d("Ad", "-- admob");
		}
		if (nend   != null) {
			// Unhooks the listener so a late nend callback no longer reaches ad_recieve or
			// ad_error.
			nend.setListener(null);
			nend  = null;
			Log.d("Ad", "-- nend");
		}
		if (dgad   != null) {
			dgad  = null;
			Log.d("Ad", "-- DgAd");
		}
		if (dummy  != null) {
			dummy = null;
			Log.d("Ad", "-- dummy");
		}
	}

	/**
	 * Safe to call from any thread; the work runs later on the handler's thread.
	 */
	public void update() {
		handler.post(new Runnable() {
			public void run() {
				update_async();
			}
		});
	}
	
	/**
	 * One step of the banner state machine. It raises refresh when banner_date has passed or lies
	 * more than ten minutes ahead, as after the clock is set back, then acts on banner_state.
	 */
	private void update_async() {
		long now = System.currentTimeMillis();

		// Restarting state_date on every change is what times the 10-second and 5-second waits
		// from entry into a state.
		if (banner_state != banner_state_old) {
			this.state_date = now;
			Log.d("Ad", "banner_state:" + this.banner_state);
		}

		this.banner_state_old = banner_state;

		// Refresh広告
		if (now > banner_date || banner_date > now + 10*60*1000) this.refresh = true;

		switch (this.banner_state) {
		// -1 holds the banner back until the caller shows it (state 1) and banner_date has passed.
		case -1:
			// バナーをなかなか出さない(起動時)
			if (state == 1 && now > this.banner_date) this.banner_state = 0;
			break;
		// Requests a new banner once the caller shows it and the settings are ready.
		case 0:
			// バナーをシーン表示にあわせて出す(シーン初回)
			if (state == 1 && this.init_completed) {
				banner_release();
				this.banner_state = 1;
				banner_new();
			}
			break;
		// After 10 seconds with no answer the request is dropped: release empties view, so
		// ad_error zeroes that network's weight and returns to 0.
		case 1:
			// 広告の受信を待つ
			if (now > this.state_date + 10000) {
				// 10秒で変えられる
				banner_release();
				ad_error();
				if (this.refresh) this.banner_state = 0;
			}
			break;
		// A banner is ready, or a request is still pending. Refresh, or the caller showing with no
		// banner yet, discards it and starts over from 0.
		case 2:
			// 広告受信中
			if (this.refresh || (state == 1 && this.view == null)) {
				// 広告受信完了前に次へ
				banner_release();
				this.banner_state = 0;
			}
			else if (state == 1 && this.view != null) {
				view.setPadding(pad_l, pad_t, pad_r, pad_b);
				// Example: pos 0x21 has low nibble 1, giving BOTTOM, and high nibble 0x20, which
				// is neither CENTER nor LEFT, giving RIGHT.
				int layout_pos = (pos & 0x0f) == AD_TOP ? Gravity.TOP : Gravity.BOTTOM;
				layout_pos |= (pos & 0xf0) != AD_CENTER ? ((pos & 0xf0) == AD_LEFT ? Gravity.LEFT:Gravity.RIGHT):Gravity.CENTER_HORIZONTAL;
				// A banner that is already attached only gets new layout params, so a banner
				// hidden in state 5 can be shown again in place.
				if (view.getParent() == null)
					layout.addView(view, index == -1 ? layout.getChildCount():index, 
						new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						layout_pos));
				else 
					view.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						layout_pos));
				view.setVisibility(View.VISIBLE);
				// State 3 lasts for the half-second fade-in; the animation end moves it to 4.
				this.banner_state = 3;
				AlphaAnimation anime = new AlphaAnimation(0f, 1f);
				anime.setDuration(500);
				anime.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation anime) {
					}
					public void onAnimationRepeat(Animation anime) {
					}
					public void onAnimationEnd(Animation anime) {
						banner_state = 4;
					}
				});
				view.startAnimation(anime);
			}
			break;
		// If the fade never ends, after 5 seconds ad_error raises refresh (view is still set),
		// release drops the banner, and state 2 then restarts from 0.
		case 3:
			if (now > this.state_date + 5000) {
				// 5秒で変えられる
				ad_error();
				banner_release();
				if (refresh) banner_state = 2;
			}
			break;
		// A shown banner stays until the caller hides it (state 0) or its time runs out.
		case 4:
			if (state == 0 || this.refresh) {
				// state=0...ポーズもしくは他シーン
				// refresh=true...広告変更
				this.banner_state = 5;
			}
			break;
		// Hides the banner, and state 2 decides whether to show it again or replace it.
		case 5:
			if (view != null) view.setVisibility(View.GONE);
			this.banner_state = 2;
			break;
		// The hidden dummy waits for refresh, then goes through state 2, which releases it and
		// starts over.
		case 6:
			if (this.refresh) this.banner_state = 2;
			break;
		}
	}
	
	/**
	 * Fallback banner built from a bundled asset; clicking it opens a page whose path depends on
	 * whether the device language is Japanese.
	 */
	private final class DummyAd extends ImageView {
		private Activity act;
		public DummyAd(Activity act_, String file) {
			super(act_.getApplicationContext());
			this.act = act_;
			Bitmap bitmap = null;
			// If the asset cannot be read, the view stays empty, with no image, size or listeners.
			try {InputStream is = getResources().getAssets().open(file); bitmap = BitmapFactory.decodeStream(is); is.close();}
			catch (IOException e) {return;}
			this.setImageBitmap(bitmap);
			DisplayMetrics disp = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(disp);
			// Scales to full screen width while keeping the aspect ratio, e.g. a 640x100 image on
			// a 1080 px screen gets ratio 0.15625 and a height of 168 px.
			float ratio = (float)bitmap.getHeight()/bitmap.getWidth();
			int ad_width = disp.widthPixels;
			int ad_height = (int)(ad_width*ratio);
			this.setLayoutParams(new FrameLayout.LayoutParams(ad_width, ad_height));
        		// Greys the image while pressed and clears the tint on release, cancel or outside
        		// touch.
        		this.setOnTouchListener(new OnTouchListener() {
       			@Override
       			public boolean onTouch(View v, MotionEvent event) {
       				switch(event.getAction()) {
       				case MotionEvent.ACTION_DOWN:
       					((ImageView)v).setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
       					break;
       				case MotionEvent.ACTION_UP:
       				case MotionEvent.ACTION_CANCEL:
       				case MotionEvent.ACTION_OUTSIDE:
       					((ImageView)v).clearColorFilter();
       					break;
       				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
       			}
        		});
       		this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean lang_ja=(Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()));
					Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(lang_ja ? "http://adserver.example/app.php":"http://adserver.example/en/app.php"));
					act.startActivity(bi);
				}
       		});
		}
	}
	
	/**
	 * Banner from the ad server: it fetches a "image-url,link-url" text, then the image bytes, and
	 * reports through the delegate. Every failure path calls recieveError.
	 */
	private final class DgAd extends ImageView {
        	private Activity act;
        	private String url_png;
        	private String url_link;
        	private ImageView self;
        	private AdDelegate delegate;
		public DgAd(Activity act_, String url_, AdDelegate delegate_) {
			super(act_.getApplicationContext());
			this.act = act_;
			// Inside the anonymous tasks this refers to the task, so self keeps the view itself
			// for the guard checks and for recieveOk.
			this.self = this;
			this.delegate = delegate_;
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String result = null;
					HttpClient httpclient = new DefaultHttpClient();
					try {
						HttpGet httpget = new HttpGet(params[0]);
						HttpResponse response = httpclient.execute(httpget);
						int code = response.getStatusLine().getStatusCode();
						if (code != HttpStatus.SC_OK) throw new Exception("");
						result = EntityUtils.toString(response.getEntity());
					}
					catch (Exception e) {
					}
					httpclient.getConnectionManager().shutdown();
					return result;
				}
				@Override
				protected void onPostExecute(String result) {
					// A banner that was released while it loaded is no longer wanted.
					if (dgad != self) return;
					if (result == null)
						delegate.recieveError();
					else {
						// Only the first two comma-separated fields are used.
						final String[] array = result.split(",");
						if (array.length < 2) 
							delegate.recieveError();
						else {
							int url0 = array[0].indexOf("http");
							int url1 = array[1].indexOf("http");
							int url1a= array[1].indexOf("amzn");
							int url1b= array[1].indexOf("market");
							if (url0 != 0 || (url1 != 0 && url1a != 0 && url1b != 0))
								delegate.recieveError();
							else {
								url_png = array[0];
								url_link= array[1];
								// Second download: the image bytes, fetched the same way as the
								// text, with null on any error or non-200 status.
								AsyncTask<String, Void, byte[]> task = new AsyncTask<String, Void, byte[]>() {
									@Override
									protected byte[] doInBackground(String... params) {
										byte[] result = null;
										HttpClient httpclient = new DefaultHttpClient();
										try {
											HttpGet httpget = new HttpGet(params[0]);
											HttpResponse response = httpclient.execute(httpget);
											int code = response.getStatusLine().getStatusCode();
											if (code != HttpStatus.SC_OK) throw new Exception("");
											result = EntityUtils.toByteArray(response.getEntity());
										}
										catch (Exception e) {
										}
										httpclient.getConnectionManager().shutdown();
										return result;
									}
									@Override
									protected void onPostExecute(byte[] result) {
										// Checked again because the banner may have been released
										// or replaced while the image was downloading.
										if (dgad != self) return;
										if (result == null)
											delegate.recieveError();
										else {
											// decodeByteArray returns null for data it cannot
											// decode, which is reported as an error.
											Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
											if (bitmap == null)
												delegate.recieveError();
											else {
												self.setImageBitmap(bitmap);
												DisplayMetrics disp = new DisplayMetrics();
												act.getWindowManager().getDefaultDisplay().getMetrics(disp);
												// Same full-width sizing as DummyAd.
												float ratio = (float)bitmap.getHeight()/bitmap.getWidth();
												int ad_width = disp.widthPixels;
												int ad_height = (int)(ad_width*ratio);
												self.setLayoutParams(new FrameLayout.LayoutParams(ad_width, ad_height));
								        			self.setOnTouchListener(new OnTouchListener() {
								        			@Override
								        			public boolean onTouch(View v, MotionEvent event) {
								        				switch(event.getAction()) {
								        				case MotionEvent.ACTION_DOWN:
								        					((ImageView)v).setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
								        					break;
								        				case MotionEvent.ACTION_UP:
								        				case MotionEvent.ACTION_CANCEL:
								        				case MotionEvent.ACTION_OUTSIDE:
								        					((ImageView)v).clearColorFilter();
								        					break;
								        				}
											return false;
								        			}
			        						});
				        					self.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_link)));
												}
				        						});
			        						// Reported only after the image, size and listeners
			        						// are set, so ad_recieve gets a fully built view.
			        						delegate.recieveOk(self);
											}
										}
									}
								};
								task.execute(url_png);
							}
						}
					}
				}
			};
			// Starts the chain; it runs after the constructor returns.
			task.execute(url_);
		}
	}
}
