package com.mm.android.ui.widget;

/**
 * One icon of a draggable grid: its label, its image and whether it is a default (undeletable)
 * entry.
 */
public class ViewSource {
	public String name;
	public int resId;
	public boolean bDefault;
}
