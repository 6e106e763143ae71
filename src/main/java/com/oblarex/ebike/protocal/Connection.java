/*
 * Keeps one RFCOMM link to a Bluetooth controller. The constructor connects, wraps the output
 * stream in a Controller for sending, and starts a timer that sends keepalives. The thread's run()
 * reads the input one byte at a time and frames packets that begin with 2. For each packet it
 * checks the checksum, decodes the payload into a Byte, Integer or Float, and posts it as a
 * Message whose what is the command code to the Handler last set by setHandler.
 * APPSetDisconnectRequest is posted after a read failure, end of stream, an interrupt, or a
 * keepalive that throws or takes over one second. Keepalives are sent only after start() has been
 * called, and close() stops the timer, releases the streams and socket, and turns the adapter off.
 */
package com.oblarex.ebike.protocal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implementing Constants brings the command codes in unqualified, and the switch in parsePackage
 * needs them as compile-time constants. Being Closeable lets a caller release the link with
 * try-with-resources. The thread body is the reader, and the Timer thread shares mController and
 * mHandler with it.
 */
public class Connection extends Thread implements Constants, Closeable {
    private static final String TAG = Connection.class.getSimpleName();

    /**
     * Parsed into the UUID passed to createInsecureRfcommSocketToServiceRecord. An insecure RFCOMM
     * socket does not require an authenticated link.
     */
    private static final String BT_UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";

    /* 存储本机蓝牙适配器的Mac地址 */
    private byte[] mMac;

    /**
     * Framing state of the reader. In WAIT_START every byte other than 2 is dropped. In PARSE_CMD
     * the next byte is taken as the sequence number and handed to parsePackage.
     */
    private enum State {
        WAIT_START,
        PARSE_CMD,
    }
    /**
     * Starts in WAIT_START, so any bytes before the first start token are skipped; parsePackage
     * puts it back after each packet.
     */
    private State mState = State.WAIT_START;

    private BluetoothDevice mDevice;
    private BluetoothAdapter mAdapter;

    /**
     * Owned by this object; it is closed either when connecting fails in the constructor or by
     * close().
     */
    private BluetoothSocket mSocket;

    /**
     * Read only by the reader thread; close() sets it to null after closing it.
     */
    private InputStream mInput;

    /**
     * Wraps the socket's output stream. The reader sends ACK, hello and keepalive through it, and
     * the timer thread sends keepalives through it too, so it is used from two threads.
     */
    private Controller mController;

    /**
     * Receiver of every decoded event; while it is null, handle() drops events without notice.
     */
    private Handler mHandler;

    /**
     * Consulted only by the keepalive task, which sends nothing until isInitialized() returns
     * true.
     */
    private Status mStatus;

    /**
     * Set by the decoding branches that have an else on checksum mismatch. Cleared by the next
     * valid EBoxInfEND, which then resends hello with mMac before the keepalive. Branches without
     * that else drop a bad packet without setting it.
     */
    private boolean mChecksumError;

    /**
     * The task runs on mTimer; close() cancels both.
     */
    private KeepaliveTask mKeepaliveTask;
    private Timer mTimer;

    /**
     * Blocks until the socket connects. Any IOException from connect() or from getting the streams
     * closes the socket and ends construction, so no Connection exists without a connected socket.
     */
    public Connection(Status status, BluetoothDevice device) throws IOException {
        mStatus = status;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = device;
		/* 存储本机蓝牙适配器的Mac地址 */
        Log.v("MAC",device.getAddress());
        // getAddress() gives six hex pairs joined by colons. Each pair is parsed in base 16 and
        // narrowed to a byte, so the pair AB gives 171, stored as -85. Fewer than six fields
        // throws ArrayIndexOutOfBoundsException before any socket is created.
        String[] macFields = mAdapter.getAddress().split(":");

        mMac = new byte[6];
        for(int i=0;i<6;i++)
        {
            mMac[i] = (byte)Integer.parseInt(macFields[i],16);
        }

        // Discovery is cancelled first because an ongoing device search slows down connect().
        mAdapter.cancelDiscovery();

        UUID uuid = UUID.fromString(BT_UUID_SPP);
        mSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        try {
            // Blocks until the link is up or fails.
            mSocket.connect();

            mInput = mSocket.getInputStream();

            OutputStream output = mSocket.getOutputStream();
            mController = new Controller(output);
        } catch (IOException ex) {
            // Closed before rethrowing, so a failed construction leaves no open socket behind.
            mSocket.close();
            throw ex;
        }

        Log.d(TAG, "<init>");

        mKeepaliveTask = new KeepaliveTask();
        mTimer = new Timer("KeepaliveTimer");
        // The first keepalive attempt comes 300 ms after construction, then one every
        // KeepaliveInterval ms. The task does nothing until this thread has been started.
        mTimer.schedule(mKeepaliveTask, 300, KeepaliveInterval);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns null after close() has run successfully.
     */
    public Controller getController() {

        return mController;
    }

    /**
     * Packet layout: 2, seq, cmd, length, payload, checksum, end byte. The payload size is chosen
     * by cmd alone, and the length byte only goes into the checksum. Runs until the stream fails
     * or ends, or the thread is interrupted.
     */
    @Override
    public void run() {
        try {
            while (true) {
                if (mInput != null) {
                    // Pauses 10 ms before every byte, so an interrupt() that arrives during the
                    // sleep ends the loop through InterruptedException.
                    sleep(10);
                    // read() returns an int in 0..255, or -1 at end of stream, which ends the
                    // link like a failed read. The cast maps the values 128..255 to negative bytes.
                    int read = mInput.read();
                    if (read < 0)
                        throw new IOException("end of stream");
                    byte data = (byte) read;
                    Log.d(TAG,"read data");
                    // Only the start token is examined here. The byte after it goes to
                    // parsePackage as the sequence number, and parsePackage reads the rest of the
                    // packet itself before run() resumes.
                    if (mState == State.WAIT_START) {
                        // start token of a package
                        if (data == 2) {
                            mState = State.PARSE_CMD;
                        }
                    } else {
                        parsePackage(data);
                    }
                }
            }
        } catch (InterruptedException ex) {
            Log.e(TAG, "disconnect by interrupt", ex);
            handle(APPSetDisconnectRequest);
        } catch (IOException ex) {
            Log.e(TAG, "disconnect by io", ex);
            handle(APPSetDisconnectRequest);
        } catch (NullPointerException ex) {
            Log.e(TAG, "input is null, maybe closed");
        }
    }

    /**
     * The timer and task stop first, so no new keepalive starts while the Controller closes.
     * mHandler is cleared next, so the reader's disconnect post, set off when its stream closes,
     * is dropped. Each close has its own try, so one failure does not skip the rest, and a field
     * becomes null only when its close succeeded. Last, the adapter is switched off if it is on.
     */
    @Override
    synchronized public void close() {
        mTimer.cancel();
        mTimer.purge();
        mKeepaliveTask.cancel();
        mHandler = null;
        try {
            mController.close();
            mController = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }
        try {
            mInput.close();
            mInput = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }
        try {
            mSocket.close();
            mSocket = null;
        } catch (IOException ex) {
            Log.w(TAG, "close() of connect socket failed", ex);
        }

        // disable() turns Bluetooth off for the whole device, not only for this link.
        if (mAdapter.isEnabled()) {
            mAdapter.disable();
        }

        try {
            // Runs only the superclass finalize; any Throwable is printed rather than propagated.
            finalize();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by run() with the byte that followed the start token. It reads cmd and length and
     * seeds the expected sum with Tools.sum over seq, cmd and length. It then reads the payload
     * cmd calls for and the checksum byte, folds the payload into the sum, and posts the decoded
     * value only on a match. Unless a read throws, it ends by reading one trailing byte and
     * returning to WAIT_START, even on a mismatch.
     */
    private void parsePackage(byte seqFromCtrl) throws IOException {
        byte cmd = (byte) mInput.read();
        byte length = (byte) mInput.read();
        byte calChecksum = Tools.sum(seqFromCtrl, cmd, length);

        switch (cmd) {
            // A command without payload: the byte after length is the checksum, compared against
            // the seeded sum alone.
            case EBoxReqDualDisplayMode:
                byte checksum = (byte)mInput.read();
                if (checksum == calChecksum) {
                    Log.d(TAG, "receive EBoxReqDualDisplayMode");
                    handle(cmd);
                }
                break;
            // Response and notification share this branch. Its single payload byte is posted as a
            // Byte, so values 128..255 arrive negative.
            case EBoxResHeadLight:
            case EBoxInfHeadLight:
                byte _light = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _light);
                if (checksum == calChecksum) {
                    handle(cmd, _light);
                }
                break;
            case EBoxReqPasswordError:
                checksum = (byte)mInput.read();
                if (checksum == calChecksum) {
                    Log.d(TAG, "receive EBoxReqPasswordError");
                    handle(cmd);
                }
                break;
            case EBoxReqPasswordRequest:
                Log.i(TAG, "EBoxReqPasswordRequest");
                checksum = (byte)mInput.read();
                if (checksum == calChecksum) {
                    handle(cmd);
                }
                break;
            case EBoxReqPrimaryPasswdRes:
                Log.i(TAG, "EBoxReqPrimaryPasswdRes");
                checksum = (byte)mInput.read();
                if (checksum == calChecksum) {
                    handle(cmd);
                }
                break;
            case EBoxResDrivingMode:
                byte DrivingMode = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, DrivingMode);
                if (checksum == calChecksum) {
                    Log.d(TAG,"DrivingMode = "+DrivingMode);
                    handle(cmd, DrivingMode);
                }
                break;
            case EBoxResPASSensor:
                byte PASSensor = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, PASSensor);
                if (checksum == calChecksum) {
                    Log.d(TAG,"PASSensor = "+PASSensor);
                    handle(cmd, PASSensor);
                }
                break;
            case EBoxResSpeedSensor:
                byte SpeedSensor = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, SpeedSensor);
                if (checksum == calChecksum) {
                    Log.d(TAG,"SpeedSensor = "+SpeedSensor);
                    handle(cmd, SpeedSensor);
                }
                break;
            case EBoxResDualDisplayMode:
                byte display = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, display);
                if (checksum == calChecksum) {
                    Log.d(TAG,"display = "+display);
                    handle(cmd, display);
                }
                break;
            case EBoxResDisconnectRes:
                byte dis = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, dis);
                if (checksum == calChecksum) {
                    Log.d(TAG,"dis = "+dis);
                    handle(cmd, dis);
                }
                break;
            // Masked to 0..255 and scaled by 0.1, so byte 0x7B (123) posts 12.3f. The expected sum
            // folds in Tools.sum of the single byte rather than the byte itself.
            case EBoxResBatteryCapacity:
                byte BatteryCapacity = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(BatteryCapacity));
                if (checksum == calChecksum) {
                    float capacityValue = (float) ((BatteryCapacity & 0xFF) * 0.1);
                    handle(cmd, capacityValue);
                }
                else mChecksumError = true;
                break;
            case EBoxResWalkMode:
                byte wam1 = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, wam1);
                if (checksum == calChecksum) {
                    Log.d(TAG,"wam1 = "+wam1);
                    handle(cmd, wam1);
                }
                break;
            case EBoxResPasswordReset:
                byte PasswordReset = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, PasswordReset);
                if (checksum == calChecksum) {
                    handle(cmd, PasswordReset);
                }
                break;
            // These three commands read neither payload nor checksum. The end-byte read after the
            // switch consumes the byte after length, and nothing is posted.
            case EBoxResChangeDeviceName:
            case EBoxResOdoReset:
            case EBoxInfEBoxBTMAC:
                break;
            case EBoxResPowerLocker:
                byte pl = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, pl);
                if (checksum == calChecksum) {
                    handle(cmd, pl);
                }
                break;
            case EBoxResBluetoothLocker:
                byte bl = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, bl);
                if (checksum == calChecksum) {
                    handle(cmd, bl);
                }
                break;
            case EBoxResCL:
                byte cl = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, cl);
                if (checksum == calChecksum) {
                    handle(cmd, cl);
                }
                break;
            case EBoxResOfflineMode:
                byte _offline = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _offline);
                if (checksum == calChecksum) {
                    handle(cmd, _offline);
                }
                break;
            case EBoxResPASMode:
                byte _pas = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _pas);
                if (checksum == calChecksum) {
                    handle(cmd, _pas);
                }
                break;
            case EBoxResPasswordChange:
                byte changePS = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, changePS);
                if (checksum == calChecksum) {
                    handle(cmd, changePS);
                }
                break;
            // A big-endian 16-bit value posted as an Integer: bytes 0x01 and 0x2C give 1*256 + 44
            // = 300.
            case EBoxResWheelDiameter:
                byte[] dia = new byte[2];
                dia[0] = (byte)mInput.read();
                dia[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(dia));
                if (checksum == calChecksum) {
                    int diameter = (dia[0] & 0xFF) * 256 + (dia[1] & 0xFF);
                    handle(cmd, diameter);
                }
                else mChecksumError = true;
                break;
            // _level is signed, so level1 lies in -128..127. A byte 0xFF posts -1, unlike the
            // masked values in other branches.
            case EBoxResPASLevel:
            case EBoxInfPASLevel:
                byte _level = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _level);
                if (checksum == calChecksum) {
                    int level1 = _level;
                    Log.d(TAG, "Assist-level = "+level1);
                    handle(cmd, level1);
                }
                else mChecksumError = true;
                break;
            case EBoxResSpeedRatio:
            case EBoxInfSpeedRatio:
                byte speedratio = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, speedratio);
                if (checksum == calChecksum) {
                    handle(cmd, speedratio);
                }
                else mChecksumError = true;
                break;
            case EBoxResSpeedLimit:
                byte _SpeedLimit = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _SpeedLimit);
                if (checksum == calChecksum) {
                    Log.d(TAG," SpeedLimit = "+_SpeedLimit);
                    handle(cmd, _SpeedLimit);
                }else mChecksumError = true;
                break;
            case EBoxResBrakePercentage:
                byte _BrakePercentage = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _BrakePercentage);
                if (checksum == calChecksum) {
                    Log.d(TAG," BrakePercentage = "+_BrakePercentage);
                    handle(cmd, _BrakePercentage);
                }else mChecksumError = true;
                break;
            case EBoxResSupplyVoltage:
                byte _SupplyVoltage = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _SupplyVoltage);
                if (checksum == calChecksum) {
                    Log.d(TAG," SupplyVoltage = "+_SupplyVoltage);
                    handle(cmd, _SupplyVoltage);
                }else mChecksumError = true;
                break;
            case EBoxResMotorMagnetSteel:
                byte _MotorMagnetSteel = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _MotorMagnetSteel);
                if (checksum == calChecksum) {
                    Log.d(TAG," MotorMagnetSteel = "+_MotorMagnetSteel);
                    handle(cmd, _MotorMagnetSteel);
                }else mChecksumError = true;
                break;
            case EBoxResPhaseMode:
                byte _PhaseMode = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _PhaseMode);
                if (checksum == calChecksum) {
                    Log.d(TAG," PhaseMode = "+_PhaseMode);
                    handle(cmd, _PhaseMode);
                }else mChecksumError = true;
                break;
            case EBoxResCurrentLimit:
                byte _CurrentLimit = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _CurrentLimit);
                if (checksum == calChecksum) {
                    Log.d(TAG," CurrentLimit = "+_CurrentLimit);
                    handle(cmd, _CurrentLimit);
                }else mChecksumError = true;
                break;
            // Two bytes combine as high*25.6 + low*0.1, which equals (high*256 + low)/10. Bytes
            // 0x01 and 0x0A give 25.6 + 1.0 = 26.6f.
            case EBoxResBatteryLowTh:
                byte[] BatteryLowTh = new byte[2];
                BatteryLowTh[0] = (byte)mInput.read();
                BatteryLowTh[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(BatteryLowTh));
                if (checksum == calChecksum) {
                    float voltagelow = (float) ((BatteryLowTh[0] & 0xFF) * 25.6 + (BatteryLowTh[1] & 0xFF) * 0.1);
                    handle(cmd, voltagelow);
                }
                else mChecksumError = true;
                break;
            // The checksum byte is read to keep the framing but is not compared, and nothing is
            // posted.
            case EBoxResKeepalive:
                checksum = (byte)mInput.read();
                Log.d(TAG, ">>keepalive");
                break;
            // A valid end packet is acknowledged with its own sequence number first, then a
            // keepalive follows. If a flagged branch saw a mismatch since the last end packet,
            // hello with the local MAC goes out before the keepalive and the flag is cleared.
            // Listeners are told last, as an empty message.
            case EBoxInfEND:
                checksum = (byte)mInput.read();
                if (checksum == calChecksum) {
                    mController.sendACK(seqFromCtrl);
                    /* 如果之前出现校验错误,则重新发送Mac地址,并开启keepalive */
                    if (mChecksumError) {
                        mChecksumError = false;
                        mController.sayHello(mMac);
                        mController.sendKeepalive();
                    } else {
                        mController.sendKeepalive();
                    }
                    handle(cmd);
                }
                break;
            case EBoxInfControllerID:
                byte _ControllerID = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _ControllerID);
                if (checksum == calChecksum) {
                    Log.d(TAG," ControllerID = "+_ControllerID);
                    handle(cmd, _ControllerID);
                }else mChecksumError = true;
                break;
            case EBoxInfCustomerID:
                byte _CustomerID = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _CustomerID);
                if (checksum == calChecksum) {
                    Log.d(TAG," CustomerID = "+_CustomerID);
                    handle(cmd, _CustomerID);
                }else mChecksumError = true;
                break;
            // Uses the same two-byte, 0.1-unit scaling as the voltage threshold.
            case EBoxInfMaxSpeed:
                byte[] _MaxSpeed = new byte[2];
                _MaxSpeed[0] = (byte)mInput.read();
                _MaxSpeed[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(_MaxSpeed));
                if (checksum == calChecksum) {
                    float MaxSpeed = (float) ((_MaxSpeed[0] & 0xFF) * 25.6 + (_MaxSpeed[1] & 0xFF) * 0.1);
                    handle(cmd, MaxSpeed);
                }
                else mChecksumError = true;
                break;
            case EBoxInfAvgspeed:
                byte[] _Avgspeed = new byte[2];
                _Avgspeed[0] = (byte)mInput.read();
                _Avgspeed[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(_Avgspeed));
                if (checksum == calChecksum) {
                    float Avgspeed = (float) ((_Avgspeed[0] & 0xFF) * 25.6 + (_Avgspeed[1] & 0xFF) * 0.1);
                    handle(cmd, Avgspeed);
                }
                else mChecksumError = true;
                break;
            // Masked to 0..255 and posted as an Integer, not a Byte.
            case EBoxInfBatteryCapacity_AH:
                byte _capacity = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _capacity);
                if (checksum == calChecksum) {
                    int capacity = _capacity & 0xFF;
                    Log.d(TAG,"Battery_Capacity_AH = "+capacity);
                    handle(cmd, capacity);
                }
                break;
            case EBoxInfCL:
                byte cl_value = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, cl_value);
                if (checksum == calChecksum) {
                    Log.d(TAG,"cl_value = "+cl_value);
                    handle(cmd, cl_value);
                }
                break;
            case EBoxInfSpeedMode:
                byte speed_mode = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, speed_mode);
                if (checksum == calChecksum) {
                    Log.d(TAG,"speed_mode = "+speed_mode);
                    handle(cmd, speed_mode);
                }
                break;
            case EBoxInfAssistEnabled:
                byte assist = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, assist);
                if (checksum == calChecksum) {
                    Log.d(TAG,"assist = "+assist);
                    handle(cmd, assist);
                }
                break;
            case EBoxInfCruised:
                byte _ccs = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _ccs);
                if (checksum == calChecksum) {
                    Log.d(TAG,"ccs = "+_ccs);
                    handle(cmd, _ccs);
                }
                break;
            case EBoxInfWalkMode:
                byte wam = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, wam);
                if (checksum == calChecksum) {
                    Log.d(TAG,"wam = "+wam);
                    handle(cmd, wam);
                }
                break;
            case EBoxInfMaxPAS:
                byte _mode = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _mode);
                if (checksum == calChecksum) {
                    Log.d(TAG," Assist mode = "+_mode);
                    handle(cmd, _mode);
                }
                else mChecksumError = true;
                break;
            case EBoxInfTrip:
                byte[] trip = new byte[2];
                trip[0] = (byte)mInput.read();
                trip[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(trip));
                if (checksum == calChecksum) {
                    float tripMile = (float) ((trip[0] & 0xFF) * 25.6 + (trip[1] & 0xFF) * 0.1);
                    Log.i(TAG, "tripMile="+tripMile);
                    handle(cmd, tripMile);
                }
                else mChecksumError = true;
                break;
            // A three-byte big-endian count in 0.1 units: high*6553.6 + mid*25.6 + low*0.1. Bytes
            // 0x00, 0x01 and 0x02 give 25.6 + 0.2 = 25.8f.
            case EBoxInfOdo:
                byte[] _odo = new byte[3];
                _odo[0] = (byte)mInput.read();
                _odo[1] = (byte)mInput.read();
                _odo[2] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(_odo));
                if (checksum == calChecksum) {
                    float odo = (float) ((_odo[0] & 0xFF) * 25.6 * 256.0 +
                            (_odo[1] & 0xFF) * 25.6 + (_odo[2] & 0xFF) * 0.1);
                    handle(cmd, odo);
                }
                else mChecksumError = true;
                break;
            // Posted as a signed Byte, so readings above 127 arrive negative.
            case EBoxInfTemperature:
                byte temp = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, temp);
                if (checksum == calChecksum) {
                    handle(cmd, temp);
                }
                else mChecksumError = true;
                break;
            case EBoxInfSpeed:
                byte[] _speed = new byte[2];
                _speed[0] = (byte)mInput.read();
                _speed[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(_speed));
                if (checksum == calChecksum) {
                    float speed = (float) ((_speed[0] & 0xFF) * 25.6 + (_speed[1] & 0xFF) * 0.1);
                    handle(cmd, speed);
                }
                else mChecksumError = true;
                break;
            case EBoxInfBatteryCapacity:
                byte _bat = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, _bat);
                // The level is computed before the comparison but is posted only on a match, as an
                // Integer in 0..255.
                int level = _bat & 0xFF;
                if (checksum == calChecksum) {
                    handle(cmd, level);
                }
                else mChecksumError = true;
                break;
            case EBoxInfVoltage:
                byte[] vol = new byte[2];
                vol[0] = (byte)mInput.read();
                vol[1] = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, Tools.sum(vol));
                if (checksum == calChecksum) {
                    float voltage = (float) ((vol[0] & 0xFF) * 25.6 + (vol[1] & 0xFF) * 0.1);
                    handle(cmd, voltage);
                }
                else mChecksumError = true;
                break;
            // A single byte in 0.1 units: 0x96 (150) posts 15.0f.
            case EBoxInfCurrent:
                byte cur = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, cur);
                if (checksum == calChecksum) {
                    float current = (float) ((cur & 0xff)*0.1);
                    handle(cmd, current);
                    Log.i(TAG, "current="+current);
                }
                else mChecksumError = true;
                break;
            // Each error branch posts the raw Byte under its own command code. None of them sets
            // mChecksumError on a mismatch.
            case EBoxErrCommunication:
                byte error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "brake error="+error);
                }
                break;
            case EBoxErrBrake:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "brake error="+error);
                }
                break;
            case EBoxErrCurrentAbnormal:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "current abnormal error="+error);
                }
                break;
            case EBoxErrMotor:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "motor sensor error="+error);
                }
                break;
            case EBoxErrLowVoltage:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "low voltage sensor error="+error);
                }
                break;
            case EBoxErrController:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "controller sensor error="+error);
                }
                break;
            case EBoxErrThrottle:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "throttle sensor error="+error);
                }
                break;
            case EBoxErrHall:
                error = (byte)mInput.read();
                checksum = (byte)mInput.read();
                calChecksum = Tools.sum(calChecksum, error);
                if (checksum == calChecksum) {
                    handle(cmd, error);
                    Log.i(TAG, "hall sensor error="+error);
                }
                break;
            // An unknown command posts an empty message with what 0 and reads no payload or
            // checksum. The end-byte read then takes the byte after length.
            default:
                handle((byte) 0);
                Log.w(TAG, String.format("Uncase command 0x%02X", cmd));
                break;
        }

        // Read without checking its value.
        mInput.read(); // end byte of the package

        // After this, run() resyncs on the next byte equal to 2.
        mState = State.WAIT_START;
    }

    /**
     * mHandler is copied to a local once, so a concurrent setHandler(null) or close() cannot clear
     * it between the check and the send. The byte cmd widens to Message.what, so codes above 0x7F
     * become negative what values. Only data[0] becomes Message.obj. Primitives are boxed, so a
     * receiver must cast obj to the Byte, Integer or Float that the branch posted.
     */
    private void handle(byte cmd, Object... data) {
        Handler handler = mHandler;
        if (handler != null) {
            if (data.length == 0)
                handler.sendEmptyMessage(cmd);
            else
                handler.obtainMessage(cmd, data[0]).sendToTarget();
        }
    }

    /**
     * Replaces the event receiver; passing null stops delivery, and close() also clears it.
     */
    synchronized public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Runs on the Timer thread. Each run starts a TimeoutCounter of 1000 ms, sends a keepalive
     * when mStatus reports initialized, then interrupts the counter. If the send blocks past the
     * limit, the counter posts APPSetDisconnectRequest; if it throws, this task posts it instead.
     */
    private class KeepaliveTask extends TimerTask {
        private static final String TAG = "KeepaliveTask";

        @Override
        public void run() {
            Log.w(TAG, "run");
            // isAlive() is false before start() and after run() returns, so no keepalive goes out
            // before reading begins or after the reader ends.
            if (Connection.this.isAlive()) {
                Thread counter = new TimeoutCounter("Output", 1000);
                try {
                    counter.start();
                    Log.w(TAG, "keepalive");
                    if (mStatus.isInitialized())
                        mController.sendKeepalive();
                    // Interrupting before the limit makes the counter log and exit without
                    // posting.
                    counter.interrupt();
                } catch (Exception ex) {
                    // The failure is reported here, so the timeout does not report it again.
                    counter.interrupt();
                    Log.w(TAG, "keepalive fail", ex);
                    Connection.this.handle(APPSetDisconnectRequest);
                }
            }
        }
    }

    /**
     * A one-shot watchdog: it sleeps mLimit ms and then posts APPSetDisconnectRequest on its own
     * thread, unless interrupted first.
     */
    private class TimeoutCounter extends Thread {
        private static final String TAG = "TimeoutCounter";

        private long mLimit = 0;

        public TimeoutCounter(String name, long limit) {
            super(name);
            mLimit = limit;
            // A daemon thread, so a pending counter never keeps the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                sleep(mLimit);
                Log.w(TAG, "Timeout: " + getName());
                Connection.this.handle(APPSetDisconnectRequest);
            } catch (InterruptedException ex) {
                Log.i(TAG, "Count Interrupted: " + getName());
            }
        }
    }

    /**
     * Only delegates to the superclass; close() calls it directly and prints anything it throws.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
