package com.mm.android.ui.widget;

import android.content.Intent;

/**
 * One page of a TabPageActivity: the activity intent shown in it, under a tag.
 */
public class TabPage {
	private String mTag;
	private Intent mIntent;

	public TabPage(String tag, Intent intent) {
		mTag = tag;
		mIntent = intent;
	}

	public String getTag() {
		return mTag;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
