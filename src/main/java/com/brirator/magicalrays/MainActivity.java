/*
 * Hosts a native OpenGL game: onCreate reads sizes and sensor options from manifest metadata,
 * sizes a GLSurfaceView to the display, and the renderer callbacks forward to native methods. Key,
 * touch and accelerometer input are mapped to game coordinates and passed to native handlers. The
 * public methods provide ads, a ranking web page, sharing, asset and file loading, HTTP, text
 * rendering, music and sound effects. The task_run flag gates frame stepping: it is cleared on
 * pause and while the ranking page is shown, and set again on resume or when the page closes.
 * onLayout and onResume dereference ad, so ad_init must have run by then.
 */
package com.brirator.magicalrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity implements GLSurfaceView.Renderer 
{ 
	// lib
    private native void ndkInit(); 
    private native void ndkPause(SystemManager sys, RankingManager rnk); 
    private native void ndkOnSurfaceCreated(int gl_width, int gl_height, float lib_scale, SystemManager sys, RankingManager rnk);
    private native void ndkOnSurfaceChanged(int gl_width, int gl_height, int gl_fbuf_width, int gl_fbuf_height, float lib_scale);
    private native void ndkOnDrawFrame(SystemManager sys, RankingManager rnk, int frames);
    private native void ndkKeyEvent(int minor, int major, int key_code);
    private native void ndkTouchEvent(int minor, int id, float x, float y);
    private native void ndkAcceleEvent(long event_time, float ax, float ay, float az);
    static {
        // Loading the library in a static initializer binds the native methods before any instance
        // code runs.
        System.loadLibrary("NdkGLRenderer");
    }
    
    // common
    private FrameLayout layout;
	private Handler handler;
    private GLSurfaceView mGLView;
	/**
	 * gl_width and gl_height are the logical game resolution computed in onCreate, which
	 * onTouchEvent maps touches into.
	 */
	private int gl_width;
	private int gl_height;
    /**
     * Size of the GL surface buffer: either the display size or the game size times lib_scale.
     */
    private int gl_fbuf_w;
    private int gl_fbuf_h;
	/**
	 * Scale from the surface buffer to the on-screen view; both axes end up equal so the aspect
	 * ratio is kept.
	 */
	private float gl_disp_sx;
	private float gl_disp_sy;
	/**
	 * View rectangle recorded in onLayout, used to turn touch positions into game coordinates.
	 */
	private int gl_disp_ox;
	private int gl_disp_oy;
	private int gl_disp_w;
	private int gl_disp_h;
	/**
	 * Surface buffer is twice the game size when gl_fbuf_device is off, and the same factor is
	 * passed to native code.
	 */
	private final float lib_scale=2.0f;
	private int disp_w;
	private int disp_h;
	/**
	 * Set from the manifest minimum sizes, then used to choose orientation and to swap display
	 * metrics.
	 */
	private boolean disp_landscape;
    public RankingManager rnk;
    public SystemManager sys;
    public AdManager ad;
    /**
     * When false, onDrawFrame always asks native code for a single step per frame.
     */
    private boolean gl_frameskip=true;
    private boolean task_run=false;
    
    // sensor
    private SensorManager sensorManager=null;
    /**
     * Only accelerometer events reach native code; the listener is active between accele_start and
     * accele_stop.
     */
    private final SensorEventListener acceleEventListener=new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
                ndkAcceleEvent(
                        event.timestamp,
                		event.values[0],
                		event.values[1],
                		event.values[2]
                );
            }
        }
    };
    
    // web
	private LinearLayout web_layout;
	private String web_url;
    
	// lifecycle
    long lib_draw0=0;
    long lib_draw1=0;
    long lib_draw2=0;
    int lib_draw_dt=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// system
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestWindowFeature must come before setContentView, which is called at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// manifeast config
        ApplicationInfo appInfo = null;
        try {
            appInfo=activity.getPackageManager().getApplicationInfo(
            	activity.getPackageName(),PackageManager.GET_META_DATA
            );
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }
        // Missing integer keys read as 0; the boolean reads fall back to the given defaults.
        int gl_width_min=appInfo.metaData.getInt("gl_width_min");
        int gl_width_max=appInfo.metaData.getInt("gl_width_max");
        int gl_height_min=appInfo.metaData.getInt("gl_height_min");
        int gl_height_max=appInfo.metaData.getInt("gl_height_max");
        gl_frameskip=appInfo.metaData.getBoolean("gl_frameskip",true);
        boolean gl_fbuf_device=appInfo.metaData.getBoolean("gl_fbuf_device", false);
        boolean orientation_sensor=appInfo.metaData.getBoolean("orientation_sensor",true);
        boolean sensor_accele=appInfo.metaData.getBoolean("sensor_accele",false);
        boolean gl_depth=appInfo.metaData.getBoolean("gl_depth",false);
        
		// screen & window
        disp_landscape=(gl_width_min>gl_height_min);
        // On API 9 and later with orientation_sensor set, the screen may flip between the two
        // landscape (or portrait) sides; otherwise it is fixed.
        int screen_mode= ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) && orientation_sensor) ?
        	disp_landscape ?
        		ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        		ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        	disp_landscape ?
        		ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ;
		setRequestedOrientation(screen_mode);
		
		// sensor
		if (sensor_accele) {
			sensorManager=((SensorManager)getSystemService(SENSOR_SERVICE));
			// With no accelerometer, sensorManager stays null, which turns accele_start and
			// accele_stop into no-ops.
			if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size()<=0){
				sensorManager=null;
			}
		}
		
		// ndk: initialize
		handler=new Handler();
		{
			// disp & buf size
	        DisplayMetrics disp=new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(disp);
	        disp_w=disp.widthPixels;
	        disp_h=disp.heightPixels;
	        // Metrics follow the current orientation, so they are swapped to match the requested
	        // one, e.g. 1080x1920 becomes disp_w 1920, disp_h 1080 in landscape mode.
	        if ((disp_landscape && (disp.widthPixels<disp.heightPixels))||(!disp_landscape && (disp.widthPixels>disp.heightPixels))){
	        	disp_w=disp.heightPixels;
	        	disp_h=disp.widthPixels;
	        }
	        
			// layout
			layout=new FrameLayout(this);
			
			// android setting
			ndkInit();

			// convert
			if (gl_fbuf_device){
				// frame buffer size == device resolution(need device setting)
		        if (disp_landscape){
		        	// The short side keeps the minimum size and the long side follows the display
		        	// ratio: landscape, gl_height_min 320, display 1920x1080 gives gl_width 568.
		        	gl_height=gl_height_min;
		        	gl_width=(int)((float)(disp_w)/disp_h*gl_height);
		        }
		        else{
					gl_width=gl_width_min;
		        	gl_height=(int)((float)(disp_h)/disp_w*gl_width);
		        }
				gl_fbuf_w=disp_w;
				gl_fbuf_h=disp_h;
				gl_disp_sy=1.0f;
				gl_disp_sx=1.0f;
			}
			else{
	            // fit gl size to device aspect ratio, then scale frame buffer to the display
	        	float ratio_gl=(float)(gl_width_max)/gl_height_max;
	        	float ratio_dev=(float)(disp_w)/disp_h;
	        	// Example: max 480x320 (ratio 1.5) on 1920x1080 (ratio 1.78) takes the else
	        	// branch: gl_width 480, gl_height 270 rounded down to 264, buffer 960x528, sx 2.0,
	        	// sy about 2.05, so both become 2.0 and the view is 1920x1056.
	        	if (ratio_dev<ratio_gl){
	        		gl_height=gl_height_max;
	        		gl_width=(int)(gl_height*ratio_dev);
	        		// Masking with 0xFFF8 rounds down to a multiple of 8 for values below 65536.
	        		gl_width&=0xFFF8;
	        		if (gl_width<gl_width_min){
	        			gl_width=gl_width_min;
	        		}
	        	}
	        	else{
	        		gl_width=gl_width_max;
	        		gl_height=(int)(gl_width/ratio_dev);
	        		gl_height&=0xFFF8;
	        		if (gl_height<gl_height_min){
	        			gl_height=gl_height_min;
	        		}
	        	}
	        	gl_fbuf_w=(int)(gl_width*lib_scale);
	        	gl_fbuf_h=(int)(gl_height*lib_scale);
	        	gl_disp_sx=(float)(disp_w)/gl_fbuf_w;
	        	gl_disp_sy=(float)(disp_h)/gl_fbuf_h;
	        	// Using the smaller scale for both axes keeps the view inside the display; the
	        	// centered gravity leaves equal bars on the other axis.
	        	if (gl_disp_sx<gl_disp_sy){
		            gl_disp_sy=gl_disp_sx;
				}
	        	else if (gl_disp_sx>gl_disp_sy) {
	        		gl_disp_sx=gl_disp_sy;
				}
			}
			
			// layout: gl-view
			mGLView=new GLSurfaceView(this){
				// Runs on every layout pass, so the touch mapping and ad padding always follow the
				// view's current position and size.
				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					super.onLayout(changed, l, t, r, b);
					gl_disp_ox=l;
					gl_disp_oy=t;
					gl_disp_w=r-l;
					gl_disp_h=b-t;
	                ad.setPadding(l,t,l,t);
				}
		    };
		    // Requests a depth buffer only when the manifest sets gl_depth.
		    mGLView.setEGLConfigChooser(gl_depth);
		    // The surface renders at the buffer size and the system scales it to the view size set
		    // below.
		    mGLView.getHolder().setFixedSize(gl_fbuf_w,gl_fbuf_h);
			mGLView.setRenderer(this);
			layout.addView(mGLView, new FrameLayout.LayoutParams(
				(int)(gl_fbuf_w*gl_disp_sx),
				(int)(gl_fbuf_h*gl_disp_sy),
				Gravity.CENTER
			));
			setContentView(layout);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView has to be told of activity resume and pause so it can resume and pause its
		// render thread.
		mGLView.onResume();
        ad.refresh=true;
        // Resetting timing stops the first frame after a pause from counting the paused interval
        // as overshoot.
        lib_draw2=lib_draw1=lib_draw0=0;
        lib_draw_dt=0;
        task_run=true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
        task_run=false;
        ndkPause(sys,rnk);
        // bgm_store reads each player's position and playing state before bgm_finish releases the
        // players and clears their slots.
        bgm_store();
        bgm_finish();
        se_finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        task_run=false;
		mGLView=null;
	}
	private MainActivity activity=this;
	public void onFinish(){
		// Posted through handler, which was created on the UI thread in onCreate, because dialogs
		// must be built there and the caller may be another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only a default locale equal to ja_JP selects Japanese text; a bare ja locale
				// does not.
				boolean ja=Locale.JAPAN.equals(Locale.getDefault());
				new AlertDialog.Builder(activity)
				.setTitle(ja?"終了しますか？":"Quit?")
				.setPositiveButton(ja?"終了":"Quit", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(ja?"キャンセル":"Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener(){
					// Back and search keys are swallowed so they cannot dismiss the dialog; only
					// the buttons close it.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode){
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_BACK:
							return true;
						}
						return false;
					}
				})
				.show();
			}
		});
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        	// Back first closes an open ranking page and restarts the game loop; otherwise it goes
        	// to native code as a key-down (second argument 0). Returning true keeps the system
        	// from finishing the activity on back.
        	if (web_layout!=null && web_layout.getVisibility()==View.VISIBLE){
    	        layout.removeView(web_layout);
    	        web_layout=null;
    	        task_run=true;
        	}
        	else{
        		ndkKeyEvent(0,0,keyCode);
        	}
            break;
        default:
        	result=super.onKeyDown(keyCode,event);
        	break;
        }
        return result;
    }
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
		// Every key-up is forwarded with 1 as the second argument, unlike onKeyDown, which
		// forwards only back.
		ndkKeyEvent(0,1,keyCode);
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	int act=e.getAction()&MotionEvent.ACTION_MASK;
    	int count,i=0;
    	// A move event reports every pointer, so all are sent; other actions send only the pointer
    	// at the action index (count becomes index+1).
    	if (act==MotionEvent.ACTION_MOVE){
    		count=e.getPointerCount();
    	}
    	else{
	    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
	    		i=e.getActionIndex();
	    	}
	    	else{
	    		// Before API 8 the pointer index is taken from the action bits.
	    		i=(e.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    	}
	    	count=i+1;
    	}
    	for (;i<count;i++){
    		// Example: view at offset 0, width 1920, gl_width 480; a touch at x 960 gives
    		// 960*0.25+0.5 = 240.5, truncated to 240. Values are not clamped, so touches outside
    		// the view can fall outside the game range.
    		int x=(int)((e.getX(i)-gl_disp_ox)*((float)gl_width/gl_disp_w)+0.5f);
    		int y=(int)((e.getY(i)-gl_disp_oy)*((float)gl_height/gl_disp_h)+0.5f);
    		ndkTouchEvent(act,e.getPointerId(i),x,y);
    	}
        return true;
    }
    /**
     * Picks a delay constant from lib_update: below 0.010 fastest, below 0.040 game, below 0.130
     * UI, else normal; e.g. 0.0166 selects SENSOR_DELAY_GAME.
     */
    public void accele_start(float lib_update){
    	if (sensorManager != null){
    		int sensitivity=SensorManager.SENSOR_DELAY_FASTEST;
    		if (lib_update<0.010f){
    			sensitivity=SensorManager.SENSOR_DELAY_FASTEST;
    		}
    		else if (lib_update<0.040f){
    			sensitivity=SensorManager.SENSOR_DELAY_GAME;
    		}
    		else if (lib_update<0.130f){
    			sensitivity=SensorManager.SENSOR_DELAY_UI;
    		}
    		else{
    			sensitivity=SensorManager.SENSOR_DELAY_NORMAL;
    		}
    		sensorManager.registerListener(
    			acceleEventListener,
    			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
    			sensitivity
    		);
    	}
    }
    public void accele_stop(){
    	if (sensorManager != null){
    		sensorManager.unregisterListener(
    			acceleEventListener,
    			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    		);
    	}
    }
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config){
		ndkOnSurfaceCreated(gl_width,gl_height,lib_scale,sys,rnk);
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h){
		// The w and h arguments are ignored; native code gets the fixed sizes from onCreate.
		ndkOnSurfaceChanged(gl_width,gl_height,gl_fbuf_w,gl_fbuf_h,lib_scale);
	}
	// task
	@Override
	public void onDrawFrame(GL10 gl) {
		// While paused or while the ranking page is shown, frames neither step nor draw.
		if (task_run==false){
			return;
		}
		long now_;
		int loop_;
		// Seeding the history at 17 ms intervals makes the first frame's overshoot near zero.
		if (lib_draw0==0){
			lib_draw0=System.currentTimeMillis()-17;
		}
		if (lib_draw1==0){
			lib_draw1=System.currentTimeMillis()-33;
		}
		if (lib_draw2==0){
			lib_draw2=System.currentTimeMillis()-50;
		}
		now_=System.currentTimeMillis();
		// Accumulate how far this frame ran past the 17 ms budget, then turn that overshoot into
		// extra logic steps. For example, if 50 ms passed since the last frame, dt gains 33, so
		// loop_ is 1 and dt keeps 16. The native side then runs 2 steps. Frames shorter than the
		// budget don't bank time: dt stays at 0 or above.
		lib_draw_dt+=now_-lib_draw0-17;
		if (lib_draw_dt<0){
			lib_draw_dt=0;
		}
		// Steps are counted at 16.67 ms but charged 17 ms each, and the full count is charged even
		// when capped. Example: 100 ms overshoot gives 5 steps, dt drops to 15, loop_ 6 is capped
		// to 3, and the excess time is dropped.
		loop_=(int)(lib_draw_dt/16.66666666666667f);
		if (loop_>0){
			lib_draw_dt-=loop_*17;
		}
		loop_++;
		if (loop_<=0){
			loop_=1;
		}
		if (loop_>3){
			loop_=3;
		}
		ndkOnDrawFrame(sys,rnk,gl_frameskip?loop_:1);
		lib_draw2=lib_draw1;
		lib_draw1=lib_draw0;
		lib_draw0=now_;
	}
	
	// intarface: AD
	public void ad_init(int interval,int ad_num){
		ad=new AdManager(activity,interval,0,layout,true,disp_landscape,ad_num);
	}
	public void ad_update(int ad_num,int adstate,int adpos){
		// Only ad number 0 is acted on; other numbers are ignored here and in ad_show_fullscreen.
		if (ad_num==0){
			ad.pos=adpos;
			ad.state=adstate;
			ad.update();
		}
	}
	public void ad_show_fullscreen(int ad_num){
		if (ad_num==0){
			ad.show_fullscreen();
		}
	}
	
	// interface: manager
	public void sys_init(int game_id){
		sys=new SystemManager(this,game_id);
	}
	public void rnk_init(int day_max){
		rnk=new RankingManager(activity,day_max,10);
	}
	
	// interface: web
	public void web_showRanking(int day){
		// The game loop stops at once, before the page is built; web_url is kept in a field for
		// the posted runnable to read.
		task_run=false;
		web_url=sys.getWebRankingURL(day);
		handler.post(new Runnable() {
			@Override
			public void run() {
				WebView web=new WebView(activity);
				web.getSettings().setBuiltInZoomControls(false);
				web.getSettings().setJavaScriptEnabled(true);
				web.setVerticalScrollbarOverlay(true);
				web.loadUrl(web_url);
				web.setWebViewClient(new WebViewClient(){
					// One progress dialog per client, shown on every page start and dismissed on
					// each finish.
					private ProgressDialog dlg=new ProgressDialog(activity);
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						dlg.setIndeterminate(true);
						dlg.setMessage(sys.lang_ja?"読み込み中":"Loading...");
						dlg.show();
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						dlg.dismiss();
					}
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links on the host chosen by the sys flags stay in the WebView; others
						// open through ACTION_VIEW. With neither flag set, the empty domain
						// matches no host, so every link opens outside.
						String domain="";
						if (sys.brirator){
							domain="studio-one.example";
						}
						else if (sys.danball){
							domain="studio-two.example";
						}
						Uri uri=Uri.parse(url);
						if (domain.equals(uri.getHost())){
							return false;
						}
						// open in web browser
						Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
						return true;
					}
			    });
				Button button=new Button(activity);
				button.setText(sys.lang_ja?"もどる":"Back");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // Clearing web_layout makes onKeyDown's back check see no open page.
				        layout.removeView(web_layout);
				        web_layout=null;
						task_run=true;
					}
				});
				web_layout=new LinearLayout(activity);
				web_layout.setBackgroundColor(Color.BLACK);
				web_layout.setOrientation(LinearLayout.VERTICAL);
				// Weight 1 lets the WebView fill the space left above the back button.
				web_layout.addView(web, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
				web_layout.addView(button, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// Added after the GL view, so the page covers it in the FrameLayout.
				layout.addView(web_layout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
		});
	}
	private String twitter_str;
	public void twitter(String name,String url){
		try {
			// Only name is URL-encoded; url is appended exactly as passed.
			url="http://twitter.com/share"
				+"?url="+url
				+"&text="+URLEncoder.encode(name, "UTF-8")
			;
		}catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch is not expected to
			// run.
			return;
		}
		twitter_str=url;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(twitter_str));
				startActivity(intent);
			}
		});
	}
	
	// interface: asset
	public void asset_loadZ(String name,ByteBuffer buf){
		// Inflates a zlib-compressed asset into buf from position 0; buf must hold the whole
		// inflated data. A missing asset or read error returns quietly, possibly leaving buf
		// partly filled.
		if (name==null){
			return;
		}
		if (buf==null){
			return;
		}
		try{
			InputStream is=getResources().getAssets().open(name);
			InflaterInputStream isz=new InflaterInputStream(is);
			byte [] buffer=new byte[16384];
			int size;
			buf.position(0);
			while ((size=isz.read(buffer))!=-1){
				buf.put(buffer, 0, size);
    		}
			isz.close();
			is.close();
		}
        catch (FileNotFoundException e) {
        	;
        }
        catch (IOException e) {
        	;
        }
	}
	// return size: height<<16|width
	public int asset_loadImage(String name,ByteBuffer buf){
		// inScaled false stops density scaling so pixels keep their file size; ARGB_8888 gives 4
		// bytes per pixel, so buf needs width*height*4 bytes. Example: 256x128 returns
		// (128<<16)|256 = 8388864; an IOException returns 0.
		try {
			InputStream is=getResources().getAssets().open(name);
			BitmapFactory.Options opt=new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.DONUT){
				opt.inScaled=false;
			}
			opt.inPreferredConfig=Bitmap.Config.ARGB_8888;
            Bitmap bitmap=BitmapFactory.decodeStream(is,null,opt);
            is.close();
        	buf.position(0);
            bitmap.copyPixelsToBuffer(buf);
            int ret=(bitmap.getHeight()<<16)|(bitmap.getWidth());
            bitmap.recycle();
            return ret;
		}
		catch (IOException e){
            return 0;
        }
	}
	
	// interface: http
	public String http_request(String url){
		// Blocking GET that returns the body decoded with the default charset, an empty string for
		// an empty body, or null on any exception.
		HttpURLConnection http=null;
		InputStream in=null;
		String res="";
		try{
			URL u=new URL(url);
			http=(HttpURLConnection)u.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			in=http.getInputStream();
			int s;
			byte[] buf=new byte[1024];
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			// Reading stops on 0 or -1; the finally block disconnects and closes the stream on
			// every path.
			while((s=in.read(buf))>0){
				bytes.write(buf,0,s);
			}
			res=bytes.toString();
		}
		catch (Exception e) {
			res=null;
		}
		finally {
			try {
				if (http!=null) {
					http.disconnect();
				}
				if (in!=null) {
					in.close();
				}
			}
			catch (Exception e){
				;
			}
        }
		return res;
	}
	
	// interface: graphic
	public void drawString(String str,ByteBuffer buf,int bitmap_width,int bitmap_height,float scale,boolean bold){
		// Draws a dark copy offset by 2 pixels, then light text on top, baseline at 12*scale; e.g.
		// scale 2 gives size 24, the shadow at x 2 on baseline 26, the text at x 0 on baseline 24.
		// Pixels go into buf from its current position, needing width*height*4 bytes.
		Bitmap bitmap=Bitmap.createBitmap(bitmap_width,bitmap_height,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
		paint.setTextSize(12.0f*scale);
		bitmap.eraseColor(Color.TRANSPARENT);
		paint.setColor(0xFF222222);
		canvas.drawText(str,2.0f,12.0f*scale+2.0f,paint);
		paint.setColor(0xFFDDDDDD);
		canvas.drawText(str,0.0f,12.0f*scale+0.0f,paint);
		bitmap.copyPixelsToBuffer(buf);
	}
	
	// interface file
	public boolean file_write(ByteBuffer buf,String name){
		// Writes buf.capacity() bytes read from the buffer's current position, so that many bytes
		// must remain; MODE_PRIVATE replaces any existing file. Returns true only after write and
		// close both finish.
		boolean success=false;
		FileOutputStream fos=null;
		try {
            fos=openFileOutput(name,Context.MODE_PRIVATE);
            byte[] barray=new byte[buf.capacity()];
            buf.get(barray);
            fos.write(barray);
            fos.close();
            success=true;
        } catch (FileNotFoundException e) {
        	;
        } catch (IOException e) {
        	try {
        		fos.close();
        	} catch (IOException e2) {
        		;
        	}
        }
		return success;
	}
	// return file size
	public int file_read(ByteBuffer buf,String name){
		// Returns the byte count read, even when it exceeds buf's capacity, while copying at most
		// capacity bytes into buf from position 0; a missing file or read error returns 0.
		int s=0;
		try {
			if (getFileStreamPath(name).exists()){
	            FileInputStream fis=openFileInput(name);
	            byte[] barray=new byte[fis.available()];
	            s=fis.read(barray);
	            fis.close();
	            buf.position(0);
	            buf.put(barray,0,s<=buf.capacity()?s:buf.capacity());
			}
        } catch (FileNotFoundException e) {
        	s=0;
        } catch (IOException e) {
        	s=0;
        }
		return s;
	}
	
    // interface sound bgm
	private MediaPlayer[] bgm=null;
	private float[] bgm_volume_state;
	private boolean[] bgm_play_state;
	private int[] bgm_seek_state;
	/**
	 * No bounds or null check here, so the slot must hold a loaded player.
	 */
	public void bgm_play(int bgm_num){
		bgm[bgm_num].start();
	}
	public void bgm_play2(int bgm_num,float volume,float position){
		bgm_volume(bgm_num,volume);
		bgm_seek(bgm_num,position);
		bgm_play(bgm_num);
	}
	public void bgm_stop(int bgm_num){
		if (bgm[bgm_num].isPlaying()){
			bgm[bgm_num].pause();
		}
	}
	public void bgm_pause(int bgm_num){
		bgm[bgm_num].pause();
	}
	public void bgm_volume(int bgm_num,float volume){
		// Volume is scaled by 1.5 and capped at 1: 0.5 becomes 0.75, 0.8 becomes 1.0. The stored
		// value is the scaled one, which bgm_resume applies directly.
		volume*=1.5f;
		if (volume>1.0f){
			volume=1.0f;
		}
		bgm[bgm_num].setVolume(volume,volume);
		bgm_volume_state[bgm_num]=volume;
	}
	public void bgm_seek(int bgm_num,float pos){
		// Position is in seconds, converted to milliseconds: 2.5 becomes 2500.
		bgm[bgm_num].seekTo((int)(pos*1000.0f));
	}
	public boolean bgm_isPlaying(int bgm_num){
		return bgm[bgm_num].isPlaying();
	}
	public void bgm_init(int bgm_max) {
		// Arrays are rebuilt only when the size changes; the same size keeps existing players and
		// state.
		if (bgm==null||bgm.length!=bgm_max) {
			bgm=new MediaPlayer[bgm_max];
			bgm_volume_state=new float[bgm_max];
			bgm_play_state=new boolean[bgm_max];
			bgm_seek_state=new int[bgm_max];
			for (int i=0;i<bgm.length;i++) {
				bgm[i]=null;
				bgm_volume_state[i]=0;
				bgm_play_state[i]=false;
				bgm_seek_state[i]=0;
			}
		}
	}
	private void bgm_store(){
		if (bgm==null){
			return;
		}
        for (int i=0;i<bgm.length;i++){
        	if (bgm[i]!=null){
        		bgm_seek_state[i]=bgm[i].getCurrentPosition();
        		bgm_play_state[i]=bgm[i].isPlaying();
        	}
        }
	}
	public void bgm_resume(){
		if (bgm==null){
			return;
		}
        for (int i=0;i<bgm.length;i++){
        	if (bgm[i]!=null){
        		// Volume, position and playing state are restored only for slots that still hold a
        		// player.
        		bgm[i].setVolume(bgm_volume_state[i],bgm_volume_state[i]);
        		bgm[i].seekTo(bgm_seek_state[i]);
        		if (bgm_play_state[i]){
        			bgm[i].start();
        		}
        	}
        }
	}
	private void bgm_finish() {
		if (bgm==null){
			return;
		}
        for (int i=0;i<bgm.length;i++){
        	if (bgm[i]!=null){
		        // Clearing slots to null lets bgm_load reuse them.
		        bgm[i].stop();
		        bgm[i].reset();
		        bgm[i].release();
		        bgm[i]=null;
        	}
        }
	}
	/**
	 * Loads into the first free slot and returns its index, or -1 when there is no array, no free
	 * slot, or loading fails. A failure on the first free slot returns -1 without trying later
	 * slots.
	 */
	public int bgm_load(String filename, boolean loop, float volume){
		if (bgm==null){
			return -1;
		}
        for (int i=0;i<bgm.length;i++){
        	if (bgm[i]!=null){
        		continue;
        	}
	        try {
	        	AssetFileDescriptor fd=getAssets().openFd(filename);
	            bgm[i]=new MediaPlayer();
	            bgm[i].setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
	            bgm[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
		        bgm[i].prepare();
		        bgm[i].setLooping(loop);
				volume*=1.5f;
				if (volume>1.0f){
					volume=1.0f;
				}
		        bgm[i].setVolume(volume,volume);
		        bgm_volume_state[i]=volume;
	            bgm[i].seekTo(0);
	            fd.close();
	    		return i;
	        } catch (Exception e){
	        	if (bgm[i]!=null){
	        		bgm[i].release();
	        		bgm[i]=null;
	        	}
	    		return -1;
	        }
        }
        return -1;
	}
	
	// sound se
	private SoundPool soundPool=null;
	/**
	 * Per-effect arrays: SoundPool ids with -1 marking a free slot, volume, minimum frames between
	 * plays (se_mute) and frames since the last play (se_last). The two delay arrays form a queue
	 * of pending plays, -1 marking a free entry.
	 */
	private int[] se_id=null; //for soundPool
	private float[] se_volume;
	private int[] se_mute;
	private int[] se_last;
	private int[] se_delay_index;
	private int[] se_delay_time;
	public void se_init(int se_max,int poly_max,int delay_max){
		// Releases any previous pool first; the pool allows up to poly_max streams at once.
		se_finish();
		soundPool=new SoundPool(poly_max,AudioManager.STREAM_MUSIC,100);
		se_id=new int[se_max];
		se_volume=new float[se_max];
		se_mute=new int[se_max];
		se_last=new int[se_max];
		for (int i=0;i<se_id.length;i++){
			se_id[i]=-1;
			se_volume[i]=0;
			se_mute[i]=0;
			se_last[i]=0;
		}
		se_delay_index=new int[delay_max];
		se_delay_time=new int[delay_max];
		for (int i=0;i<se_delay_index.length;i++){
			se_delay_index[i]=-1;
			se_delay_time[i]=0;
		}
	}
	private void se_finish(){
		if (soundPool!=null){
			soundPool.release();
			soundPool=null;
		}
	}
	public int se_load(String filename,int se_mute_frame,float se_volume_i){
		if (soundPool==null){
			return -1;
		}
        for (int i=0,iLen=se_id.length;i<iLen;i++){
        	// Stops at the first free slot; an IOException returns -1 without trying later slots.
        	if (se_id[i]!=-1){
        		continue;
        	}
	        try {
	        	AssetFileDescriptor fd=getAssets().openFd(filename);
	            se_id[i]=soundPool.load(fd,1);
	            se_volume[i]=se_volume_i;
	            se_mute[i]=se_mute_frame;
	            se_last[i]=0;
	            fd.close();
	    		return i;
	        } catch (IOException e){
	            return -1;
	        }
        }
        return -1;
	}
	public void se_play(int se_index,int se_delay_frame){
		if (soundPool==null){
			return;
		}
		if (se_index<0||se_index>=se_id.length){
			return;
		}
		// Plays too close to the last one are dropped: with se_mute 5 and se_last 3, delay 1 gives
		// 4 <= 5 and is dropped, delay 3 gives 6 and is queued.
		if (se_last[se_index]+se_delay_frame<=se_mute[se_index]){
			return;
		}
		// A pending play with the same effect and delay is not queued twice; a full queue drops
		// the request.
		for (int i=0,iLen=se_delay_index.length;i<iLen;i++){
			if (se_delay_index[i]==se_index&&se_delay_time[i]==se_delay_frame){
				return;
			}
		}
		for (int i=0,iLen=se_delay_index.length;i<iLen;i++){
			if (se_delay_index[i]==-1){
				se_delay_index[i]=se_index;
				se_delay_time[i]=se_delay_frame;
				return;
			}
		}
	}
	/**
	 * Each call counts as one frame: queued delays count down, and entries at zero play if se_last
	 * still exceeds se_mute. Then every se_last grows by one.
	 */
	public void se_update(){
		if (soundPool==null){
			return;
		}
		for (int i=0,iLen=se_delay_index.length;i<iLen;i++){
			if (se_delay_index[i]==-1){
				continue;
			}
			if (se_delay_time[i]>0){
				se_delay_time[i]--;
			}
			else{
				int si=se_delay_index[i];
				if (se_last[si]>se_mute[si]){
				    soundPool.play(se_id[si],se_volume[si],se_volume[si],1,0,1.0f);
				}
				se_delay_index[i]=-1;
				se_delay_time[i]=0;
				// se_last restarts at 0 whether or not the effect actually played.
				se_last[si]=0;
			}
		}
		for (int i=0,iLen=se_id.length;i<iLen;i++){
			se_last[i]++;
		}
	}
}
