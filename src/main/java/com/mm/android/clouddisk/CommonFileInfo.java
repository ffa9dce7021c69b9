/*
 * Holds one cloud file entry. praseJson turns a reply of the form
 * {"list":[{"CreateTime","ID","IsDir","Length","Path"}]} into a list of these.
 */
package com.mm.android.clouddisk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFileInfo {

	public String createTime;
	public String id;
	/**
	 * praseJson never sets this flag, so parsed entries start as false.
	 */
	public boolean isHaveDownLoad = false;
	public boolean isDir;
	public long length;
	public String path;

    /**
     * Returns an empty list for null input. On a JSON error it logs the error and returns the
     * entries parsed before it, since each one is added as soon as it is read.
     */
    public static List<CommonFileInfo> praseJson( String jsonStr ) {

    	List<CommonFileInfo> list = new ArrayList<CommonFileInfo>();
    	try {
    		if( (jsonStr != null) && (jsonStr != "")  ) {
        		JSONArray objArray = new JSONObject(jsonStr).getJSONArray("list");
        		
        		for( int i=0; i<objArray.length(); i++ )
        		{
        			CommonFileInfo fileInfo = new CommonFileInfo();
        			JSONObject obj = objArray.getJSONObject(i);
        			
        			fileInfo.createTime = obj.getString("CreateTime"); 
        			fileInfo.id = obj.getString("ID");
        			fileInfo.isDir = obj.getBoolean("IsDir");
        			fileInfo.length = obj.getLong("Length");
        			fileInfo.path = obj.getString("Path");
        			list.add(fileInfo);
        		}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;    	
    }
}
