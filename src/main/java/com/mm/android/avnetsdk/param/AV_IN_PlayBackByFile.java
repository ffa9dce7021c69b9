package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

/** Input of local file playback. */
public class AV_IN_PlayBackByFile {
	public String FilePath;
	public IPlayView playView;
	public IAV_PlayerEventListener playerEventListener;
}
