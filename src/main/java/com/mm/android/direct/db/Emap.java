package com.mm.android.direct.db;

/**
 * Model of one row of the emap table: a map picture at path, with desc listing the channels
 * placed on it ("chanId,x,y::chanId,x,y").
 */
public class Emap {

	private int emapId;
	private String emapName;
	private String emapPath;
	private String emapDesc;

	public Emap(int emapId, String emapName, String emapPath, String emapDesc) {
		this.emapId = emapId;
		this.emapName = emapName;
		this.emapPath = emapPath;
		this.emapDesc = emapDesc;
	}

	public int getEmapId() {
		return emapId;
	}

	public String getEmapName() {
		return emapName;
	}

	public String getEmapPath() {
		return emapPath;
	}

	public String getEmapDesc() {
		return emapDesc;
	}
}
