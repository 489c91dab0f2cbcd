/*
 * Plays one looping background track at half volume through a single MediaPlayer and remembers the
 * track name, so resume can rebuild the player after it was released. The enabled flag is false
 * until initialize or setEnable runs, so start does nothing before then. setEnable also stores the
 * flag in settings.
 */
package com.lantatra.f4.bbm.an.util;

import android.media.MediaPlayer;

import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.ResourceIdConverter;
import com.lantatra.f4.bbm.an.contants.Settings;

public class BgmUtils
{
	private MediaPlayer player = null;
	private String current_bgm_filename = null;
	
	private boolean enabled;
	private final MainActivity context;

	public BgmUtils(MainActivity context)
	{
		this.context = context;
	}
	
	public void initialize()
	{
		enabled = context.getSettingUtils().getBoolean(Settings.BGM_ENABLE, true);
	}

	public void dispose()
	{
		// Stops and frees the MediaPlayer through stop(true), keeping the track name.
		stop(true);
		player = null;
	}
	
	public void start(String filename)
	{
		if (!enabled)
		{
			return;
		}
		
		// The track is restarted only when the name changes or nothing is playing; asking again
		// for the track already playing leaves it alone.
		if (!filename.equals(current_bgm_filename) || player == null || !player.isPlaying())
		{
			stop(false);
			
			Integer resource_id = ResourceIdConverter.get().get(filename);
			if (resource_id == null)
			{
				Logger.e("BGM", "resource not found. filename=" + filename);
				return;
			}
			else
			{
				if (player == null)
				{
					player = MediaPlayer.create(context, resource_id);
					player.setLooping(true);
					player.setVolume(0.5f, 0.5f);
				}
				
				player.start();
				current_bgm_filename = filename;
				Logger.i("INFO", "bgm sound : " + filename);
			}
		}
	}
	
	public void pause()
	{
		if (player != null)
		{
			try
			{
				player.pause();
			}
			catch (IllegalStateException ignore) { }
		}
	}
	
	public void resume()
	{
		if (player != null)
		{
			// After pause the existing player continues. After stop(true) the player is null but
			// the name is kept, so start rebuilds it, still subject to the enabled flag.
			player.start();
		}
		else if (current_bgm_filename != null)
		{
			start(current_bgm_filename);
		}
	}
	
	public void stop(boolean can_resume)
	{
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
		
		// Passing true keeps the track name so resume can replay it; false forgets it.
		if (!can_resume)
		{
			current_bgm_filename = null;
		}
	}

	public void setEnable(boolean value) {
		context.getSettingUtils().setBoolean(Settings.BGM_ENABLE, value);
		enabled = value;
	}
}
