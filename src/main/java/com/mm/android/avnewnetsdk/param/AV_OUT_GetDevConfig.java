package com.mm.android.avnewnetsdk.param;

/**
 * outData must be preset by the caller to the struct that nCommand fills.
 */
public class AV_OUT_GetDevConfig {
    public Object outData;
    public int nErrorCode;
}
