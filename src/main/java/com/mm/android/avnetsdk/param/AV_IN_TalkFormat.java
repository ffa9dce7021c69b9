/*
 * Input of the talk audio format query; it has no fields.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_TalkFormat {
}
