/*
 * Render-mode control: set or read the idle render mode, request one frame, and cancel a user
 * fling.
 */
package com.synera.api;

public interface ISetRenderMode {
	public void setRenderModeWhenNoAnimation(int renderMode, String reason);
	public void setRenderModeWhenNoAnimation(int renderMode, String reason, boolean cancelScheduler);
	public void requestRenderOnce(String reason);
	public int getRenderModeWhenNoAnimation();
	public void cancelUserFling();
}
