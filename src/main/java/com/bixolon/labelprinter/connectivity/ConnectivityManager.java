/*
 * Routes printer connection, discovery and writes through one of four transports: classic
 * Bluetooth, Bluetooth LE, WLAN or USB. Each connect overload creates or reuses its transport
 * service and records the chosen transport in mConnectivity. write, isConnected and disconnect
 * then switch on that value to reach the same service. Discovery methods post their results to the
 * shared handler instead of returning them: message 7 carries bonded Bluetooth devices, message 10
 * carries USB devices, and message 5 carries a toast string. Connecting on a new transport
 * overwrites mConnectivity without stopping the previous service, so only the most recent
 * transport is reached by write and disconnect.
 */
package com.bixolon.labelprinter.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bixolon.labelprinter.service.PrinterHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ConnectivityManager {
	private static final String TAG = "ConnectivityManager";
	private static final boolean D = false;

	private enum Connectivity {
		CONNECT_NONE,
		CONNECT_BLUETOOTH,
		CONNECT_BLUETOOTH_LE,
		CONNECT_WLAN,
		CONNECT_USB,
	}
	
	private Context mContext = null; 
	private Handler mHandler = null;
	/**
	 * Selects which service write, isConnected and disconnect use. With CONNECT_NONE, write drops
	 * the data, isConnected reports false and disconnect only resets the field.
	 */
	private Connectivity mConnectivity;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBluetoothService = null; 
	private BluetoothLEService mBluetoothLEService = null; 
	private WiFiService mWifiService = null;
	private UsbService mUsbService = null;
	
	/**
	 * Kept so that a later findNetworkPrinters call can flag the previous search to stop before
	 * starting a new one.
	 */
	private BroadcastThread mBroadcastThread;
	
    public ConnectivityManager(Context context, PrinterHandler handler) {
    	mContext = context;
    	mHandler = handler;
    	mConnectivity = Connectivity.CONNECT_NONE;
    }
    
    public void connect(String address, int type) {
    	// Type 0 uses classic Bluetooth, anything else Bluetooth LE
    	if (type == 0) {
    		connect(address);
    		return;
    	}
    	
		// Any earlier LE session is disconnected and dropped, so each call starts from a fresh
		// service.
		if( mBluetoothLEService != null ) {
			mBluetoothLEService.disconnect();
			mBluetoothLEService = null;
		}
		
		// Initialize the BluetoothLEService to perform bluetooth connections
		mBluetoothLEService = new BluetoothLEService(mContext, mHandler);

		try {
			// Set before connecting, so writes route to the LE service even if connect throws; the
			// caught exceptions are only printed.
			mConnectivity = Connectivity.CONNECT_BLUETOOTH_LE;
			mBluetoothLEService.connect(address);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void connect(String address) {

    	// Get the local Bluetooth adapter
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Message 5 carries its text under the "toast" bundle key, and no connection is
            // attempted.
            Message msg = mHandler.obtainMessage(5); 
            Bundle bundle = new Bundle(); 
            bundle.putString("toast", "Bluetooth is not available"); 
            msg.setData(bundle); 
            mHandler.sendMessage(msg);
            return;
        }

        // When the adapter is disabled, the call returns without sending any message.
        if (mBluetoothAdapter.isEnabled()) {
			if (mBluetoothService != null) mBluetoothService.stop();

			// Initialize the BluetoothService to perform bluetooth connections
			mBluetoothService = new BluetoothService(mContext, mHandler);

			// Attempt to connect to the device
			if( mBluetoothService != null && mBluetoothService.getState() == 0 ){
				// A connection is attempted only while the new service reports state 0. SDK level
				// 8 or lower passes secure as true, and later levels pass false.
				mConnectivity = Connectivity.CONNECT_BLUETOOTH;
				if( Build.VERSION.SDK_INT <= 8 )
					connectDevice(address, true);
				else 
					connectDevice(address, false);
			}
        }
    }
	

	public void findNetworkPrinters(int timeout) { 
        //find printers
         if( mBroadcastThread != null ) {
			 // The old thread is only signalled through its mStop flag and is not joined, so it
			 // may still run briefly alongside the new one.
			 mBroadcastThread.mStop = true;
        	 mBroadcastThread = null;
         }

    	 mBroadcastThread = new BroadcastThread(mHandler, timeout);
    	 mBroadcastThread.start();
	}

    public void connect(String host, int port, int timeout) {
 		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
        	return;
        }
        
        // A service is created only when Wi-Fi is enabled and none exists yet. An existing service
        // is reused even if Wi-Fi has since been turned off, and with neither the call does
        // nothing.
        if (wifiManager.isWifiEnabled() && mWifiService == null) {
			mWifiService = new WiFiService(mHandler);        	
        }
        // Start and connect run only from state 0, so calling again while a connection is in
        // progress has no effect.
        if( mWifiService != null && mWifiService.getState() == 0 ) { 
	        mConnectivity = Connectivity.CONNECT_WLAN;
	        mWifiService.start();
	        mWifiService.connect(host, port, timeout);
        }
    }
    
    public void connect(UsbDevice usbDevice) {
    	// Below SDK 12 the call is ignored. The service is created once and reused across calls.
    	if( Build.VERSION.SDK_INT >= 12 ) {
	    	if( mUsbService == null ) {
	    		mUsbService = new UsbService(mHandler);
	    	}
	        if ( mUsbService != null )  {
		        mConnectivity = Connectivity.CONNECT_USB;
		        mUsbService.connect((UsbManager) mContext.getSystemService(Context.USB_SERVICE), usbDevice, null);
	        }
    	}
    }
	
	public void findUsbPrinters() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		UsbInterface usbInterface = null;
		HashSet<UsbDevice> usbSet = new HashSet<UsbDevice>();
		
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			
			for( int i=0 ; i<usbDevice.getInterfaceCount() ; i++ ) {
				usbInterface = usbDevice.getInterface(i);
				
				// Only interfaces of the printer class with subclass 1 and protocol 2 count. The
				// HashSet keeps a device once even if several of its interfaces match.
				if( usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && 
					usbInterface.getInterfaceSubclass() == 1 && 
					usbInterface.getInterfaceProtocol() == 2 ) {
					usbSet.add(usbDevice);
				}
			}
		}
		
		// Message 10 is always sent, with null instead of an empty set when nothing matched.
		if( usbSet.size() > 0 ) {
			mHandler.obtainMessage(10, usbSet).sendToTarget();
		} else {
			usbSet = null;
			mHandler.obtainMessage(10, null).sendToTarget();
		}
	}
	
	public void connect() {
    	if( Build.VERSION.SDK_INT >= 12 ) {
	    	if( mUsbService == null ) {
	    		mUsbService = new UsbService(mHandler);
	    	}
	        if ( mUsbService != null )  {
		        mConnectivity = Connectivity.CONNECT_USB;
		        // Same as the UsbDevice overload, except that null is passed in place of a device.
		        mUsbService.connect((UsbManager) mContext.getSystemService(Context.USB_SERVICE), null, null);
	        }
    	}
	}
	
	public boolean isConnected() {
		// Starting at 0 makes CONNECT_NONE or a missing service report false.
		int state = 0;
		
		switch( mConnectivity ) {
		case CONNECT_BLUETOOTH:
			if( mBluetoothService != null ) state = mBluetoothService.getState();
			break;
		case CONNECT_BLUETOOTH_LE:
			if( mBluetoothLEService != null ) state = mBluetoothLEService.getState();
			break;
		case CONNECT_WLAN:
			if( mWifiService != null ) state = mWifiService.getState();
			break;
		case CONNECT_USB:
			if( mUsbService != null ) state = mUsbService.getState();
			break;
		case CONNECT_NONE:
		default:
			break;
		}
		
		// State 2 means connected
		if( state == 2 )
			return true;
		else
			return false;
	}
	
	public void disconnect() {
		// Only the transport named by mConnectivity is stopped. Its service is nulled so the next
		// connect builds a new one.
		switch( mConnectivity ) {
		case CONNECT_BLUETOOTH:
			if( mBluetoothService != null ) {
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			break;
		case CONNECT_BLUETOOTH_LE:
			if( mBluetoothLEService != null ) {
				mBluetoothLEService.stop();
				mBluetoothLEService = null;
			}
			break;
		case CONNECT_WLAN:
			if( mWifiService != null ) {
				mWifiService.stop();
				mWifiService = null;
			}
			break;
		case CONNECT_USB:
			if( mUsbService != null ) {
				mUsbService.stop();
				mUsbService = null;
			}
			break;
		case CONNECT_NONE:
		default:
			break;
		}
		
		mConnectivity = Connectivity.CONNECT_NONE;
	}

	public void findBluetoothPrinters() {
 		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	    if (mBluetoothAdapter == null) {
	        Message msg = mHandler.obtainMessage(5); 
	        Bundle bundle = new Bundle(); 
	        bundle.putString("toast", "Bluetooth is not available");
	        msg.setData(bundle); 
	        mHandler.sendMessage(msg);
	        // Every path through this method sends exactly one message 7, carrying null whenever
	        // no device set is produced.
	        mHandler.obtainMessage(7, null).sendToTarget();

	        return;
	    }

	    if (!mBluetoothAdapter.isEnabled()) {
	        Message msg = mHandler.obtainMessage(5); 
	        Bundle bundle = new Bundle(); 
		    bundle.putString("toast", "Requested that Bluetooth be enabled");
	        mHandler.obtainMessage(7, null).sendToTarget();

	        msg.setData(bundle); 
	        mHandler.sendMessage(msg);
	    } else {
	        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	        HashSet<BluetoothDevice> btSet = new HashSet<BluetoothDevice>();
	        
	    	if( pairedDevices.size() > 0 ) {
	    		for( BluetoothDevice device : pairedDevices ) {
	    			String address = device.getAddress();
	    			// Only bonded devices whose address string begins with one of three prefixes
	    			// are reported, compared case-sensitively as the adapter returns it.
	    			if( address.startsWith("00:10") ) {
	    				btSet.add(device);
	    			} else if( address.startsWith("74:F0") ) {
	    				btSet.add(device);
	    			} else if( address.startsWith("00:15") ) {
	    				btSet.add(device);
	    			}
	    		}
	    	}
	        
	    	if( btSet.size() > 0 ) {
	    		mHandler.obtainMessage(7, btSet).sendToTarget();
	    	}
	    	else {
	    		mHandler.obtainMessage(7, null).sendToTarget();
	    	}
	    }
	}

	private void connectDevice(String mac, boolean secure) {
		// With no address, connect is called on every bonded device matching the same prefixes as
		// findBluetoothPrinters, one after another on the same service.
		if( mac == null ) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            
        	if( pairedDevices.size() > 0 ) {
        		for( BluetoothDevice device : pairedDevices ) {
        			String address = device.getAddress();
        			if( address.startsWith("00:10") ) {
        				mBluetoothService.connect(device, secure);
        			} else if( address.startsWith("74:F0") ) {
        				mBluetoothService.connect(device, secure);
        			} else if( address.startsWith("00:15") ) {
        				mBluetoothService.connect(device, secure);
        			}
        		}
        	}
		} else {
			// The address is uppercased with the default locale before lookup, so lowercase input
			// is accepted.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac.toUpperCase(Locale.getDefault()));
			mBluetoothService.connect(device, secure);
		}
	}
	
	public void write(String data) {
		// Encodes the string with the platform default charset.
		write(data.getBytes());
	}
	
	public void write(byte[] data) {
		// Null data is ignored; otherwise the bytes go to the service of the active transport.
		if( data != null ) {
			switch( mConnectivity ) {
			case CONNECT_BLUETOOTH:
				mBluetoothService.write(data);
				break;
			case CONNECT_BLUETOOTH_LE:
				mBluetoothLEService.write(data);
				break;
			case CONNECT_WLAN:
				mWifiService.write(data);
				break;
			case CONNECT_USB:
				mUsbService.write(data);
				break;
			case CONNECT_NONE:
			default:
				break;
			}
		}
	}
}
