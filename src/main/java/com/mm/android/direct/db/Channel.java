package com.mm.android.direct.db;

/**
 * Model of one row of the channels table. num is the channel number on the device (0-based);
 * previewNo is -1 for a normal channel and the split type for a zero channel. The stream type is
 * not stored: the player sets it from the device's preview type.
 */
public class Channel
{
    /** 编号ID **/
    private int id;

    /** 设备ID **/
    private int dId;

    /** 通道号 **/
    private int num;

    /** 通道名称 **/
    private String name;

    /** 零通道预览号, -1 为普通通道 **/
    private int previewNo = -1;

    /** 是否门口机通道 **/
    private boolean isVTO;

    /** 码流类型 **/
    private int streamType;

    public Channel(int id, int dId, int num, String name, int previewNo, boolean isVTO)
    {
        this.id = id;
        this.dId = dId;
        this.num = num;
        this.name = name;
        this.previewNo = previewNo;
        this.isVTO = isVTO;
    }

    public int getId()
    {
        return id;
    }

    public int getdId()
    {
        return dId;
    }

    public int getNum()
    {
        return num;
    }

    public String getName()
    {
        return name;
    }

    public int getPreviewNo()
    {
        return previewNo;
    }

    public boolean isVTO()
    {
        return isVTO;
    }

    public int getStreamType()
    {
        return streamType;
    }

    public void setStreamType(int streamType)
    {
        this.streamType = streamType;
    }
}
