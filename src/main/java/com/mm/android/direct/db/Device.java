/*
 * Holds one device record and names the devices table, its columns and the numeric device type
 * codes stored in it. DBHelper and DBVersionManager build their SQL from these constants, and
 * DBHelper fills instances through the setters when it reads rows. Fields are plain values with
 * getters and setters and no validation; port is kept as a string even though its column is
 * INTEGER.
 */
package com.mm.android.direct.db;

import java.util.ArrayList;

public class Device
{
    /** 对应表名称 **/
    public static final String TAB_NAME = "devices";
    
    /** 主键字段 **/
    public static final String COL_ID = "id";
    
    /** IP地址 **/
    public static final String COL_IP = "ip";
    
    /** 端口 **/
    public static final String COL_PORT = "port";
    
    /** 用户名 **/
    public static final String COL_USERNAME = "username";
    
    /** 密码 **/
    public static final String COL_PASSWORD = "password";
    
    /** 设备名称 **/
    public static final String COL_DEV_NAME = "devicename";
    
    /** 通道数量 **/
    public static final String COL_CHN_COUNT = "channelcount";
    
    /** 设备UID **/
    public static final String COL_UDID = "uid";
    
    /** 预览类型 **/
    public static final String COL_PREVIEW_TYPE = "previewType";
    
    /** 回放类型 **/
    public static final String COL_PLAYBACK_TYPE = "playbackType";
    
    /**
     * Column added by the version-102 upgrade, with DEV_TYPE_IP as its default.
     */
    public static final String COL_DEV_TYPE = "devicetype";
    
    /**
     * Column added by the version-102 upgrade, default 0.
     */
    public static final String COL_IS_PREVIEW = "isSupportPreview";
    
    /**
     * Column added by the version-102 upgrade, default 0.
     */
    public static final String COL_HAS_VTO = "hasVTO";
    
    /** 快速DDNS模式 **/
    public static final int DEV_TYPE_QUICK_DDNS = 1;
    
    /** 动态域名模式 **/
    public static final int DEV_TYPE_DH_DDNS = 2;
    
    /** IP模式 **/
    public static final int DEV_TYPE_IP = 3;
    
    /** 海外P2P **/
    public static final int DEV_TYPE_P2P_OVERSEAS = 0;
    
    /** 国内P2P **/
    public static final int DEV_TYPE_P2P_CHINA = 4;
    
    /** 编号ID **/
    private int id;
    /**设备类型**/
    private int deviceType;
    /** IP地址 **/
    private String ip;
    
    /** 端口 **/
    private String port;
    
    /** 用户名 **/
    private String userName;
    
    /** 密码 **/
    private String passWord;
    
    /** 设备名称 **/
    private String deviceName;
    
    /** 通道数量 **/
    private int channelCount;
    
    /** 预览类型 **/
    private int previewType;
    
    /** 回放类型 **/
    private int playbackType;
    
    /**
     * Backed by the isSupportPreview column, but DBHelper's queries do not read that column, so
     * devices they load leave this false.
     */
    private boolean isSupportPreview;
    
    /**
     * Backed by the hasVTO column, which DBHelper's queries also leave unread, so loaded devices
     * keep false here.
     */
    private boolean hasVTO;
    
    /** 设备UDID **/
    private String uid;
    
    /** 通道列表 **/
    private ArrayList<Channel> channelList;
    
    /**
     * 构造方法
     */
    public Device()
    {
        
    }
    
    /**
     * 构造方法
     * 
     * @param deviceName
     * @param nIp
     * @param nPort
     * @param nUserName
     * @param nPassWord
     * @param nChannelCount
     * @param nUId
     * @param nPreSubType
     * @param nPbSubType
     */
    public Device(String deviceName, String nIp, String nPort, String nUserName, 
            String nPassWord, int nChannelCount, String nUId, int nPreSubType, int nPbSubType)
    {
        // Only this constructor creates channelList; objects from the no-argument constructor,
        // which DBHelper uses, return null from getChannelList. id and deviceType stay 0 here.
        this.deviceName = deviceName;
        this.ip = nIp;
        this.port = nPort;
        this.userName = nUserName;
        this.passWord = nPassWord;
        this.uid = nUId;
        this.previewType = nPreSubType;
        this.playbackType = nPbSubType;
        this.channelCount = nChannelCount;
        this.channelList = new ArrayList<Channel>();
    }
    
    /**
     * 获取设备ID
     * 
     * @return
     */
    public int getId()
    {
        // 0 until set; DBHelper sets it from the row's primary key.
        return id;
    }
    
    /**
     * 设置设备ID
     * 
     * @param id
     */
    public void setId(int id)
    {
        this.id = id;     
    }
    
    /**
     * 获取IP地址
     * 
     * @return
     */
    public String getIp()
    {
        return ip;
    }
    
    /**
     * 设置IP地址
     * 
     * @param ip
     */
    public void setIp(String ip)
    {
        this.ip = ip;
    }
    
    /**
     * 获取端口号
     * 
     * @return
     */
    public String getPort()
    {
        // Returned as text; DBHelper binds this string in its UPDATE, and SQLite stores it by the
        // INTEGER column's affinity.
        return port;
    }
    
    /**
     * 设置端口号
     * 
     * @param port
     */
    public void setPort(String port)
    {
        this.port = port;
    }
    
    /**
     * 获取用户名
     * 
     * @return
     */
    public String getUserName()
    {
        return userName;
    }
    
    /**
     * 设置用户名
     * 
     * @param userName
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    /**
     * 获取密码
     * 
     * @return
     */
    public String getPassWord()
    {
        return passWord;
    }
    
    /**
     * 设置密码
     * 
     * @param passWord
     */
    public void setPassWord(String passWord)
    {
        this.passWord = passWord;
    }
    
    /**
     * 获取设备名称
     * 
     * @return
     */
    public String getDeviceName()
    {
        return deviceName;
    }
    
    /**
     * 设置设备名称
     * 
     * @param deviceName
     */
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
    
    /**
     * 获取通道数量
     * 
     * @return
     */
    public int getChannelCount()
    {
        return channelCount;
    }
    
    /**
     * 设置通道数量
     * 
     * @param channelCount
     */
    public void setChannelCount(int channelCount)
    {
        // Not tied to the size of channelList; DBHelper sets it from the channelcount column.
        this.channelCount = channelCount;
    }
    
    /**
     * 获取预览类型
     * 
     * @return
     */
    public int getPreviewType()
    {
        // The column defaults to 1 after the version-101 upgrade, but DBHelper's queries do not
        // load it, so devices they build hold 0.
        return previewType;
    }
    
    /**
     * 设置预览类型
     * 
     * @param previewType
     */
    public void setPreviewType(int previewType)
    {
        this.previewType = previewType;
    }
    
    /**
     * 获取回放类型
     * 
     * @return
     */
    public int getPlaybackType()
    {
        return playbackType;
    }
    
    /**
     * 设置回放类型
     * 
     * @param playbackType
     */
    public void setPlaybackType(int playbackType)
    {
        this.playbackType = playbackType;
    }
    
    /**
     * 获取UDID
     * 
     * @return
     */
    public String getUid()
    {
        return uid;
    }
    
    /**
     * 设置UDID
     * 
     * @param uid
     */
    public void setUid(String uid)
    {
        this.uid = uid;
    }
    
    /**
     * 获取通道列表
     * 
     * @return
     */
    public ArrayList<Channel> getChannelList()
    {
        // The list object itself is returned, so callers that add channels change this device's
        // list.
        return channelList;
    }

	/**
	 * Meant to hold one of the DEV_TYPE constants, 0 to 4; no check limits the value.
	 */
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isSupportPreview() {
		return isSupportPreview;
	}

	public void setSupportPreview(boolean isSupportPreview) {
		this.isSupportPreview = isSupportPreview;
	}

	public boolean isHasVTO() {
		return hasVTO;
	}

	public void setHasVTO(boolean hasVTO) {
		this.hasVTO = hasVTO;
	}
    
    
}
