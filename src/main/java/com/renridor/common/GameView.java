/*
 * Paints one shared bitmap onto a surface: the surface callbacks track whether drawing is possible
 * and forward size changes to GamePlayer, which later swaps in a new frame through setFrame, and
 * drawFrame copies the current frame onto the screen.
 */
package com.renridor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback{
	private SurfaceHolder holder;
	private Context context;
	public int width;
	public int height;
	public Bitmap frame;
	public int format;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; drawFrame does nothing outside that
	 * span.
	 */
	private boolean surfaceReady;
	
	static GameView instance;
	
	public GameView(Context c,int width,int height,Bitmap bmp,int fmt) {
		super(c);
		GameView.instance = this;
		this.context = c;
		this.width = width;
		this.height = height;
		this.format = fmt;
		surfaceReady = false;
		this.holder = getHolder();
		holder.addCallback(this);
		this.frame = bmp;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		surfaceHolder.setFormat(format);
		surfaceReady = true;
	}
	
	public void setFrame(Bitmap frame,int w,int h)
	{
		this.width = w;
		this.height = h;
		// The old bitmap is recycled, so no one may draw from it afterwards.
		this.frame.recycle();
		this.frame = frame;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int w, int h)
	{
		// Sizes go to GamePlayer, which ignores them until its handler exists.
		GamePlayer.ChangeSurface(w, h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		Log.d("GamePlayer","surfaceDestroyed");
		surfaceReady = false;
	}	
	
	public boolean drawFrame()
	{
		boolean result = false;
		if (surfaceReady)
		{
			// lockCanvas can return null; then nothing is drawn and the method returns false.
			Canvas c = holder.lockCanvas();
			if (c != null)
			{
				c.drawBitmap(frame, 0, 0, null);
				holder.unlockCanvasAndPost(c);
				result = true;
			}
		}
		return result;
	}
}
