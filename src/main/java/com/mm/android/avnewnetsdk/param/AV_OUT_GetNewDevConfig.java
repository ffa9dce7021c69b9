package com.mm.android.avnewnetsdk.param;

/**
 * outData must be preset by the caller to the struct that the command is parsed into.
 */
public class AV_OUT_GetNewDevConfig {
    public Object outData;
    public int nErrorCode;
}
