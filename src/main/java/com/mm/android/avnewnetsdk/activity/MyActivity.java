package com.mm.android.avnewnetsdk.activity;

/**
 * This package's base screen: the app's own, which hears the "disconnect" broadcast (both
 * applications send it under the same names) and hands its extras to onDiscont.
 */
public class MyActivity extends com.mm.android.direct.lupuscamLite.MyActivity {
}
