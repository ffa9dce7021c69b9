package com.mm.android.direct.lupuscamLite;

public final class Manifest {
	/**
	 * The string is the package name followed by .permission.C2D_MESSAGE, so it changes with the
	 * package.
	 */
	public static final class permission {
		/** Permission to receive remote C2DM messages. */
		public static final String C2D_MESSAGE = "com.mm.android.direct.lupuscamLite.permission.C2D_MESSAGE";
	}
}
