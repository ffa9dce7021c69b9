/*
 * Holds only an error code; no data comes back alongside it.
 */
package com.mm.android.avnewnetsdk.param;

public class AV_OUT_SetNewDevConfig {
    public int nErrorCode;
}
