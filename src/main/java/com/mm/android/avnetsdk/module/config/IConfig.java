/*
 * Get and set for one config kind. Both take the device and the AV_IN_Config/AV_OUT_Config pair
 * and return true on success.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;

/** A config reached through AV_Get/SetDeviceConfig, chosen by E_ConfigType. */
interface IConfig {
	boolean getConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam);

	boolean setConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam);
}
