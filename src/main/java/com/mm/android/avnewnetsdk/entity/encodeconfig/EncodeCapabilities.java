/*
 * Groups three capability slots for each stream kind; slots start null until filled.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

public class EncodeCapabilities {
	
	public EncodeCapOption[] mainFormat = new EncodeCapOption[3];
	public EncodeCapOption[] extraFormat = new EncodeCapOption[3];
	public EncodeCapOption[] snapFormat = new EncodeCapOption[3];
}
