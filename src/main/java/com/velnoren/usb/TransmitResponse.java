/*
 * Splits a card reply into its two trailing status bytes, a hex string of the data before them
 * and, optionally, a copy of that data from a start index. A reply shorter than two bytes leaves
 * the code at 0 and both the string and the bytes null.
 */
package com.velnoren.usb;

import com.velnoren.util.Utility;

import java.nio.ByteBuffer;

public class TransmitResponse {
	
	private int returnCode;
	
	private String responseHexString;
	
	private byte[] bytes;
	
	public final int SCARD_S_SUCCESS = 36864;			// 0x9000
	public final int SCARD_S_WRONG_LENGTH = 26368;		// 0x6700
	public final int SCARD_S_NOT_SUPPORTED = 27265;		// 0x6A81
	public final int SCARD_S_WRONG_PARAMETER = 27392;	// 0x6B00
	public final int SCARD_S_FAIL = 28416;				// 0x6F00
	
	public TransmitResponse(ByteBuffer response, int responseLength) {
		this(response, responseLength, 0);
	}
	
	public TransmitResponse(ByteBuffer response, int responseLength, int indexStart) {
		final int returnCodeLength = 2;
		
		// The response must at least hold the two-byte return code
		if (responseLength >= returnCodeLength) {
			byte[] responseBytes = new byte[responseLength];
			// Reads from position zero whatever the buffer's current position is.
			response.rewind();
			response.get(responseBytes, 0, responseLength);
			// Big-endian: trailing bytes 0x90 0x00 give 36864, which isSuccess matches.
			setReturnCode(((responseBytes[responseLength - 2] & 0xFF) << 8) |
					(responseBytes[responseLength - 1] & 0xFF));
			setResponseHexString(Utility.bytesToHex(responseBytes, 0, responseLength - returnCodeLength));
			
			// With indexStart 0 the bytes stay null; with length 10 and indexStart 3, five bytes
			// are copied from indexes 3 to 7. indexStart must not exceed the length minus 2.
			if (indexStart > 0) {
				int bytesToCopy = responseLength - returnCodeLength - indexStart;
				setBytes(new byte[bytesToCopy]);
				System.arraycopy(responseBytes, indexStart, getBytes(), 0, bytesToCopy);
			}
		}
	}
	
	public int getReturnCode() {
		return returnCode;
	}
	
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	
	public String getResponseHexString() {
		return responseHexString;
	}
	
	public void setResponseHexString(String responseHexString) {
		this.responseHexString = responseHexString;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public boolean isSuccess() {
		return getReturnCode() == SCARD_S_SUCCESS;
	}
}
