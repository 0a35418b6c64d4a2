/*
 * Checks the USB reader rules with no real reader. ChipType is fed hand-made inventory answers,
 * and TransmitResponse is fed raw byte buffers. The last test writes a sample image to the file
 * named by stubs.label, which the terminal reads when it connects, creates a ReadLabel, and then
 * swaps its private channel for a wrapper. The wrapper fails a single block read, so the test can
 * show where the missing bytes and the later blocks land in the result.
 */
package com.velnoren.usb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnoren.LabelImages;
import com.velnoren.label.ReadLabel;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

/**
 * Chip detection from the inventory answer, the status word and slicing of answers, and the
 * placing of the block reads.
 */
public class ReaderRulesTest {

    /**
     * Ten bytes, with the chip id, manufacturer and technology at indexes 7, 8 and 9; the first
     * seven are filler.
     */
    private static byte[] inventory(int chipId, int mfg, int tech) {
        return new byte[] {0, 0, 1, 2, 3, 4, 5, (byte) chipId, (byte) mfg, (byte) tech};
    }

    @Test
    void chipTypeComesFromChipManufacturerAndTechnologyBytes() {
        assertEquals(ChipType.ST25DV64, ChipType.getChipType(inventory(0x24, 2, 0xE0)));
        assertEquals(ChipType.M24LR64, ChipType.getChipType(inventory(0x2F, 2, 0xE0)));
        assertEquals(ChipType.M24LR64E, ChipType.getChipType(inventory(0x5C, 2, 0xE0)));
        assertEquals(ChipType.Unknown, ChipType.getChipType(inventory(0x30, 2, 0xE0)));
        // With manufacturer 3 instead of 2, even chip id 0x24 is Unknown.
        assertEquals(ChipType.Unknown, ChipType.getChipType(inventory(0x24, 3, 0xE0)));
    }

    @Test
    void transmitResponseReadsStatusAndSlicesTheData() {
        ByteBuffer answer = ByteBuffer.wrap(new byte[] {9, 9, 9, 10, 11, (byte) 0x90, 0, 0, 0});
        // The length 7 ends after the status word 90 00 at indexes 5 and 6, and the trailing zeros
        // are ignored. The data runs from offset 3 up to the status: {10, 11}. The hex string
        // covers indexes 0 to 4.
        TransmitResponse sliced = new TransmitResponse(answer, 7, 3);
        assertTrue(sliced.isSuccess());
        assertArrayEquals(new byte[] {10, 11}, sliced.getBytes());
        assertEquals("0909090A0B", sliced.getResponseHexString());

        // A two-byte answer is the status word alone: 6A 81 gives return code 0x6A81 and no data.
        TransmitResponse failed = new TransmitResponse(ByteBuffer.wrap(new byte[] {0x6A, (byte) 0x81}), 2);
        assertFalse(failed.isSuccess());
        assertEquals(0x6A81, failed.getReturnCode());
        assertNull(failed.getBytes());
        // An all-zero buffer with a length of 1 is not a success.
        assertFalse(new TransmitResponse(ByteBuffer.allocate(4), 1).isSuccess());
    }

    @Test
    void aFailedBlockReadLeavesItsPlaceEmptyAndTheLaterBlocksInTheirs() throws Exception {
        byte[] image = LabelImages.sample(4096, "LT0201", "TL20004C10");
        Path label = Paths.get(System.getProperty("stubs.label"));
        Files.write(label, image);
        ReadLabel readLabel = new ReadLabel("OMNIKEY", 1);
        // Reflection replaces the private channel with a wrapper that passes every command on to
        // the real channel, except the one read it fails.
        Field field = ReadLabel.class.getDeclaredField("channel");
        field.setAccessible(true);
        CardChannel reader = (CardChannel) field.get(readLabel);
        // The reader answers its three header bytes and 6F00 to the read at block 32 (the second
        // 128 bytes).
        field.set(readLabel, new CardChannel() {
            public Card getCard() {
                return reader.getCard();
            }

            public int getChannelNumber() {
                return 0;
            }

            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                return reader.transmit(command);
            }

            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                // Matches the 21-byte transparent command whose frame is a read of multiple blocks
                // (0x23) from block 32. Byte 17 is the block number's low byte and byte 18 its
                // high byte.
                if (command.remaining() == 21 && command.get(16) == 0x23 && command.get(17) == 32
                        && command.get(18) == 0) {
                    response.put(new byte[] {0, 0, 0, 0x6F, 0});
                    // Returns the number of bytes put into the response.
                    return 5;
                }
                return reader.transmit(command, response);
            }

            public void close() {
            }
        });
        byte[] read = readLabel.read();
        readLabel.disconnect();
        // Deleting the image leaves no label on the reader for later tests.
        Files.delete(label);

        assertArrayEquals(Arrays.copyOf(image, 128), Arrays.copyOf(read, 128));
        assertArrayEquals(new byte[128], Arrays.copyOfRange(read, 128, 256));
        // The failed read left bytes 128 to 255 as zeros. Every later read still landed at its own
        // offset, so a failure does not shift the blocks after it.
        assertArrayEquals(Arrays.copyOfRange(image, 256, 4096), Arrays.copyOfRange(read, 256, 4096));
    }
}
