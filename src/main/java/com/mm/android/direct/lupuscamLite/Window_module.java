/*
 * Holds the views and playback state of one video window and restyles those views as the window is
 * opened, selected, closed, shown or hidden. open attaches a player and device handle, and close
 * detaches them and restores the idle look. choose and unChoose switch between the selected and
 * unselected drawables, tracked in bChoose. add places the window at absolute coordinates using
 * the stored width and height, and remove hides it. startRecord and stopRecord keep a recording
 * timer, which close also stops.
 */
package com.mm.android.direct.lupuscamLite;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.ui.widget.Configure;

import java.util.Timer;
import java.util.TimerTask;

public class Window_module {	
	public WindowParam WindowParam;
	
	public View surfaceView;
	public RelativeLayout surfaceRoot;
	public RelativeLayout surfaceBack;
	public ImageView surfaceIcon;
	public TextView surfaceText;
	public LinearLayout surfaceFav;
	public RelativeLayout surfaceBottom;
	public ImageView surfaceRecord;
	public ImageView surfaceTalk;
	
	public int width = 0;
	public int height = 0;
	/**
	 * localId and num stay -1 until open sets them, and close puts both back to -1.
	 */
	public int localId = -1;
	public int num = -1;
	public int recordIndex = 0;
	public int videoWidth = 0;
	/**
	 * The render handle given to open; choose, unChoose, add and remove test it for null to tell
	 * whether video is attached.
	 */
	public AV_HANDLE player = null;
	public boolean hasPlayer = false;
	public AV_HANDLE device = null;
	public boolean bChoose = false;
	public boolean bPlaying = false;
	public boolean bRecording = false;
	/**
	 * Handed in by startRecord and cancelled and dropped by stopRecord.
	 */
	public Timer recordTimer = null;
	public TimerTask recordTimerTask = null;
	
	/**
	 * Height in pixels taken by the text label when it is visible, scaled by screen density and
	 * truncated by the int cast; at density 1.5 it is 24, at 2.0 it is 32.
	 */
	private static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);
	
	/**
	 * Only stores the ids and handles; no view or rendering state is touched here.
	 */
	public void open(int id, int videoNum,AV_HANDLE pd,AV_HANDLE dv)
	{
		localId = id;
		this.num = videoNum;
		player = pd;
		device = dv;
	}
	
	public void hideSurfaceBack() 
	{
		// A view with no background would make the getBackground call below return null, so one is
		// set first so it can then be faded.
		if (surfaceView.getBackground() == null) {
			surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
		}
		// Alpha 0 keeps the background but makes it fully transparent; showSurfaceBack and close
		// set it back to 255.
		surfaceView.getBackground().setAlpha(0);
		surfaceView.invalidate();
		surfaceIcon.setVisibility(View.GONE);
	}
	
	public void showSurfaceBack() 
	{
		if (bChoose) 
		{
			surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg6);			
		}
		else
		{
			surfaceView.setBackgroundColor(Color.parseColor("#a0a0a0"));
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg3);
		}
		// Restores the opacity that hideSurfaceBack may have set to 0, guarded in case the view
		// has no background.
		if (surfaceView.getBackground() != null) 
		{
			surfaceView.getBackground().setAlpha(255);
			surfaceView.invalidate();
		}
		surfaceIcon.setVisibility(View.VISIBLE);
	}
	
	public void close()
	{
		localId = -1;
		num = -1;
		device = null;
		
		// The old handle is passed to the SDK before the field is cleared, because it cannot be
		// reached afterwards.
		AVNetSDK.AV_EnableRender(player, false);
		
		player= null;
		surfaceIcon.setVisibility(View.VISIBLE);
		
		
		
		if (bChoose) 
		{
			surfaceBack.setBackgroundResource(R.drawable.liveperview_bg5);
			surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg6);
		}
		else
		{
			surfaceBack.setBackgroundResource(R.drawable.liveperview_bg2);
			surfaceView.setBackgroundColor(Color.parseColor("#a0a0a0"));
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg3);
		}
		if (surfaceView.getBackground() != null) 
		{
			surfaceView.getBackground().setAlpha(255);
			surfaceView.invalidate();
		}
		
		// Done last, so after any close the record icon shows its idle image and bRecording is
		// false.
		stopRecord();
		
	}
	
	public void unChoose() 
	{
		bChoose = false;
		
		surfaceBack.setBackgroundResource(R.drawable.liveperview_bg2);
		surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
		surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg3);
		
		surfaceText.setEllipsize(TextUtils.TruncateAt.END);
		
		// With no player, the idle icon and grey background are shown; with one, the icon is
		// hidden so it does not cover the video.
		if (player == null) 
		{
			surfaceIcon.setVisibility(View.VISIBLE);
			surfaceView.setBackgroundColor(Color.parseColor("#a0a0a0"));
		}
		else
		{
			surfaceIcon.setVisibility(View.GONE);
		}
	}
	
	public void choose() 
	{
		bChoose = true;
		
		surfaceBack.setBackgroundResource(R.drawable.liveperview_bg5);
		surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
		surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg6);
		
		// MARQUEE lets the selected window's label scroll, while unselected labels are cut with an
		// ellipsis.
		surfaceText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		if (player == null) 
		{
			surfaceIcon.setVisibility(View.VISIBLE);
			surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
		}
		else
		{
			surfaceIcon.setVisibility(View.GONE);
		}
		
		
	}
	
	public void startRecord(Timer timer,TimerTask timerTask)
	{
		// Cancels any earlier timer first so two record timers never run for one window; the new
		// pair is only stored, and the caller schedules it.
		stopRecord();
		
		recordTimer = timer;
		recordTimerTask = timerTask;
		bRecording = true;
	}
	
	public void stopRecord()
	{
		if (recordTimerTask != null) 
		{
			recordTimerTask.cancel();
			recordTimerTask = null;
		}
		
		if (recordTimer != null) 
		{
			recordTimer.cancel();
			recordTimer = null;
		}
		
		surfaceRecord.setImageResource(R.drawable.liveperview_record);
		
		bRecording = false;
		
		recordIndex = 0;
	}
	
	public void remove() 
	{
		
		surfaceRoot.setVisibility(View.GONE);
		surfaceBack.setVisibility(View.GONE);
		surfaceView.setVisibility(View.GONE);
		if (player!=null)
		{
			AVNetSDK.AV_EnableRender(player, true);
		}
	}
	
	public void add(int x, int y) 
	{
		surfaceRoot.setVisibility(View.VISIBLE);
		surfaceBack.setVisibility(View.VISIBLE);
		surfaceView.setVisibility(View.VISIBLE);
		
		// With TEXTHEIGHT 32, width 320 and height 240 and the label visible, surfaceBack gets
		// 320x208 and surfaceView gets 319x207.
		surfaceRoot.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,x,y));
		if (surfaceText.getVisibility() == View.VISIBLE) 
		{
			surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width,height-TEXTHEIGHT));
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width-1,height-TEXTHEIGHT-1));
		}
		else
		{
			surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width-1,height-1));
		}
		
		if (player != null)
		{
			// Multiplying before dividing keeps precision: for videoWidth 704, 1408/3 is 469,
			// which is greater than 320, so scaling is turned on.
			if (videoWidth*2/3 > width) 
			{
				AVNetSDK.AV_EnableImageScale(player,true);
			}
			else
			{
				AVNetSDK.AV_EnableImageScale(player,false);
			}
		}
	}
}
