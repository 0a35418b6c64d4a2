/*
 * Sends a hex-encoded command APDU over a card channel and wraps the raw reply in a
 * TransmitResponse.
 */
package com.velnoren.usb;

import com.velnoren.util.Utility;

import java.nio.ByteBuffer;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public class USBUtil {

	private USBUtil() {
		
	}
	
	public static TransmitResponse transmit(CardChannel channel, String commandHexString) throws CardException {
		return transmit(channel, commandHexString, 0);
	}
	
	public static TransmitResponse transmit(CardChannel channel, String commandHexString, int indexStart) throws CardException {
		ByteBuffer command = ByteBuffer.wrap(Utility.hexStringToByteArray(commandHexString));
		int responseLength;
		// Replies longer than 4096 bytes do not fit; the length returned by transmit tells
		// TransmitResponse how much to read back from the start.
		ByteBuffer response = ByteBuffer.allocate(4096);
		
		responseLength = channel.transmit(command, response);
		
		return new TransmitResponse(response, responseLength, indexStart);
	}
}
