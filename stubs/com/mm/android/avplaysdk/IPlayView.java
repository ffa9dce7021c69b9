// Stand-in for the native player's render view interface.
package com.mm.android.avplaysdk;

public interface IPlayView {
	void init(IViewListener listener);

	void uninit();
}
