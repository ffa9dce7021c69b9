/*
 * Loads all e-map rows as Emap models under the same DBHelper lock that DeviceManager takes, and
 * closes the cursor on every path.
 */
package com.mm.android.direct.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton read access to the emap table.
 */
public class EmapManager {

	private static EmapManager emapManager;

	public static synchronized EmapManager instance() {
		if (emapManager == null) {
			emapManager = new EmapManager();
		}
		return emapManager;
	}

	public List<Emap> getAllEmap() {
		synchronized (DBHelper.instance()) {
			List<Emap> emaps = new ArrayList<Emap>();
			Cursor cursor = null;
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery("select id,name,path,desc from emap", null);
				while (cursor.moveToNext()) {
					emaps.add(new Emap(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
				}
			} catch (Exception e) {
				// On any query error the rows read so far are returned, so callers always get a
				// list, possibly empty, and never null.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return emaps;
		}
	}
}
