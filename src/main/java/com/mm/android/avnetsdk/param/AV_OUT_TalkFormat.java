/*
 * Output of the talk format query: the audio format list, which starts empty.
 */
package com.mm.android.avnetsdk.param;

import java.util.LinkedList;
import java.util.List;

public class AV_OUT_TalkFormat {
	public List<AV_Audio_Format> lstAudioFormat = new LinkedList<AV_Audio_Format>();
}
