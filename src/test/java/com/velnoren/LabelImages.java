package com.velnoren;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: writes label memory images in the layout Blob.parseBlob reads. Run its main to
 * write a sample image: LabelImages FILE SERIAL PARTNUMBER [SIZE].
 */
public class LabelImages {
    /** Made 2026-12-01 08:00:00 UTC, activated 15 x 8 minutes later (10:00). */
    public static final String ACTIVATION = "2026-12-01T10:00:00Z";

    /**
     * An image with 8.0 / 2.0 degree limits, a wait of 30 minutes, 30 minute time-outs and the
     * readings given as pairs of tenths of a degree and repeat counts.
     */
    public static byte[] image(int size, String serial, String partNumber, int... readings) {
        byte[] b = new byte[size];
        b[0] = 1;
        // Manufacture time 2026-12-01 08:00:00, one byte per field.
        b[2] = 26; b[3] = 12; b[4] = 1; b[5] = 8; b[6] = 0; b[7] = 0;
        // 15 x 8 minutes after manufacture puts activation at 10:00.
        b[8] = 15;
        b[27] = 6;
        // Limits are in tenths of a degree: 80 is 8.0 and 20 is 2.0.
        putShort(b, 30, 80);
        putShort(b, 32, 20);
        b[34] = 0x10;
        b[35] = 0x10;
        putShort(b, 36, 6);
        putShort(b, 72, 6);
        System.arraycopy(serial.getBytes(), 0, b, 43, 6);
        System.arraycopy(partNumber.getBytes(), 0, b, 52, 10);
        b[67] = 1;
        int i = 128;
        for (int r = 0; r < readings.length; r += 2) {
            // Bytes 62 and 63 of every 64 byte block are its trailer, so readings skip them.
            if (i % 64 == 62) {
                i += 2;
            }
            // Tenths of a degree sit above the low four bits, which hold the repeat count. For
            // example, 95 and 8 give 95 << 4 | 8 = 1528.
            putShort(b, i, readings[r] << 4 | readings[r + 1]);
            i += 2;
        }
        // The next free address after the readings. The sample's four words end at 136.
        putShort(b, 39, i);
        // Checksums come last, after every other byte is set. Byte 62 is the block index and byte
        // 63 is the low byte of the sum of bytes 0 to 62.
        for (int block = 0; block < size; block += 64) {
            b[block + 62] = (byte) (block / 64);
            int sum = 0;
            for (int j = block; j < block + 63; j++) {
                sum += b[j];
            }
            b[block + 63] = (byte) sum;
        }
        return b;
    }

    private static void putShort(byte[] b, int i, int value) {
        b[i] = (byte) value;
        b[i + 1] = (byte) (value >> 8);
    }

    /** A label that rises above 8.0 for 40 minutes, comes back, then stays below 2.0. */
    public static byte[] sample(int size, String serial, String partNumber) {
        return image(size, serial, partNumber, 50, 10, 95, 8, 50, 6, 10, 8);
    }

    public static void main(String[] args) throws IOException {
        int size = args.length > 3 ? Integer.parseInt(args[3]) : 4096;
        Files.write(Paths.get(args[0]), sample(size, args[1], args[2]));
    }
}
