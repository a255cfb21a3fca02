/*
 * Tests MainActivity as the engine sees it. Before each test, Host.start creates and sizes the
 * surface and waits for the first OpenGame line in the engine log; after each test the activity is
 * closed, unless the test already destroyed it. Most tests call GamePlayer.NativeGetStr with an
 * action number and check the answer or its effect, such as a preference, a started intent or a
 * view change. Others drive touches, sensor events and lifecycle steps, then wait for matching
 * engine log lines or for frames posted to the host surface.
 */
package com.renridor.swatarmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renridor.common.GamePlayer;
import com.renridor.common.GameView;
import com.renridor.common.ShadowHostSurfaceView.HostHolder;
import com.startapp.AdBanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * A test that destroys the activity itself sets this to null, so close() does not destroy it
	 * twice.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GameView view;

	@Before
	public void start() throws Exception
	{
		controller = Host.start();
		activity = controller.get();
		view = Host.gameView(activity);
	}

	@After
	public void close() throws Exception
	{
		if (controller != null) Host.close(controller);
	}

	private static String engineAsks(int action, String param)
	{
		// Calls the engine hook as native code does: an action number and an optional string in, a
		// string or null out.
		return GamePlayer.NativeGetStr(action, param);
	}

	@Test
	public void startOpensGameDataWithViewSize() throws Exception
	{
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(w, view.width);
		assertEquals(h, view.height);
		String line = Host.waitFor("OpenGame1");
		// The open line records the package, the data length and the view size, and ends in the
		// open call's result, which must not be 0.
		assertTrue(line, line.contains("com.renridor.swatarmy data=" + activity.getAssets().open("game.dat").available()
				+ " bytes view=" + w + "x" + h + " -> "));
		assertFalse(line, line.endsWith("-> 0"));
		assertNotNull(MainActivity.mUserID);
		// Action 32 answers the user id.
		assertEquals(MainActivity.mUserID, GamePlayer.NativeGetStr(32, null));
	}

	@Test
	public void surfaceChangeAdoptsNewFrameThatEngineTicksDraw() throws Exception
	{
		HostHolder holder = (HostHolder)view.getHolder();
		// A surface change to 320x240 makes the view take a new RGB_565 frame bitmap of that size.
		holder.emitSurfaceChanged(0, 320, 240);
		Host.waitUntil(() -> view.width == 320 && view.frame.getHeight() == 240);
		assertEquals(Bitmap.Config.RGB_565, view.frame.getConfig());
		// Red on the engine's bitmap reaches the host screen only once a tick draws the frame and
		// posts it.
		GamePlayer.GetSurfaceBitmap().eraseColor(Color.RED);
		Host.waitUntil(() -> holder.screen.getPixel(10, 10) == Color.RED);
		assertTrue(holder.posted > 0);
	}

	@Test
	public void touchReachesEngineWithCoordinates() throws Exception
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 123, 45, 0));
		String line = Host.waitFor("HandleTouchEvent");
		// Action 0 is ACTION_DOWN; the engine must also get a nonzero handle.
		assertTrue(line, line.endsWith(" x=123 y=45 action=0"));
		assertFalse(line, line.contains("handle=0"));
	}

	@Test
	public void pauseStopsTicksResumeRestartsThemDestroyEndsPlayer() throws Exception
	{
		HostHolder holder = (HostHolder)view.getHolder();
		controller.pause();
		// Once the game thread has drained after the pause, no frame is posted for 100 ms.
		Host.drainGameThread();
		int posted = holder.posted;
		Thread.sleep(100);
		assertEquals(posted, holder.posted);
		controller.resume();
		// Resume has to produce a second GamePlayerControl 7 line, and frames start flowing again.
		Host.waitFor("GamePlayerControl 7", 2);
		Host.waitUntil(() -> holder.posted > posted);
		controller.pause().stop().destroy();
		controller = null;
		// Destroying the activity ends the player, which the engine logs as DestroyPlayer.
		Host.waitFor("DestroyPlayer");
	}

	@Test
	public void engineSoundPlaysOnlyWhenAudioEnabled()
	{
		assertEquals(1, GamePlayer.OpenAudio(22050, 2, 16, 4096));
		// Only the first 4 of the 5 samples are written, as the size says; the count comes back in
		// samples, not bytes.
		assertEquals(4, GamePlayer.PlayPCM(new short[] {1, -1, 300, -300, 9}, 4));
		GamePlayer.DestroyAudio();
		// After DestroyAudio there is no track, so nothing is written.
		assertEquals(0, GamePlayer.PlayPCM(new short[] {1, 2}, 2));
		MainActivity.mPlayer.audioEnabled = false;
		// With audioEnabled false, opening returns 0 and playing writes nothing.
		assertEquals(0, GamePlayer.OpenAudio(22050, 1, 16, 4096));
		assertEquals(0, GamePlayer.PlayPCM(new short[] {1, 2}, 2));
	}

	@Test
	public void highScoreSavedAndReadBack()
	{
		// Action 0 reads the saved high score, null before any is saved; action 1 stores it under
		// highScore in the package-named preferences.
		assertNull(engineAsks(0, null));
		engineAsks(1, "4200");
		assertEquals("4200", engineAsks(0, null));
		assertEquals("4200", activity.getSharedPreferences("com.renridor.swatarmy", 0).getString("highScore", null));
	}

	@Test
	public void deviceIdsComeFromDeviceServices()
	{
		ShadowTelephonyManager phone = shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSubscriberId("imsi-1");
		phone.setDeviceId("imei-2");
		phone.setSimSerialNumber("sim-3");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-4");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager)activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Actions 21 to 25 answer IMSI, IMEI, Android ID, SIM serial and MAC address in that
		// order, each read from the service whose shadow was set above.
		assertArrayEquals(new String[] {"imsi-1", "imei-2", "android-4", "sim-3", "00:11:22:33:44:55"},
				new String[] {engineAsks(21, null), engineAsks(22, null), engineAsks(23, null), engineAsks(24, null), engineAsks(25, null)});
	}

	@Test
	public void engineShowsAndHidesAdBanner()
	{
		View banner = ((ViewGroup)activity.findViewById(R.id.rootLayout)).getChildAt(1);
		assertTrue(banner instanceof AdBanner);
		// Action 3 shows the banner and action 2 hides it; from the main thread runOnUiThread runs
		// at once, so the check needs no waiting.
		engineAsks(3, null);
		assertEquals(View.VISIBLE, banner.getVisibility());
		engineAsks(2, null);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void tiltMovesPointerSentAsTouchMoves() throws Exception
	{
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Action 4 enters the menu and registers the tilt listener; action 12 centres the pointer.
		engineAsks(4, null);
		assertTrue(MainActivity.mPlayer.inMenu);
		assertTrue(shadowOf(sensors).hasListener(activity));
		engineAsks(12, null);
		int x = view.width / 2, y = view.height / 2;
		Host.waitFor(" x=" + x + " y=" + y + " action=2");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {-5, 5, 0}).build());
		// From the centre, values -5 and 5 times TILT_SPEED 2 move the pointer 10 right and 10
		// down; action 2 is ACTION_MOVE.
		Host.waitFor(" x=" + (x + 10) + " y=" + (y + 10) + " action=2");
		// Action 5 leaves the menu and removes the listener.
		engineAsks(5, null);
		assertFalse(MainActivity.mPlayer.inMenu);
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void engineSetsAndClearsPausedFlag()
	{
		// Actions 6 and 7 set and clear the player's paused flag.
		engineAsks(6, null);
		assertTrue(MainActivity.mPlayer.paused);
		engineAsks(7, null);
		assertFalse(MainActivity.mPlayer.paused);
	}

	@Test
	public void featuredOpensAppsListAndRemembersOpenCount()
	{
		// Action 35 reads promotionOpenTimes; action 8 opens the featured list and copies the
		// launch count, 1 on this first launch, into it.
		assertEquals("0", engineAsks(35, null));
		engineAsks(8, null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppsList.class.getName(), next.getComponent().getClassName());
		assertEquals("http://api.scores.example/featured.php", next.getStringExtra("url"));
		assertEquals("1", engineAsks(35, null));
	}

	@Test
	public void appFactsForEngine() throws Exception
	{
		CRC32 crc = new CRC32();
		crc.update(activity.getAssets().open("game.dat").readAllBytes());
		// Action 9 answers the CRC32 of game.dat, matched here by computing it over the same
		// asset.
		assertEquals(crc.getValue() + "", engineAsks(9, null));
		String pkg = activity.getPackageName();
		assertEquals("com.renridor.swatarmy", engineAsks(10, null));
		// A known signature is planted first, so action 11's answer, the signature's hash code, is
		// predictable.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature("0a0b")};
		assertEquals(new Signature("0a0b").hashCode() + "", engineAsks(11, null));
		// Action 14 answers "true" for an installed package and null otherwise.
		assertEquals("true", engineAsks(14, pkg));
		assertNull(engineAsks(14, "no.such.app"));
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// Action 15 is the height and 16 the width.
		assertEquals(screen.heightPixels + "", engineAsks(15, null));
		assertEquals(screen.widthPixels + "", engineAsks(16, null));
		assertEquals(Locale.getDefault().getCountry(), engineAsks(20, null));
		// Action 31 gives the raw offset in whole hours; 33 gives the game id and 34 the open
		// count, 1 on a first launch.
		assertEquals(TimeZone.getDefault().getRawOffset() / 3600000 + "", engineAsks(31, null));
		assertEquals("1", engineAsks(33, null));
		assertEquals("1", engineAsks(34, null));
		long now = System.currentTimeMillis();
		// Action 36 is the current time in ms; 37 is the launch time stamped by onCreate, so it
		// cannot lie after now.
		assertTrue(Math.abs(Long.parseLong(engineAsks(36, null)) - now) < 5000);
		long last = Long.parseLong(engineAsks(37, null));
		assertTrue(last > 0 && last <= now);
	}

	@Test
	public void engineOpensOtherAppsAndPages()
	{
		ShadowActivity shadow = shadowOf(activity);
		// Action 17 opens the market page, as a web URL with no market app present; 18 opens a
		// URL; 26 launches a package, here this app; 27 uninstalls and 28 shows app settings.
		engineAsks(17, "com.example.game");
		assertEquals("http://market.android.com/details?id=com.example.game", shadow.getNextStartedActivity().getDataString());
		engineAsks(18, "http://example.com/page");
		assertEquals("http://example.com/page", shadow.getNextStartedActivity().getDataString());
		engineAsks(26, activity.getPackageName());
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		engineAsks(27, "com.example.game");
		Intent uninstall = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game", uninstall.getDataString());
		engineAsks(28, "com.example.game");
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.game", settings.getDataString());
	}

	@Test
	public void engineReloadOpensGameDataAtOnce() throws Exception
	{
		// Action 13 reloads with no delay, so a second OpenGame line appears.
		engineAsks(13, null);
		Host.waitFor("OpenGame1", 2);
	}

	@Test
	public void engineExitFinishesActivity()
	{
		// Action 29 runs finish() through runOnUiThread, which from the main thread happens at
		// once.
		engineAsks(29, null);
		assertTrue(activity.isFinishing());
	}
}
