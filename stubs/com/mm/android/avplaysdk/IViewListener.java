// Stand-in for the native player's view callback; type 1 = the player ran out of memory.
package com.mm.android.avplaysdk;

import android.view.SurfaceView;

public interface IViewListener {
	void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2);
}
