/*
 * Runs a native game on its own looper thread and connects it to Android services. The constructor
 * starts that thread and waits until its handler exists. The post methods turn touches, surface
 * sizes, game buffers and pause or resume requests into messages, which the handler runs in order
 * by calling native methods. Static methods reach the most recently built player through a shared
 * static reference, to open and feed audio, redraw the view, read device identifiers and reach the
 * hosting activity by numeric action code.
 */
package com.renridor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renridor.swatarmy.MainActivity;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GamePlayer
{
	/**
	 * Handle returned by the native open call and passed back on every touch; it is 0 until a game
	 * is opened, and it is written both by loadGame on the caller's thread and by the start
	 * message on the handler thread.
	 */
	private int gameHandle;

	/**
	 * Bound to the looper of the thread that builds it, so every native call made here runs on
	 * GamerThread, one message at a time.
	 */
	private class GamerHandler extends Handler
	{

		public GamerHandler()
		{
			super(Looper.myLooper());
		}

		public void handleMessage(Message msg)
		{
			// Unknown codes fall through and are ignored.
			switch (msg.what){
			case TOUCH_EVENT:
				MouseEvent me = (MouseEvent)msg.obj;
				if (me != null)
				{
				   HandleTouchEvent(gameHandle,me.touchX,me.touchY,me.action);
				}
				break;

	             // arg1 is the control code passed to native; arg2 chooses the follow-up: 1 queues
	             // code 1 again, 2 first drops pending game events and then queues code 1,
	             // anything else only drops pending game events.
	             case GAME_EVENT:

	             	GamePlayerControl(msg.arg1, 0, 0);
	             	// Trace: resumeGame sends (7,2), which runs code 7, clears the queue and
	             	// queues (1,1); each (1,1) runs code 1 and queues another (1,1). When
	             	// pauseGame's (6,0) arrives, any (1,1) ahead of it still runs and queues one
	             	// more, and then (6,0) runs code 6 and removes that queued message, ending the
	             	// loop.
	             	if (msg.arg2 == 1)
					{
						Message msg1 = handler.obtainMessage(GAME_EVENT,1,1);
						handler.sendMessage(msg1);
					}
	             	else if (msg.arg2 == 2)
					{
						removeMessages(GAME_EVENT);
						Message msg1 = handler.obtainMessage(GAME_EVENT,1,1);
						handler.sendMessage(msg1);
					}
					else
					{
	              		removeMessages(GAME_EVENT);
					}
	             	break;
	              	
	             case GAME_SCORE:
	             	// Only arg1 0 does anything; the score in arg2 reaches native code as a
	             	// decimal string, so 250 becomes "250".
	             	if (msg.arg1 == 0)//set score
	             	{
	             		MsgControl("ScoreObject", "SetScore", msg.arg2+"");
	             	}
	             	break;
	              
	             case SURFACE_CHANGE_EVENT:
	            	 int w = msg.arg1;
	            	 int h = msg.arg2;              
	            	 // The native side sees the new RGB_565 bitmap first; only a positive return
	            	 // makes the view adopt it, and that recycles the previous frame, while a zero
	            	 // or negative return leaves the old frame in place.
	            	 Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	            	 if (ChangeSurface(bmp,w,h) > 0)
	            	 {
	            		 view.setFrame(bmp, w, h);
	            	 }
	            	 break;
	            	 
	             case START_GAME_EVENT:
	            	 // The buffer travels in obj and its size in arg1; the view size is read when
	            	 // the message runs, so a surface change queued before it has already updated
	            	 // the width and height.
	            	 ByteBuffer bf = (ByteBuffer)msg.obj;
	            	 int size = msg.arg1;
					 String resDir = context.getFilesDir().getPath();
					 gameHandle = OpenGame1(resDir, packageName, bf, size, view.width, view.height);
	            	 break;
			}
		}
		
	}
	
	
	/**
	 * Assigned on GamerThread and polled by the constructor's wait loop; volatile makes that
	 * assignment visible to the waiting thread.
	 */
	public volatile GamerHandler handler = null;

	/**
	 * Message codes keyed on what; they must stay distinct because removeMessages(GAME_EVENT)
	 * clears by code.
	 */
	private final static int TOUCH_EVENT = 1;

	private final static int GAME_EVENT = 2;
	
	private final static int SURFACE_CHANGE_EVENT = 4;
	
	private final static int START_GAME_EVENT = 5;
	
	private final static int GAME_SCORE = 3;
	
	/**
	 * Set by each constructor call and never cleared here; static entry points use it to reach the
	 * current player.
	 */
	static GamePlayer instance;
	
	static {
		// Loads the native library when the class initialises, before any native method here can
		// be called.
		System.loadLibrary("renridor4n");
	}
	
	/**
	 * Carries one touch through Message.obj to the handler thread.
	 */
	private final static class MouseEvent{
		int touchX,touchY;
		int action;
		
		MouseEvent(int x,int y,int a)
		{
			touchX = x;
			touchY = y;
			action = a;
		}
	}
	
	/**
	 * Prepares a looper, builds the handler after Looper.prepare so it binds to this thread, then
	 * processes messages until the looper quits.
	 */
	private class GamerThread extends Thread
	{

		@Override
		public void run()
		{
			Looper.prepare();
			handler = new GamerHandler();
			Looper.loop();
		}
		
	}

    /**
     * A positive result means the bitmap was accepted, as the surface change handler expects.
     */
    private native int ChangeSurface(Bitmap bmp,int w,int h);
    
	/**
	 * OpenGame1 is used by the queued start message on the handler thread; OpenGame by loadGame on
	 * the caller's thread.
	 */
	private native int OpenGame1(String resourceDir, String packageName, ByteBuffer bb, int size, int width, int height);
	private native int OpenGame(String resourceDir, String packageName, ByteBuffer bb, int size, int width, int height);
	public native int DestroyPlayer();
	
	private native int HandleEvent(int type, int param1, int param2, int param3, int param4, String str1);

	private native int HandleTouchEvent(int gameHandle,int touchX,int touchY,int touchState);

	private native int GamePlayerControl(int msg, int param1, int param2);
	
	public native int MsgControl(String param1, String param2, String param3);
	
	private AudioPlayBack audio;
	
	private GamerThread thread;
	
	private Context context;
	
	private GameView view;
	
	String packageName = null;
	
	/**
	 * Gates OpenAudio and PlayPCM only; DestroyAudio still releases.
	 */
	public boolean audioEnabled;
	
	/**
	 * Changed here only by NativeGetStr actions 6 and 7, as inMenu is by actions 4 and 5.
	 */
	public boolean paused = false;
	
	public boolean inMenu = false;

	/**
	 * Returns 0 when there is no player or audio is off, otherwise whatever AudioPlayBack.open
	 * returns.
	 */
	public static int OpenAudio(int freq,int channel,int format,int size)
	{
		if (instance != null && instance.audioEnabled)
		{
			return instance.audio.open(freq, channel, format, size);
		}
		return 0;
	}
	
	public static int PlayPCM(short[] pcm,int size)
	{
		if (instance != null && instance.audioEnabled && instance.audio != null)
		{
			return instance.audio.play(pcm,size);
		}
		return 0;
	}
	
	public static void DestroyAudio()
	{
		if (instance != null && instance.audio != null)
		{
			instance.audio.release();
		}
	}
	
	/**
	 * Draws synchronously on the calling thread; the drawFrame result is discarded.
	 */
	public static void Update()
	{
		if (instance != null && instance.view != null)
		{
			instance.view.drawFrame();
		}	
	}
	
	/**
	 * Returns the view's current frame: the bitmap given to the view's constructor until a surface
	 * change is accepted, and after that the bitmap passed to native ChangeSurface.
	 */
	public static Bitmap GetSurfaceBitmap()
	{
		return (instance == null?null:instance.view.frame);
	}
	
	/**
	 * The instance reference is set before the thread starts, and the loop sleeps 1 ms at a time
	 * until GamerThread publishes the handler; an exception during the wait ends it silently and
	 * leaves the handler null.
	 */
	public GamePlayer(Context c,GameView v)
	{
		instance = this;
		this.audio = new AudioPlayBack(this);
		this.context = c;
		this.view = v;
		this.gameHandle = 0;
		this.audioEnabled = true;
		thread = new GamerThread();
		thread.start();
		packageName = context.getPackageName();
		try{
			while (handler == null) Thread.sleep(1);
		}catch(Exception e){
			
		}
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	/**
	 * Opens the game synchronously on the caller's thread, unlike postBuffer, and returns the
	 * handle it also stores.
	 */
	public int loadGame(ByteBuffer bb,int size)
	{
		String resDir = context.getFilesDir().getPath();
		gameHandle = OpenGame(resDir, packageName, bb, size, view.width, view.height);
		return gameHandle;
	}
	
	/**
	 * A zero or negative delay queues at once; otherwise the delay is in milliseconds. Always
	 * returns 0, because the handle is only known later on the handler thread.
	 */
	public int postBuffer(ByteBuffer buffer,int size,long delay)
	{
		if (delay <= 0)
		{
			Message msg = handler.obtainMessage(START_GAME_EVENT,size,0,buffer);
			handler.sendMessage(msg);
		}
		else
		{
			Message msg = handler.obtainMessage(START_GAME_EVENT,size,0,buffer);
			handler.sendMessageDelayed(msg,delay);
		}
		return 0;
	}

	/**
	 * The action value reaches native code unchanged as the touch state.
	 */
	public void postTouchEvent(int touchX,int touchY,int action)
	{
		MouseEvent me = new MouseEvent(touchX,touchY,action);
		Message msg = handler.obtainMessage(TOUCH_EVENT,me);
		handler.sendMessage(msg);	
	}
	
	/**
	 * Calls before the handler exists and non-positive sizes are dropped, so a 0x0 surface never
	 * reaches native code.
	 */
	public static void ChangeSurface(int w,int h)
	{
		if (instance != null && instance.handler != null && w > 0 && h > 0)
		{
			Message msg = instance.handler.obtainMessage(SURFACE_CHANGE_EVENT,w,h);
			instance.handler.sendMessage(msg);	
		}
	}
	
	/**
	 * Code 6 with arg2 0 runs the native control and then clears queued game events, stopping the
	 * loop that resumeGame starts.
	 */
	public void pauseGame()
	{
		Message msg = handler.obtainMessage(GAME_EVENT,6,0);
		handler.sendMessage(msg);	
	}
	
	public void resumeGame()
	{
		// Code 7 with arg2 2 clears pending game events and then starts the repeating code 1 loop.
		Message msg = handler.obtainMessage(GAME_EVENT,7,2);
		handler.sendMessage(msg);	
	}
	
	/**
	 * Returns null when there is no player, no telephony service, or any exception from the
	 * lookup.
	 */
	public static String GetIMSI()
	{
		String result = null;
		try{
			TelephonyManager telephonyManager = instance == null?null:(TelephonyManager)instance.context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager == null?null:telephonyManager.getSubscriberId();
		}catch(Exception e){
			
		}
		return result;
	}

	public static String GetIMEI()
	{
		String result = null;
		try{
			TelephonyManager telephonyManager = instance == null?null:(TelephonyManager)instance.context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager == null?null:telephonyManager.getDeviceId();
		}catch(Exception e){
			
		}
		return result;
	}
	
	public static String getAndroidId()
	{
		String result = null;
		try{
			if (instance != null)
			{
				result = Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			}
		}
		catch(Exception e){
			
		}
		return result;
	}	
	public static String getUniqueId()
	{
		String result = null;
		try{
			// Concatenating with "" turns a null identifier into the text "null" before hashing.
			String imei = ""+GetIMEI();
			String ANDROID_ID = ""+Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Each 32-bit hash fills both halves of a long: a hash of 96354 (0x17862) gives
			// 0x0001786200017862. With no player, the dereference throws and the method returns
			// null.
			result = new UUID((long)(ANDROID_ID.hashCode()) << 32 | ANDROID_ID.hashCode(),  
	                              (long) imei.hashCode() << 32 | imei.hashCode()).toString();
		}
		catch(Exception e){
			
		}
		return result;
	}	
	
	public static String getSimSerialNumber()
	{
		String result = null;
		try{
			TelephonyManager telephonyManager = instance == null?null:(TelephonyManager)instance.context.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager == null?null:telephonyManager.getSimSerialNumber();
		}
		catch(Exception e){
			
		}
		
		return result;
	}
	
	public static String getMACAddr()
	{
		String result = null;
		try{
			WifiManager wifi = instance == null?null:(WifiManager)instance.context.getSystemService(Context.WIFI_SERVICE);
			result = wifi == null?null:wifi.getConnectionInfo().getMacAddress();
		}catch(Exception e){
			
		}
		return result;
	}
	
	//*************************************************************************
	//额外信息接口：用于额外信息获取
	//0：得到存档，1：保存成绩，2：隐藏广告 3：显示广告
	//4:启动传感器  5: 关闭传感器
	public static String NativeGetStr(int action,String param)
	{
		// Any action returns null when no player exists.
		if (instance == null) return null;
		SharedPreferences prefs;

		String result = null;
		try{
			String datafile = instance.context.getPackageName();
			// Preferences file is named after the package, opened in private mode.
			prefs = instance.context.getSharedPreferences(datafile, Context.MODE_PRIVATE);
			if (action == 0) {
				result = prefs.getString("highScore",null);
			}
			else if(action == 1)
			{
				Log.d("GamePlayer", "saveScore:"+param);
				if (param != null)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("highScore",param);
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
			else if (action == 2)
			{
				((MainActivity)instance.context).requestHideAd();
			}
			else if (action == 3)
			{
				((MainActivity)instance.context).requestShowAd();
			}
			else if (action == 4)
			{
				instance.inMenu = true;
				((MainActivity)instance.context).requestRegisterSensor();
			}
			else if (action == 5)
			{
				instance.inMenu = false;
				((MainActivity)instance.context).requestUnregisterSensor();
			}
			else if (action == 6)
			{
				instance.paused = true;
			}
			else if (action == 7)
			{
				instance.paused = false;
			}
			else if (action == 8)
			{
				((MainActivity)instance.context).requestFeatured();
			}
			else if (action == 9){
				// The context is cast to MainActivity for most actions; a failed cast or any other
				// exception is caught and yields null.
				return ((MainActivity)instance.context).getChecksum();
			}
			else if (action == 10)
			{
				return instance.context.getPackageName();
			}
			else if (action == 11)
			{
				// Decimal hashCode of the first signing signature.
				return ""+instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(),
            	        PackageManager.GET_SIGNATURES).signatures[0].hashCode();
			}
			else if (action == 12)
			{
				((MainActivity)instance.context).sendCenterPointer();
			}
			else if (action == 13)
			{
				((MainActivity)instance.context).loadAssetData(true);
			}
			else if (action == 14)
			{
				// Returns "true" only for an installed package; otherwise execution falls through
				// to the null result.
				if (param != null && ((MainActivity)instance.context).isAppInstalled(param))
				{
					return "true";
				}
			}
			else if (action == 15)
			{
				// Actions 15 and 16 return the screen dimension as a decimal string.
				return ((MainActivity)instance.context).getScreenHeight()+"";
			}
			else if (action == 16)
			{
				return ((MainActivity)instance.context).getScreenWidth()+"";
			}
			else if (action == 17)
			{
				//openMarketPage
				if (param != null)
				{
				   ((MainActivity)instance.context).openMarketPage(param);
				}
			}
			else if (action == 18)
			{
				//openUrl
				if (param != null)
				{
				  ((MainActivity)instance.context).openUrl(param);
				}
			}
			else if (action == 20)
			{
				//getCountry
				return ((MainActivity)instance.context).getCountry();
			}
			else if (action == 21)
			{
				return ((MainActivity)instance.context).getImsi();
			}
			else if (action == 22)
			{
				return ((MainActivity)instance.context).getImei();
			}
			else if (action == 23)
			{
				return ((MainActivity)instance.context).getAndroidId();
			}
			else if (action == 24)
			{
				return ((MainActivity)instance.context).getSimSerial();
			}
			else if (action == 25)
			{
				return ((MainActivity)instance.context).getMacAddress();
			}
			else if (action == 26)
			{
				if (param != null)
				{
				   ((MainActivity)instance.context).launchApp(param);
				}
			}
			else if (action == 27)
			{
				if (param != null)
				{
				   ((MainActivity)instance.context).uninstallApp(param);
				}
			}
			else if (action == 28)
			{
				if (param != null)
				{
				   ((MainActivity)instance.context).showAppSettings(param);
				}
			}
			else if (action == 29)
			{
				((MainActivity)instance.context).exitApp();
			}
			else if (action == 30)
			{
				if (param != null)
				{
				   ((MainActivity)instance.context).openRanking(param);
				}
			}
			else if (action == 31)
			{
				//get timezone
				return ((MainActivity)instance.context).getTimezoneOffset();
			}
			else if (action == 32)
			{
				//get user id
				return ((MainActivity)instance.context).getUserId();
			}
			else if (action == 33)
			{
				return ((MainActivity)instance.context).getGameId();
			}
			else if (action == 34)
			{
				return ((MainActivity)instance.context).getOpenCount();
			}
			else if (action == 35)
			{
				return ((MainActivity)instance.context).getLastPromotionOpenTimes();
			}
			else if (action == 36)
			{
				return ((MainActivity)instance.context).getCurrentTime();
			}
			else if (action == 37)
			{
				return ((MainActivity)instance.context).getLastOpenTime();
			}
			else if (action == 38)
			{
				((MainActivity)instance.context).noOp();
			}
		}catch(Exception e){
			
		}
		// result is set only by action 0; other actions either return directly or reach here with
		// null.
		return result;
	}
	
	public String resolveUrl(String relUrl)
	{
		// The native long becomes its decimal text, so 42 returns "42".
		return GetStrURL(relUrl)+"";
	}
	
	public native long GetStrURL(String relUrl);
	
	public native void onComplete();
	
}
