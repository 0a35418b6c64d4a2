package com.velnoren.usb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Chip detection from the inventory answer, and the status word and slicing of answers. */
public class ReaderRulesTest {

    private static byte[] inventory(int chipId, int mfg, int tech) {
        return new byte[] {0, 0, 1, 2, 3, 4, 5, (byte) chipId, (byte) mfg, (byte) tech};
    }

    @Test
    void chipTypeComesFromChipManufacturerAndTechnologyBytes() {
        assertEquals(ChipType.ST25DV64, ChipType.getChipType(inventory(0x24, 2, 0xE0)));
        assertEquals(ChipType.M24LR64, ChipType.getChipType(inventory(0x2F, 2, 0xE0)));
        assertEquals(ChipType.M24LR64E, ChipType.getChipType(inventory(0x5C, 2, 0xE0)));
        assertEquals(ChipType.Unknown, ChipType.getChipType(inventory(0x30, 2, 0xE0)));
        assertEquals(ChipType.Unknown, ChipType.getChipType(inventory(0x24, 3, 0xE0)));
    }

    @Test
    void transmitResponseReadsStatusAndSlicesTheData() {
        ByteBuffer answer = ByteBuffer.wrap(new byte[] {9, 9, 9, 10, 11, (byte) 0x90, 0, 0, 0});
        TransmitResponse sliced = new TransmitResponse(answer, 7, 3);
        assertTrue(sliced.isSuccess());
        assertArrayEquals(new byte[] {10, 11}, sliced.getBytes());
        assertEquals("0909090A0B", sliced.getResponseHexString());

        TransmitResponse failed = new TransmitResponse(ByteBuffer.wrap(new byte[] {0x6A, (byte) 0x81}), 2);
        assertFalse(failed.isSuccess());
        assertEquals(0x6A81, failed.getReturnCode());
        assertNull(failed.getBytes());
        assertFalse(new TransmitResponse(ByteBuffer.allocate(4), 1).isSuccess());
    }
}
