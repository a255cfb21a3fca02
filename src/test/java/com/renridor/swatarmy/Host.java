package com.renridor.swatarmy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.renridor.common.GameView;
import com.renridor.common.ShadowHostSurfaceView.HostHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the host does around the app: starts it as the launcher and a device do, and reads what
 * reached the engine stand-in from its log.
 */
final class Host
{
	/**
	 * ENGINE_LOG must be set: new File(null) throws, and the class fails to load.
	 */
	static final File LOG = new File(System.getenv("ENGINE_LOG"));

	/** The activity up, its surface made and sized to the screen, the start delay passed. */
	static ActivityController<MainActivity> start() throws Exception
	{
		// Removes the log of an earlier run, so waitFor sees only this start's lines.
		LOG.delete();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		GameView view = gameView(controller.get());
		HostHolder holder = (HostHolder)view.getHolder();
		// The surface is not created for us, so GameView's callbacks are called by hand, then a
		// change to the view's size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGB_565, view.width, view.height);
		// Moves the main looper's clock one second, the length of START_DELAY, before waiting for
		// the game to open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("OpenGame1");
		return controller;
	}

	/**
	 * Pauses, stops and destroys the activity once its game thread has taken the pause, so no
	 * engine tick outlives it.
	 */
	static void close(ActivityController<MainActivity> controller) throws InterruptedException
	{
		controller.pause();
		// The game thread takes the pause before the activity is stopped and destroyed.
		drainGameThread();
		controller.stop().destroy();
	}

	/** Waits until the game thread has handled all that was posted to it. */
	static void drainGameThread() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		((Handler)MainActivity.mPlayer.handler).post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static GameView gameView(MainActivity activity)
	{
		// The GameView is the root's first child, and the ad banner is added after it.
		return (GameView)((ViewGroup)activity.findViewById(R.id.rootLayout)).getChildAt(0);
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms and idles the main looper each time, so work posted to the UI thread
		// runs while waiting.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The engine log's lines that contain the text, once there are at least count of them. */
	static List<String> waitFor(String text, int count) throws Exception
	{
		// One-element array so the lambda can hand the lines back.
		List<String>[] lines = new List[1];
		waitUntil(() -> {
			try
			{
				// A failed read counts as not yet, and polling goes on.
				lines[0] = LOG.exists() ? Files.readAllLines(LOG.toPath()) : List.of();
			}
			catch (Exception e)
			{
				return false;
			}
			lines[0].removeIf(line -> !line.contains(text));
			return lines[0].size() >= count;
		});
		return lines[0];
	}

	static String waitFor(String text) throws Exception
	{
		// Returns the first matching line.
		return waitFor(text, 1).get(0);
	}
}
