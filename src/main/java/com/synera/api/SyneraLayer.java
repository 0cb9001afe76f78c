package com.synera.api;

import android.content.Context;

import java.util.Hashtable;

/**
 * Use this layer if you want to use Synera maps.
 * @see Layer
 */
public class SyneraLayer extends Layer {
	
	/**
	 * @param context You can Activity.this
	 * @param mode layer mode, e.g. normal common Synera map layer 
	 * @param weight The ordinal number on your z-axis. If it is equal or more than others layers in the same position. It will be on top others layer. If it is lower. It behind others layer.
	 * @param minZoomLevel 
	 * @param maxZoomLevel
	 */
	public SyneraLayer(Context context, String mode, int weight, int minZoomLevel, int maxZoomLevel) {
		super(context, mode, 0, weight, "http://ms2.synera.com/mmmap/img.php", minZoomLevel, maxZoomLevel);
		
		// Tiles are requested in EPSG:3857 with the layer mode. HD=1 is added only on screens
		// denser than 1.0.
		Hashtable<String,String> params = new Hashtable<String,String>();
	    params.put("c", "1");
	    params.put("proj", "epsg3857");
	    params.put("mode", mode);
	    if(density > 1.0f)
	    	params.put("HD", "1");
	    
	    this.setGETExtraParams(params);
	    doCheckApiKey = true;
	}
}
