/*
 * Output of a config get; the value is held as a plain Object.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Config {
	public Object value;
}
