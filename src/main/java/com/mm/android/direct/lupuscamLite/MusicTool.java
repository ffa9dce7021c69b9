package com.mm.android.direct.lupuscamLite;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays short raw sounds (the shutter sound) through a SoundPool. Each sound is loaded once under a
 * key and played by that key.
 */
public class MusicTool {
	private Context mContext;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundMap = new HashMap<Integer, Integer>();

	@SuppressWarnings("deprecation")
	public MusicTool(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void SetRes(int key, int rawResId) {
		mSoundMap.put(key, mSoundPool.load(mContext, rawResId, 1));
	}

	/**
	 * loop is the SoundPool loop count: 0 plays once, -1 repeats until stopped. The volume follows
	 * the current music stream volume. An unknown key plays nothing.
	 */
	public void playSound(int key, int loop) {
		Integer soundId = mSoundMap.get(key);
		if (soundId == null) {
			return;
		}
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = max > 0 ? am.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 1f;
		mSoundPool.play(soundId, volume, volume, 1, loop, 1f);
	}
}
