// Stand-in for the native player's render view: a SurfaceView that the player fills with a plain colour.
package com.mm.android.avplaysdk;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PlayView extends SurfaceView implements IPlayView {

	private IViewListener m_listener = null;

	/** 0 = nothing rendered, so only the background shows. */
	private int m_nColor = 0;

	public PlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	public void init(IViewListener listener) {
		m_listener = listener;
	}

	@Override
	public void uninit() {
		m_listener = null;
		fill(0);
	}

	IViewListener getViewListener() {
		return m_listener;
	}

	/** Called by the player from any thread. */
	void fill(int nColor) {
		if (m_nColor != nColor) {
			m_nColor = nColor;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_nColor != 0) {
			canvas.drawColor(m_nColor);
		}
	}
}
