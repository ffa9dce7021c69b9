/*
 * Pairs a rectangle with a chosen flag; both fields are public and changeable.
 */
package com.mm.android.direct.lupuscamLite;

import android.graphics.RectF;

class Cell {

	public RectF rectF;
	public boolean choose = false;
	
	public Cell(RectF rectF, boolean choose) {
		this.rectF = rectF;
		this.choose = choose;
	}
}
