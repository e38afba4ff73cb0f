/*
 * Lets one listener be driven by periodic keep-alive ticks, reporting when and how long until the
 * next.
 */
package com.motorola.blur.service.push;

public interface KeepAliveManager {
	public void registerKeepAliveListener(KeepAliveListener listener);
	public interface KeepAliveListener {
		public void onKeepAlive();
		public int getNextInterval();	
		public long getNextStartTime();
	}
}
