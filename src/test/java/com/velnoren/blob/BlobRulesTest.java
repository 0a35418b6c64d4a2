/*
 * Checks how Blob.parseBlob and Blob.validateChecksums read label images built by LabelImages. It
 * covers header times, limits and identity, reading expansion with block trailers skipped, and the
 * reporting of bad checksum bytes. Any test that edits image bytes re-sums that block first,
 * unless the test is about bad checksums.
 */
package com.velnoren.blob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnoren.LabelImages;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The label image rules: checksums, header times and limits, and reading expansion. */
public class BlobRulesTest {

    @Test
    void headerGivesActivationTimeLimitsAndIdentity() {
        byte[] image = LabelImages.sample(4096, "LT0201", "TL20004C10");
        // Two header bytes are changed, and block 0 is re-summed so the edit does not also raise a
        // checksum error.
        image[10] = 3;
        image[11] = 1;
        fixChecksum(image, 0);
        BlobInfo info = Blob.parseBlob(null, image);

        // 08:00 + 3 x 20 s + (15 + 65536) x 8 min
        assertEquals("2027-11-30T12:09:00Z", info.getDeviceHeader().getActivationTime());
        assertEquals("2026-12-01T08:00:00Z", info.getManufacturingInfo().getBornOn());
        assertEquals(8.0, info.getDeviceHeader().getUpperLimit_degC());
        assertEquals(30, info.getDeviceHeader().getWaitBeforeAlert_min());
        assertEquals(30, info.getDeviceHeader().getLowerTimeOut_min());
        assertTrue(info.getDeviceHeader().getUpperAlertActivated());
        assertEquals("LT0201", info.getSerialNumber());
        // The stored part number comes back with a hyphen inserted after its fifth character.
        assertEquals("TL200-04C10", info.getManufacturingInfo().getPartNumber());
        assertNull(info.getBadChecksumIndices());
    }

    @Test
    void readingsRepeatByTheirIntervalAndSkipBlockTrailers() {
        // 32 pairs: tenths of a degree rising from -15 by 2, with a repeat count of 3 for the
        // first pair and 1 for each of the rest.
        int[] words = new int[64];
        for (int i = 0; i < 64; i += 2) {
            words[i] = -15 + i;
            words[i + 1] = i == 0 ? 3 : 1;
        }
        byte[] image = LabelImages.image(4096, "LT0202", "TL20004C10", words);
        BlobInfo info = Blob.parseBlob(null, image);
        List<BlobTemperatureReading> readings = info.getTemperatureReadings();

        // 3 + 31 × 1 = 34 readings, spaced 5 minutes apart. Indices 0 to 2 repeat -1.5, and index
        // 3 is the second pair, (-15 + 2) / 10 = -1.3.
        assertEquals(34, readings.size());
        assertEquals(-1.5, readings.get(0).getTempC());
        assertEquals("2026-12-01T10:00:00Z", readings.get(0).getTs());
        assertEquals("2026-12-01T10:10:00Z", readings.get(2).getTs());
        assertEquals(-1.3, readings.get(3).getTempC());
        assertEquals("2026-12-01T10:15:00Z", readings.get(3).getTs());
        assertEquals(readings.get(readings.size() - 1).getTs(), info.getLastDataPoint());
        // 31 words fill 128 to 189, the block trailer at 190 to 191 is skipped, and the 32nd word
        // lands at 192. That makes the next address 194. The reported length is two bytes past it.
        assertEquals(Integer.valueOf(128 + 64 + 2 + 2), info.getDataLength());
    }

    @Test
    void badChecksumsAreReported() {
        byte[] image = LabelImages.sample(4096, "LT0203", "TL20004C10");
        assertTrue(Blob.validateChecksums(image));
        // Byte 70 is in block 1 and byte 20 in block 0. Their checksum bytes are 127 and 63, and
        // they are listed in ascending order, not in the order the bytes were changed.
        image[70]++;
        image[20]++;
        assertFalse(Blob.validateChecksums(image));
        assertEquals("63,127", Blob.parseBlob(null, image).getBadChecksumIndices());
    }

    /**
     * Sums the block's first 63 bytes as signed values and keeps only the low byte, the same rule
     * LabelImages uses.
     */
    private static void fixChecksum(byte[] image, int block) {
        int sum = 0;
        for (int i = block; i < block + 63; i++) {
            sum += image[i];
        }
        image[block + 63] = (byte) sum;
    }
}
