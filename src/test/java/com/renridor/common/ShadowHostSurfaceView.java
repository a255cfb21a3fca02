package com.renridor.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface, as a device gives it: a holder whose canvas draws on a screen bitmap, and
 * counts the frames posted. Robolectric's own holder hands out no canvas.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView
{
	public static class HostHolder extends FakeSurfaceHolder
	{
		/**
		 * A fixed 1024x1024 screen, so any part of a larger frame is clipped when drawn.
		 */
		public final Bitmap screen = Bitmap.createBitmap(1024, 1024, Bitmap.Config.RGB_565);
		public int posted;

		@Override
		public Canvas lockCanvas()
		{
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// Only counted, because lockCanvas already drew onto screen directly.
			posted++;
		}
	}

	/**
	 * One holder per view, so its callbacks and frame count persist across getHolder calls.
	 */
	private final HostHolder holder = new HostHolder();

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}
}
