package com.mm.android.direct.lupuscamLite;

/**
 * A mutable pair of pixel coordinates.
 */
public class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
