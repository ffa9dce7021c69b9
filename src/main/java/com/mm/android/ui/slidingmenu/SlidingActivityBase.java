/*
 * Declares what an activity hosting a SlidingMenu must offer: showing the content or either menu,
 * toggling between them, setting the view behind the content, and exposing the menu itself.
 */
package com.mm.android.ui.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {
     void showContent();

     void showMenu();

     void showSecondaryMenu();

     void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

     void setBehindContentView(View view);

     void setBehindContentView(int paramInt);

     SlidingMenu getSlidingMenu();

     void toggle();

     void setSlidingActionBarEnabled(boolean paramBoolean);

}
