/*
 * Turns UART service and Bluetooth adapter broadcasts into the message codes that BluetoothHandler
 * maps onto listener callbacks. The NRF actions are compared with the TimeUtil broadcast tag as a
 * prefix, matching the filter built by MDBluetoothManager, while the CSR actions are fixed
 * strings. The one action handled here rather than passed to the handler is IO_FINISHED_MSG, which
 * wakes OpenDoorManager so that its next queued operation runs. The checks form a single if-else
 * chain, so only the first branch whose action matches runs.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorManager;

public class StateReceiver extends BroadcastReceiver {
    final String tag = StateReceiver.class.getSimpleName();
    private Handler handler;
	public StateReceiver(Handler handler) {
		this.handler = handler;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		

		if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED")
				|| action.equals("com.hm.csrUART.ACTION_GATT_CONNECTED")) {
			// no action on connect
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_DISCONNECTED")
				|| action.equals("com.hm.csrUART.ACTION_GATT_DISCONNECTED")) {
			// Disconnects from both services go to the same 10002 code, so the listener cannot
			// tell which service dropped.
			handler.sendEmptyMessage(10002);
		}else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
			
			MiaodLog.info(tag, 
					"ACTION_STATE_CHANGED Extra Status : " + state);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.GATT_SERVICE_ERROR")) {
			handler.sendEmptyMessage(10003);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED_FAILED")) {
			handler.sendEmptyMessage(10005);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_SERVICES_DISCOVERED")) {
			// Services discovered becomes 10001, which the handler reports as connected.
			handler.sendEmptyMessage(10001);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DES_DONE")) {
			handler.sendEmptyMessage(10007);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DATA_FAILED")) {
			handler.sendEmptyMessage(10006);
		}else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_BINDING")) {
			MiaodLog.error(tag,
					"CommonInfo.getBroadcastTag() + NRFUartService.ACTION_GATT_BINDING");
			// reported as a write error
			handler.sendEmptyMessage(10006);
		} else if (action.equals("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED")) {
			handler.sendEmptyMessage(10001);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_DATA_AVAILABLE")) {
			// The extra key is the fixed "com.md.NRF.EXTRA_DATA", not built from the broadcast
			// tag; if it is missing the message still goes out, with a null obj and an arg1 of 0.
			final byte[] receivedData = intent.getByteArrayExtra("com.md.NRF.EXTRA_DATA");
			Message msg = new Message();
			msg.what = 10000;
			if (receivedData != null) {
				msg.obj = receivedData;
				msg.arg1 = receivedData.length;
			}
			handler.sendMessage(msg);
		} else if (action.equals("com.hm.csrUART.ACTION_DATA_AVAILABLE")) {
			// The CSR service uses its own fixed extra key.
			final byte[] receivedData = intent.getByteArrayExtra("com.hm.csrUART.EXTRA_DATA");
			Message msg = new Message();
			msg.what = 10000;
			msg.obj = receivedData;
			msg.arg1 = receivedData.length;
			handler.sendMessage(msg);
		} else if (action.equals(TimeUtil.getBroadcastTag() + ".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART")) {
			// no action
		}else if ("IO_FINISHED_MSG".equals(action)) {
			// The handler broadcasts IO_FINISHED_MSG after each operation result, and this call
			// lets the OpenDoorManager worker move to the next pair.
			MiaodLog.info(tag, "Done, Move to next....");
			OpenDoorManager.getInstance().notifyWorker();
		}else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if(bluetoothState == BluetoothAdapter.STATE_ON){             
                AppUtil.showToast(context, "[MD]Bluetooth on.. ");
            }else if(bluetoothState == BluetoothAdapter.STATE_OFF){
            	AppUtil.showToast(context, "Bluetooth off, reopening... ");
            	try{
                	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
                }catch(Exception e){
                	
                }
            	
            }
        }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // no action
        }
	}

}
