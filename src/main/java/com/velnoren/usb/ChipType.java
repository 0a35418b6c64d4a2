/*
 * Maps a stored int, or the identifier bytes of a card response, to a chip model, and falls back
 * to Unknown.
 */
package com.velnoren.usb;

public enum ChipType {
	Unknown(0),
	M24LR64(1),
	M24LR64E(2),
	ST25DV64(3);
	
	private final int value;
	
	ChipType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static ChipType getValueOf(int value) {
		ChipType[] values = ChipType.values();
		for (ChipType v: values) {
			if (v.getValue() == value) {
				return v;
			}
		}
		return Unknown;
	}
	
	public static ChipType getChipType(byte[] response) {
		ChipType result = Unknown;

		// Reads bytes 7 to 9, so the response must hold at least ten bytes; bytes are signed,
		// which is why 0xE0 compares as -32.
		byte tech_id = response[9];
		byte mfg_id  = response[8];
		byte chip_id = response[7];

		// tech id 0xE0, manufacturer id 0x02
		if ((tech_id == -32) && (mfg_id == 2)) {
			// The three ranges do not overlap; for example chip_id 45 falls in 44..47 and gives
			// M24LR64.
			if ((chip_id >= 36) && (chip_id <= 39)) {
				result = ST25DV64;
			}
			if ((chip_id >= 44)  && (chip_id <= 47)) {
				result = M24LR64;
			}
			if ((chip_id >= 92) && (chip_id <= 95)) {
				result = M24LR64E;
			}
		}
		
		return result;
	}
}
