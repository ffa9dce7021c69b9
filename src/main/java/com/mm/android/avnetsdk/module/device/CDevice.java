/*
 * Manages one device connection: a main TCP socket plus sub-connection sockets keyed by connect
 * ID, all sharing one COperateData that records pending operations. A request is first registered
 * with that operate data under a small lock, then serialized and written to the main socket or to
 * a sub socket. The timed pushOperate blocks on the operation's wait event until the event is set
 * or the time runs out. Teardown, through clean or onDisconnect, releases the proxy ports held in
 * the port map and closes the sockets. onDisconnect also notifies the status listener and the
 * operate data.
 */
package com.mm.android.avnetsdk.module.device;

import android.util.Log;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NotifyProcess;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.mm.android.tplayer.ITPListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CDevice implements AV_HANDLE, ITPListener
{
    //主socket
    private CTcpSocket m_mainTcpSocket = new CTcpSocket();
    
    //子连接socket
    private Map<Integer, CTcpSocket> m_subTcpSockets = new HashMap<Integer, CTcpSocket>();

    /**
     * The shared registry of pending operations. The constructor hands it to the main socket, and
     * addSubTcpSocket hands it to each sub socket. clean sets it to null, after which push methods
     * still write but no longer register operations.
     */
    private COperateData m_operateData = new COperateData();
    
    private String m_strUsername = null;
    
    private String m_strPassword = null;

    private String m_strDevIp = null;
    
    private int m_nPort = 0;
    
    private Afk_dvrdevice_info m_devInfo = null;
    
    private int m_chnNameProVer = 0;
    
    private ConnectStatusListener m_connectStatusListener = null;
    
    /**
     * The constructor sets this false; clean and onDisconnect set it true. Because onDisconnect
     * checks it first, its teardown and listener callback run only while the flag is still false.
     */
    private  boolean m_bDisConnect = false;
    
    private boolean m_bSupportSub = true;
    
    /**
     * Stays -1 until setInfo stores a value for dit_recordprotocol_type.
     */
    private int m_nRecordProto = -1;

    //端口 --> 代理绑定端口
    private Map<Integer,Integer> m_PortMap = new HashMap<Integer,Integer>();
    /**
     * Selects which proxy client cleanP2PSource releases ports from. Only 1 and 2 are mapped; any
     * other value, including the default -1, releases nothing.
     */
    private int m_p2pType =-1;
    private String m_deviceCode =null;
	
    /**
     * A zero-length array used only as a monitor, so that addOperate calls from pushOperate and
     * pushSubOperate do not run at the same time.
     */
    private byte[] m_pushOperateLock = new byte[0];  
    
    public CDevice()
    {
        // Wires the default main socket to this device and the shared operate data. A socket
        // passed later to setMainTcpSocket gets no such wiring here.
        m_mainTcpSocket.setDevice(this);
        m_mainTcpSocket.setOperateData(m_operateData);
        m_bDisConnect = false;
    }
    
    public void setConnectStatusListener(ConnectStatusListener connectStatusListener)
    {
        this.m_connectStatusListener = connectStatusListener;
    }
    
    public void setNotifyListener(IAV_NotifyProcess notifyListener)
    {
        m_operateData.setNotifyListener(this, notifyListener);
    }
    
    public boolean isDisConnect()
    {
        return m_bDisConnect;
    }
    
    public COperateData getOperateData()
    {
        return m_operateData;
    }
    
    /**
     * Releases proxy ports first, then closes the main and sub sockets, then drops the stored
     * references. The disconnect flag is set last, so a later onDisconnect does nothing. Unlike
     * onDisconnect, this does not call the status listener.
     */
    public void clean()
    {
        cleanP2PSource();
        m_mainTcpSocket.close();
        cleanSubTcpSockets();
        m_operateData = null;
        m_strUsername = null;
        m_strPassword = null;
        m_strDevIp = null;
        m_devInfo = null;
        m_bDisConnect = true;
    }
    
    private void cleanP2PSource() {
    	 DHProxyClient dhProxyClient = null;
	     switch(m_p2pType) {
	       	    case 1:
	       	    	dhProxyClient = CManager.instance().getProxyClientByType(1).getProxyClient();
	       	    	break;
	           case 2:
	        	    dhProxyClient = CManager.instance().getProxyClientByType(2).getProxyClient();
	       	    	break;
	       	    default:
	       	    	break;
	     }
	     if (dhProxyClient != null) {
		     // Only the map values, the proxy-bound ports, are passed to delPort; the keys are not
		     // used.
		     Iterator iter = m_PortMap.entrySet().iterator(); 
			 while (iter.hasNext()) { 
			      Map.Entry entry = (Map.Entry) iter.next(); 
			      Object value = entry.getValue(); 
		          dhProxyClient.delPort(((Integer)value).intValue());
			 } 
			}
			// Runs even when no proxy client was selected, so the entries are dropped without any
			// delPort call.
			m_PortMap.clear();
    	
    } 
    
    /**
     * With nWaitTime 0, returns 0 when the write result is 0. Otherwise returns 0 only if the wait
     * event was set within nWaitTime milliseconds. For example, with 3000, a reply after 1 s gives
     * 0, and no reply gives -1 after 3000 ms. Any other outcome gives -1.
     */
    public int pushOperate(COperate op, int nWaitTime)
    {
        int nRet = -1;
        if (nWaitTime == 0)
        {
            if (pushOperate(op) == 0)
            {
                nRet = 0;
            }
        }
        else
        {
            // The event's monitor is held from before the push until wait releases it, so a setter
            // that synchronizes on the same event cannot set it in between.
            synchronized(op.getWaitEvent())
            {   
                if (pushOperate(op) == 0)
                {
                    try
                    {
                        op.getWaitEvent().wait(nWaitTime);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the wait early; the result still depends only on bSet
                        // below.
                        e.printStackTrace();
                    }
                    if (op.getWaitEvent().bSet)
                    {
                        nRet = 0;
                    }
                }
            }
        }
        return nRet;
    }
    
    /**
     * Returns the main socket's write result, or 0 if there is no main socket. The operation is
     * registered before it is written. After clean, the operation is written without being
     * registered.
     */
    public int pushOperate(COperate op)
    {
        int nRet = 0;
        synchronized(m_pushOperateLock) 
        {
            if (m_operateData != null)
            {
                m_operateData.addOperate(op);
            }    
        }
        if (m_mainTcpSocket != null) {
        	nRet = m_mainTcpSocket.write(0, op.getSendPDU().Serialize());
        }
        return nRet;
    }

    /**
     * For an unknown connectID, nothing is written and 0 is returned, though the operation is
     * still registered. The map is read here without taking its own lock.
     */
    public int pushSubOperate(COperate op, int connectID)
    {
        int nRet = 0;

        synchronized(m_pushOperateLock) 
        {
            if (m_operateData != null)
            {
                m_operateData.addOperate(op);
            }    
        }
        
        if(m_subTcpSockets.containsKey(connectID))
        {
            CTcpSocket pSocket = m_subTcpSockets.get(connectID);
            nRet = pSocket.write(0, op.getSendPDU().Serialize());
        }
        return nRet;
    }
    
    /**
     * Pairs the request and response PDUs under one sequence ID and returns the same codes as the
     * timed pushOperate.
     */
    public int pushAsSequenceOperate(IPDU req, IPDU rsp, int nSequenceID, int nWaitTime)
    {
        CSequenceOperate op = new CSequenceOperate();
        op.setSequenceID(nSequenceID);
        op.setSendPDU(req);
        op.setRecvPDU(rsp);
        int nRet = pushOperate(op, nWaitTime);
        return nRet;
    }
    
    public void setMainTcpSocket(CTcpSocket tcpSocket)
    {
        m_mainTcpSocket = tcpSocket;
    }
    
    public CTcpSocket getMainSocket()
    {
        return m_mainTcpSocket;
    }
    
    /**
     * The new sub socket receives the current operate data, which is null once clean has run.
     */
    public synchronized void addSubTcpSocket(int nConnectID, CTcpSocket tcpSocket)
    {
        synchronized(m_subTcpSockets)
        {
            m_subTcpSockets.put(nConnectID, tcpSocket);
        }
        tcpSocket.setOperateData(getOperateData());
    }
    
    /**
     * The socket is closed before it is removed; an unknown ID is a no-op.
     */
    public void removeSubTcpSocket(int nConnectID)
    {
        synchronized(m_subTcpSockets)
        {
            if(m_subTcpSockets.containsKey(nConnectID))
            {
                    CTcpSocket tcpSocket = m_subTcpSockets.get(nConnectID);
                    tcpSocket.close();
                    m_subTcpSockets.remove(nConnectID);
            }
        }
    }
    
    public synchronized CTcpSocket getSubTcpSocket(int nConnectID)
    {
        synchronized(m_subTcpSockets)
        {
            CTcpSocket ptrTcpSocket = null;
            if(m_subTcpSockets.containsKey(nConnectID))
            {
                ptrTcpSocket = m_subTcpSockets.get(nConnectID);
            }
            return ptrTcpSocket;
        }
    }
    
    /**
     * Closes every sub socket and empties the map; the main socket is left untouched.
     */
    public void cleanSubTcpSockets()
    {
        Iterator<CTcpSocket> it = null;
        synchronized(m_subTcpSockets)
        {
            it = m_subTcpSockets.values().iterator();
            while(it.hasNext())
            {
                CTcpSocket tcpSocket = it.next();
                tcpSocket.close();
            }
            m_subTcpSockets.clear();
        }
    }

    public void updateDeviceInfo(Afk_dvrdevice_info devInfo, String strDevIp, int nPort, String strUsername, String strPassword)
    {
        m_devInfo = devInfo;
        m_strDevIp = strDevIp;
        m_nPort = nPort;
        m_strUsername = strUsername;
        m_strPassword = strPassword;
    }
    
    public void  setP2PType(int type){
    	  this.m_p2pType = type;
    }
    
    public int  getP2PType(){
    	  return this.m_p2pType;
    }
    
    public void  setDeviceCode(String deviceCode){
  	    this.m_deviceCode = deviceCode;
    }
      
    public String  getDeviceCode(){
  	  return this.m_deviceCode ;
    }
    
    public String getUsername()
    {
          return m_strUsername;
    }
    
    public String getPassword()
    {
        return m_strPassword;
    }

    public String getDevIp()
    {
        return m_strDevIp;
    }
    
    public int getDevPort()
    {
        return m_nPort;
    }    
    
    public int getChnCfgProVersion()
    {
        return m_chnNameProVer;
    }
    
    public void setChnCfgProVersion(int nVersion)
    {
        m_chnNameProVer = nVersion;
    }
    
    public Afk_dvrdevice_info getDevInfo()
    {
        return m_devInfo;
    }
    
    public void heartbeat()
    {
        if(m_mainTcpSocket != null)
        {
            m_mainTcpSocket.heartbeat();
        }
    }
    
    public void setSupportSub(boolean bSupport)
    {
        m_bSupportSub = bSupport;
    }
    
    public boolean getSupportSub()
    {
        return m_bSupportSub;
    }
    public void setInfo(Afk_dvrdevice_info.afk_device_info_type type, int param)
    {
        switch(type)
        {
            // The fall-through into default has no effect. Every other type leaves the stored
            // value unchanged.
            case dit_recordprotocol_type:
                m_nRecordProto = param;
            default:
                break;
        }
    }
    
    /**
     * Returns -1 for any type other than dit_recordprotocol_type, and also before that type has
     * been set.
     */
    public int getInfo(Afk_dvrdevice_info.afk_device_info_type type)
    {
        int nParam = -1;
        switch(type)
        {
            case dit_recordprotocol_type:
                nParam = m_nRecordProto;
            default:
                break;
        }
        return nParam;
    }
    
    /**
     * Returns the live map, so changes made by callers decide which ports cleanP2PSource later
     * releases.
     */
    public Map<Integer, Integer> getPortMap(){
    	   return m_PortMap;
    }
    
    /**
     * A second call with the same port replaces the earlier proxy port.
     */
    public void setM_PortMap(int port, int tcpport){
    	   m_PortMap.put(port, tcpport);
    }
    
 
    
    /**
     * Builds the same sequence operation as pushAsSequenceOperate. Because the method is
     * synchronized on the device, only one such call runs at a time, and it holds the device lock
     * for the whole wait.
     */
    public synchronized int flashLightAsSequenceOperate(IPDU req, IPDU rsp, int nSequenceID, int nWaitTime) {
    	
    		int nRet = 0;
    		
    		CSequenceOperate op = new CSequenceOperate();
            op.setSequenceID(nSequenceID);
            op.setSendPDU(req);
            op.setRecvPDU(rsp);
            
    		nRet = pushOperate(op, nWaitTime);
            
    	    return nRet;
    	
    }
    
    /**
     * This callback, onSendDataAck and onReconnect do nothing and return 0.
     */
    public int onData(int nConnectId, byte[] pData, int nLen) {
        return 0;
    }
    
    public int onSendDataAck(int nConnectId, int nLen) {
        return 0;
    }
    
    /**
     * The connect ID is ignored, so any disconnect tears down the whole device. Sub sockets are
     * closed here but left in the map. The listener is told the connection is down, with the
     * stored IP and port, and then the operate data is informed.
     */
    public int onDisconnect(int nConnectId) {
    	Log.d("CDevice", "onDisconnect");
        if (!m_bDisConnect) {
            m_bDisConnect = true;
            
            cleanP2PSource();
            
            m_mainTcpSocket.close();
            
            synchronized(m_subTcpSockets)
            {
                CTcpSocket tcpSocket;
                Iterator<Integer> it = m_subTcpSockets.keySet().iterator();
                while (it.hasNext())
                {
                    Integer key = it.next();
                    tcpSocket = m_subTcpSockets.get(key);
                    tcpSocket.close();
                }
            }

            if(m_connectStatusListener != null)
            {
                m_connectStatusListener.onConnectStatus(this, false, m_strDevIp, m_nPort, null);
            }
            if (m_operateData != null) {
                m_operateData.onDisConnect();
            }
        }
        return 0;
    }

    public int onReconnect(int nConnectId) {
        return 0;
    }

  
}
