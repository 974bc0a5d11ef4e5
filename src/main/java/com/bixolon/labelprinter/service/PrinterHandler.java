/*
 * Routes messages from the connection layer to the app's UI handler and parses printer replies.
 * ServiceManager posts connect results (what 1), raw reads (what 2) and search results here. Reads
 * are parsed according to mCurrentProcess, which ServiceManager sets just before writing a command
 * and which is reset to 0 once a reply is handled. After a successful connect the handler asks for
 * the model name and, when the reply arrives, either reports the connection to the UI or reports
 * failure. In one path a 10-second timer disconnects if no model name has been recorded by then.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.labelprinter.BixolonLabelPrinter;

import java.util.Arrays;

public class PrinterHandler extends Handler {
	private static final String TAG = "PrinterHandler";
	private static final boolean D = false;
	
	private Handler mUiHandler;
	private ServiceManager mServiceManager;
	
	/**
	 * Code of the command whose reply is awaited; 0 means no reply is expected, so dispatchMessage
	 * drops incoming data.
	 */
	private int mCurrentProcess;

	/**
	 * Set only in the connect-state-1 branch and cancelled when any other state arrives or a model
	 * reply is parsed.
	 */
	private CountDownTimer countDownTimer = null;
	private boolean isConnected = false;

	/**
	 * Handler's no-looper constructor binds this handler to the calling thread's Looper, so that
	 * thread must have one.
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler handler) {
		mServiceManager = serviceManager;
		mUiHandler = handler;
		
		mCurrentProcess = 0;
	}
	
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler handler, Looper looper) {
		super(looper);
		mServiceManager = serviceManager;
		mUiHandler = handler;

		mCurrentProcess = 0;
	}

	public int getCurrentProcess() {
		return mCurrentProcess;
	}

	public void setCurrentProcess(int current) {
		mCurrentProcess = current;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				// Any state but connected ends the model wait of an earlier attempt.
				if (msg.arg1 != 2 && countDownTimer != null) countDownTimer.cancel();
				if (msg.arg1 == 2) {
					BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;

					try {
						// This sleep runs on this handler's looper thread, so every other queued
						// message waits 300 ms as well.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Ask the printer for its model name
					mServiceManager.executeCommand(5, 0);
				} else if (msg.arg1 == 1) {
					Message uiMessage = mUiHandler.obtainMessage(1, msg.arg1, msg.arg2);
					uiMessage.sendToTarget();

					// Disconnect if no model name has been received within 10 seconds
					if (mServiceManager.getPrinterModel().equals("")) {
						// Both periods are 10000 ms, so onTick does nothing and only onFinish
						// matters; it reads mUiHandler when it fires, so a handler swapped in with
						// changeHandler gets the failure message.
						countDownTimer = new CountDownTimer(10000, 10000) {
							@Override
							public void onTick(long l) {

							}

							@Override
							public void onFinish() {
								// The model is checked again at expiry because a parsed reply may
								// have set it in the meantime; only an empty model causes the
								// disconnect and a state-0 report.
								if (mServiceManager.getPrinterModel().equals("")) {
									mServiceManager.disconnect();
									mUiHandler.obtainMessage(1, 0, -1, null).sendToTarget();
								}
							}
						};
						countDownTimer.start();
					}
				} else {
					Message uiMessage = mUiHandler.obtainMessage(1, msg.arg1, msg.arg2);
					uiMessage.sendToTarget();
				}
				break;

			case 2:
			{
				// ServiceManager posts a PortReadEvent, the connectivity services a plain byte[].
				byte[] readBuf = (byte[]) (msg.obj instanceof PortReadEvent ? ((PortReadEvent) msg.obj).getObject() : msg.obj);
				dispatchMessage(readBuf);
				break;
			}
			case 3: {
				break;
			}

			case 4: {
				// Reached when dispatchMessage posts the parsed model name here, so "device_name"
				// carries the model text rather than a transport address.
				String connectedDeviceName = msg.obj.toString();

				msg = obtainMessage(4);
				Bundle bundle = new Bundle();
				bundle.putString("device_name", connectedDeviceName);
				msg.setData(bundle);
				mUiHandler.sendMessage(msg);

				// The connected report (state 2) reaches the UI only here, after the model is
				// known, and arg2 carries the inch value setPrinterModel chose.
				Message uiMessage = mUiHandler.obtainMessage(1, 2, mServiceManager.getPrinterInch(), connectedDeviceName);
				uiMessage.sendToTarget();
				break;
			}
			case 6: {
				String value = msg.getData().getString("log");
				msg = obtainMessage(6);
				Bundle bundle = new Bundle();
				bundle.putString("log", value);
				msg.setData(bundle);
				mUiHandler.sendMessage(msg);
				break;
			}
			case 5: {
				String value = msg.getData().getString("toast");
				msg = obtainMessage(5);
				Bundle bundle = new Bundle();
				bundle.putString("toast", value);
				msg.setData(bundle);
				mUiHandler.sendMessage(msg);

				// Clearing the model after a toast means a later connect-time check starts from an
				// empty model.
				mServiceManager.setPrinterModel("");
				break;
			}
			case 7: {
				Message uiMessage = mUiHandler.obtainMessage(7, msg.obj);
				uiMessage.sendToTarget();
				break;
			}
			case 12:
			{
				Message uiMessage = mUiHandler.obtainMessage(12, msg.obj);
				uiMessage.sendToTarget();
				break;
			}
			case 10: {
				Message uiMessage = mUiHandler.obtainMessage(10, msg.obj);
				uiMessage.sendToTarget();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Holds a reply that may arrive over several reads until its final line feed; bytes past 1024
	 * are dropped, and the buffer is zeroed after each complete reply so the zero-byte stop in the
	 * scan below works.
	 */
	public byte[] tempBuffer = new byte[1024];
	public int tempPos = 0;
	/**
	 * Parses a read according to the awaited command; every handled branch resets mCurrentProcess
	 * to 0, so data arriving afterwards falls to default and is ignored.
	 */
	private void dispatchMessage(byte[] message) {

		switch (mCurrentProcess) {

			case 3: {
				mCurrentProcess = 0;
				// copyOfRange pads with zero bytes when the read is shorter than requested;
				// process 4 below likewise returns two bytes even from a one-byte read.
				Message uiMessage = mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(message, 0, 1));
				uiMessage.sendToTarget();
				break;
			}
			case 4: {
				mCurrentProcess = 0;
				Message uiMessage = mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(message, 0, 2));
				uiMessage.sendToTarget();
				break;
			}

			case 6:
			case 5: {
				String printerModelName;
				// Collect the response until it ends with a line feed
				for (int i = 0; message != null && i < message.length && tempPos < tempBuffer.length; i++)
					tempBuffer[tempPos++] = message[i];

				// A read not ending in 0x0A leaves its bytes buffered and returns; for example
				// reads "AB" then "C\r\n" leave the buffer "ABC\r\n" and continue past here only
				// on the second.
				if (message == null || message.length == 0 || message[message.length - 1] != 0x0a)
					break;

				// Stays 0 when no 0x0D appears before the first zero byte, which yields an empty
				// name; in the "ABC\r\n" example it becomes 3 and the name is "ABC".
				int endPos = 0;
				for (int i = 0; i < tempBuffer.length; i++) {
					if (tempBuffer[i] != 0x00) {
						// The text ends at the carriage return
						if (tempBuffer[i] == 0x0D) {
							endPos = i;
							break;
						}
					} else {
						break;
					}
				}
				printerModelName = new String(tempBuffer, 0, endPos);
				Arrays.fill(tempBuffer, (byte)0);
				tempPos = 0;

				if (BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {

					mServiceManager.setPrinterModel(printerModelName);
					// setPrinterModel leaves the model empty for text matching none of its names,
					// so an unrecognised reply is reported to the UI as state 0 like a failed
					// connect.
					if (mServiceManager.getPrinterModel().equals("")) {
						mUiHandler.obtainMessage(1, 0, -1, printerModelName).sendToTarget();
						if (countDownTimer != null) {
							countDownTimer.cancel();
							countDownTimer = null;
						}
					} else {
						obtainMessage(4, printerModelName).sendToTarget();
						if (countDownTimer != null) {
							countDownTimer.cancel();
							countDownTimer = null;
						}
					}
					mCurrentProcess = 0;
					BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
				} else {
					// Outside the connect check the raw text goes to the UI with arg1 set to the
					// process code (5 or 6) that asked for it.
					Message uiMessage = mUiHandler.obtainMessage(2, mCurrentProcess, -1, printerModelName);
					uiMessage.sendToTarget();
					mCurrentProcess = 0;
				}
				break;
			}
			case 7: {

				int responseLength = mServiceManager.getResponseLength();

				String responseData;
				// A response length set by the caller trims the reply, e.g. length 4 on a 10-byte
				// read gives its first 4 characters; 0, a negative value or one at least the
				// read's length keeps the whole read.
				if ((responseLength > 0) && (responseLength < message.length))
					responseData = new String(message, 0, mServiceManager.getResponseLength());
				else
					responseData = new String(message);

				Message uiMessage = mUiHandler.obtainMessage(2, 7, -1, responseData);
				uiMessage.sendToTarget();
				mCurrentProcess = 0;
				break;
			}
			default: {
				break;
			}
		}
	}
	/**
	 * Replaces the UI target for all later messages, including those the pending timer sends.
	 */
	public void changeHandler(Handler handler){
		mUiHandler = handler;
	}
}
