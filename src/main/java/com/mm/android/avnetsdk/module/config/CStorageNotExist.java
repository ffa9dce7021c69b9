package com.mm.android.avnetsdk.module.config;

/** "StorageNotExist" event config, passed as the raw table. */
class CStorageNotExist extends CStorageFailureConfig {

	@Override
	protected String name() {
		return "StorageNotExist";
	}
}
