package com.mm.android.avnetsdk.module.config;

/** "StorageLowSpace" event config, passed as the raw table. */
class CStorageLowSpace extends CStorageFailureConfig {

	@Override
	protected String name() {
		return "StorageLowSpace";
	}
}
