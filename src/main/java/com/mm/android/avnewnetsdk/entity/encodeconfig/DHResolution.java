/*
 * Immutable record pairing a resolution name with its PAL and its NTSC frame size;
 * ResolutionTransform builds a fixed table of these and picks a column by video standard.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

public class DHResolution {
	
	private String name;
	private Resolution resolutionPAL;
	private Resolution resolutionNTSC;
	
	public DHResolution(String name,Resolution resolutionPAL,Resolution resolutionNTSC) {
		this.name = name;
		this.resolutionPAL = resolutionPAL;
		this.resolutionNTSC = resolutionNTSC;
	}
	
	public Resolution getResolutionPAL() {
		return resolutionPAL;
	}
	
	public Resolution getResolutionNTSC() {
		return resolutionNTSC;
	}
	
	public String getName() {
		return name;
	}
}
