package com.talronia.talronia.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays short sounds from the raw resources.
 */
public class SoundPlayer
{
	/**
	 * Play the raw sound resource once and free the player when it ends.
	 */
	public static void playSound(Context context, int soundResId)
	{
		MediaPlayer player = MediaPlayer.create(context, soundResId);
		if(null == player)
			return;

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		player.start();
	}
}
