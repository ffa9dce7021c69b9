package com.mm.android.ui.widget;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen figures shared by views that size themselves from the display. screenDensity starts at 1
 * because some classes read it in static initialisers before any screen has called init.
 */
public class Configure {
	public static float screenDensity = 1.0f;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static boolean isEditMode = false;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenDensity = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
