/*
 * Builds a request to start or stop a media stream, using one of three layouts chosen by the
 * isProVersion value given to the constructor. Layout 0 is a fixed 48-byte packet built from byte
 * arrays the caller supplies. Layouts 1 and 2 place CRLF-separated key:value text after a 32-byte
 * header, built from integer channel, state, connection and stream values. Any other value makes
 * Serialize return null, and Deserialize returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.util.Locale;

public class MediaRequest implements IPDU {

	private byte[] m_channelNum;

	private byte[] m_mediaType;
	
	private int mIsProVersion;
	
	private int mChannel;
	
	private int mState;
	
	private int mConnectId;
	
	private int mSubType;
	
	private int m_previewNo;
	
	private int m_previewType;

	/**
	 * Used for layout 0: channelNum is copied into the header at offset 8, and mediaType into the
	 * body at offset 32, which has room for 16 bytes.
	 */
	public MediaRequest(int isProVersion,byte[] channelNum, byte[] mediaType,int previewNo,int previewType)
	{
		this.mIsProVersion = isProVersion;
		this.m_channelNum = channelNum;
		this.m_mediaType = mediaType;
		m_previewNo = previewNo;
		m_previewType = previewType;
	}
	
    /**
     * Used for layouts 1 and 2, which write these integers as text.
     */
    public MediaRequest(int isProVersion,int mChannel ,int mState, int mConnectId,int mSubType,int previewNo,int previewType)
	{
		this.mIsProVersion = isProVersion;
		this.mChannel = mChannel;
		this.mState = mState;
		this.mConnectId = mConnectId;
		this.mSubType = mSubType;
		m_previewNo = previewNo;
		m_previewType = previewType;

	}
	
	@Override
	public byte[] Serialize()
	{   
        byte[] byRet = null;
        String extStr = null;
        int nExtlen = 0;
		switch (mIsProVersion) {
		case 0:
            byRet = new byte[32+16];
            byRet[0] = (byte)0x11;
            ExtByte.DWORD(byRet, 4, 16);
            byRet[24] = (byte)m_previewNo;
            byRet[25] = (byte)m_previewType;
            System.arraycopy(m_channelNum, 0, byRet, 8, m_channelNum.length);
            System.arraycopy(m_mediaType, 0, byRet, 32, m_mediaType.length);
			break;
		case 1:
			// For channel 2, stream 1 and operate 1, the text is
			// "ChannelName:2\r\nStream:1\r\nOperate:1\r\nProtocol:tcp\r\n\r\n", and its length
			// goes into the DWORD at offset 4.
			extStr = String.format(Locale.US, "ChannelName:%d\r\nStream:%d\r\nOperate:%d\r\nProtocol:tcp\r\n\r\n"
	        		, mChannel, mSubType, mState);
	        nExtlen = extStr.length();
	        byRet = new byte[32+nExtlen];
	        byRet[0] = (byte)0x11;
	        byRet[26] = (byte)0x08;
	        System.arraycopy(extStr.getBytes(), 0, byRet, 32, extStr.length());
	        ExtByte.DWORD(byRet, 4, nExtlen);
			break;
		case 2:
			// A preview number of -1 selects the monitor form, which carries channel and state.
			// Any other value selects the preview form, which carries split type and sub mode.
			// Each call takes a new transaction ID from SequenceHelper.
			if (m_previewNo == -1) {
				extStr = String.format(Locale.US,
						"TransactionID:%d\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.Monitor.General\r\nchannel:%d\r\nstate:%d\r\nConnectionID:%d\r\nstream:%d\r\n\r\n",
						SequenceHelper.getNextID(), mChannel, mState, mConnectId, mSubType);
			} else {
				extStr = String.format(Locale.US,
						"TransactionID:%d\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.Preview.General\r\nSplitType:%d\r\nConnectionID:%d\r\nSubMode:%d\r\n\r\n",
						SequenceHelper.getNextID(), m_previewNo, mConnectId, m_previewType);
			}
			nExtlen = extStr.length();
            byRet = new byte[32+nExtlen];
            byRet[0] = (byte)0xf4;
            System.arraycopy(extStr.getBytes(), 0, byRet, 32, extStr.length());
            ExtByte.DWORD(byRet, 4, nExtlen);
			break;
		default:
			byRet = null;
			break;
		}
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize)
	{
		return false;
	}
}
