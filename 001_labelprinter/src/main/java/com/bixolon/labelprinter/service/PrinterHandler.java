package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Utility;

import java.util.Arrays;

public class PrinterHandler extends Handler {
	private static final String TAG = "PrinterHandler";
	private static final boolean D = true;

	private ServiceManager mServiceManager;
	private Handler mUiHandler;
	
	private int mCurrentProcess;
	
	private CountDownTimer countDownTimer = null;
	
	private boolean isConnected = false;

	public PrinterHandler(ServiceManager serviceManager, Context context, Handler uiHandler) {
		mServiceManager = serviceManager;
		mUiHandler = uiHandler;
		mCurrentProcess = 0;
	}

	public PrinterHandler(ServiceManager serviceManager, Context context, Handler uiHandler, Looper looper) {
		super(looper);
		mServiceManager = serviceManager;		
		mUiHandler = uiHandler;
		mCurrentProcess = 0;
	}
	
	public int getCurrentProcess() {
		return mCurrentProcess;
	}

	public void setCurrentProcess(int process) {
		mCurrentProcess = process;
	}

	@Override
	public void handleMessage(Message msg) {
		Message msgResult;
		Bundle bundle;
		switch (msg.what) {
		case 1: // connection state changed
			if (D) Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
			// State 2 marks the next model-name reply as a connection check. The sleep blocks this
			// handler's thread for 300 ms.
			if(msg.arg1 == 2){
				BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mServiceManager.executeCommand(5, 0);
			}else{
				if(msg.arg1 == 1){
					mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
					
					// The timer starts only while no model name is known, and onFinish checks
					// again before disconnecting.
					if(mServiceManager.getPrinterModel().equals("")){
						if(D) Log.d(TAG, "write, check printermodelname");
						// Disconnect if no model name has arrived within 10 seconds
						countDownTimer = new CountDownTimer(10000, 10000) {
							
							public void onTick(long millisUntilFinished) {
								if(D) Log.d(TAG, "onTick");
								  
							}
							
							public void onFinish() {
								if ( D ) Log.d(TAG, "onFinish");
								if ( D ) Log.d(TAG, "mServiceManager.getPrinterModel : " + mServiceManager.getPrinterModel());
								if(mServiceManager.getPrinterModel().equals("")){
									mServiceManager.disconnect();
									mUiHandler.obtainMessage(1, 0, -1,
											null).sendToTarget();
								}
							}
						};
						countDownTimer.start();
					}
					
				} else {
					mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
				}
			}
			break;
		case 3: // data written
			if (D) {
				byte[] writeBuf = (byte[]) msg.obj;
				Log.d(TAG, "MESSAGE_WRITE: " + new String(writeBuf));
				Log.d(TAG, "[" + Utility.toHexString(writeBuf) + "]");
			}
			break;
		case 2: // data read
			byte[] readBuf = (byte[]) msg.obj;
			if (D) {
				String readMessage = new String(readBuf);
				Log.d(TAG, "MESSAGE_READ: " + readMessage);
				Log.d(TAG, "[" + Utility.toHexString(readBuf) + "]");
                Log.d(TAG, "readBuf = "+readBuf.length);
			}
			// What the read means depends on mCurrentProcess.
			dispatchMessage(readBuf);
			
			break;
			
		case 4: {
			// save the connected device's name 
			String connectedDeviceName = msg.obj.toString();
			msgResult = this.obtainMessage(4);
			bundle = new Bundle();
			bundle.putString("device_name", connectedDeviceName);
			msgResult.setData(bundle);
			mUiHandler.sendMessage(msgResult);
			// This reports state 2 to the UI, with the printer inch value in arg2.
			mUiHandler.obtainMessage(1, 2, 
					mServiceManager.getPrinterInch(), connectedDeviceName).sendToTarget();
			break;
		}
		case 5: // toast
			String toast = msg.getData().getString("toast"); 
			msgResult = this.obtainMessage(5);
			bundle = new Bundle();
			bundle.putString("toast", toast);
			msgResult.setData(bundle);
			mUiHandler.sendMessage(msgResult);
			// Clearing the model makes later checks treat the printer as unidentified.
			mServiceManager.setPrinterModel("");
			break;
		case 6: // log
			if ( D ) Log.d(TAG, (String)msg.obj);
			
			String message = msg.getData().getString("log");
			msgResult = this.obtainMessage(6);
			bundle = new Bundle();
			bundle.putString("log", message);
			msgResult.setData(bundle);
			mUiHandler.sendMessage(msgResult);
			break;
		case 7:
			mUiHandler.obtainMessage(7, msg.obj).sendToTarget();
			break;
		case 10:
			mUiHandler.obtainMessage(10, msg.obj).sendToTarget();
			break;
		case 12:
			mUiHandler.obtainMessage(12, msg.obj).sendToTarget();
			break;
		}

	}
	
	/**
	 * These hold a partial line across reads and must be zeroed after each line so the zero-byte
	 * scan finds the end of the new data.
	 */
	public byte[] tempBuffer = new byte[1024];
	public int tempPos = 0;
	
	private void dispatchMessage(byte[] msg) {
		
		switch(mCurrentProcess) {
		
		case 3: // one-byte response
			// The process is reset so the next read is not taken as this response.
			mCurrentProcess = 0;
			
			// copyOfRange pads with zeros when the read is shorter than the requested range.
			mUiHandler.obtainMessage(2, 
					2, -1, Arrays.copyOfRange(msg, 0, 1)).sendToTarget();
			
		break;
		
		case 4: // two-byte response
			mCurrentProcess = 0;
			
			mUiHandler.obtainMessage(2, 
				2, -1, Arrays.copyOfRange(msg, 0, 2)).sendToTarget();
			
		break;
		
		case 5:
		case 6:
			// model name, collected until a line feed arrives
			for (int i = 0; msg != null && i < msg.length && tempPos < tempBuffer.length; i++) {
				tempBuffer[tempPos++] = msg[i];
			}
			
			// A line ends only when a read ends with a line feed.
			if(msg[msg.length - 1] != '\n') {
				return;
			} else {
				int index = 0;
				// The name is the bytes before the first carriage return. For example, "ABC\r\n"
				// gives "ABC". A zero byte or a missing carriage return leaves index 0 and an
				// empty name.
				for (int j = 0; j < tempBuffer.length; j++) {
					if(tempBuffer[j] == 0) {
						break;
					}
					if(tempBuffer[j] == '\r') {
						index = j;
						break;
					}
				}
				
				String modelName = new String(tempBuffer, 0, index);
				for (int j = 0; j < tempBuffer.length; j++) {
					tempBuffer[j] = 0;
				}
				
				tempPos = 0;
				
				if(BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME){
					
					mServiceManager.setPrinterModel( modelName );
					
					// An empty name is reported as state 0. Otherwise message 4 is posted back to
					// this handler to announce the connection.
					if ( mServiceManager.getPrinterModel().equals("") ) {
						
						mUiHandler.obtainMessage(1, 0, -1, modelName).sendToTarget();
						if(countDownTimer != null){
							countDownTimer = null;
						}
						
					} else {
						this.obtainMessage(4, modelName).sendToTarget();
						if(countDownTimer != null){
							countDownTimer = null;
						}
				
					}
					mCurrentProcess = 0;
					
					BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
					
				} else {
					// Outside a connection check, the name goes to the UI as a reply, with arg1
					// set to the process.
					mUiHandler.obtainMessage(2, mCurrentProcess, -1, modelName).sendToTarget();
					mCurrentProcess = 0;
				}
			}

		break;
			
        case 7:
        	
        	int responseLength = mServiceManager.getResponseLength();
			
        	String message;
			// The reply is trimmed to the expected length only when that length is positive and
			// shorter than the read.
			if(responseLength > 0 && responseLength < msg.length) {
				message = new String(msg, 0, responseLength);
			} else {
				message = new String(msg);
			}
			
			mUiHandler.obtainMessage(2, 7, -1, message).sendToTarget();
			mCurrentProcess = 0;
						
		break;
		}
	}
	
	public void changeHandler(Handler handler) {
		mUiHandler = handler;
	}

}
