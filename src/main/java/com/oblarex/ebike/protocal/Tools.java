/*
 * Helpers for the protocol: pad a password to 8 bytes, and add up bytes into a checksum whose byte
 * addition wraps.
 */
package com.oblarex.ebike.protocal;

import java.util.Arrays;

public class Tools {
	public static byte[] normalizePassword(String password) {
		// Unused positions stay as ASCII spaces; each char contributes its low 8 bits.
		byte[] rval = new byte[8];
		Arrays.fill(rval, (byte)' ');
		for (int i = 0; i < password.length(); i++) {
			rval[i] = (byte)password.charAt(i);
		}
		return rval;
	}
	public static final byte sum(byte ...body){
		return sum(body, 0 , body.length-1);
	}
	
	public static final byte sum(byte body[], int from, int to){
		byte sum=body[from];
		for(int i=from+1 ;i<=to;i++){
			sum+=(body[i]&0xff);
			}
		return sum;
	}
	
	
	
}
