/*
 * Gives WheelView a count and a text label for each index of a list, and treats a null list as
 * empty.
 */
package com.mm.android.ui.widget.wheel;

import java.util.List;

/**
 * Items of a WheelView, labelled by their toString().
 */
public class ArrayWheelAdapter<T> {
	private List<T> mItems;

	public ArrayWheelAdapter(List<T> items) {
		mItems = items;
	}

	public int getItemsCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return String.valueOf(mItems.get(index));
	}
}
