/*
 * Plays short sound effects through a SoundPool. A file is loaded on its first request and played
 * when loading completes, while later requests play the cached sample directly. A queue ordered by
 * recency of request limits how many samples stay loaded. The enabled flag is persisted through
 * the activity's settings, and initialize must run before play or stop.
 */
package com.lantatra.f4.bbm.an.util;

import android.media.AudioManager;
import android.media.SoundPool;

import com.lantatra.f4.bbm.an.MainActivity;
import com.lantatra.f4.bbm.an.ResourceIdConverter;
import com.lantatra.f4.bbm.an.contants.Settings;

import java.util.HashMap;
import java.util.LinkedList;

public class SoundUtils {
	private static final int SOUND_MAX = 10;
	/**
	 * Maps file names to SoundPool sample IDs; the queue holds the same names, least recently
	 * requested first.
	 */
	private HashMap<String, Integer> loaded_sound_map = new HashMap<String, Integer>();
	private LinkedList<String> queue = new LinkedList<String>();

	private final MainActivity context;

	private SoundPool soundPool;
	private boolean enabled;
	private int lastStreamId;

	public SoundUtils(MainActivity context) {
		this.context = context;
	}

	public void initialize() {
		soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Newly loaded samples play at full volume, while cached samples play at half
				// volume in play().
				if(enabled) soundPool.play(sampleId, 1, 1, 1, 0, 1);
			}
		});
		enabled = context.getSettingUtils().getBoolean(Settings.SE_ENABLE, true);
	}
	
	public void play(String filename) {
		if(!enabled) return;
		
		if(queue.contains(filename)) {
			// 再生リストにあるので末尾に移動
			queue.remove(filename);
			queue.addLast(filename);
		} else {
			// 最長キューに加えてロード済みファイル数が限界値を超えていたらあまり後に再生されないサウンドを開放
			queue.addLast(filename);
			// The check runs after appending, so at most 9 names stay loaded: adding the tenth
			// evicts the oldest.
			if(queue.size() >= SOUND_MAX) {
				String to_remove = queue.getFirst();
				Logger.w("SOUND","unload " + to_remove);
				// Unboxing relies on every queued name having a sample ID, which holds because
				// names whose lookup or load fails are removed from the queue below.
				int resource_id = loaded_sound_map.get(to_remove);
				soundPool.unload(resource_id);
				loaded_sound_map.remove(to_remove);
				queue.remove(to_remove);
			}
		}
		// 再生
		Integer resource_id = loaded_sound_map.get(filename);
		if(resource_id == null) {
			resource_id = ResourceIdConverter.get().get(filename);
			if(resource_id == null) {
				Logger.e("SOUND","resource not found. filename="+filename);
				// この曲は再生されない
				queue.remove(filename);
			} else {
				// 新しい曲だった場合ロードして再生（再生はロード完了時）
				try {
					loaded_sound_map.put(filename, soundPool.load(context, resource_id, 1));
				} catch (Exception e) {
					// ロードできなかった曲は再生リストから外す
					queue.remove(filename);
				}
			}
		} else {
			// ロード済みの場合再生
			lastStreamId = soundPool.play(resource_id, 0.5f, 0.5f, 0, 0, 1);
			// SoundPool.play returns 0 on failure; only the latest stream ID is kept, for stop().
			Logger.i("INFO", "play sound : " + Integer.toString(lastStreamId) + " " + (lastStreamId == 0 ? "failure" : "succeeded"));
		}
	}
	
	public void stop() {
		// Stops only the last stream started by a cached play; sounds started by the load listener
		// are not tracked.
		soundPool.stop(lastStreamId);
	}
	
	/**
	 * Persists the value first, then updates memory; disabling does not stop sounds that are
	 * already playing.
	 */
	public void setEnable(boolean value) {
		context.getSettingUtils().setBoolean(Settings.SE_ENABLE, value);
		enabled = value;
	}
}
