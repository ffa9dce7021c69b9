// Stands in for the vendor network SDK's disconnect callback interface.
package com.company.NetSDK;

/**
 * Told once when the main connection of a login drops.
 */
public interface CB_fDisConnect {
    void invoke(long lLoginID, String pchDVRIP, int nDVRPort);
}
