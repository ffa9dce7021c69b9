package com.mm.android.avnetsdk.param;

/** Input of the alarm caps query (no fields). */
public class AV_IN_AlarmCaps {
}
