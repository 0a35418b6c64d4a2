/*
 * Reads a contactless tag's memory and the reader's identity strings over javax.smartcardio. The
 * constructor picks a terminal, waits for a card and opens the basic channel, which all later
 * calls share. read() sends setup commands in a fixed order, then an inventory command whose reply
 * sets the chip type, then block reads into one buffer. disconnect() comes last: it ends the
 * session and releases the card. Every command is logged with PASS or FAIL, its return code and
 * its response.
 */
package com.velnoren.label;

import com.velnoren.usb.CardReader;
import com.velnoren.usb.ChipType;
import com.velnoren.usb.TransmitResponse;
import com.velnoren.usb.USBUtil;
import com.velnoren.util.Utility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class ReadLabel {

	/**
	 * Each command is kept as a hex string and passed to USBUtil.transmit unchanged; each
	 * READ_BLOCK prefix and suffix pair wraps a two-byte block address built in getBlobContents.
	 */
	private final static String GET_UID =             "FFCA000000";
	private final static String INVENTORY_COMMAND =   "FF680E030D0500009896800000000026010000";
	private final static String ENTER_TRANSPARENT_SESSION = "FF680E0600";
	private final static String TURN_RF_FIELD_OFF =         "FF680E020100";
	private final static String SET_PROTOCOL_ISO_15693 =    "FF680E000101";
	private final static String SET_SPEED_106_KBPS =        "FF680E0103000000";
	private final static String READ_BLOCK_PREFIX_ST25DV64 ="FF680E0310050000989680000000000233";
	private final static String READ_BLOCK_SUFFIX_ST25DV64 = "1F0000";
	private final static String READ_BLOCK_PREFIX =         "FF680E030F050000989680000000000A23";
	private final static String READ_BLOCK_SUFFIX =         "1F00";
	private final static String EXIT_TRANSPARENT_SESSION =   "FF680E070100";

	private final static String PRODUCT_NAME =         "FF70076B08A206A004A002820000";
	private final static String SERIAL_NUMBER =        "FF70076B08A206A004A002920000";
	
	private Card card;
	private CardChannel channel;
	private boolean cardConnected;
	private CardReader cardReader;
	private Utility.LogHandle logHandle = null;
	private CardTerminal selectedTerminal = null;

	/**
	 * Any CardException from selecting the terminal, waiting for a card or connecting with
	 * protocol T=1 escapes, so no object exists without an open card, and cardConnected starts
	 * true.
	 */
	public ReadLabel(String readerType, int waitPeriodInSeconds) throws CardException {
		cardReader = new CardReader();
		cardReader.selectTerminal(readerType);
		cardReader.checkCardAvailability(waitPeriodInSeconds);
		card = cardReader.selectChannel("T=1");
		cardConnected = true;
		channel = card.getBasicChannel();
	}
	
	/**
	 * Returns the terminal held by the CardReader chosen in the constructor.
	 */
	public CardTerminal getSelectedTerminal() {
		return cardReader.getSelectedTerminal();
	}

	/*
	 * 	read: sends ISO15693-3 commands to read the label contents.
	 */
	public byte[] read() throws CardException {
		// Tag UID:
		sendCommand(GET_UID, "GET_UID");
		
		// Read tag contents:
		sendCommand(ENTER_TRANSPARENT_SESSION, "ENTER_TRANSPARENT_SESSION");
		// Replies to these setup commands, and to GET_UID above, are logged but not checked, so a
		// failing step does not stop the read; only the inventory result below can abort it.
		sendCommand(TURN_RF_FIELD_OFF, "TURN_RF_FIELD_OFF");
		sendCommand(SET_PROTOCOL_ISO_15693, "SET_PROTOCOL_ISO_15693");
		sendCommand(SET_SPEED_106_KBPS, "SET_SPEED_106_KBPS");
		ChipType chipType = ChipType.Unknown;
		// Inventory data is taken from index 2 of the reply, while setup commands use 0 and block
		// reads use 3; the chip type is derived from that slice.
		int indexStart = 2;
		TransmitResponse transmitResponse = getCommandResponse(channel, INVENTORY_COMMAND, "INVENTORY_COMMAND", indexStart);
		if (!transmitResponse.isSuccess()) {
			throw new CardException("Logger Reading Error");
		}
		else if (transmitResponse.getBytes() != null) {
			// A successful inventory that returns no bytes leaves chipType Unknown, which selects
			// the default read-block command and 32 blocks.
			chipType = ChipType.getChipType(transmitResponse.getBytes());
		}
		ByteBuffer buffer = getBlobContents(channel, chipType); 
		byte[] blobBytes = null;
		// Capacity is 4096 or 4224, so the copy always runs and null is never returned here;
		// blocks that failed stay as zero bytes. rewind moves the position to 0 before the
		// relative get.
		int blobLength = buffer.capacity();
		if (blobLength > 0) {
			blobBytes = new byte[blobLength];
			buffer.rewind();
			buffer.get(blobBytes, 0, blobLength);
		}
		return blobBytes;
	}
	
	/*
	 * 	disconnect: disconnects the reader from the card.
	 */
	public void disconnect() throws CardException {
		// Leaves the transparent session before releasing the card, which is released also when
		// that command fails; the disconnect call does not reset the card.
		try {
			sendCommand(EXIT_TRANSPARENT_SESSION, "EXIT_TRANSPARENT_SESSION");
		} finally {
			disconnectCard();
		}
	}
	
	/**
	 * The flag turns repeated calls into no-ops, so disconnect() can run more than once without
	 * touching a released card.
	 */
	private void disconnectCard() throws CardException {
		if (cardConnected) {
			card.disconnect(false);
			cardConnected = false;
		}
	}
	
	private void sendCommand(String commandHexString, String description) throws CardException {
		getCommandResponse(channel, commandHexString, description, 0);
	}
	
	/**
	 * indexStart tells USBUtil.transmit where the returned data begins in the reply.
	 */
	private TransmitResponse getCommandResponse(CardChannel channel, String commandHexString, String description, int indexStart) throws CardException {
		TransmitResponse transmitResponse = USBUtil.transmit(channel, commandHexString, indexStart);
		Utility.logWrite(logHandle, true, true, "[%s] %s: %s, Return Code: %04X, Response: %s",
				(transmitResponse.isSuccess() ? "PASS" : "FAIL"), description,  commandHexString, transmitResponse.getReturnCode(), transmitResponse.getResponseHexString());
		return transmitResponse;
	}
	
	/*
	 * 	getBlobContents: reads the label in 32-byte blocks (one extra block for ST25DV64).
	 */
	private ByteBuffer getBlobContents(CardChannel channel, ChipType chipType) throws CardException {
		ByteBuffer blobBuffer = ByteBuffer.allocate(4096);
		String commandHexString;
		int endPoint = 32;
		if (chipType == ChipType.ST25DV64) {
			blobBuffer = ByteBuffer.allocate(4224);
			endPoint++;
		}
		for (int i=0; i<endPoint; i++) {
			// The address is i*32 written as two little-endian bytes: block 1 gives 0x20,0x00, and
			// the extra ST25DV64 block 32 gives 0x00,0x04, which is 1024.
			byte[] block = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putChar((char)(i*32)).array();
			String hex = Utility.bytesToHex(block);
			commandHexString = getReadBlockCommandString(chipType, hex);
			TransmitResponse transmitResponse = USBUtil.transmit(channel, commandHexString, 3);
			Utility.logWrite(logHandle, true, true, "READ_BLOCK %02d of 32 request: %s, Return Code: %04X, Response: %s",
					(i+1), commandHexString, transmitResponse.getReturnCode(), transmitResponse.getResponseHexString());
			// Each read is written at its own offset (32 blocks of 4 bytes each), so a failed read
			// leaves its 128 bytes zero and later reads keep their places.
			if (transmitResponse.isSuccess()) {
				// Example: block 1 lands at byte 128 and block 31 at byte 3968. The extra ST25DV64
				// block lands at 4096, inside the 4224-byte buffer. A reply longer than the room
				// left throws IndexOutOfBoundsException.
				blobBuffer.put(i * 32 * 4, transmitResponse.getBytes());
			}
		}
		// The absolute writes leave the position at zero; callers use capacity and rewind, not
		// position.
		return blobBuffer;
	}
	
	/**
	 * ST25DV64 gets its own prefix and suffix; every other chip type, including Unknown, uses the
	 * default pair.
	 */
	private String getReadBlockCommandString(ChipType chipType, String hex) {
		return chipType == ChipType.ST25DV64 ? 
				READ_BLOCK_PREFIX_ST25DV64 + hex + READ_BLOCK_SUFFIX_ST25DV64 :
				READ_BLOCK_PREFIX + hex + READ_BLOCK_SUFFIX;
	}
 
	public String getSerialNumber() throws CardException {
		return sendOmniKeyCommand(SERIAL_NUMBER, "GET_SERIAL_NUMBER");
	}
	
	public String getProductName() throws CardException {
		return sendOmniKeyCommand(PRODUCT_NAME, "GET_PRODUCT_NAME");
	}

	/*
	 * 	sendOmniKeyCommand: sends the Omni Key commands to read the serial number and product name
	 */
	private String sendOmniKeyCommand(String commandHexString, String description) throws CardException {
		String s = null;
		boolean success = false;
		// Data starts at index 3 of the reply, as with block reads; when the transmit fails, s
		// stays null and the log shows FAIL.
		TransmitResponse transmitResponse = USBUtil.transmit(channel, commandHexString, 3);
		if (transmitResponse.isSuccess()) {
			try {
				byte[] responseBytes = transmitResponse.getBytes();
				// The first byte is a signed length, and bytes from index 1 up to but not
				// including that index become the text, so a length byte of 5 yields 4 bytes. A
				// length byte of 0, or one over 127, makes copyOfRange throw
				// IllegalArgumentException, and nothing here catches it.
				int payloadLength = responseBytes[0];
				byte[] payload = Arrays.copyOfRange(responseBytes, 1, payloadLength);
				s = new String(payload, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run; success depends only on the transmit result.
			success = true;
		}
		
		Utility.logWrite(logHandle, true, true, "[%s] %s: %s, Return Code: %04X, Response: %s",
					(success ? "PASS" : "FAIL"), description,  commandHexString, transmitResponse.getReturnCode(), transmitResponse.getResponseHexString());

		return s;
	}
}
