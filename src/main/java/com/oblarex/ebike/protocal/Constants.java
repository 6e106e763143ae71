/*
 * Declares the byte codes and limits shared by the ebike protocol classes, as constants in an
 * interface so an implementing class such as Controller can use them without qualification.
 * Controller puts the APP-prefixed codes into the command byte of each packet it sends. Values
 * from 0x80 up need a (byte) cast and are stored as negative numbers. The other groups are only
 * declared in this file.
 */
package com.oblarex.ebike.protocal;

public interface Constants {
	/**
	 * Declared with no modifiers, yet like every field of an interface it is implicitly public
	 * static final; the unit of 1000 is not fixed here.
	 */
	long KeepaliveInterval = 1000;

	/**
	 * Each pair of these flags uses 0x00 and 0x01, so one byte value carries a different meaning
	 * depending on which pair the reader checks it against.
	 */
	public static final byte POWER_OFF = 0x00;
	public static final byte POWER_ON = 0x01;
	public static final byte SENSOR_FINE = 0x00;
	public static final byte SENSOR_FAIL = 0x01;
	public static final byte SET_FAIL = 0x00;
	public static final byte SET_SUCCESSFUL = 0x01;
	/**
	 * These give inclusive ranges: power level 0 to 5 and speed level 0 to 0x28, which is 40 in
	 * decimal.
	 */
	public static final byte MIN_POWER_LEVEL = 0x00;
	public static final byte MAX_POWER_LEVEL = 0x05;
	public static final byte MIN_SPEED_LEVEL = 0x00;
	public static final byte MAX_SPEED_LEVEL = 0x28;

	/**
	 * Controller.sendKeepalive sends APPSetACK as its command byte, not this value.
	 */
	public static final byte CMD_Keep_Alive = 0x00;

	/**
	 * Java bytes are signed, so 0xFF needs the cast and is stored as -1. A received byte widened
	 * to int with & 0xFF gives 255, which does not equal this constant. Compare raw bytes, or mask
	 * both sides.
	 */
	public static final byte EBoxErrHall = (byte) 0xFF;
	public static final byte EBoxErrThrottle = (byte) 0xFE;
	public static final byte EBoxErrController = (byte) 0xFD;
	public static final byte EBoxErrLowVoltage = (byte) 0xFC;
	public static final byte EBoxErrMotor = (byte) 0xFB;
	public static final byte EBoxErrCurrentAbnormal = (byte) 0xFA;
	public static final byte EBoxErrBrake = (byte) 0xF9;
	public static final byte EBoxErrCommunication = (byte) 0xF8;
	public static final byte EBoxTestResponse = (byte) 0xF7;

	/**
	 * These codes count down by one from 0xF6 to 0xE4, directly after the 0xFF to 0xF7 group, so
	 * no two codes in the run share a value.
	 */
	public static final byte EBoxInfHeadLight = (byte) 0xF6;
	public static final byte EBoxInfCurrent = (byte) 0xF5;
	public static final byte EBoxInfVoltage = (byte) 0xF4;
	public static final byte EBoxInfBatteryCapacity = (byte) 0xF3;
	public static final byte EBoxInfSpeed = (byte) 0xF2;
	public static final byte EBoxInfTemperature = (byte) 0xF1;
	public static final byte EBoxInfOdo = (byte) 0xF0;
	public static final byte EBoxInfTrip = (byte) 0xEF;
	public static final byte EBoxInfSpeedRatio = (byte) 0xEE;
	public static final byte EBoxInfMaxPAS = (byte) 0xED;
	public static final byte EBoxInfPASLevel = (byte) 0xEC;
	public static final byte EBoxInfWalkMode = (byte) 0xEB;
	public static final byte EBoxInfCruised = (byte) 0xEA;
	public static final byte EBoxInfAssistEnabled = (byte) 0xE9;
	public static final byte EBoxInfSpeedMode = (byte) 0xE8;
	public static final byte EBoxInfCL = (byte) 0xE7;
	public static final byte EBoxInfBatteryCapacity_AH = (byte) 0xE6;
	public static final byte EBoxInfAvgspeed = (byte) 0xE5;
	public static final byte EBoxInfMaxSpeed = (byte) 0xE4;

	/**
	 * This group continues the same countdown from 0xE3 to 0xE0.
	 */
	public static final byte EBoxInfCustomerID = (byte) 0xE3;
	public static final byte EBoxInfControllerID = (byte) 0xE2;
	public static final byte EBoxInfEBoxBTMAC = (byte) 0xE1;
	public static final byte EBoxInfEND = (byte) 0xE0;

	/**
	 * This run counts down by one from 0xDF to 0xC5, and the Req group after it takes 0xC4 to
	 * 0xC2.
	 */
	public static final byte EBoxResKeepalive = (byte) 0xDF;
	public static final byte EBoxResBatteryLowTh = (byte) 0xDE;
	public static final byte EBoxResCurrentLimit = (byte) 0xDD;
	public static final byte EBoxResPhaseMode = (byte) 0xDC;
	public static final byte EBoxResMotorMagnetSteel = (byte) 0xDB;
	public static final byte EBoxResSupplyVoltage = (byte) 0xDA;
	public static final byte EBoxResBrakePercentage = (byte) 0xD9;
	public static final byte EBoxResSpeedLimit = (byte) 0xD8;
	public static final byte EBoxResSpeedRatio = (byte) 0xD7;
	public static final byte EBoxResPASLevel = (byte) 0xD6;
	public static final byte EBoxResOdoReset = (byte) 0xD5;
	public static final byte EBoxResWheelDiameter = (byte) 0xD4;
	public static final byte EBoxResPasswordChange = (byte) 0xD3;
	public static final byte EBoxResPASMode = (byte) 0xD2;
	public static final byte EBoxResOfflineMode = (byte) 0xD1;
	public static final byte EBoxResCL = (byte) 0xD0;
	public static final byte EBoxResBluetoothLocker = (byte) 0xCF;
	public static final byte EBoxResPowerLocker = (byte) 0xCE;
	public static final byte EBoxResChangeDeviceName = (byte) 0xCD;
	public static final byte EBoxResPasswordReset = (byte) 0xCC;
	public static final byte EBoxResWalkMode = (byte) 0xCB;
	public static final byte EBoxResBatteryCapacity = (byte) 0xCA;
	public static final byte EBoxResDisconnectRes = (byte) 0xC9;
	public static final byte EBoxResDualDisplayMode = (byte) 0xC8;
	public static final byte EBoxResSpeedSensor = (byte) 0xC7;
	public static final byte EBoxResPASSensor = (byte) 0xC6;
	public static final byte EBoxResDrivingMode = (byte) 0xC5;

	public static final byte EBoxReqPrimaryPasswdRes = (byte) 0xC4;
	public static final byte EBoxReqPasswordRequest = (byte) 0xC3;
	public static final byte EBoxReqPasswordError = (byte) 0xC2;

	/**
	 * From here on, Controller writes these codes at index 2 of its outgoing packets, after the
	 * start byte and the sequence byte.
	 */
	public static final byte APPUsrHello = (byte) 0xC1;
	public static final byte APPUsrPrimaryPasswdRes = (byte) 0xC0;
	public static final byte APPUsrPasswordRes = (byte) 0xBF;
	public static final byte APPUsrGPSSpeed = (byte) 0xBE;

	public static final byte APPEngHello = (byte) 0xBD;
	public static final byte APPEngCustomerIDRes = (byte) 0xBC;
	public static final byte APPEngControllerIDRes = (byte) 0xBB;
	public static final byte APPEngEBoxBTMACRes = (byte) 0xBA;

	/**
	 * Controller sends this code both for its keepalive packet, which has an empty payload, and
	 * for an acknowledgement that carries a one-byte sequence number.
	 */
	public static final byte APPSetACK = (byte) 0xB9;

	/**
	 * The APP codes below this point skip some values, for example 0xB1, 0xAC and 0xA8. Those gaps
	 * have no constant, so a new code must be checked against every existing value to avoid a
	 * clash.
	 */
	public static final byte APPSetSpeedLimit = (byte) 0xB2;

	public static final byte APPSetPASLevel = (byte) 0xB0;
	public static final byte APPSetOdoReset = (byte) 0xAF;
	public static final byte APPSetWheelDiameter = (byte) 0xAE;
	public static final byte APPSetPasswordChangeReq = (byte) 0xAD;

	public static final byte APPSetOfflineMode = (byte) 0xAB;
	public static final byte APPSetCL = (byte) 0xAA;
	public static final byte APPSetBluetoothLocker = (byte) 0xA9;

	public static final byte APPSetChangeDeviceName = (byte) 0xA7;
	public static final byte APPSetResetPasswordReq = (byte) 0xA6;

	public static final byte APPSetDisconnectRequest = (byte) 0xA3;
	public static final byte APPSetDualDisplayMode = (byte) 0xA2;
	public static final byte APPSetSpeedSensor = (byte) 0xA1;

	/**
	 * These three codes fall below the otherwise descending runs and sit between groups, so check
	 * them when adding any code under 0xA0.
	 */
	public static final byte APPSetHeadLight = (byte) 0x9F;

	public static final byte EBoxResHeadLight = (byte) 0x9B;

	public static final byte EBoxReqDualDisplayMode = (byte) 0x9A;

}
