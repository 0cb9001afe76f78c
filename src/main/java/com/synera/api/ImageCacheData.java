package com.synera.api;

/**
 * A pin image loaded as a texture, with its half sizes, kept in ImageCache.
 */
public class ImageCacheData {
	public int textureName;
	public int halfWidth;
	public int halfHeight;

	public ImageCacheData(int textureName, int halfWidth, int halfHeight) {
		this.textureName = textureName;
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}
}
