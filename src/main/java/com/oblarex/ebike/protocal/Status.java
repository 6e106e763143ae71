/*
 * Keeps the latest reported state of an e-bike controller: error flags, device settings, live
 * readings, lights and motor modes. Updates arrive through handleMessage as Handler messages,
 * where msg.what picks a Constants code and msg.obj carries a boxed Byte, Integer or Float. Most
 * setters are private, so only handleMessage updates those fields; setCurrent and setOfflineMode
 * are the public exceptions. Every accessor is synchronized on the instance, so a reader on
 * another thread sees each value whole. An EBoxInfEND message marks the state as initialized, and
 * a disconnect response resets it through clear().
 */
package com.oblarex.ebike.protocal;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedList;

public class Status implements Constants, Handler.Callback {
	private static final String TAG = "EBoxStatus";

	/**
	 * Becomes true only on an EBoxInfEND message; clear() resets it to false.
	 */
	private boolean mInitialized;
	/**
	 * Becomes true on EBoxReqPrimaryPasswdRes and is set back to false only by clear().
	 */
	private boolean mAskForPrimaryPasswd; // ask primary passwd

	// Error Flag
	private boolean mHallError; // Hall Error
	private boolean mThrottleError; // Throttle error
	private boolean mControllerError; // controller error
	private boolean mLowVoltageError; // low voltage
	private boolean mMotorError; // motor error
	private boolean mCurrentAbnormal; // current abnormal
	private boolean mBrakeError; // brake error
	private boolean mCommunicationError; // communication error

	// Device information
	private int mDiameter; // default WheelRadius=0
	private byte mCL; // default CadenceLevel=15
	private byte mCustomerID; // default CustomerID=4;
	private byte mDualDisplay;// default 1
	
	// Realtime information
	private float mCurrent;
	private float mVoltage;
	private int mBatteryLevel;
	private int mPowerLevel;
	private float mSpeed;
	private float mMAXSpeed;
	private byte mSpeedLimit;// default SpeedLimit=25
	private float mOdo;
	private float mTrip;
	/**
	 * clear() does not reset this, so it keeps its last value after a disconnect.
	 */
	private int mCapacity;
	// last 64 speed samples, used for the average speed
	private LinkedList<Float> mSpeedHistory = new LinkedList<Float>();

	// Light information
	private boolean mHeadLight;
	private boolean mPowerLocker;
	private boolean mBluetoothLocker;

	// Motor information
	private boolean mPASMode;
	private boolean mWAMMode;
	private boolean mCCSMode;

	/**
	 * Changed only through setOfflineMode; clear() deliberately leaves it as it is.
	 */
	private boolean mOfflineMode;

	/**
	 * Starts from the same defaults that a disconnect restores.
	 */
	public Status() {
		clear();
	}

	/**
	 * Resets flags and readings to their defaults, for example CadenceLevel 15, CustomerID 4 and
	 * SpeedLimit 25. Offline mode, battery capacity and the speed history are not touched, so the
	 * average speed still includes samples from before the reset. Because the method is
	 * synchronized, a reader sees either all the old values or all the defaults.
	 */
	public synchronized void clear() {
		Log.d(TAG, "clear");
		this.mInitialized = false;
		this.mAskForPrimaryPasswd = false;
		this.mHallError = false;
		this.mThrottleError = false;
		this.mControllerError = false;
		this.mLowVoltageError = false;
		this.mMotorError = false;
		this.mCurrentAbnormal = false;
		this.mBrakeError = false;
		this.mCommunicationError = false;
		this.mDiameter = 0;
		this.mCurrent = 0;
		this.mVoltage = 0;
		this.mBatteryLevel = 0;
		this.mDualDisplay=1;
		this.mCL = 15;
		this.mCustomerID = 4;
		this.mPowerLevel = 0;
		this.mSpeed = 0;
		this.mMAXSpeed = 0;
		this.mSpeedLimit = 25;
		this.mOdo = 0;
		this.mTrip = 0;
		this.mHeadLight = false;
		this.mPowerLocker = false;
		this.mBluetoothLocker = false;
		this.mPASMode = false;
		this.mWAMMode = false;
		this.mCCSMode = false;
		// don't change offline mode

	}

	public final synchronized boolean isInitialized() {
		return mInitialized;
	}

	private final synchronized void setInitialized(boolean initialized) {
		this.mInitialized = initialized;
	}

	public final synchronized boolean isAskForPrimaryPasswd() {
		return mAskForPrimaryPasswd;
	}

	private final synchronized void setAskForPrimaryPasswd(boolean ask) {
		this.mAskForPrimaryPasswd = ask;
	}

	public final synchronized boolean isHallError() {
		return mHallError;
	}

	private final synchronized void setHallError(boolean e) {
		this.mHallError = e;
	}

	public final synchronized boolean isThrottleError() {
		return mThrottleError;
	}

	private final synchronized void setThrottleError(boolean e) {
		this.mThrottleError = e;
	}

	public final synchronized boolean isControllerError() {
		return mControllerError;
	}

	private final synchronized void setControllerError(boolean e) {
		this.mControllerError = e;
	}

	public final synchronized boolean isLowVoltageError() {
		return mLowVoltageError;
	}

	private final synchronized void setLowVoltageError(boolean e) {
		this.mLowVoltageError = e;
	}

	public final synchronized boolean isMotorError() {
		return mMotorError;
	}

	private final synchronized void setMotorError(boolean e) {
		this.mMotorError = e;
	}

	public final synchronized boolean isCurrentAbnormal() {
		return mCurrentAbnormal;
	}

	private final synchronized void setCurrentAbnormal(boolean e) {
		this.mCurrentAbnormal = e;
	}

	public final synchronized boolean isBrakeError() {
		return mBrakeError;
	}

	private final synchronized void setBrakeError(boolean e) {
		this.mBrakeError = e;
	}

	public final synchronized boolean isCommunicationError() {
		return mCommunicationError;
	}

	private final synchronized void setCommunicationError(boolean e) {
		this.mCommunicationError = e;
	}

	public final synchronized int getDiameter() {
		return mDiameter;
	}

	private final synchronized void setDiameter(int diameter) {
	
		mDiameter=diameter;	
	}
	private final synchronized void setSpeedLimit(byte SpeedLimit) {	
		this.mSpeedLimit=SpeedLimit;	
	}
	public final synchronized byte getSpeedLimit() {
		return mSpeedLimit;
	}
	private final synchronized void setCustomerID(byte cust) {
		System.out.println("custid            setcustid"+cust);
		this.mCustomerID=cust;
		
	}
	public final synchronized byte getCustomerID() {
		System.out.println("custid            getcustid");
		return mCustomerID;
	}
	public final synchronized int getCL() {
		return mCL;
	}
	public final synchronized int getDualDisplay() {
		return mDualDisplay;
	}

	private final synchronized void setDualDisplay(byte dualDisplay) {
	
		this.mDualDisplay=dualDisplay;
		
		
	}
	private final synchronized void setCL(byte cL) {
	
		this.mCL=cL;
		
	}
	public final synchronized float getCurrent() {
		return mCurrent;
	}

	/**
	 * Unlike most setters this one is public, so other code can overwrite the value that the
	 * controller reported.
	 */
	public final synchronized void setCurrent(float current) {
		this.mCurrent = current;
	}

	public final synchronized float getVoltage() {
		return mVoltage;
	}

	private final synchronized void setVoltage(float voltage) {
		this.mVoltage = voltage;
	}

	public final synchronized int getBatteryLevel() {
		return mBatteryLevel;
	}

	private final synchronized void setBatteryLevel(int lev) {
		this.mBatteryLevel=lev;
	}

	public final synchronized int getPowerLevel() {
		return mPowerLevel;
	}

	private final synchronized void setPowerLevel(int pl) {
		this.mPowerLevel=pl;
	}
	public final synchronized float getSpeed() {
		return mSpeed;
	}
	
	/**
	 * Returns the arithmetic mean of the stored samples, which are at most 64. For example,
	 * samples 10, 20 and 30 give 60/3 = 20. An empty history returns 0 rather than the NaN that
	 * 0/0 would give.
	 */
	public final synchronized float getAVGSpeed() {
		float avg = 0;
		int count = mSpeedHistory.size();
		if (count == 0) {
			return 0;
		}
		for (Float e: mSpeedHistory) {
			avg += e;
		}
		return avg/count;
	}

	public final synchronized float getMAXSpeed() {
		return mMAXSpeed;
	}

	/**
	 * Besides storing the current speed, this records the peak and appends the sample to the
	 * rolling history. The peak only ever rises until clear() sets it back to 0.
	 */
	private final synchronized void setSpeed(float mps) {
		this.mSpeed = mps;
		if (this.mSpeed > this.mMAXSpeed) {
			this.mMAXSpeed = this.mSpeed;
		}
		mSpeedHistory.addLast(this.mSpeed);
		// Drops the oldest samples until 64 remain. For example, the 65th sample makes the size 65
		// and the loop removes the first one.
		while (mSpeedHistory.size() > 64) {
			mSpeedHistory.removeFirst();
		}
	}

	public final synchronized float getOdo() {
		return mOdo;
	}

	private final synchronized void setOdo(float odo) {
		this.mOdo = odo;
	}

	public final synchronized float getTrip() {
		return mTrip;
	}

	private final synchronized void setTrip(float trip) {
		this.mTrip = trip;
	}

	public final synchronized int getBatteryCapacity() {
		return mCapacity;
	}

	private final synchronized void setBatteryCapacity(int capacity) {
		this.mCapacity = capacity;
	}

	public final synchronized boolean isHeadLightOn() {
		return mHeadLight;
	}

	private final synchronized void setHeadLight(boolean light) {
		this.mHeadLight = light;
	}
	public final synchronized boolean isPowerLocker() {
		return mPowerLocker;
	}
	private final synchronized void setPowerLocker(boolean locker) {
		this.mPowerLocker = locker;
	}
	public final synchronized boolean isBluetoothLocker() {
		return mBluetoothLocker;
	}
	private final synchronized void setBluetoothLocker(boolean locker) {
		this.mBluetoothLocker = locker;
	}

	public final synchronized boolean isPASMode() {
		return mPASMode;
	}

	private final synchronized void setPASMode(boolean pASMode) {
		this.mPASMode = pASMode;
	}

	public final synchronized boolean isWAMMode() {
		return mWAMMode;
	}

	private final synchronized void setWAMMode(boolean wAMMode) {
		this.mWAMMode = wAMMode;
	}

	public final synchronized boolean isCCSMode() {
		return mCCSMode;
	}

	private final synchronized void setCCSMode(boolean cCSMode) {
		this.mCCSMode = cCSMode;
	}

	public final synchronized boolean isOfflineMode() {
		return mOfflineMode;
	}

	public final synchronized void setOfflineMode(boolean omode) {
		this.mOfflineMode = omode;
	}

	/**
	 * Returns true when msg.what is handled here. For any other code it returns false, so the
	 * Android Handler goes on to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
	// Error Flag
		case EBoxErrHall:
			// msg.obj must be a Byte. Only the value 0x01 sets the flag; any other byte clears it.
			// A wrong type throws ClassCastException, and a null throws NullPointerException on
			// unboxing.
			this.setHallError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrThrottle:
			this.setThrottleError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrController:
			this.setControllerError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrLowVoltage:
			this.setLowVoltageError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrMotor:
			this.setMotorError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrCurrentAbnormal:
			this.setCurrentAbnormal((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrBrake:
			this.setBrakeError((Byte)(msg.obj)==0x01);
			return true;
		case EBoxErrCommunication:
			this.setCommunicationError((Byte)(msg.obj)==0x01);
			return true;
		// Device information
		case EBoxResWheelDiameter:
			// The diameter arrives as an Integer, unlike most device settings, which arrive as a
			// Byte.
			this.setDiameter((Integer)(msg.obj));
			return true;
		// A response and an unsolicited info message both update the cadence level.
		case EBoxResCL:			
		case EBoxInfCL:
			this.setCL((Byte)(msg.obj));
			return true;
		case EBoxResDualDisplayMode:
			this.setDualDisplay((Byte)(msg.obj));
			return true;
		case EBoxResSpeedLimit:
			this.setSpeedLimit((Byte)(msg.obj));
			return true;
		// Realtime information
		case EBoxInfCurrent:
			this.setCurrent((Float)(msg.obj));
			return true;
		case EBoxInfVoltage:
			this.setVoltage((Float)(msg.obj));
			return true;
		case EBoxInfBatteryCapacity:
			// This code feeds the battery level, while EBoxInfBatteryCapacity_AH below feeds the
			// capacity field.
			this.setBatteryLevel((Integer)(msg.obj));
			return true;
		// The PAS level, from either a response or an info report, is stored as the power level.
		case EBoxResPASLevel:
		case EBoxInfPASLevel:
			this.setPowerLevel((Integer)(msg.obj));
			return true;
		case EBoxInfSpeed:
			// This goes through setSpeed, so each speed report also updates the peak and the
			// average history.
			this.setSpeed((Float)msg.obj);
			return true;
		case EBoxInfOdo:
			this.setOdo((Float)(msg.obj));
			return true;
		case EBoxInfTrip:
			this.setTrip((Float)(msg.obj));
			return true;	
		case EBoxInfBatteryCapacity_AH:
			this.setBatteryCapacity((Integer)(msg.obj));
			return true;
		// Light information
		case EBoxResHeadLight:
		case EBoxInfHeadLight:
			this.setHeadLight((Byte)(msg.obj)==0x01);
			return true;
		case EBoxResPowerLocker:
			this.setPowerLocker((Byte)(msg.obj)==0x01);
			return true;
		case EBoxResBluetoothLocker:
			this.setBluetoothLocker((Byte)(msg.obj)==0x01);
			return true;
		// Motor information	
		case EBoxResWalkMode:
		case EBoxInfWalkMode:
			this.setWAMMode((Byte)(msg.obj)==0x01);
			return true;
		case EBoxResPASMode:
			this.setPASMode((Byte)(msg.obj)==0x01);
			return true;
		case EBoxInfCruised:
			this.setCCSMode((Byte)(msg.obj)==0x01);
			return true;
		// control information
		case EBoxInfCustomerID:
			this.setCustomerID((Byte)(msg.obj));
			return true;
		// Marks the initial exchange as complete; isInitialized() reports true from here on.
		case EBoxInfEND:
			Log.i(TAG, "EBoxInfEND");
			this.setInitialized(true);
			return true;
		// status
		case EBoxReqPrimaryPasswdRes:
			this.setAskForPrimaryPasswd(true);
			return true;
		// Resets everything that clear() covers; offline mode survives.
		case EBoxResDisconnectRes:
			Log.i(TAG, "EBoxResDisconnectRes");
			clear();
			return true;
		default:
			// look up the CMD_ constant name for the log message
			String cmd = "Unknow";
			// The cast keeps only the low 8 bits of msg.what. Each public field whose name starts
			// with CMD_ is read with getByte(null), which works for static fields, and the last
			// matching name wins. A field that cannot be read as a byte throws, and the loop logs
			// that and moves on.
			byte cmdb = (byte)msg.what;
			for (Field f: Constants.class.getFields()) {
				if (f.getName().startsWith("CMD_")) {
					try {
						if (f.getByte(null) == cmdb) {
							cmd = f.getName();
						}
					} catch (Exception e) {
						Log.e("Const", "cmd2String: cmd="+cmdb, e);
					}
				}
			}
			Log.w(TAG, String.format("Unhandle message: %s, OBJ=%s", cmd, msg.obj));
			
		}
		// Reached only from the default branch, for codes this class does not handle.
		return false;
	}
}
