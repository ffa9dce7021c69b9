/*
 * Carries the request for a live preview: channel, stream subtype, view, data, network and player
 * listeners, a caller object, layout number and preview type; toString prints all of them.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_RealPlay {
	public int nChannelID; // 预览通道
	public int nSubType; // 请求码流类型
	public IPlayView playView;                 //播放窗口hanle
	public IAV_DataListener dataListener;      //码流数据回调接口
	public IAV_NetWorkListener netWorkListener; //连接状态回调接口
	public IAV_PlayerEventListener playerEventListener; //播放器事件回调接口
	public Object objUserParam;																						//上层数据
	/**
	 * Starts at -1 while other ints start at 0, so an unset layout number is told apart from
	 * layout 0.
	 */
	public int previewNo = -1; // 分屏预览布局编号
	public int previewType; // 预览类型
	
	@Override
	public String toString() {
		return "AV_IN_RealPlay [nChannelID=" + nChannelID + ", nSubType="
				+ nSubType + ", playView=" + playView +  ", dataListener="
				+ dataListener + ", netWorkListener=" + netWorkListener + ", playerEventListener="
				+ playerEventListener + ", objUserParam=" + objUserParam + ", previewNo="+previewNo+", previewType="+previewType+"]";
	}
	

}
