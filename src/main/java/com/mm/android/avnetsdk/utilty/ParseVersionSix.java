/*
 * Parses CRLF-separated "key:value" text into a map and stores it under a socket code in one
 * shared instance. A later getKeyVaule call with the same code returns that map.
 */
package com.mm.android.avnetsdk.utilty;

import java.util.HashMap;

public class ParseVersionSix {
    /**
     * Guarded by synchronizing on the map itself in both Parse and getKeyVaule.
     */
    private HashMap<Integer, HashMap<String, String>> mParseMap = new HashMap<Integer, HashMap<String, String>>();
    private static ParseVersionSix mParseVersionSix = null;

    public static ParseVersionSix getInstance() {
        if (mParseVersionSix == null) {
            mParseVersionSix = new ParseVersionSix();
        }
        return mParseVersionSix;
    }

    private ParseVersionSix() {
    }

    public void Parse(int socketCode, String str) {
        if (str != null) {
            String[] searchStrs = str.split("\r\n");
            int len = searchStrs.length;
            HashMap<String, String> nMap = new HashMap<String, String>();
            for (int i = 0; i < len; i++) {
                // Example: "Name:abc" gives key "Name" and value "abc"; only the first two
                // colon-separated pieces are kept.
                String[] tempStr = searchStrs[i].split(":");
                String key = tempStr[0];
                String keyVaule = tempStr[1];
                nMap.put(key, keyVaule);
            }
            synchronized (mParseMap) {
                // A second Parse for the same code replaces the earlier map; null input leaves the
                // stored map as it was.
                mParseMap.put(socketCode, nMap);
            }
        }
    }

    public HashMap<String, String> getKeyVaule(int socketCode) {
        synchronized (mParseMap) {
            if (mParseMap.containsKey(socketCode)) {
                return mParseMap.get(socketCode);
            }
            // null means no text has been parsed for this code.
            return null;
        }
    }
}
