/*
 * Callback interface for reporting connection results, scan results, received bytes and write
 * completion to the app.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

public interface BluetoothListener {
	
	public void not_connected(int code);
	
	public void connected();
	
	public void discovery(Object obj);
	
	public void not_discovery();

	public void disconnected();

	public void read_message(byte[] buffer,int len);

	public void write_desdone();
	
	public void write_message(byte[] buffer);

}
