package com.mm.android.direct.lupuscamLite;

/**
 * Constants shared by the preview screens.
 */
public class AppDefine {
	/** What the centre of a preview window shows: the normal icon, the refresh icon, a progress bar or nothing. */
	public enum CENTER_ICON_MODE {
		NORMAL, REFRASH, PROGRESSBAR, NONE
	}
}
