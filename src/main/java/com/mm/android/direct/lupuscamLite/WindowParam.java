/*
 * Holds a window's position within its parent as two doubles plus start, center and end points,
 * all set by the constructor.
 */
package com.mm.android.direct.lupuscamLite;

class WindowParam
{
	double xInParent;
	double yInParent;
	Point start;
	Point center;
	Point end;
	public WindowParam(double xInParent,double yInParent,Point start,Point center, Point end)
	{
		this.xInParent = xInParent;
		this.yInParent = yInParent;
		this.start = start;
		this.center = center;
		this.end = end;
	}
	
 
}
