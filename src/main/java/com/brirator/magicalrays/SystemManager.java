/*
 * Holds app-wide settings and device facts, and drives online leaderboard submission. The
 * constructor reads the version from the package manager and derives locale, package-prefix and
 * device flags and the screen diagonal. It then loads preferences and makes sure a valid user id
 * exists; save must be called to persist changed settings, including a newly generated id.
 * Submission runs in steps: showNameDialog stores the result in the send_ fields and posts a name
 * dialog, whose submit button calls send to build a check code and request URL. connect then
 * performs the GET in the background and reports through send_state and a result dialog.
 */
package com.brirator.magicalrays;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SystemManager
{
	private Context context;
	private MainActivity activity;
	private Handler handler;
	/**
	 * Dialog texts chosen by lang_ja in connect; the CMP set is shown after a successful request
	 * and the ERR set after a failed one.
	 */
	private final static String AV_CMP_TITLE_JA = "おくりました";
	private final static String AV_CMP_MESSAGE_JA = "ランキングをみますか？";
	private final static String AV_CMP_OK_JA = "みる";
	private final static String AV_CMP_NG_JA = "やめる";
	private final static String AV_CMP_TITLE_EN = "Submitted";
	private final static String AV_CMP_MESSAGE_EN = "View Leaderboard?";
	private final static String AV_CMP_OK_EN = "View";
	private final static String AV_CMP_NG_EN = "Cancel";
	private final static String AV_ERR_TITLE_JA = "ワールドランキング";
	private final static String AV_ERR_MESSAGE_JA = "通信エラー";
	private final static String AV_ERR_OK_JA = "とじる";
	private final static String AV_ERR_TITLE_EN = "Leaderboard";
	private final static String AV_ERR_MESSAGE_EN = "Submit failed";
	private final static String AV_ERR_OK_EN = "Close";
	private final static String AV_SND_TITLE_JA = "ワールドランキング";
	private final static String AV_SND_NG_JA = "やめる";
	private final static String AV_SND_OK_JA = "おくる";
	private final static String AV_SND_TITLE_EN = "Leaderboard";
	private final static String AV_SND_NG_EN = "Cancel";
	private final static String AV_SND_OK_EN = "Submit";
	public final String country_code;
	public final String language_code;
	public final boolean lang_ja;
	/**
	 * Set from the package name prefix; they choose which server URLs are built, and with neither
	 * set getWebRankingURL returns an empty string and send makes no request.
	 */
	public final boolean brirator;
	public final boolean danball;
	public final boolean kindle;
	public final boolean amazon = false;
	/**
	 * Screen diagonal in inches from pixels divided by dpi on each axis; 1080 by 1920 pixels at
	 * 432 dpi gives 2.5 and about 4.44 inches, so about 5.1.
	 */
	public final float inch;
	public String uid;
	public int app_num, app_ver;
	public String app_ver_str;
	private int send_v0;
	private int send_v1;
	private int send_v2;
	private int send_v3;
	private int send_stage;
	public String send_name;
	private String show_msg;
	private EditText edtInput;
	/**
	 * 0 while the name dialog is pending, 1 once a request is under way or has succeeded, and -1
	 * after a failed request.
	 */
	public int send_state;
	public boolean mute_se;
	public boolean mute_bgm;
	public int tile;
	public int line;
	public int blur;
	
	public SystemManager(MainActivity activity_, int app_num_){
		activity = activity_;
		context = activity_.getApplicationContext();
		handler = new Handler();
		app_num = app_num_;
		PackageManager pm = context.getPackageManager();
		// If the package lookup fails, app_ver stays 0 and app_ver_str stays null.
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			app_ver = info.versionCode;
			app_ver_str = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		country_code = Locale.getDefault().getCountry();
		language_code = Locale.getDefault().getLanguage();
		// Compares language codes only, so a Japanese locale counts whatever its country.
		lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
		// Matches the product or model string in these three capitalizations only.
		kindle = Build.PRODUCT.indexOf("Kindle")!=-1
				|| Build.PRODUCT.indexOf("kindle")!=-1
				|| Build.PRODUCT.indexOf("KINDLE")!=-1
				|| Build.MODEL.indexOf("Kindle")!=-1
				|| Build.MODEL.indexOf("kindle")!=-1
				|| Build.MODEL.indexOf("KINDLE")!=-1;
		String pkg = context.getPackageName();
		brirator = pkg.indexOf("com.brirator")==0;
		danball = pkg.indexOf("jp.danball")==0;
		DisplayMetrics disp = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(disp); 
		float inch_w = disp.widthPixels/disp.xdpi;		
		float inch_h = disp.heightPixels/disp.ydpi;
		inch = (float)Math.sqrt(inch_w*inch_w + inch_h*inch_h);
		load();
		checkUID();
	}
	private void load(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		uid = sp.getString("uid",null);
		send_name = sp.getString("send_name", "name");
		mute_se = sp.getBoolean("mute_se", false);
		mute_bgm = sp.getBoolean("mute_bgm", false);
		tile = sp.getInt("tile", 2);
		line = sp.getInt("line", 1);
		blur = sp.getInt("blur", 0);
	}
	public void save(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putString("uid", uid);
		e.putString("send_name", send_name);
		e.putBoolean("mute_se", mute_se);
		e.putBoolean("mute_bgm", mute_bgm);
		e.putInt("tile", tile);
		e.putInt("line", line);
		e.putInt("blur", blur);
		// commit writes synchronously and its boolean result is ignored.
		e.commit();
	}
	// regenerates the id when it is missing or holds characters outside UID_ENC; the last character is a checksum
	private void checkUID(){
		byte[] UID_ENC = {
			97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
			111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
			65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
			79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90,
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			45, 95
		};
		// An id is kept when it has exactly 10 characters and each of its first 10 bytes appears
		// among the first 64 table entries; the last character is not recomputed here.
		boolean gen = uid==null || uid.length()!=10;
		if(!gen){
			byte[] uid_check = uid.getBytes();
			for(int i=0; i<10; i++){
				int j=0;
				for( ; j<64 && uid_check[i]!=UID_ENC[j]; j++){}
				if(j>=64){ gen = true; break; }
			}
		}
		if(gen){
			byte[] uid_gen = new byte[10];
			int check = 0;
			SecureRandom random = new SecureRandom();
			// Nine random indices below 62 pick the characters, so only the first 62 entries are
			// ever generated, and their sum mod 62 picks the tenth; indices summing to 130 give
			// entry 6.
			for(int i=0; i<9; i++){
				int r = random.nextInt(62);
				check += r;
				uid_gen[i] = UID_ENC[r];
			}
			uid_gen[9] = UID_ENC[(check%62)];
			// A new id stays in memory only until save is called.
			uid = new String(uid_gen);
		}
	}
	public void web(){
		// Posted to the handler so the activity is started on the handler's thread whatever thread
		// calls web.
		handler.post(new Runnable(){
			@Override
			public void run(){
				Intent intent = null;
				if(brirator){
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						String.format("http://publisher.example/app.php?g=%d&lang=%s&p=%s",
							app_num, 
							lang_ja? "ja" : "en",
							"google"
						)
					));
				}else
				if(danball){
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lang_ja? "http://portal.example/m/" : "http://portal.example/en/m/"));
				}
				activity.startActivity(intent);
			}
		});
	}
	public void showReview(){
		handler.post( new Runnable(){
			@Override
			public void run() {
				String appPackage = activity.getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
				activity.startActivity(intent);
			}
		});
	}
	public String getWebRankingURL(int stage){
		// Stage numbers are offset by 128 in every server request, here and in send.
		stage+=128;
		// Milliseconds shifted right by 10 and masked to 24 bits, so the value changes about once
		// a second; only the first URL carries it.
		int dummy = (int)((System.currentTimeMillis()>>10)&0x00ffffff);
		if(brirator){
			return String.format("http://publisher.example/r/rank%03d.php?g=%d&s=%d&u=%s&l=%d&t=1&n=%d", app_num, app_num, stage, uid, (lang_ja? 1:0), dummy);
		}else
		if(danball){
			// uid, version code and country code are joined into one parameter with no separators.
			return (lang_ja?
				("http://portal.example/m/ranking.php?a="+app_num+"&b="+uid+app_ver+country_code+"&c="+stage+"&d="+0) :
				("http://portal.example/en/m/ranking.php?a="+app_num+"&b="+uid+app_ver+country_code+"&c="+stage+"&d="+0)
			);
		}else return "";
	}
	public void showNameDialog(int stage, int v0, int v1, int v2, int v3, String msg){
		// Stored in fields because the dialog's submit callback, which runs later, reads them
		// through send.
		send_state = 0;
		send_stage = stage;
		send_v0 = v0;
		send_v1 = v1;
		send_v2 = v2;
		send_v3 = v3;
		show_msg = msg;
		handler.post( new Runnable(){
			@Override
			public void run(){
				edtInput = new EditText(context);
				edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
				edtInput.setText(send_name, TextView.BufferType.NORMAL);
				edtInput.setHint(lang_ja? "名前をいれてください" : "Your name here.");
				InputFilter[] _inputFilter = new InputFilter[1];
				// Limits the typed name to 20 characters.
				_inputFilter[0] = new InputFilter.LengthFilter(20);
				edtInput.setFilters(_inputFilter);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(lang_ja? "ワールドランキング" : "Leaderboard");
				alertDialogBuilder.setMessage(show_msg);
				alertDialogBuilder.setView(edtInput);
				alertDialogBuilder.setPositiveButton(lang_ja? "おくる" : "Submit", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							// An empty name is replaced by the text "name" before it is read.
							if(edtInput.getText().toString().equals("")){
								edtInput.setText("name");
							}
							// Commas, percent signs and tabs are replaced before the name is
							// stored, and the bytes are decoded back with the platform default
							// charset.
							send_name = new String(edtInput.getText().toString().getBytes("UTF-8"))
								.replace(',','.')
								.replace('%','/')
								.replace('\t', ' ');
						} catch (UnsupportedEncodingException e) {
						}
						// send_name changes here, but it only persists if save is called later.
						send();
					}
				});
				alertDialogBuilder.setNegativeButton(lang_ja? "やめる" : "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	private void send(){
		int stage = send_stage + 128;
		// Value from 0 to 255 that is added into the check code and also sent as its own
		// parameter.
		int r = (int)(Math.random()*256);
		int c = 0;
		if(brirator){
			// The two branches differ only in the constant 9 or 13; with neither flag set, c
			// starts at 0.
			c = app_num*13 + 9 + stage*11 + send_v0 + send_v1*3 + send_v2*7 + send_v3*8 + r;
		}else
		if(danball){
			c = app_num*13 + 13 + stage*11 + send_v0 + send_v1*3 + send_v2*7 + send_v3*8 + r;
		}
		// mix every submitted value into the check code
		c += (((1 << (c&15))^c)>>2) + app_num;
		// Each step uses the low four bits of c as a shift, XORs that power of two into c, and
		// adds a quarter of the result plus the next value. For c = 20, c&15 is 4, 16^20 is 4, and
		// 4>>2 adds 1. Int arithmetic wraps on overflow.
		c += (((1 << (c&15))^c)>>2) + stage;
		c += (((1 << (c&15))^c)>>2) + send_v0;
		c += (((1 << (c&15))^c)>>2) + send_v1;
		c += (((1 << (c&15))^c)>>2) + send_v2;
		c += (((1 << (c&15))^c)>>2) + send_v3;
		
		String encoded = null;
		
		try {
			// If encoding fails, encoded stays null and the URL carries the text null.
			encoded = URLEncoder.encode(send_name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// With neither flag set, no request is made and send_state stays 0.
		if(brirator)
			connect(
					"http://publisher.example/r/send_week.php?a="+r+"&b="+c+"&c="+uid
					+"&d="+encoded+"&e="+app_num+"&f="+stage
					+"&g="+send_v0+"&h="+send_v1+"&i="+send_v2+"&j="+send_v3
			);
		else
		if(danball)
			connect(
					"http://portal.example/score/mobile_rank2.php?a="+app_num+"&b="+uid+app_ver+country_code+"&c="+encoded
					+"&d="+stage+"&e="+send_v0+"&f="+send_v1+"&g="+send_v2+"&h="+send_v3+"&i="+c+"&j="+r
			);
	}
	private void connect(String url_string){
		// Set before the background task starts, so anyone polling send_state sees 1 while the
		// request is pending.
		send_state = 1;
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				HttpClient httpclient = new DefaultHttpClient();	
				try {                                               
					HttpGet httpget = new HttpGet(params[0]);   
					HttpResponse response = httpclient.execute(httpget);
					// A non-200 status is turned into an exception so it takes the same path as a
					// network error and yields a null result.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}
					result = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
				}
				// Connections are shut down whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
				return result;
			}
			@Override
			protected void onPostExecute(String result){
				// Only a null result counts as failure, so any returned body, even an empty one,
				// counts as success.
				send_state = (result==null)? -1 : 1;
				handler.post( new Runnable(){
					@Override
					public void run() {
						if(send_state==1){
							new AlertDialog.Builder(activity)
								.setTitle(lang_ja? AV_CMP_TITLE_JA : AV_CMP_TITLE_EN)
								.setMessage(lang_ja? AV_CMP_MESSAGE_JA : AV_CMP_MESSAGE_EN)
								.setNegativeButton(lang_ja? AV_CMP_NG_JA : AV_CMP_NG_EN, null)
								.setPositiveButton(lang_ja? AV_CMP_OK_JA : AV_CMP_OK_EN,
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which){
											// Passes the stage as given to showNameDialog, without
											// the 128 offset.
											activity.web_showRanking(send_stage);
										}
									}
								).show();
						}else{
							new AlertDialog.Builder(activity)
								.setTitle(lang_ja? AV_ERR_TITLE_JA : AV_ERR_TITLE_EN)
								.setMessage(lang_ja? AV_ERR_MESSAGE_JA : AV_ERR_MESSAGE_EN)
								.setPositiveButton(
									lang_ja? AV_ERR_OK_JA : AV_ERR_OK_EN
									, null
								).show();
						}
					}
				});
			}
		};
		// The URL is the single task parameter, read back as params[0].
		task.execute(url_string);
	}
}
