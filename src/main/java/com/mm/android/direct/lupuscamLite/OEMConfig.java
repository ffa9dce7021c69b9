/*
 * Holds app-wide OEM settings in one lazily created instance: a demo device list, a default group,
 * and string settings for OEM, push, identifier and VTO options, each with a default. Flags are
 * stored as the text "true" or "false", so readers compare strings rather than booleans.
 * MyApplication reads oemString, identifier and isIdentifier at startup to build the SDK's
 * LogicControler. Getters and setters only read and replace fields.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.direct.db.Group;

import java.util.List;

/**
 * OEM和国际化相关配置
 * 因为涉及到具体的设备信息和厂商的推送信息，其中有些信息是需要动态获取的。将动态的信息可以统一管理起来
 */
public class OEMConfig {

    /**
     * Stays null until the first call to instance().
     */
    private static OEMConfig m_instance = null;

    /**
     * getDemoDevices returns null until setDemoDevices has been called.
     */
    private List<DemoDevice> m_demoDevices = null;
    private Group m_defaultGroup = null;
    
    /**
     * oem相关
     */
    private String oemString = "none";
    /**
     * Defaults below apply until a setter replaces them.
     */
    private String isSkipCheckPirate = "true";
    
    /**
     * cloud push相关
     */
    private String sender_ID = "YOUR_SENDER_ID";
    private String apiKey = "YOUR_API_KEY";
    
    /**
     * id相关
     */
    private String identifier = "DH";
    private String isIdentifier = "true";
    
    /**
     * vto相关
     */
    private String enableVTO = "false";
    private String isOSVersion = "false";
    
    /**
     * Builds the instance on the first call and returns that same one on every later call.
     */
    public static OEMConfig instance() {
        if (m_instance == null) {
            m_instance = new OEMConfig();
        }
        return m_instance;
    }
    
    /**
     * Keeps the caller's list reference, so changes the caller makes to that list later show up
     * here.
     */
    public void setDemoDevices(List<DemoDevice> demoDevices) {
        m_demoDevices = demoDevices;
    }
    
    public List<DemoDevice> getDemoDevices() {
        return m_demoDevices;
    }

    public Group getDefaultGroup() {
        return m_defaultGroup;
    }

    /**
     * Stores the given Group reference as is.
     */
    public void setDefaultGroup(Group m_defaultGroup) {
        this.m_defaultGroup = m_defaultGroup;
    }
    
    
    public String getOemString() {
        return oemString;
    }

    public void setOemString(String oemString) {
        this.oemString = oemString;
    }

    public String getIsSkipCheckPirate() {
        return isSkipCheckPirate;
    }

    public void setIsSkipCheckPirate(String isSkipCheckPirate) {
        this.isSkipCheckPirate = isSkipCheckPirate;
    }

    public String getSender_ID() {
        return sender_ID;
    }

    public void setSender_ID(String sender_ID) {
        this.sender_ID = sender_ID;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getIsIdentifier() {
        return isIdentifier;
    }

    public void setIsIdentifier(String isIdentifier) {
        this.isIdentifier = isIdentifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getEnableVTO() {
        return enableVTO;
    }

    public void setEnableVTO(String enableVTO) {
        this.enableVTO = enableVTO;
    }

    public String getIsOSVersion() {
		return isOSVersion;
	}

	public void setIsOSVersion(String isOSVersion) {
		this.isOSVersion = isOSVersion;
	}

}
