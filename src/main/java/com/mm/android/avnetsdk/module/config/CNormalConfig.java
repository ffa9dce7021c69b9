package com.mm.android.avnetsdk.module.config;

/** NORMAL_CFG: the same binary config blob as SYS_CFG. */
class CNormalConfig extends SysConfig {
}
