/*
 * Decodes a device memory image, laid out as 64-byte blocks whose last byte is a checksum of the
 * other 63, into a BlobInfo. parseBlob reads header fields at fixed offsets in the first two
 * blocks, mostly through private getters, and fills a BlobDeviceHeader and a BlobManufacturing
 * from them. From offset 128 up to the next-address pointer it expands 2-byte records into
 * timestamped temperature readings. Every getter appends a line to the static debugTrace, which
 * parseBlob resets first, so the trace belongs to the blob being parsed. Checksum mismatches
 * accumulate as comma-separated indices on the BlobInfo.
 */
package com.velnoren.blob;

import com.velnoren.util.Utility;

import java.io.UnsupportedEncodingException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 *  Helper class for dealing with Blob Data
 *
 */
public class Blob {

    private String GatewayMacAddress;
    private static final String NDEF_FORMATTED = "E240";
    /**
     * Static, so it is shared by every helper and every call; parseBlob swaps in a new builder at
     * the start of each parse, and the getters' append order decides the trace's line order.
     */
    private static StringBuilder debugTrace = new StringBuilder();

    public static Boolean validateChecksums(byte[] bytes) {
        String badChecksumIndices = null;
        Boolean isValid = true;

        Integer i = 0;
        // Block 0 is checked on its own first, and a mismatch there alone makes the result false.
        // calculateCheckSum returns 0..255 while bytes are signed, so the cast lines the two up: a
        // sum of 240 casts to -16, which equals a stored 0xF0. An array shorter than 64 bytes
        // throws ArrayIndexOutOfBoundsException here.
        if ((byte) calculateCheckSum(bytes, 0, 63) != bytes[63]){
            isValid = false;
        }
        else {
            // i visits 63, 127, 191 and so on, the last byte of each 64-byte block, and the sum
            // covers the 63 bytes from i - 63 up to i - 1; the first pass repeats block 0's check.
            for (i = 63; i < bytes.length; i = i + 64) {
                boolean valid = (byte) calculateCheckSum(bytes, i - 63, 63) == bytes[i];
                if (!valid) {
                    if (badChecksumIndices == null)
                        badChecksumIndices = "";
                    else
                        badChecksumIndices += ",";
                    badChecksumIndices += i.toString();
                }
            }
        }
        return isValid;
    }

    /**
     * Sums the signed bytes in the half-open range [iStart, iStart + length) and keeps the low 8
     * bits. That gives the same result as an unsigned sum: bytes 0xFF (-1) and 0x02 sum to 1 here
     * and to 257 unsigned, and both mask to 1.
     */
    private static int calculateCheckSum(byte[] bytes, int iStart, int length) {
        int checkSum = 0;
        // length becomes the exclusive end index from this point on.
        length += iStart;
        for (int i = iStart; i < length; i++) {
            checkSum += bytes[i];
        }
        return checkSum & 0xff;
    }

    /**
     * Parse the blob data into an easy to use struct
     *
     * @param logHandle
     * @param blobBytes
     * @return BlobInfo
     */
    public static BlobInfo parseBlob(Utility.LogHandle logHandle, byte[] blobBytes) {
        // Prefix for the error line written by the catch block.
        final String THIS = "Utility.Blob.ParseBlob";

        BlobInfo blobInfo = null;
        int i = 0;

        try {
            // blobInfo is created first inside the try, so a failure later on still returns this
            // partly filled object rather than null.
            blobInfo = new BlobInfo();
            BlobDeviceHeader deviceHeader;
            BlobManufacturing manufacturingInfo;
            // Each parse starts a fresh trace so the text stored on this BlobInfo covers only this
            // blob.
            debugTrace = new StringBuilder();

            short wordValue;
             i = 0;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_ID: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            // Bytes 2 to 7 give the manufacture time in UTC. The same value then serves as the
            // base for the activation time and, through that, for every reading's timestamp.
            ZonedDateTime firstDataPoint = getFirstDataPoint(blobBytes);
            manufacturingInfo = new BlobManufacturing();
            manufacturingInfo.setBornOn(firstDataPoint.format(DateTimeFormatter.ISO_INSTANT));
            debugTrace.append(String.format("**** Manufacturer: %s\r\n", firstDataPoint));
            i = 8;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_ACTIVATE: 0x{%04X} (%d)\r\n", i, wordValue, wordValue));
            i = 10;
            debugTrace.append(String.format("%03d HDR_20SEC: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));// stored in 20-second units
            // Byte 10 counts 20-second units and is signed, so 0x03 adds 60 seconds while 0xFF
            // subtracts 20.
            firstDataPoint = firstDataPoint.plusSeconds(blobBytes[i] * 20);
            debugTrace.append(String.format("**** Manufacturer += %d seconds: %s\r\n", blobBytes[i] * 20, firstDataPoint));
            i = 11;
            debugTrace.append(String.format("%03d HDR_ACTIVATE_EXT: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            // Builds a 24-bit count of 8-minute units: the unsigned 16-bit value at offset 8 forms
            // the low bits and byte 11 is shifted into bits 16 to 23. For example, byte 11 = 0x01
            // and a word of 0x0002 give 65538 units, which is 524304 minutes.
            int _8MinuteCounter = Utility.getUShort(blobBytes, 8);
            _8MinuteCounter |= blobBytes[i] << 16;
            int minutesToAdd = _8MinuteCounter * 8;
            // From here on, firstDataPoint holds the activation time. It is stored on the header
            // and passed on as the time of the first reading.
            firstDataPoint = firstDataPoint.plusMinutes(minutesToAdd);
            deviceHeader = new BlobDeviceHeader();
            deviceHeader.setActivationTime(firstDataPoint.format(DateTimeFormatter.ISO_INSTANT));
            debugTrace.append(String.format("**** Manufacturer += 8 * %d minutes: %s\r\n", Utility.getInt(blobBytes, 8), firstDataPoint));
            deviceHeader.setVariationLimit_degC(getVariationLimitC(blobBytes));
            deviceHeader.setRadioType(getRadioType(blobBytes));
             i = 14;
            debugTrace.append(String.format("%03d HDR_EXPIRY_DAYS: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 15;
            int dwordValue;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_COEF_A: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 19;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_COEF_B: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 23;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_COEF_C: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            // Byte 27 counts 5-minute units.
            deviceHeader.setWaitBeforeAlert_min(getWaitBeforeAlertMin(blobBytes));
            i = 28;
            debugTrace.append(String.format("%03d HDR_FUZZY_TOP: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            deviceHeader.setSensorBitResolution(getSensorBitResolution(blobBytes));
            deviceHeader.setUpperLimit_degC(getUpperLimitDeg_C(blobBytes));
            deviceHeader.setLowerLimit_degC(getLowerLimitDeg_C(blobBytes));
            // getHeaderTopAlert and getHeaderBottomAlert each run twice across these four calls,
            // so their trace lines appear twice.
            deviceHeader.setUpperAlertType(getUpperAlertType(blobBytes));
            deviceHeader.setUpperAlertActivated(isUpperAlertActivated(blobBytes));
            deviceHeader.setLowerAlertType(getLowerAlertType(blobBytes));
            deviceHeader.setLowerAlertActivated(isLowerAlertActivated(blobBytes));
            deviceHeader.setUpperTimeOut_min(getUpperTimeoutMin(blobBytes));
            deviceHeader.setMaxTimeBetween_min(getMaxTimeBetweenMin(blobBytes));
            i = 41;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_EEPROM_SIZE: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            // The serial number is the 6 bytes at offsets 43 to 48, decoded as UTF-8.
            blobInfo.setSerialNumber(getSerialNumber(blobBytes));
            i = 49;
            debugTrace.append(String.format("%03d HDR_EEPROM_PAGESIZE: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 50;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_SIZE: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            manufacturingInfo.setPartNumber(getPartNumber(blobBytes));
            i = 62;
            debugTrace.append(String.format("%03d HDR_B0_ID: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 63;
            // Block 0: bytes 0 to 62 against the checksum stored at 63.
            validateChecksum(blobBytes, debugTrace, 0, i, "HDR_B0_CHKSUM", blobInfo);

            i = 64;
            debugTrace.append(String.format("%03d HDR_RESETS: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            // The signed byte is widened as-is, so values from 0x80 up come out negative.
            deviceHeader.setLabelReset((int)blobBytes[i]);
            i = 65;
            debugTrace.append(String.format("%03d HDR_AVAILABLE_1: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            manufacturingInfo.setFirmware(getFirmwareVersion(blobBytes));
            // Manufacturing info is attached here, before the block 1 fields, so a failure later
            // still leaves it set on the result.
            blobInfo.setManufacturingInfo(manufacturingInfo);
            i = 68;
            debugTrace.append(String.format("%03d HDR_ALERT_FLG: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 69;
            debugTrace.append(String.format("%03d HDR_P1_INTERVAL: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 70;
            debugTrace.append(String.format("%03d HDR_P2_INTERVAL: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 71;
            debugTrace.append(String.format("%03d HDR_FUZZY_BOT: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            deviceHeader.setLowerTimeOut_min(getLowerTimeoutMin(blobBytes));
            i = 74;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_TOP_ALERT_COUNT: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            i = 76;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_BOT _ALERT_COUNT: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            i = 78;
            wordValue = Utility.getShort(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_P1_COUNT: 0x%04X (%d)\r\n", i, wordValue, wordValue));
            i = 80;
            debugTrace.append(String.format("%03d HDR_MID_LED_CONF: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 81;
            debugTrace.append(String.format( "%03d HDR_CLOCK_FAULT_CNT: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 82;
            debugTrace.append(String.format( "%03d HDR_CLOCK_FAULT_SLOT: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 83;
            debugTrace.append(String.format("%03d HDR_BACK_OFF_TIME: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 84;
            debugTrace.append(String.format("%03d HDR_WOR_SLOW_CLOCK: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 85;
            debugTrace.append(String.format("%03d HDR_REGS_REPAIRED: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 86;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_LMAC: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 90;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_1: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 94;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_2: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 98;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_3: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 102;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_4: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 106;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_5: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 110;
            dwordValue = Utility.getInt(blobBytes, i);
            debugTrace.append(String.format("%03d HDR_CLK_FAULT_6: 0x%08X (%d)\r\n", i, dwordValue, dwordValue));
            i = 114;
            int length = 12;
            // The customer ID is the 12 bytes at offsets 114 to 125, traced both as hex and as
            // UTF-8 text.
            debugTrace.append(String.format("%03d HDR_CUSTOMER_ID: 0x%s [%s]\r\n", i, Utility.bytesToHex(blobBytes, i, length), new String(blobBytes, i, length, "UTF-8")));
            i = 126;
            debugTrace.append(String.format("%03d HDR_B1_ID: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
            i = 127;
            // Block 1: bytes 64 to 126 against the checksum stored at 127.
            validateChecksum(blobBytes, debugTrace, 64, i, "HDR_B1_CHKSUM", blobInfo);
            // The unsigned pointer at offsets 39 to 40 is the exclusive end of the reading area.
            int lastBlobByte = getLastBlobByte(blobBytes);
            List<BlobTemperatureReading> list = getTemperatureReadings(blobBytes, firstDataPoint, lastBlobByte, blobInfo);
            blobInfo.setTemperatureReadings(list);
            // This count includes the readings that repeat a record over its interval, so it can
            // exceed the number of 2-byte records.
            deviceHeader.setSoftDataPointsCount(list.size());
            // The device header is attached only at this point, so an exception anywhere earlier
            // leaves it unset on the returned BlobInfo.
            blobInfo.setDeviceHeader(deviceHeader);
            // When the pointer equals the array length it is taken as the data length; otherwise 2
            // is added, so a pointer of 200 in a 512-byte array gives 202.
            if (lastBlobByte == blobBytes.length)
                blobInfo.setDataLength(lastBlobByte);
            else
                blobInfo.setDataLength(lastBlobByte + 2);
            // With no recorded indices the trace is stored unchanged. Otherwise a warning naming
            // the indices and the serial number goes in front of it, and the whole trace is
            // logged.
            if (Utility.isNullOrWhiteSpace(blobInfo.getBadChecksumIndices())) {
                blobInfo.setDebugTrace(debugTrace.toString());
            } else {
                String warning = String.format("** Warning ** Bad checksum at index %s, Label %s", blobInfo.getBadChecksumIndices(), blobInfo.getSerialNumber());
                blobInfo.setDebugTrace(String.format("%s\r\n%s", warning, debugTrace.toString()));
                Utility.logWrite(logHandle, true, true, "Blob data:\r\n %s", blobInfo.getDebugTrace());
            }
        } catch (Exception ex) {
            // Any failure ends up here, such as too short an array or an invalid date field
            // rejected by ZonedDateTime.of. It is logged, and whatever was filled so far is
            // returned.
            Utility.logWrite(logHandle, true, true, THIS + " Error parsing blob: " + ex.getMessage());
        }
        return blobInfo;
    }

    private static String getSerialNumber(byte[] blobBytes) throws UnsupportedEncodingException {
        int i = 43;
        int length = 6;
        String serialNumber = new String(blobBytes, i, length, "UTF-8");
        debugTrace.append(String.format("%03d HDR_SERIAL_NUM: 0x%s [%s]\r\n", i, Utility.bytesToHex(blobBytes, i, length), serialNumber));
        return serialNumber;
    }

    private static int getHeaderTopAlert(byte[] blobBytes){
        int i = 34;
        // The byte is sign-extended, but only bits 1 and 4 are tested later, and sign extension
        // touches only bits 8 and above.
        int HDR_TOP_ALERT = blobBytes[i];
        debugTrace.append(String.format("%03d HDR_TOP_ALERT: 0x%02X (%d)\r\n", i, blobBytes[i], HDR_TOP_ALERT));
        return HDR_TOP_ALERT;
    }

    private static int getUpperAlertType(byte[] blobBytes){
        int HDR_TOP_ALERT = getHeaderTopAlert(blobBytes);
        // Bit 1 (value 2) picks the type: 0x12 gives type 1, while 0x10 gives type 0.
        return (HDR_TOP_ALERT & 2) == 0 ? 0 : 1;
    }

    private static boolean isUpperAlertActivated(byte[] blobBytes ){
        int HDR_TOP_ALERT = getHeaderTopAlert(blobBytes);
        // Bit 4 (0x10) marks the alert as activated: 0x12 gives true.
        return (HDR_TOP_ALERT & 0x10) != 0;
    }

    private static int getHeaderBottomAlert(byte[] blobBytes){
        int i = 35;
        // Byte 35 is laid out like byte 34, and the two lower-alert getters apply the same bit
        // tests to it.
        int HDR_BOT_ALERT = blobBytes[i];
        debugTrace.append(String.format("%03d HDR_BOT_ALERT: 0x%02X (%d)\r\n", i, blobBytes[i], HDR_BOT_ALERT));
        return HDR_BOT_ALERT;
    }

    private static int getLowerAlertType(byte[] blobBytes) {
        int HDR_BOT_ALERT = getHeaderBottomAlert(blobBytes);
        return (HDR_BOT_ALERT & 2) == 0 ? 0 : 1;
    }

    private static boolean isLowerAlertActivated(byte[] blobBytes ){
        int HDR_BOT_ALERT = getHeaderBottomAlert(blobBytes);
        return (HDR_BOT_ALERT & 0x10) != 0;
    }

    private static double getLowerLimitDeg_C(byte[] blobBytes) {
        int i;
        short sWordValue;
        i = 32;

        sWordValue = Utility.getShort(blobBytes, i);
        // A signed 16-bit value in tenths of a degree: -25 gives -2.5.
        double lowerLimitDegC = sWordValue / 10.0;
        debugTrace.append(String.format("%03d HDR_BOT_TEMP_LIMIT: 0x%04X (%d) temp(%f)\r\n", i, sWordValue, sWordValue, lowerLimitDegC));
        return lowerLimitDegC;
    }

    private static double getUpperLimitDeg_C(byte[] blobBytes) {
        int i;
        short sWordValue;

        i = 30;
        sWordValue = Utility.getShort(blobBytes, i);
        // Same encoding as the lower limit, read from offsets 30 to 31: 375 gives 37.5.
        double upperLimitDegC = sWordValue / 10.0;
        debugTrace.append(String.format("%03d HDR_TOP_TEMP_LIMIT: 0x%04X (%d) temp(%f)\r\n", i, sWordValue, sWordValue, upperLimitDegC));
        return upperLimitDegC;
    }

    /**
     * Convert the date of manufacture to a ZonedDateTime
     *
     * @param blobBytes
     * @return ZonedDateTime
     */
    private static ZonedDateTime getFirstDataPoint(byte[] blobBytes) {
        int i;

        i = 2;
        debugTrace.append(String.format("%03d HDR_YEAR: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        // Each field is a signed byte, and the year is an offset from 2000.
        int year = 2000 + blobBytes[i];

        i = 3;
        debugTrace.append(String.format("%03d HDR_MONTH: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        int month = blobBytes[i];

        i = 4;
        debugTrace.append(String.format("%03d HDR_DAY: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        int day = blobBytes[i];

        i = 5;
        debugTrace.append(String.format("%03d HDR_HOUR: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        int hour = blobBytes[i];

        i = 6;
        debugTrace.append(String.format("%03d HDR_MIN: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        int minute = blobBytes[i];

        i = 7;
        debugTrace.append(String.format("%03d HDR_SEC: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        int second = blobBytes[i];

        // ZonedDateTime.of throws DateTimeException for out-of-range fields such as month 0 or day
        // 32; parseBlob's catch handles it.
        return ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneId.of("UTC"));
    }
    private static String getRadioType(byte[] blobBytes) {
        int i;

        i = 13;
        byte HDR_PERSONALITY = blobBytes[i];
        debugTrace.append(String.format("%03d HDR_PERSONALITY: 0x%02X (%d)\r\n", i, blobBytes[i], HDR_PERSONALITY));
        // Only bit 0 matters: clear gives "US" and set gives "EU".
        return ((HDR_PERSONALITY & 1) == 0 ? "US" : "EU");
    }

    /**
     * Get the wait time before the device starts firing alerts once a temperature alert condition has been hit
     *
     * @param blobBytes
     * @return int
     */
    private static int getWaitBeforeAlertMin(byte[] blobBytes) {
        int i;

        i = 27;
        int HDR_WB4_ALERT = blobBytes[i];
        debugTrace.append(String.format("%03d HDR_WB4_ALERT: 0x%02X (%d)\r\n", i, blobBytes[i], HDR_WB4_ALERT));
        // 5-minute units: 6 gives 30 minutes.
        return HDR_WB4_ALERT * 5;
    }

    /**
     * Returns the device's sensor bit resolution
     *
     * @param blobBytes
     * @return Integer
     */
    private static Integer getSensorBitResolution(byte[] blobBytes){
        int i;

        i = 29;
        debugTrace.append(String.format("%03d HDR_TEMP_RESOLUTION: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        // The stored byte is an offset from 9 bits: 3 gives 12.
        return blobBytes[i] + 9;
    }

    private static int getUpperTimeoutMin(byte[] blobBytes) {
        int i;
        int uWordValue;

        i = 36;
        // Unsigned 16-bit count of 5-minute units: 12 gives 60 minutes.
        uWordValue = Utility.getUShort(blobBytes, i);
        debugTrace.append(String.format("%03d HDR_TOP_COUNT_LIMIT: 0x%04X (%d)\r\n", i, uWordValue, uWordValue));
        return uWordValue * 5;
    }

    /**
     * The maximum time that can go by without a reading before an error is posted
     *
     * @param blobBytes
     * @return int
     */
    private static int getMaxTimeBetweenMin(byte[] blobBytes) {
        int i;

        i = 38;
        debugTrace.append(String.format("%03d HDR_MAX_TIME: 0x%02X (%d)\r\n", i, blobBytes[i], blobBytes[i]));
        // A signed byte of 5-minute units, so values from 0x80 up give negative minutes.
        return blobBytes[i] * 5;
    }

    /**
     * Pointer into the tag for the last piece of information in the blob string
     *
     * @param blobBytes
     * @return int
     */
    private static int getLastBlobByte(byte[] blobBytes) {
        int i;
        int uWordValue;

        i = 39;
        // Read as unsigned, so the result lies between 0 and 65535.
        uWordValue = Utility.getUShort(blobBytes, i);
        debugTrace.append(String.format("%03d HDR_NEXT_ADDR: 0x%04X (%d)\r\n", i, uWordValue, uWordValue));
        return uWordValue;
    }

    /**
     * Get the part number of the tag
     *
     * @param blobBytes
     * @return String
     */
    private static String getPartNumber(byte[] blobBytes) throws UnsupportedEncodingException {
        int i;

        i = 52;
        int length = 10;
        // The 10 bytes at offsets 52 to 61 are split into two 5-byte halves joined by a hyphen.
        // The trace shows the hex of all 10 bytes.
        String partNumber = String.format("%s-%s", new String(blobBytes, i, 5, "UTF-8"), new String(blobBytes, i + 5, 5, "UTF-8"));
        debugTrace.append(String.format("%03d HDR_PART_NUM: 0x%s [%s]\r\n", i, Utility.bytesToHex(blobBytes, i, length), partNumber));
        return partNumber;
    }

    /**
     * Get the firmware version of the tag
     *
     * @param blobBytes
     * @return String
     */
    private static String getFirmwareVersion(byte[] blobBytes) {
        int i;

        i = 66;
        String HDR_VERSION_MINOR = Byte.toString(blobBytes[i]);
        debugTrace.append(String.format("%03d HDR_VERSION_MINOR: 0x%02X (%s)\r\n", i, blobBytes[i], HDR_VERSION_MINOR));

        i = 67;
        String HDR_VERSION_MAJOR = Byte.toString(blobBytes[i]);
        debugTrace.append(String.format("%03d HDR_VERSION_MAJOR: 0x%02X (%s)\r\n", i, blobBytes[i], HDR_VERSION_MAJOR));

        // The major version comes from byte 67 and the minor from byte 66, each printed as a
        // signed decimal: 2 and 15 give "2.15".
        return String.format("%s.%s", HDR_VERSION_MAJOR, HDR_VERSION_MINOR);
    }

    private static int getLowerTimeoutMin(byte[] blobBytes) {
        int i;
        int wordValue;

        i = 72;
        // A signed 16-bit count of 5-minute units, so words from 0x8000 up give negative minutes.
        wordValue = Utility.getShort(blobBytes, i);
        debugTrace.append(String.format("%03d HDR_BOT_COUNT_LIMIT: 0x%04X (%d)\r\n", i, wordValue, wordValue));
        return wordValue * 5;
    }

    /**
     * Get the list of temperature readings in a struct that mashes the temps up against date/time values
     *
     * @param blobBytes
     * @param firstDataPoint
     * @param lastBlobByte
     * @param blobInfo
     * @return List
     */
    private static List<BlobTemperatureReading> getTemperatureReadings(byte[] blobBytes, ZonedDateTime firstDataPoint, int lastBlobByte, BlobInfo blobInfo) {
        int i;
        short sWordValue = 0;
        int interval;
        double temp = 0;
        List<BlobTemperatureReading> list = new ArrayList<>();

        // Readings start after the two header blocks. i stays even, so i % 64 == 62 lands on the
        // ID-and-checksum pair at the end of every block.
        i = 128;
        while (i < lastBlobByte) {
            if (i % 64 == 62) {
                // That pair is not a reading. The block's 63 bytes from i - 62 are checked against
                // the byte at i + 1, and the block ID at i is used in the description.
                validateChecksum(blobBytes, debugTrace, i - 62, i + 1, String.format("block ID(%d)", blobBytes[i]), blobInfo);
            } else {
                sWordValue = Utility.getShort(blobBytes, i);
                // The top 12 bits hold a signed temperature in tenths of a degree; the shift is
                // arithmetic, so the sign is kept. 0x00F3 gives 1.5, while 0xFF83 (-125) shifts to
                // -8 and gives -0.8.
                temp = (sWordValue >> 4) / 10.0;
                // The low 4 bits count how many 5-minute slots the record covers. 0x00F3 yields
                // readings at t, t+5 and t+10, and the next record starts at t+15; an interval of
                // 0 or 1 yields one reading.
                interval = sWordValue & 0xF;
                list.add(new BlobTemperatureReading(temp, firstDataPoint.format(DateTimeFormatter.ISO_INSTANT)));
                debugTrace.append(String.format("%s: %d 0x%04X temp(%f) interval(%d)\r\n", firstDataPoint, i, sWordValue, temp, interval));
                for (int j = 1; j < interval; j++) {
                    // ZonedDateTime is immutable, so advancing this parameter leaves parseBlob's
                    // own copy of the activation time unchanged.
                    firstDataPoint = firstDataPoint.plusMinutes(5);
                    list.add(new BlobTemperatureReading(temp, firstDataPoint.format(DateTimeFormatter.ISO_INSTANT)));
                }
                firstDataPoint = firstDataPoint.plusMinutes(5);
            }
            i += 2;
        }
        return list;
    }

    /**
     * Get the temperature fluctuation variation limit
     *
     * @param blobBytes
     * @return double
     */
    private static double getVariationLimitC(byte[] blobBytes) {
        int i;
        double result;

        i = 12;
        // A signed byte in tenths of a degree: 15 gives 1.5.
        result = blobBytes[i] / 10.0;
        debugTrace.append(String.format("%03d HDR_VAR_LIMIT: 0x%02X (%f)\r\n", i, blobBytes[i], result));
        return result;
    }

    /**
     * Validate the checksum of the blob
     *
     * @param blobBytes
     * @param debugTrace
     * @param iStart
     * @param iChecksum
     * @param description
     * @param blobInfo
     */
    private static void validateChecksum(byte[] blobBytes, StringBuilder debugTrace, int iStart, Integer iChecksum, String description, BlobInfo blobInfo) {
        // Always sums the 63 bytes starting at iStart, so iChecksum is expected to be iStart + 63.
        int checkSum = calculateCheckSum(blobBytes, iStart, 63);
        // The cast to byte compares only the low 8 bits, matching the signed stored byte; for
        // example, a sum of 240 equals a stored 0xF0.
        boolean valid = (byte)checkSum == blobBytes[iChecksum];
        String message = String.format("%03d %s: checksum(0x%02X) calculated(0x%02X) success(%b)\r\n", iChecksum, description, blobBytes[iChecksum], checkSum, valid);
        debugTrace.append(message);
        if (!valid) {
            // Builds a comma-separated list: a first failure at 127 stores "127", and a later one
            // at 191 makes it "127,191".
            if (blobInfo.getBadChecksumIndices() == null)
                blobInfo.setBadChecksumIndices("");
            else
                blobInfo.setBadChecksumIndices(blobInfo.getBadChecksumIndices() + ",");
            blobInfo.setBadChecksumIndices(blobInfo.getBadChecksumIndices() + iChecksum.toString());
        }
    }

}
