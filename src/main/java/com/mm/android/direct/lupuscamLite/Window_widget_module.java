/*
 * Holds the views of one preview window and switches its look between selected, unselected,
 * closed, hidden and shown states, like Window_module but with no player or device handle. Callers
 * pass the playing state into choose and unChoose instead. setIconMode shows at most one of the
 * centre icon, refresh icon and progress bar, and choose and unChoose fade the background while
 * the refresh icon or progress bar is visible. The record and talk buttons flash through a Timer
 * whose FreshTimerTask posts a message each second to mHandler, which swaps the button image. The
 * stop methods cancel the timer and restore the idle image.
 */
package com.mm.android.direct.lupuscamLite;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.ui.widget.Configure;

import java.util.Timer;
import java.util.TimerTask;

public class Window_widget_module {
	public WindowParam WindowParam;
	public SurfaceView surfaceView;
	public RelativeLayout surfaceRoot;
	public RelativeLayout surfaceBack;
	public ImageView surfaceIcon;
	public ImageView surfaceRefresh;
	public TextView surfaceText;
	public LinearLayout surfaceFav;
	public View surfaceBottom;
	public ProgressBar progressBar;
	public ImageView surfaceRecord;
	public ImageView surfaceTalk;
	
	public int width = 0;
	public int height = 0;
	public int videoWidth = 0;
	public boolean bChoose = false;
	
	/**
	 * Message codes that tell mHandler which button a FreshTimerTask tick belongs to.
	 */
	static private final int  TALKREFRESH = 100;
	static private final int  RECORDREFRESH = 101;
	
	/**
	 * Two-frame cycles indexed by counter % 2; frame 0 is the same idle image that the stop
	 * methods restore.
	 */
	static private final int mRecordIcon[] = {R.drawable.liveperview_record,R.drawable.liveperview_record_h};
	static private final int mTalkingIcon[] = {R.drawable.liveperview_talk,R.drawable.liveperview_talk_h};
	
	/**
	 * Each timer and task is created by its start method and cancelled and nulled by its stop
	 * method.
	 */
	public Timer mRecordTimer = null;
	private Timer mTalkTimer = null;
	public TimerTask mRecordTimerTask = null;
	private TimerTask mTalkTimerTask = null;
	/**
	 * For example, density 2.0 gives 32 pixels and density 1.5 gives 24 pixels reserved for the
	 * label in add.
	 */
	public static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);
	public void showSurfaceCenterIcon(AppDefine.CENTER_ICON_MODE nMode)
	{
	}
	
	/**
	 * NORMAL, REFRASH and PROGRESSBAR each show exactly one centre view; NONE and any other value
	 * hide all three.
	 */
	public void setIconMode(AppDefine.CENTER_ICON_MODE iconMode)
	{
		switch (iconMode) 
		{
		case NORMAL:
			surfaceIcon.setVisibility(View.VISIBLE);
			surfaceRefresh.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
			
		case REFRASH:
			surfaceIcon.setVisibility(View.GONE);
			surfaceRefresh.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
			
		case PROGRESSBAR:
			surfaceIcon.setVisibility(View.GONE);
			surfaceRefresh.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case NONE:
		default:
			surfaceIcon.setVisibility(View.GONE);
			surfaceRefresh.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		}
	}
	
	public void hideSurfaceBack() 
	{
		// Unlike Window_module, the centre icon is left as it is; only the background is made
		// transparent.
		if (surfaceView.getBackground() == null) {
			surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
		}
		surfaceView.getBackground().setAlpha(0);
		surfaceView.invalidate();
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
		if (surfaceView.getBackground() != null) 
		{
			surfaceView.getBackground().setAlpha(255);
			surfaceView.invalidate();
		}
	}
	
	public void close()
	{
		// Stopping both flash timers here also resets both buttons to their idle images, so no
		// tick keeps changing them after close.
		setIconMode(AppDefine.CENTER_ICON_MODE.NORMAL);
		stopFlashRecordBtn();
		stopFlashTalkBtn();
		surfaceText.setText("");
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
		surfaceFav.setSelected(false);
		
		// Undoes a transparent background left by hideSurfaceBack.
		if (surfaceView.getBackground() != null) 
		{
			surfaceView.getBackground().setAlpha(255);
			surfaceView.invalidate();
		}
	}
	
	public void unChoose(boolean playing) {
		bChoose = false;
		
		surfaceText.setEllipsize(TextUtils.TruncateAt.END);
		
		// isShown is true only if the view and all its ancestors are visible, so an overlay inside
		// a hidden window does not count.
		if (surfaceRefresh.isShown())
		{
			hideSurfaceBack();
		}
		else if(progressBar.isShown())
		{
			hideSurfaceBack();
		}
		else
		{
			surfaceBack.setBackgroundResource(R.drawable.liveperview_bg2);
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			// While playing, the background is not repainted grey, so the video stays uncovered.
			if (!playing)
			{
				surfaceView.setBackgroundColor(Color.parseColor("#a0a0a0"));
			}
		}
		// Applied in every branch, including the faded ones.
		surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg3);
	}
	
	public void choose(boolean playing) 
	{
		bChoose = true;
		
		surfaceBottom.setBackgroundResource(R.drawable.liveperview_bg6);
		surfaceText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		if (surfaceRefresh.isShown())
		{
			hideSurfaceBack();
		}
		else if(progressBar.isShown())
		{
			hideSurfaceBack();
		}
		else 
		{
			surfaceBack.setBackgroundResource(R.drawable.liveperview_bg5);
			surfaceIcon.setImageResource(R.drawable.surface_icon_normal);
			if (!playing)
			{
				surfaceView.setBackgroundResource(R.drawable.liveperview_bg7);
			}
		}
	}
	
	public void remove() 
	{
		
		surfaceRoot.setVisibility(View.GONE);
		surfaceBack.setVisibility(View.GONE);
		surfaceView.setVisibility(View.GONE);
	}
	
	public void add(int x, int y) 
	{
		surfaceRoot.setVisibility(View.VISIBLE);
		surfaceBack.setVisibility(View.VISIBLE);
		surfaceView.setVisibility(View.VISIBLE);
		
		// Unlike Window_module, surfaceView gets the full width with no 1-pixel inset; for 320x240
		// with the label shown, both inner views get 320x208.
		surfaceRoot.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,x,y));
		if (surfaceText.getVisibility() == View.VISIBLE) 
		{
			surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width,height-TEXTHEIGHT));
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width,height-TEXTHEIGHT));
		}
		else
		{
			surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
			surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
		}
	}
	
	/*
     * 开启定时器，使录像按钮闪耀
     */
    public void startFlashRecordBtn()
    {	
    	// Stopping first cancels any running timer, which would otherwise go on flashing with no
    	// reference left to cancel it.
    	stopFlashRecordBtn();
    	mRecordTimer = new Timer();
    	mRecordTimerTask = new FreshTimerTask(RECORDREFRESH);
		// A delay of 0 gives a first tick at once, then one every 1000 ms at a fixed rate.
		mRecordTimer.scheduleAtFixedRate(mRecordTimerTask,0,1000);
		
    }
    
    /*
     * 关闭定时器，释放CPU
     */
    public void stopFlashRecordBtn()
    {
    	if (mRecordTimerTask != null) {
    		mRecordTimerTask.cancel();
    		mRecordTimerTask = null;
		}
    	
    	if (mRecordTimer != null) {
    		mRecordTimer.cancel();
    		mRecordTimer = null;
		}
    	
    	surfaceRecord.setImageResource(R.drawable.liveperview_record);

    }
    
    /*
     * 开启定时器，使对讲按钮闪耀
     */
    public void startFlashTalkBtn()
    {	
    	stopFlashTalkBtn();
    	mTalkTimer = new Timer();
    	mTalkTimerTask = new FreshTimerTask(TALKREFRESH);
		mTalkTimer.scheduleAtFixedRate(mTalkTimerTask,0,1000);
		
    }
    
    /*
     * 关闭定时器，释放CPU
     */
    public void stopFlashTalkBtn()
    {
    	if (mTalkTimerTask != null) {
    		mTalkTimerTask.cancel();
    		mTalkTimerTask = null;
		}
    	
    	if (mTalkTimer != null) {
    		mTalkTimer.cancel();
    		mTalkTimer = null;
		}
    	
    	surfaceTalk.setImageResource(R.drawable.liveperview_talk);

    }
    
    /***************************************************************************
	 * 
	 * MEMBER CLASS(内部类)
	 * 
	 **************************************************************************/
    public class FreshTimerTask extends TimerTask
	{
    	/**
    	 * Either TALKREFRESH or RECORDREFRESH; it becomes the message's what field.
    	 */
    	private int taskID = 0;

		public FreshTimerTask(int taskID)
		{
			super();
			this.taskID = taskID;
		}

		@Override
		public void run()
		{
			// run executes on the Timer's thread, so it only posts a message, and the image change
			// happens in mHandler.
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			
			m.what = taskID;
			m.setData(b);
			mHandler.sendMessage(m);	

		}
		
	}
	/**
	 * index counts record ticks and index2 counts talk ticks; the stop methods do not reset them,
	 * so a restarted flash may begin on either frame.
	 */
	private int index = 0, index2 = 0;
    
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates this
     * object, and that thread runs handleMessage.
     */
    private Handler mHandler = new Handler(){
		 @Override
		public void handleMessage(Message msg)
		 {
			 try {
				switch(msg.what) 
					{
					
					case TALKREFRESH:
						
						// Starting from 0, the first tick makes index2 1 and shows frame 1, the
						// second makes it 2 and shows frame 0, and so on.
						index2++;
						surfaceTalk.setImageResource(mTalkingIcon[index2 % 2]);
						break;
						
					case RECORDREFRESH:
						
						index++;
						surfaceRecord.setImageResource(mRecordIcon[index % 2]);
						break;
					}
			} 
			 catch (Exception e) 
			 {
				// Any failure while changing the image is printed and not rethrown, so one bad
				// tick does not stop later messages.
				e.printStackTrace();
			 }
			 super.handleMessage(msg);
		 }
	};
}
