/*
 * Callbacks that report a long size after a cache size check and after a cache clear.
 */
package com.synera.api;

public interface ICacheListener {
	public void onFinishCheckCacheSize(long size);
	public void onFinishClearCache(long size);
}
