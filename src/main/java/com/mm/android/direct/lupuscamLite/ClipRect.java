/*
 * Holds a start and an end integer, set by the constructor.
 */
package com.mm.android.direct.lupuscamLite;

class ClipRect {

	int start;
	int end;
	public ClipRect(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
