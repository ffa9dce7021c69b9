// Stands in for the vendor network SDK's channel title struct.
package com.company.NetSDK;

/**
 * The title as UTF-8, NUL-padded to 64 bytes.
 */
public class AV_CFG_ChannelName {
    public byte[] szName = new byte[64];
}
