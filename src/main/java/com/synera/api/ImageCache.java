/*
 * Maps image keys to ImageCacheData in a single Hashtable keyed by strings. URL names, resource
 * ids and bitmaps therefore share one key space: resource id 42 and the name "42" refer to the
 * same entry. Every method is synchronized on the cache instance.
 */
package com.synera.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.synera.api.logging.LDLog;

import java.util.Hashtable;

public class ImageCache {
	private Hashtable<String,ImageCacheData> cache;
	public ImageCache(){
		cache = new Hashtable<String,ImageCacheData>();
	}
	
	synchronized public void add(String name, ImageCacheData data){		
		LDLog.log(Log.VERBOSE, "image-cache", "Add using url: " + name);
		cache.put(name, data);
	}
	
	synchronized public void add(Integer resId, ImageCacheData data){
		cache.put(String.valueOf(resId), data);
	}
	
	synchronized public void add(Bitmap bitmap, ImageCacheData data){
		// The key is the bitmap's hashCode as a decimal string, so a later get or remove must pass
		// a bitmap with the same hash code.
		int id = bitmap.hashCode();
		cache.put(String.valueOf(id), data);
	}
	
	/**
	 * Dispatches on the runtime type. Anything that is not a String or a Bitmap is cast to
	 * Integer, so any other type throws ClassCastException.
	 */
	synchronized public void add(Object keyObj, ImageCacheData data){
		if(keyObj instanceof String)
			add((String)keyObj, data);
		else if(keyObj instanceof Bitmap)
			add((Bitmap)keyObj, data);
		else
			add((Integer)keyObj, data);
	}
	
	synchronized public ImageCacheData get(String name){
		ImageCacheData imcd = cache.get(name);
		
		// Returns null on a miss and only logs it.
		if(imcd == null){
			LDLog.log(Log.VERBOSE, "image-cache", "Can not find " + name);
		}
		
		return imcd;
	}
	
	synchronized public ImageCacheData get(Integer resId){
		return cache.get(String.valueOf(resId));
	}
	
	synchronized public ImageCacheData get(Bitmap bitmap){
		int id = bitmap.hashCode();
		return cache.get(String.valueOf(id));
	}
	
	synchronized public ImageCacheData remove(String name){
		return cache.remove(name);
	}
	
	/**
	 * String.valueOf(int) gives the same key as the Integer overloads, so ids stored with
	 * add(Integer) are removed here.
	 */
	synchronized public ImageCacheData remove(int resId){
		return cache.remove(String.valueOf(resId));
	}
	
	synchronized public ImageCacheData remove(Bitmap bitmap){
		int id = bitmap.hashCode();
		return cache.remove(String.valueOf(id));
	}
}
