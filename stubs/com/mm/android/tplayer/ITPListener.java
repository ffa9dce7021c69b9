// Stands in for the transport library's connection callback interface.
package com.mm.android.tplayer;

public interface ITPListener {
	int onData(int nConnId, byte[] data, int nLen);

	int onSendDataAck(int nConnId, int nId);

	int onDisconnect(int nConnId);

	int onReconnect(int nConnId);
}
