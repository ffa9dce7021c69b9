package com.mm.android.clouddisk;

import java.io.Serializable;

/**
 * A cloud file as the file list shows it; kept in the preferences in serialized form.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String path;
	public String fileName;
	public long length;
	public boolean isDir;
	public boolean isHaveDownLoad;
	public boolean isSelected;
}
