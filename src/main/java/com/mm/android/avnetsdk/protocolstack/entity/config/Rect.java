package com.mm.android.avnetsdk.protocolstack.entity.config;

/**
 * A region of the picture given by its edges.
 */
public class Rect
{
    public int left;
    public int top;
    public int right;
    public int bottom;
}
