// Stands in for the vendor network SDK's login device-info struct (no field is read).
package com.company.NetSDK;

public class NET_DEVICEINFO {
}
