/*
 * Holds a split value and an ordered list of channel ids, and turns the list into the
 * comma-separated text that gets stored.
 */
package com.mm.android.direct.db;

import java.util.ArrayList;
import java.util.List;

public class MemoryChannel {
	private int split;
	private List<Integer> channelIds;
	public MemoryChannel(){
		channelIds = new ArrayList<Integer>();
	}
	public int getSplite() {
		return split;
	}
	public void setSplite(int split) {
		this.split = split;
	}
	public List<Integer> getChannelIds() {
		return channelIds;
	}
	
	/**
	 * Joins ids in list order with commas only between them: [2, 5, 9] gives "2,5,9", and an empty
	 * list gives "".
	 */
	public String getMemoryMsg(){
		StringBuffer stringBuffer = new StringBuffer();
		int len = channelIds.size();
		for (int i = 0; i< len; i++) {
			
			stringBuffer.append(channelIds.get(i));
			if(i < (len-1)){
				stringBuffer.append(",");
			}
			
			
		}
		
		return stringBuffer.toString();
	}
	public void setChannelIds(List<Integer> channelIds) {
		this.channelIds = channelIds;
	}
	 
}
