/*
 * Runs the game screen and answers the engine. onCreate builds a display-sized GameView over an
 * RGB_565 bitmap, lays a hidden ad banner over it, creates the shared GamePlayer, counts the
 * launch in private preferences and posts the game.dat asset to the game thread. Lifecycle
 * callbacks pass pause, resume and destroy on to the player, and touches and accelerometer tilt
 * both reach it as touch events. The request, open and get methods are what the engine reaches
 * through GamePlayer.NativeGetStr. Those that change views, start activities or finish go through
 * runOnUiThread, and the getters answer with strings built from the display, locale, preferences
 * and the player's device lookups.
 */
package com.renridor.swatarmy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renridor.common.GamePlayer;
import com.renridor.common.GameView;
import com.startapp.AdBanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * The game screen: hosts the GameView and its GamePlayer, and answers what the engine asks of
 * the app through GamePlayer.NativeGetStr, which calls in from the game thread.
 */
public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener
{
	/**
	 * Static so GamePlayer's static callbacks and the tests can reach the player; each onCreate
	 * replaces it with the newest activity's player.
	 */
	public static GamePlayer mPlayer;
	/**
	 * Filled in onCreate from GamePlayer.getUniqueId() and handed back by getUserId; the tests
	 * read it as the answer to action 32.
	 */
	public static String mUserID;

	/**
	 * Sent with the ranking intent and returned by getGameId; the score calls in the tests pass
	 * gi=1 to match it.
	 */
	private final static String GAME_ID = "1";
	private final static String GAME_DATA = "game.dat";
	/**
	 * Passed as the "url" extra when requestFeatured starts AppsList.
	 */
	private final static String FEATURED_URL = "http://api.scores.example/featured.php";
	// the first start waits this long so the surface is sized before the game opens
	private final static long START_DELAY = 1000;
	// pointer pixels moved per event and per m/s^2 of tilt
	private final static float TILT_SPEED = 2f;

	private GameView mView;
	private AdBanner mBanner;
	private SharedPreferences mPrefs;
	/**
	 * Tilt pointer position in view pixels. It starts at 0,0 until sendCenterPointer moves it to
	 * the middle, and onSensorChanged keeps it inside the view.
	 */
	private float mPointerX, mPointerY;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The view and its frame bitmap take the full display size, read before any layout, and
		// both the bitmap and the surface use RGB_565.
		int w = getScreenWidth();
		int h = getScreenHeight();
		mView = new GameView(this, w, h, Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565), PixelFormat.RGB_565);
		mView.setOnTouchListener(this);
		mBanner = new AdBanner(this, getString(R.string.startapp_devid), getString(R.string.startapp_appid));
		// Stays hidden until the engine calls requestShowAd.
		mBanner.setVisibility(View.GONE);
		ViewGroup root = (ViewGroup)findViewById(R.id.rootLayout);
		// Order matters: the game view is child 0 and the banner child 1, which is how
		// Host.gameView and the banner test find them.
		root.addView(mView);
		root.addView(mBanner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		// The player must exist before loadAssetData posts to it, and before the lifecycle
		// callbacks run, since those use it with no null check.
		mPlayer = new GamePlayer(this, mView);
		mUserID = GamePlayer.getUniqueId();

		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Each launch bumps openCount and stamps lastOpenTime; commit() writes before returning,
		// so the getters below see the new values at once.
		mPrefs.edit().putInt("openCount", mPrefs.getInt("openCount", 0) + 1)
				.putLong("lastOpenTime", System.currentTimeMillis()).commit();

		// false picks the START_DELAY path, so the game opens one second after the post.
		loadAssetData(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mPlayer.pauseGame();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mPlayer.resumeGame();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mPlayer.DestroyPlayer();
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Every touch is consumed and passed on with its raw action, so the view's own click
		// handling never runs; coordinates are truncated to whole pixels.
		mPlayer.postTouchEvent((int)event.getX(), (int)event.getY(), event.getAction());
		return true;
	}

	/**
	 * Reads all of game.dat in 8 KB chunks. Both loadAssetData and getChecksum call it, so each
	 * reads the asset afresh. The loop ends when read returns 0 or -1, and the stream closes even
	 * when reading throws.
	 */
	private byte[] readAssetData() throws IOException
	{
		InputStream in = getAssets().open(GAME_DATA);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Hands the game data to the game thread; a reload opens it at once, the first start after
	 * START_DELAY.
	 */
	public void loadAssetData(boolean reload)
	{
		try
		{
			byte[] data = readAssetData();
			// The engine gets a direct buffer; rewind() puts it back to position 0 after the put,
			// so reading starts at the first byte.
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
			buffer.put(data);
			buffer.rewind();
			// A reload passes delay 0, and the tests' action 13 opens at once; a first start
			// passes START_DELAY, 1000 ms.
			mPlayer.postBuffer(buffer, data.length, reload ? 0 : START_DELAY);
		}
		catch (IOException e)
		{
			// An unreadable asset is only logged; nothing is posted, so the game does not open.
			Log.e("GamePlayer", "game data not read", e);
		}
	}

	/**
	 * Returns the CRC32 of the whole asset as an unsigned decimal string, because getValue() is a
	 * long: a CRC of 0xFFFFFFFF comes back as "4294967295".
	 */
	public String getChecksum() throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(readAssetData());
		return crc.getValue() + "";
	}

	/**
	 * Starts an activity on the UI thread; the engine calls in from its own.
	 */
	private void startOnUiThread(final Intent intent)
	{
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						startActivity(intent);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Show and hide both come through here, so the banner changes on the UI thread even when the
	 * engine calls from the game thread.
	 */
	private void setAdVisibility(final int visibility)
	{
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					mBanner.setVisibility(visibility);
				}
			});
	}

	public void requestShowAd()
	{
		setAdVisibility(View.VISIBLE);
	}

	public void requestHideAd()
	{
		setAdVisibility(View.GONE);
	}

	public void requestRegisterSensor()
	{
		SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Accelerometer events arrive at game rate in onSensorChanged; the tests reach this
		// through action 4, menu entry.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Drops this listener from every sensor it was registered on.
	 */
	public void requestUnregisterSensor()
	{
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	}

	/**
	 * Tilting moves the pointer over the game screen: left / right against the device's x axis,
	 * up / down with its y axis. It is sent as a touch move.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		// x moves against values[0]. With TILT_SPEED 2, a reading of -5 adds 10 pixels; the result
		// is clamped to 0..width-1.
		mPointerX = Math.max(0, Math.min(mView.width - 1, mPointerX - event.values[0] * TILT_SPEED));
		// y moves with values[1], so a reading of 5 adds 10 pixels; the result is clamped to
		// 0..height-1.
		mPointerY = Math.max(0, Math.min(mView.height - 1, mPointerY + event.values[1] * TILT_SPEED));
		mPlayer.postTouchEvent((int)mPointerX, (int)mPointerY, MotionEvent.ACTION_MOVE);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void sendCenterPointer()
	{
		// Integer division rounds an odd size down, so width 481 gives 240. Later tilts move the
		// pointer from this centre.
		mPointerX = mView.width / 2;
		mPointerY = mView.height / 2;
		mPlayer.postTouchEvent((int)mPointerX, (int)mPointerY, MotionEvent.ACTION_MOVE);
	}

	public void requestFeatured()
	{
		// Copies the current launch count into promotionOpenTimes, which getLastPromotionOpenTimes
		// returns: 0 before the first call, 1 after it on a first launch.
		mPrefs.edit().putInt("promotionOpenTimes", mPrefs.getInt("openCount", 0)).commit();
		Intent intent = new Intent(this, AppsList.class);
		intent.putExtra("url", FEATURED_URL);
		startOnUiThread(intent);
	}

	public void openRanking(String score)
	{
		// Ranking gets the game id and the score string exactly as the engine gave it.
		Intent intent = new Intent(this, Ranking.class);
		intent.putExtra("mGameID", getGameId());
		intent.putExtra("mThisGameHighScore", score);
		startOnUiThread(intent);
	}

	public boolean isAppInstalled(String pkgName)
	{
		return AppsList.checkAppInstalled(this, pkgName);
	}

	public void openMarketPage(final String id)
	{
		// The market page opens through AppsList's helper, and unlike startOnUiThread, no
		// exception is caught here.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					AppsList.openGoogleMarketById(MainActivity.this, id);
				}
			});
	}

	public void openUrl(String url)
	{
		startOnUiThread(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void launchApp(String pkgName)
	{
		// getLaunchIntentForPackage gives null for a package that is missing or has no launcher
		// entry; then nothing starts.
		Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
		if (intent != null)
		{
			startOnUiThread(intent);
		}
	}

	public void uninstallApp(String pkgName)
	{
		startOnUiThread(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName)));
	}

	public void showAppSettings(String pkgName)
	{
		startOnUiThread(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkgName)));
	}

	public void exitApp()
	{
		// Finishing on the UI thread leads to onDestroy, which destroys the player.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					finish();
				}
			});
	}

	public int getScreenWidth()
	{
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight()
	{
		return getResources().getDisplayMetrics().heightPixels;
	}

	public String getCountry()
	{
		return Locale.getDefault().getCountry();
	}

	public String getTimezoneOffset()
	{
		// Raw offset in whole hours, with integer division truncating toward zero: +5:30 gives "5"
		// and -3:30 gives "-3". Daylight saving is left out.
		return TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60) + "";
	}

	public String getImsi()
	{
		return GamePlayer.GetIMSI();
	}

	public String getImei()
	{
		return GamePlayer.GetIMEI();
	}

	public String getAndroidId()
	{
		return GamePlayer.getAndroidId();
	}

	public String getSimSerial()
	{
		return GamePlayer.getSimSerialNumber();
	}

	public String getMacAddress()
	{
		return GamePlayer.getMACAddr();
	}

	public String getUserId()
	{
		return mUserID;
	}

	public String getGameId()
	{
		return GAME_ID;
	}

	public String getOpenCount()
	{
		// Preference values come back as decimal strings, "0" when never written.
		return mPrefs.getInt("openCount", 0) + "";
	}

	public String getLastOpenTime()
	{
		return mPrefs.getLong("lastOpenTime", 0) + "";
	}

	public String getCurrentTime()
	{
		return System.currentTimeMillis() + "";
	}

	public String getLastPromotionOpenTimes()
	{
		return mPrefs.getInt("promotionOpenTimes", 0) + "";
	}

	public void noOp()
	{
	}
}
