/*
 * Builds framed command packets for the ebike and writes them to an OutputStream supplied by the
 * caller. Every packet has the form 0x02, sequence byte, command code from Constants, payload
 * length, payload, checksum from Tools.sum, 0x03. Most senders stamp the shared counter
 * mSeqFromLocal and then increment it. The send methods are synchronized, so a packet is built,
 * written and numbered without interruption from another thread's send.
 */
package com.oblarex.ebike.protocal;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Controller implements Constants, Closeable {
	private static final String TAG = Controller.class.getSimpleName();
	private OutputStream mOutput;
	/**
	 * The sequence number of the next packet. It starts at 0 and, as a signed byte, wraps from 127
	 * to -128 on increment, so bytes 0x7F and then 0x80 go out on the wire.
	 */
	private byte mSeqFromLocal;

	public Controller(OutputStream output) {
		mOutput = output;
	}

	@Override
	public void close() throws IOException {
		mOutput.close();
	}

	/**
	 * This is the only sender that uses write, so an IOException reaches the caller. It sends
	 * APPSetACK with a zero-length payload, six bytes in all.
	 */
	public synchronized void sendKeepalive() throws IOException {
		Log.d(TAG, "sendKeepalive");
		byte[] packet = new byte[] { 0x02, mSeqFromLocal, APPSetACK, 0x00, 0x00, 0x03 };
		// The checksum goes in the second-to-last slot and is computed by Tools.sum starting at
		// index 1, the sequence byte. The 0x02 start byte is never part of it.
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		write(packet);
		// The counter moves only after write returns. If write throws, the next packet reuses this
		// sequence number.
		mSeqFromLocal++;
	}

	/**
	 * mac must hold at least 6 bytes, or arraycopy throws before anything is sent; bytes past the
	 * sixth are ignored. Packet length is 6 + 6 = 12.
	 */
	public synchronized void sayHello(byte[] mac) {

		System.out.println("testing        mac    " + mac);

		byte[] packet = new byte[12];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPUsrHello;
		// The payload length byte, which here equals the 6 MAC bytes copied at index 4.
		packet[3] = 6;
		System.arraycopy(mac, 0, packet, 4, 6);
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
		Log.d("sayHello", "output OK");

	}

	/**
	 * password must have at least 8 bytes. Only the first 8 are sent, giving a 14-byte packet.
	 */
	public synchronized void sendPrimaryPassword(byte[] password) {
		Log.d(TAG, "sendPrimaryPassword");
		byte[] packet = new byte[14];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPUsrPrimaryPasswdRes;
		packet[3] = 8;
		System.arraycopy(password, 0, packet, 4, 8);
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * Built the same way as sendPrimaryPassword; only the command code differs.
	 */
	public synchronized void sendSecondaryPassword(byte[] password) {
		Log.d(TAG, "sendPassword");
		byte[] packet = new byte[14];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPUsrPasswordRes;
		packet[3] = 8;
		System.arraycopy(password, 0, packet, 4, 8);
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * The sequence byte is fixed at 0x01 and mSeqFromLocal is left unchanged, so this packet does
	 * not use the shared counter.
	 */
	public synchronized void sendCustomerID(byte CustomerID) {
		Log.d(TAG, "CustomerID=" + CustomerID);
		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = 0x01;
		packet[2] = APPEngCustomerIDRes;
		packet[3] = 1;
		packet[4] = CustomerID;
		packet[5] = Tools.sum(packet, 1, packet.length - 3);
		packet[6] = 0x03;
		writeIgnoreError(packet);
	}

	/**
	 * The payload echoes ackSeq. Like sendCustomerID, this uses sequence byte 0x01 and does not
	 * advance the counter.
	 */
	public synchronized void sendACK(byte ackSeq) {
		Log.d(TAG, "sendDisconnectRequest seq=" + ackSeq);
		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = 0x01;
		packet[2] = APPSetACK;
		packet[3] = 1;
		packet[4] = ackSeq;
		packet[5] = Tools.sum(packet, 1, packet.length - 3);
		packet[6] = 0x03;
		writeIgnoreError(packet);
	}

	/**
	 * Same 14-byte, 8-byte-payload layout as the password senders, under the change-request code.
	 */
	public synchronized void sendChangePassword(byte[] password) {

		Log.d(TAG, "sendChangePasswd");
		byte[] packet = new byte[14];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetPasswordChangeReq;
		packet[3] = 8;
		System.arraycopy(password, 0, packet, 4, 8);
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;

	}

	public synchronized void sendHeadLight(byte light) {
		Log.d(TAG, "sendHeadLight pas=" + light);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetHeadLight;
		packet[3] = 1;
		packet[4] = light;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * The (int) cast drops the fraction, so 26.9 is sent as 26. Values above 65535 lose their
	 * upper bytes: 70000 is 0x00011170, which goes out as 11 70.
	 */
	public synchronized void sendDiameter(float diameter) {
		Log.d(TAG, "sendDiameter diameter=" + diameter);

		// ByteBuffer writes big-endian, so dia[2] and dia[3] hold the diameter's high and low byte.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt((int) diameter);
		byte[] dia = buffer.array();

		byte[] packet = new byte[8];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetWheelDiameter;
		packet[3] = 2;
		// Only the two low-order bytes are sent, high byte first, as the bike reports its
		// diameter: 540 goes out as 02 1C.
		packet[4] = dia[2];
		packet[5] = dia[3];
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * Uses a zero-length payload, so the checksum byte sits at index 4.
	 */
	public synchronized void sendClearOdo() {
		Log.d(TAG, "sendClearTrip");
		byte[] packet = new byte[] { 0x02, mSeqFromLocal, APPSetOdoReset, 0x00, 0x00, 0x03 };
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * One-byte setter; the value is passed through unchecked. Like the other one-byte setters, it
	 * produces a 7-byte packet.
	 */
	public synchronized void sendCL(byte cl) {
		Log.d(TAG, "sendCL cl=" + cl);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetCL;
		packet[3] = 1;
		packet[4] = cl;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	/**
	 * No check against MIN_SPEED_LEVEL or MAX_SPEED_LEVEL is made here, so any byte value is sent
	 * as given.
	 */
	public synchronized void sendSpeedLimit(byte Speedlimit) {
		Log.d(TAG, "sendSpeedLimit Speedlimit=" + Speedlimit);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetSpeedLimit;
		packet[3] = 1;
		packet[4] = Speedlimit;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	public synchronized void sendSpeedSensor(byte Speedsensor) {
		Log.d(TAG, "sendSpeedSensor Speedsensor=" + Speedsensor);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetSpeedSensor;
		packet[3] = 1;
		packet[4] = Speedsensor;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;

	}

	/**
	 * level is sent unchecked against MIN_POWER_LEVEL and MAX_POWER_LEVEL.
	 */
	public synchronized void sendAssistLevel(byte level) {
		Log.d(TAG, "sendAssistLevel level=" + level);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetPASLevel;
		packet[3] = 1;
		packet[4] = level;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;
	}

	public synchronized void sendOfflineMode(byte offlineMode) {
		Log.d(TAG, "sendOfflineMode b=" + offlineMode);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetOfflineMode;
		packet[3] = 1;
		packet[4] = offlineMode;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;

	}

	/**
	 * The buffer is named differently but follows the same 7-byte, one-byte-payload layout.
	 */
	public synchronized void sendBluetoothLock(byte bl) {
		Log.d(TAG, "sendBluetoothLock bl=" + bl);
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = mSeqFromLocal;
		bytes[2] = APPSetBluetoothLocker;
		bytes[3] = 1;
		bytes[4] = bl;
		bytes[bytes.length - 2] = Tools.sum(bytes, 1, bytes.length - 3);
		bytes[bytes.length - 1] = 0x03;
		writeIgnoreError(bytes);
		mSeqFromLocal++;
	}

	public synchronized void sendDisconnectRequest(byte on) {
		Log.d(TAG, "sendDisconnectRequest disconnect=" + on);

		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetDisconnectRequest;
		packet[3] = 1;
		packet[4] = on;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;

	}

	public synchronized void sendSetDualDisplayMode(byte DisplayMode) {
		Log.d(TAG, "sendSetDualDisplayMode DisplayMode=" + DisplayMode);
		byte[] packet = new byte[7];
		packet[0] = 0x02;
		packet[1] = mSeqFromLocal;
		packet[2] = APPSetDualDisplayMode;
		packet[3] = 1;
		packet[4] = DisplayMode;
		packet[packet.length - 2] = Tools.sum(packet, 1, packet.length - 3);
		packet[packet.length - 1] = 0x03;
		writeIgnoreError(packet);
		mSeqFromLocal++;

	}

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Renders each byte as two uppercase hex digits. The & 0xFF stops sign extension, so -1
	 * becomes "FF" and 0x02 becomes "02".
	 */
	private String formatByteArray(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Logs the hex form of the packet, then reports an IOException only to the log. Callers carry
	 * on and still advance mSeqFromLocal for a packet that may never have been sent.
	 */
	private void writeIgnoreError(byte[] data) {
		Log.d(TAG, formatByteArray(data));
		try {
			mOutput.write(data);
		} catch (IOException ex) {
			Log.e(TAG, "writeIgnoreError", ex);
		}
	}

	/**
	 * Unlike writeIgnoreError, this neither logs the packet nor catches the exception.
	 */
	private void write(byte[] data) throws IOException {
		mOutput.write(data);
	}
}
