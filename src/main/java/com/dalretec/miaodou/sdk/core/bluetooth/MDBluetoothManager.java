/*
 * Drives the BLE link to door devices and turns the events of the services and broadcast receiver
 * into calls on one shared listener. initBluetooth creates the KeyController, the BluetoothHandler
 * and the BluetoothService transport, and binds the two UART services when the device supports
 * BLE. registerReceiver then installs a StateReceiver that feeds the same handler, and
 * BluetoothHandler maps each message code onto a BluetoothListener callback. initBluetooth must
 * run before registerReceiver, startScan, startKeyScan and writeData, because they use the
 * handler, KeyController or transport it creates. Connections are made either directly on a bound
 * service (connectNrf, connectCsr) or by queueing an OpenDoorPair with OpenDoorManager (connect).
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorManager;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorPair;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.result.OperationResult;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.TimedOperation;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MDBluetoothManager {
	/**
	 * Lazily created by getInstance without synchronization, so the Context given on the first
	 * call is the one kept for every later caller.
	 */
	private static MDBluetoothManager instance;
	
	/**
	 * Static so that the static BluetoothHandler can read it directly; setListener replaces it for
	 * every user of this class.
	 */
	private static BluetoothListener listener;
	private BluetoothHandler handler;
	private StateReceiver stateReceiver;
	private KeyController keyController;

	private Context context;
	/**
	 * Null until initBluetooth runs, so writeData before that throws a NullPointerException.
	 */
	private BluetoothService transport;
	
    /**
     * Both service references are set only by the ServiceConnection callbacks below, so they stay
     * null until binding completes and become null again after a disconnect or unbindServices.
     */
    private CSRUartService csrService;
    private NRFUartService nrfService;
    
	private MDBluetoothManager(Context context) {
		super();
		this.context = context;
	}

	public static MDBluetoothManager getInstance(Context context){
    	if (instance == null) {
    		instance = new MDBluetoothManager(context);
		}
    	return instance;
    }
	
	/**
	 * Used by the handler to send IO_FINISHED_MSG, which StateReceiver turns into
	 * OpenDoorManager.notifyWorker, so queued operations advance only when this broadcast arrives.
	 */
	private void sendBroadcastMessage(String msg, String action, int num) {
		final Intent intent = new Intent(action);
		intent.putExtra("MSG", msg);
		intent.putExtra("NUM", num);
		context.sendBroadcast(intent);
	}

	private void bindNrfService() {
		MiaodLog.info("MDBluetoothManager", "NRF init begin");
		Intent bindIntent = new Intent(context, NRFUartService.class);
		context.bindService(bindIntent, nrfConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void bindCsrService() {
		Intent bindIntent = new Intent(context, CSRUartService.class);
		context.bindService(bindIntent, csrConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The NRF actions carry the TimeUtil broadcast tag as a prefix while the CSR actions are fixed
	 * strings; each must equal a string StateReceiver compares against, or the event is never
	 * acted on.
	 */
	private IntentFilter buildIntentFilter() {
		// intent receiver to receive various events fired by the BLE service
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED");
		MiaodLog.info("MDBluetoothManager", TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_BINDING");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.GATT_SERVICE_ERROR");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_GATT_CONNECTED_FAILED");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DATA_FAILED");
		intentFilter.addAction(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_WRITE_DES_DONE");

		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.hm.csrUART.ACTION_DATA_AVAILABLE");

		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
		intentFilter.addAction("IO_FINISHED_MSG");
		
		
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		return intentFilter;
	}

	public BluetoothService getTransport() {
		return transport;
	}

	public void setListener(BluetoothListener listener) {
		MDBluetoothManager.listener = listener;
	}

    public void startKeyScan(MDVirtualKey key){
    	keyController.startKeyScan(handler, key);
    }
    
	/**
	 * Record the most recent connect request; they are overwritten even when that request is
	 * rejected.
	 */
	String address = null;
	MDVirtualKey virtualKey = null;
	public void connectNrf(String address) {
		MiaodLog.info("MDBluetoothManager", "NRF connect begin " + address);
		// A service that has not finished binding is treated like an invalid address and reported
		// to the listener as -2023.
		if (nrfService != null && AppUtil.isValidAddress(address)) {
			MiaodLog.info("MDBluetoothManager", "NRF service.connect");
			nrfService.connect(address);
		} else {
			if (listener != null) {
				listener.not_connected(-2023);
			}
			MiaodLog.info("MDBluetoothManager", "Did NRF Service had " + " being added to manifest? ");
		}
	}

	public void connect(String address, MDVirtualKey key){
		this.address = address;
		this.virtualKey = key;
		// The pair's entry is added before the key and address are checked, so a rejected request
		// still gets an entry; only a valid pair is handed to OpenDoorManager.
		OpenDoorPair pair = new OpenDoorPair(address, key);
		pair.addEntry();
		
		if(key == null || !AppUtil.isValidAddress(address)){
			Log.w("MDBluetoothManager", "No key matched the given device!");
			return;
		}
		OpenDoorManager.getInstance().enqueue(pair);
	}
	
	public void writeData(byte[] data) throws IOException{
		transport.write(data);
	}
	
	public void initBluetooth() {
		MiaodLog.info("MDBluetoothManager", "initBluetooth");
		// The flag is only ever set to true here, never cleared.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			MiaodouKeyAgent.mBLE_Supported = true;
		}
		keyController = KeyController.getInstance(context);
		// The handler has to exist before the transport, which takes it, and before
		// registerReceiver and the scan methods, which pass it on.
		handler = new BluetoothHandler(this);
		transport = new BluetoothService(context, handler);
		MiaodLog.info("MDBluetoothManager", "Is ble supported " + MiaodouKeyAgent.mBLE_Supported);
		if (MiaodouKeyAgent.mBLE_Supported) {
			MiaodLog.info("MDBluetoothManager", "mBLE_enable init begin");
			bindNrfService();
			bindCsrService();
		}
	}

	public void connectCsr(String address) {
		if (csrService != null && AppUtil.isValidAddress(address)) {
			MiaodLog.info("MDBluetoothManager", "connectcsr");
			csrService.connect(address);
		} else {
			if (listener != null) {
				listener.not_connected(-2023);
			}
			Log.e("MDBluetoothManager", "Did csrService had being added to manifest?");
		}
	}

	/**
	 * No null check, so calling it before the NRF service is bound throws a NullPointerException.
	 */
	public void writeNrf(byte[] data) {
		nrfService.writeData(data);
	}

	/**
	 * Filled by queueWrite, handed over whole by flushPendingWrites, and emptied only by
	 * clearPendingWrites.
	 */
	private List<byte[]> pendingWrites = new ArrayList<byte[]>();

	public void queueWrite(byte[] block) {
		pendingWrites.add(block);
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	
	/**
	 * Call after initBluetooth, since the receiver is built with the current handler;
	 * RECEIVER_NOT_EXPORTED is passed only on API 33 and later, where that registerReceiver
	 * overload exists.
	 */
	public void registerReceiver() {
		stateReceiver = new StateReceiver(handler);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(stateReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(stateReceiver, buildIntentFilter());
		}
	}

	public void writeCsr(byte[] data) {
		csrService.writeData(data);
	}
	
	public void unregisterReceiver() {
		// Exceptions such as unregistering a receiver that is not registered are swallowed;
		// stateReceiver is not reset, so a second call reaches the catch.
		try{
			if(stateReceiver != null)
				context.unregisterReceiver(stateReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void stopTransport() {
		if (transport != null)
			transport.stop();
	}
	
	public void pauseServices() {
        if (nrfService != null) {
        	nrfService.pause();
        }
        if (csrService != null) {
        	csrService.pause();
        }
    }
	
	/**
	 * The NRF connection is closed while the CSR service is only paused.
	 */
	public void pauseAndClose() {
		if (nrfService != null) {
			nrfService.close();
		}
		if (csrService != null) {
			csrService.pause();
		}
	}
    
    
	/**
	 * Nulls both service references, so later connectNrf and connectCsr calls report -2023 until
	 * the services are bound again.
	 */
	public void unbindServices() {
		if (MiaodouKeyAgent.mBLE_Supported) {
			context.unbindService(nrfConnection);
			if (nrfService != null) {
				nrfService.stopSelf();
				nrfService = null;
			}
			context.unbindService(csrConnection);
			if (csrService != null) {
				csrService.stopSelf();
				csrService = null;
			}
		}
	}

	public void disconnectNrf() {
		if (nrfService != null) {
			nrfService.disconnect();
		}
	}

	/**
	 * Called once the NRF services are discovered: turns on the UART notifications, which ends
	 * in ACTION_WRITE_DES_DONE.
	 */
	public void discoverServices() {
		if (nrfService != null) {
			nrfService.enableTXNotification();
		}
	}

	/**
	 * The services are unbound by unbindServices, which the agent calls first.
	 */
	public void close() {
		stopTransport();
		unregisterReceiver();
	}

	public void startScan() {
		keyController.startScan(handler);
	}

    
	public void resumeServices() {
		if (nrfService != null) {
			nrfService.resume();
		}
		if (csrService != null) {
			csrService.resume();
		}
	}

	/**
	 * Does not empty pendingWrites itself; clearPendingWrites has to be called to drop blocks that
	 * were already sent.
	 */
	public void flushPendingWrites() {
		nrfService.writeQueue(pendingWrites);
	}
	
	public void clearPendingWrites(){
		if(pendingWrites != null){
			pendingWrites.clear();
		}
	}
	
	/**
	 * The service is initialized as soon as binding completes, before connectNrf can reach it
	 * through nrfService.
	 */
	protected ServiceConnection nrfConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder service) {

			MiaodLog.info("MDBluetoothManager", "NFR connection call back, service init");
			nrfService = ((NRFUartService.LocalBinder) service).getService();
			nrfService.initialize();
		}

		public void onServiceDisconnected(ComponentName classname) {
			nrfService = null;
		}
	};
	
	protected ServiceConnection csrConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder service) {
			csrService = ((CSRUartService.LocalBinder) service).getService();
			csrService.initialize();
		}

		public void onServiceDisconnected(ComponentName classname) {
			csrService = null;
		}
	};
	
	
	/**
	 * Receives codes 10000 to 10007 from StateReceiver and other codes from the objects that were
	 * given this handler (transport, KeyController), and turns each into a listener callback or an
	 * IO_FINISHED_MSG broadcast.
	 */
	public static class BluetoothHandler extends Handler {

	/**
	 * An MDBluetoothManager instance.
	 */
	MDBluetoothManager mdManager;


	/**
	 * Constructor. Store MDBluetoothManager reference.
	 */
	public BluetoothHandler(MDBluetoothManager mdManager) {
		this.mdManager = mdManager;
	}

	/**
	 * Handle message.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// An operation result: any code other than 9999998 is logged as an error, then the pair's
		// last TimedOperation gets the message and the elapsed milliseconds since its nanoTime
		// start, for example a difference of 1,500,000,000 ns gives "1500".
		case 9999999:
			OperationResult result = (OperationResult)msg.obj;
			try {
				if (result.code != 9999998) {
					MiaodLog.info("MDBluetoothManager", "BT error:" + result.code);
				} 
				try {
					TimedOperation operation = result.getPair().getLastEntry();
					if (operation != null) {
						operation.setResult(result.getMessage());
						operation.setElapsed(
								""
										+ TimeUnit.MILLISECONDS.convert(
												System.nanoTime() - operation.getStartTime(),
												TimeUnit.NANOSECONDS));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				// In the finally block so the OpenDoorManager queue moves on even if recording the
				// result threw.
				mdManager.sendBroadcastMessage(result.getMessage(),
						"IO_FINISHED_MSG", msg.arg1);
			}
			break;

		case 1:
			// transport state change, state in arg1
			switch (msg.arg1) {
			case 3:
				if (listener != null) {
					try {
						listener.connected();
					} catch (Exception e) {
						// only an IOException is handled here, anything else propagates
						if (!(e instanceof IOException)) {
							throw e;
						}
						listener.not_connected(0);
					}
				}
				break;
			case 4:
				if (listener != null) {
					MiaodLog.info("MDBluetoothManager", "STATE_NOT_CONNECTED");
					listener.not_connected(-2004);
				}
				break;
			case 5:
				if (listener != null) {
					listener.disconnected();
				}
				break;
			default:
				break;
			}
			break;
		// Bytes read by the transport, with the array in obj and its length in arg1.
		case 2:
			if (listener != null) {
				try {
					listener.read_message((byte[]) msg.obj, msg.arg1);
				} catch (Exception e) {
					if (!(e instanceof IOException)) {
						throw e;
					}
					listener.not_connected(-2017);
				}
			}
			break;
		// A failed GATT connect is reported to the listener with the same -2004 code as transport
		// state 4.
		case 10005:
			if (listener != null) {
				MiaodLog.info("MDBluetoothManager", "Connect failed!");
				listener.not_connected(-2004);
			}else{
				MiaodLog.error("MDBluetoothManager", "No listener");
			}
			break;

		// Raised both for a failed write and for a GATT binding broadcast, reported as -2027.
		case 10006:
			if (listener != null) {
				MiaodLog.info("MDBluetoothManager", "Write failed!");
				listener.not_connected(-2027);
			}else{
				MiaodLog.error("MDBluetoothManager", "No listener");
			}
			break;
		// A GATT service error is reported as -2015.
		case 10003:
			if (listener != null) {
				MiaodLog.info("MDBluetoothManager", "Not connected because service not found!");
				listener.not_connected(-2015);
			}else{
				MiaodLog.error("MDBluetoothManager", "No listener");
			}
			break;
		// A GATT disconnect from either UART service.
		case 10002:
			if (listener != null) {
				MiaodLog.info("MDBluetoothManager", "Listener.disconnected");
				listener.disconnected();
			}else{
				MiaodLog.error("MDBluetoothManager", "No listener");
			}
			break;
		case 10007:
			if(listener != null){
				listener.write_desdone();
			}
			break;
		// Data from either UART service; for NRF data without the extra, obj is null and arg1 is
		// 0.
		case 10000:
			if (listener != null) {
				try {
					listener.read_message((byte[]) msg.obj, msg.arg1);
				} catch (Exception e) {
					if (!(e instanceof IOException)) {
						throw e;
					}
					listener.disconnected();
				}

			}
			break;
		// Services discovered on either UART service count as connected for the listener.
		case 10001:
			if (listener != null) {
				try {
					listener.connected();
				} catch (Exception e) {
					if (!(e instanceof IOException)) {
						throw e;
					}
					listener.not_connected(0);
				}
			}
			break;
			
		// The discovered object is passed to the listener unchanged.
		case 1001:
			if (listener != null) {
						listener.discovery(msg.obj);
			}
			break;
			
		case 1002:
			if (listener != null) {
				listener.not_discovery();
	     	}
			break;
		default:
			break;
		}
	}
	

	};
	
	
	
}
