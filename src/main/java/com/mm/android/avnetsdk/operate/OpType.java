package com.mm.android.avnetsdk.operate;

/**
 * Kind of a typed operate; a reply is matched to the oldest pending operate of its kind
 * (ProtocolDefine.getOpType maps the reply command byte to the kind).
 */
public enum OpType {
	NONE,
	REQ_LOGIN,
	REQ_SI_AUDIO_TALK_FORMAT,
	REQ_AUDIO_TALK,
	REQ_SI_SYSINFO,
	REQ_CFG_BLOB_GET,
	// ---- module operates (sdkmod) go below this line ----
	REQ_CONFIG_SET,
	REQ_IO_STATE,
	REQ_IO_CONTROL,
	REQ_RECORD_QUERY,
	REQ_PLAYBACK,
	REQ_PLAYBACK_CTRL,
	REQ_DOWNLOAD,
	REQ_MODIFY_PW,
}
