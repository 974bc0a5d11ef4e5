/*
 * Owns the single printer connection, sends commands over it and keeps what was learned about the
 * connected printer. PrinterConnect opens one of four transports and, on success, registers this
 * object as the port read listener, so each read is posted to PrinterHandler as what 2. The
 * connect overloads report their result to the handler as what 1 with arg1 2 on success or 0 on
 * failure, which starts the model-name check there. Commands that expect a reply set the handler's
 * current process before writing so the handler knows how to parse the answer. setPrinterModel
 * turns that answer into model, inch and dpi code fields read by the handler and callers.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.connectivity.searcher.BXLBluetooth;
import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.labelprinter.utility.Command;

import java.nio.ByteBuffer;

public class ServiceManager implements PortReadListener {

    public static final String TAG = "ServiceManager";
    public static final boolean D = false;

    /**
     * Starts at 6 and disconnect sets it to -1; nothing else here reads it besides getCodePage.
     */
    private int mCodePage = 6;

    /**
     * Created in the constructor and never replaced, so setHandler changes only its UI target.
     */
    private PrinterHandler mPrinterHandler;
    private Context mContext;
    private int mPrintDpi;
    private int mPrintSpeed;
    private int mPrintDensity;
    private int mResponseLength;
    private String mPrinterModel = "";
    /**
     * Set only by setPrinterModel: 2, 3 or 4 for a recognised model and 0 when the model is not
     * recognised.
     */
    private int mPrinterInch;

    private ConnectivityManager connectivityManager = null;
    private BXLParser bxlParser = null;

    public ServiceManager(Context context, Handler handler, Looper looper) {
        mContext = context;
        // The handler runs on the given looper, so the thread building this object needs none.
        mPrinterHandler = new PrinterHandler(this, context, handler, looper);
        LogService.InitDebugLog(true, D, 3);
    }
    /*-----------Connection Control-----------*/

    public boolean PrinterConnect(int type, String address, int port, int timeout) {

        // Connection state 2 is the value isConnected treats as connected; while it holds, a
        // second connect is refused and the current transport is kept.
        if (connectivityManager != null && connectivityManager.getConnectionState() == 2) {
            return false;
        }

        // Type 0 is Bluetooth, 1 network, 2 USB and 3 Bluetooth LE; any other value returns false
        // without touching the current manager.
        switch (type) {
            case 0:
                connectivityManager = new BluetoothService(mContext);
                break;
            case 1:
                connectivityManager = new NetworkService(mContext);
                break;
            case 2:
                connectivityManager = new USBService(mContext);
                break;
            case 3:
                connectivityManager = new BluetoothLEService(mContext);
                break;
            default:
                return false;
        }

        // connect returns 0 on success; only then are the parser and read listener attached, so a
        // failed attempt never delivers reads to this object.
        int rtn = connectivityManager.connect(address, port, timeout, false);
        if (rtn == 0) {
            bxlParser = new BXLParser(1);
            bxlParser.SetAsbMode(true);
            connectivityManager.setBxlParserEnable(bxlParser);
            connectivityManager.addPortReadListener(this);
            return true;
        }
        // Resetting to null makes isConnected, Write and PrinterDisconnect treat the failed
        // transport as absent.
        connectivityManager = null;
        return false;
    }

    /*-----------Connection Control -----------*/

    public void findBluetoothPrinters() {
        // The paired-device list is passed through the handler as what 7, which forwards it
        // unchanged to the UI handler.
        mPrinterHandler.obtainMessage(7, BXLBluetooth.getPairedDevices()).sendToTarget();
    }

    public void findNetworkPrinters(int timeout) {
        BXLNetwork.setWifiSearchOption(timeout, 1.0F, (byte) 3);
        // The search result arrives at the UI handler as what 12 through PrinterHandler.
        mPrinterHandler.obtainMessage(12, BXLNetwork.getNetworkPrinters()).sendToTarget();

    }

    /**
     * Opens a USB connection instead of listing devices; the outcome reaches the UI through the
     * what-1 connect path.
     */
    public void findUsbPrinters() {
        connect();
    }

    public void connect(String address) {
        // Bluetooth connects pass port 9100 and timeout 0; only the three-argument overload uses
        // the network transport with the caller's port and timeout.
        int rtn = PrinterConnect(0, address, 9100, 0) ? 2 : 0;
        mPrinterHandler.obtainMessage(1, rtn, 0).sendToTarget();
    }

    public void connect(String address, int portNumber) {
        int rtn = PrinterConnect(0, address, 9100, 0) ? 2 : 0;
        mPrinterHandler.obtainMessage(1, rtn, 0).sendToTarget();
    }

    public void connect(String address, int portNumber, int timeout) {
        int rtn = PrinterConnect(1, address, portNumber, timeout) ? 2 : 0;
        mPrinterHandler.obtainMessage(1, rtn, 0).sendToTarget();
    }

    public void connect(UsbDevice device) {
        // USB connects pass an empty address to PrinterConnect.
        int rtn = PrinterConnect(2, "", 9100, 0) ? 2 : 0;
        mPrinterHandler.obtainMessage(1, rtn, 0).sendToTarget();
    }

    public void connect() {
        int rtn = PrinterConnect(2, "", 9100, 0) ? 2 : 0;
        mPrinterHandler.obtainMessage(1, rtn, 0).sendToTarget();
    }

    public boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }
        // Logs the state at ASSERT priority on every call before comparing it with the connected
        // value 2.
        Log.println(Log.ASSERT, "CONNECT_STATE", connectivityManager.getConnectionState() + " ");
        return (connectivityManager.getConnectionState() == 2);
    }

    /**
     * Resetting the current process makes PrinterHandler ignore any reply still in flight from a
     * command sent before the disconnect.
     */
    public void disconnect() {
        PrinterDisconnect();
        mCodePage = -1;
        mPrinterHandler.setCurrentProcess(0);
    }

    public int getCodePage() {
        return mCodePage;
    }

    public void setCodePage(int codePage) {
        mCodePage = codePage;
    }

    int getPrintSpeed() {
        return mPrintSpeed;
    }

    void setPrintSpeed(int mPrintSpeed) {
        this.mPrintSpeed = mPrintSpeed;
    }

    int getPrintDensity() {
        return mPrintDensity;
    }

    void setPrintDensity(int mPrintDensity) {
        this.mPrintDensity = mPrintDensity;
    }

    public int getResponseLength() {
        return mResponseLength;
    }

    public void setResponseLength(int mResponseLength) {
        this.mResponseLength = mResponseLength;
    }

    public void bytesWrite(byte[] out) {
        Write(out);
    }

    public void executeCommand(String out, boolean getResponse) {
        executeCommand(out.getBytes(), getResponse);
    }

    /**
     * Appends Command.TERMINATER and writes without setting a current process, so any reply is
     * parsed only if a process was already set.
     */
    public void executeCommand(byte[] out, boolean getResponse) {
        int out_size = out.length + Command.TERMINATER.getBytes().length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(out_size);
        byteBuffer.put(out);
        byteBuffer.put(Command.TERMINATER.getBytes());

        Write(byteBuffer.array());
    }

    public void executeCommand(int process, String out) {
        executeCommand(process, out.getBytes());
    }

    /**
     * Only process 7 sends anything; every other code returns without writing or changing the
     * current process.
     */
    public void executeCommand(int process, byte[] out) {
        switch (process) {
            case 7: {
                // The buffer is sized for two bytes after the command, so it holds out plus a
                // terminator of exactly that length.
                int out_size = out.length + 2;
                ByteBuffer byteBuffer = ByteBuffer.allocate(out_size);
                byteBuffer.put(out);
                byteBuffer.put(Command.TERMINATER.getBytes());

                // The process is set before the write so that a reply arriving on another thread
                // finds the handler already expecting it.
                mPrinterHandler.setCurrentProcess(process);
                Write(byteBuffer.array());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The int argument is unused; the process code alone picks the command string and the parse
     * path in PrinterHandler.dispatchMessage.
     */
    public void executeCommand(int process, int i) {
        switch (process) {
            case 6: {
                // Processes 6 and 5 are parsed as line-feed-terminated text, 3 and 4 as one and
                // two reply bytes.
                mPrinterHandler.setCurrentProcess(process);
                Write("^PI2" + Command.TERMINATER);
                break;
            }
            case 3: {
                mPrinterHandler.setCurrentProcess(process);
                Write("^cu" + Command.TERMINATER);
                break;
            }
            case 4: {
                mPrinterHandler.setCurrentProcess(process);
                Write("^cp" + Command.TERMINATER);
                break;
            }
            case 5: {
                // PrinterHandler sends this request right after a successful connect to fetch the
                // model name.
                mPrinterHandler.setCurrentProcess(process);
                Write("^PI0" + Command.TERMINATER);
                break;
            }
            default: {
                break;
            }
        }
    }

    public int getPrinterInch() {
        return mPrinterInch;
    }

    public String getPrinterModel() {
        return mPrinterModel;
    }

    /**
     * Tests the reply text for each known name in turn, and the first name it contains sets the
     * model, inch value and dpi code; text matching none clears all three to "" and 0. The
     * two-name branch below needs an exact match, so text that contains its shared substring but
     * equals neither name leaves all three fields as they were.
     */
    void setPrinterModel(String printerModel) {
        if (printerModel.indexOf("SLP-T400") >= 0) {
            mPrinterModel = "SLP-T400";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-D400") >= 0 ) {
            mPrinterModel = "SLP-D400";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-T403") >= 0 ) {
            mPrinterModel = "SLP-T403";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-D403") >= 0 ) {
            mPrinterModel = "SLP-D403";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-TX400") >= 0 ) {
            mPrinterModel = "SLP-TX400";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-TX403") >= 0 ) {
            mPrinterModel = "SLP-TX403";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-D220") >= 0 ) {
            mPrinterModel = "SLP-D220";
            mPrinterInch = 2;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-D223") >= 0 ) {
            mPrinterModel = "SLP-D223";
            mPrinterInch = 2;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-DX220") >= 0 ) {
            mPrinterModel = "SLP-DX220";
            mPrinterInch = 2;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-DX223") >= 0 ) {
            mPrinterModel = "SLP-DX223";
            mPrinterInch = 2;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-D420") >= 0 ) {
            mPrinterModel = "SLP-D420";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-D423") >= 0 ) {
            mPrinterModel = "SLP-D423";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-DX420") >= 0 ) {
            mPrinterModel = "SLP-DX420";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-DX423") >= 0 ) {
            mPrinterModel = "SLP-DX423";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SRP-770") >= 0 ) {
            if ( printerModel.equals("SRP-770II") ) {
                mPrinterModel = "SRP-770II";
                mPrinterInch = 4;
                mPrintDpi = 2;
            } else if ( printerModel.equals("SRP-770III") ) {
                mPrinterModel = "SRP-770III";
                mPrinterInch = 4;
                mPrintDpi = 2;
            }
        } else if ( printerModel.indexOf("SRP-E770III") >= 0 ) {
            mPrinterModel = "SRP-E770III";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-TX420") >= 0 ) {
            mPrinterModel = "SLP-TX420";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-TX423") >= 0 ) {
            mPrinterModel = "SLP-TX423";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-TX220") >= 0 ) {
            mPrinterModel = "SLP-TX220";
            mPrinterInch = 2;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-TX223") >= 0 ) {
            mPrinterModel = "SLP-TX223";
            mPrinterInch = 2;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SLP-DL410") >= 0 ) {
            mPrinterModel = "SLP-DL410";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SLP-DL413") >= 0 ) {
            mPrinterModel = "SLP-DL413";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("SPP-L3000") >= 0 ) {
            mPrinterModel = "SPP-L3000";
            mPrinterInch = 3;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XT5-40") >= 0 ) {
            mPrinterModel = "XT5-40";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XT5-43") >= 0 ) {
            mPrinterModel = "XT5-43";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("XT5-46") >= 0 ) {
            mPrinterModel = "XT5-46";
            mPrinterInch = 4;
            mPrintDpi = 6;
        } else if ( printerModel.indexOf("SPP-L310") >= 0 ) {
            mPrinterModel = "SPP-L310";
            mPrinterInch = 3;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("SPP-L410") >= 0 ) {
            mPrinterModel = "SPP-L410";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XQ-840") >= 0 ) {
            mPrinterModel = "XQ-840";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XQ-843") >= 0 ) {
            mPrinterModel = "XQ-843";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("XL5-40CT") >= 0 ) {
            mPrinterModel = "XL5-40CT";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XL5-43CT") >= 0 ) {
            mPrinterModel = "XL5-43CT";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("XD5-40d") >= 0 ) {
            mPrinterModel = "XD5-40d";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XD5-43d") >= 0 ) {
            mPrinterModel = "XD5-43d";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("XD5-40t") >= 0 ) {
            mPrinterModel = "XD5-40t";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if ( printerModel.indexOf("XD5-43t") >= 0 ) {
            mPrinterModel = "XD5-43t";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if ( printerModel.indexOf("XM7-40") >= 0 ) {
            mPrinterModel = "XM7-40";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else {
            mPrinterModel = "";
            mPrinterInch = 0;
            mPrintDpi = 0;
        }

    }

    @Override
    public void portReadOccurred(PortReadEvent portReadEvent) {
        // Hands the read to the handler's looper so parsing runs on that thread, in order with the
        // other messages it handles.
        mPrinterHandler.obtainMessage(2, portReadEvent).sendToTarget();
    }

    /**
     * Disconnects and clears the manager only when it is connected; otherwise it only logs. It
     * returns false in both cases.
     */
    public boolean PrinterDisconnect() {

        if (connectivityManager != null && connectivityManager.getConnectionState() == 2) {
            connectivityManager.disconnect();
            connectivityManager = null;
            return false;
        }
        LogService.LogE( 3, TAG, "");
        return false;
    }

    /**
     * Writes only while connected and returns true when the transport's write returns 0; otherwise
     * it logs and returns false.
     */
    public boolean Write(byte[] buffer) {
        if (connectivityManager != null && connectivityManager.getConnectionState() == 2) {
            int ret = connectivityManager.write(buffer);
            return (ret == 0);
        }
        LogService.LogE( 3, TAG, "");
        return false;
    }

    public boolean Write(String buffer) {
        if (connectivityManager != null && connectivityManager.getConnectionState() == 2) {
            int ret = connectivityManager.write(buffer);
            return (ret == 0);
        } else {
            LogService.LogE( 3, TAG, "");
        }
        return false;
    }

    /**
     * Forwards to PrinterHandler.changeHandler so later messages, including a pending timeout
     * report, go to the new handler.
     */
    public void setHandler(Handler handler){
        mPrinterHandler.changeHandler(handler);
    }

    /**
     * Returns the dpi code setPrinterModel chose, or 0 before a model is recognised.
     */
    public int getmPrintDpi() {
        return mPrintDpi;
    }
}
