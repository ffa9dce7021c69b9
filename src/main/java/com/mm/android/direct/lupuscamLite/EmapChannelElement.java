/*
 * Holds one channel's window parameters, id, image view and selection flag.
 */
package com.mm.android.direct.lupuscamLite;

import android.widget.ImageView;

class EmapChannelElement
{
	public WindowParam channelParam;
	public int channelId = -1;
	public ImageView channelView;
	public boolean isSelected;

	EmapChannelElement()
	{
	}
}
