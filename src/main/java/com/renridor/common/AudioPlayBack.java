package com.renridor.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Streams the engine's 16-bit PCM to an AudioTrack.
 */
public class AudioPlayBack
{
	private AudioTrack track;

	public AudioPlayBack(GamePlayer player)
	{
	}

	/**
	 * Returns 1 once a track for the rate and channel count plays, 0 when none could be made.
	 */
	public int open(int freq,int channel,int format,int size)
	{
		// Any earlier track is released first, so a second open never leaves two tracks playing.
		release();
		int config = channel == 1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO;
		try{
			int minSize = AudioTrack.getMinBufferSize(freq, config, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is never below the platform minimum for this rate and layout, whatever
			// size the engine asks for.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, freq, config, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(size, minSize), AudioTrack.MODE_STREAM);
			if (track.getState() == AudioTrack.STATE_INITIALIZED)
			{
				track.play();
				return 1;
			}
		}catch(Exception e){
			Log.d("GamePlayer", "OpenAudio failed: "+e);
		}
		// A track that failed to initialize is released too, so track stays null and play returns
		// 0.
		release();
		return 0;
	}

	/**
	 * Writes the samples as native-order bytes and returns how many samples were written.
	 */
	public int play(short[] pcm,int size)
	{
		if (track == null) return 0;
		// Two bytes per 16-bit sample: 4 samples give 8 bytes, and the written byte count halves
		// back to samples. size must not exceed pcm.length.
		byte[] bytes = new byte[size * 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, size);
		return track.write(bytes, 0, bytes.length) / 2;
	}

	public void release()
	{
		if (track != null)
		{
			track.release();
			track = null;
		}
	}
}
