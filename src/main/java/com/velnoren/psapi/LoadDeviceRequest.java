/*
 * Builds the payload for one device read: reader identity, receiving site, read time, and the raw
 * blob as Base64 text, plus fields parsed from the blob when they are available. The full
 * constructor fills these from a parsed BlobInfo and the raw bytes, and always sets frasIgnore to
 * true. The no-argument constructor and the setters let other code fill the object field by field.
 */
package com.velnoren.psapi;

import com.velnoren.blob.BlobCommodity;
import com.velnoren.blob.BlobDeviceHeader;
import com.velnoren.blob.BlobInfo;
import com.velnoren.blob.BlobManufacturing;
import com.velnoren.blob.BlobReader;
import com.velnoren.blob.BlobReceiver;
import com.velnoren.blob.BlobSupplier;
import com.velnoren.blob.BlobTemperatureReading;
import com.velnoren.util.Utility;

import java.util.Arrays;
import java.util.Base64;

/**
 * Request to load a device and/or blob.
 */
public class LoadDeviceRequest {
    /**
     * The no-argument constructor leaves this null; the full constructor sets it to 0 only when
     * blob info is present.
     */
    private Integer __v;
    private BlobReceiver receiver;
    private String serialNumber;
    private BlobReader reader;
    private BlobSupplier supplier;
    private BlobManufacturing manufacturing;
    private BlobDeviceHeader deviceHeader;
    private String readTime;
    private Integer siteNumber;
    private String supplierCity;
    private String supplierParent;
    private String supplierState;
    private Boolean frasIgnore;
    private BlobTemperatureReading[] temperatureReadings;
    private String sourceBlob;
    private BlobCommodity commodity;

    public LoadDeviceRequest() {
    }

    /**
     * siteNumber is used twice: for the receiver object and, when not null, for the top-level
     * siteNumber field. readerSerialNumber and readerName go only into the BlobReader.
     */
    public LoadDeviceRequest(BlobInfo blobInfo, byte[] blobBytes, Integer siteNumber, String readerSerialNumber, String readerName, String readTime) {

        setReadTime(readTime);

        BlobReader reader = new BlobReader(readerSerialNumber, readerName);
        setReader(reader);

        BlobReceiver receiver = new BlobReceiver(siteNumber);
        setReceiver(receiver);

        setFrasIgnore(true);

        if (blobInfo != null) {
            Integer dataLength = blobInfo.getDataLength();
            // Example: a dataLength of 300 with a 4096-byte read keeps bytes 0 to 299. When
            // dataLength is null or larger than the array, sourceBlob stays null and is not
            // padded. blobBytes must not be null here, or reading its length throws.
            if (dataLength != null && dataLength <= blobBytes.length) {
                setSourceBlobBytes(Arrays.copyOf(blobBytes, dataLength));
            }

            // Nothing earlier in this constructor sets __v, the readings, manufacturing or the
            // header, so these null checks always pass here and take their values from blobInfo.
            if (this.get__v() == null) {
                this.set__v(0);
            }

            if (this.getTemperatureReadings() == null) {
                // Copies the list into an array of the same size; getTemperatureReadings() must
                // not return null, or size() throws NullPointerException.
                BlobTemperatureReading[] temperatureReadings = new BlobTemperatureReading[blobInfo.getTemperatureReadings().size()];
                temperatureReadings = blobInfo.getTemperatureReadings().toArray(temperatureReadings);
                setTemperatureReadings(temperatureReadings);
            }

            if (Utility.isNullOrWhiteSpace(getSerialNumber())) {
                // The serial number comes from the parsed blob, not from the reader arguments.
                setSerialNumber(blobInfo.getSerialNumber());
            }
            if (getManufacturing() == null) {
                setManufacturing(blobInfo.getManufacturingInfo());
            }
            if (getDeviceHeader() == null) {
                setDeviceHeader(blobInfo.getDeviceHeader());
            }
        }
        else {
            // With no parsed info, the whole byte array is encoded, including any zero-filled
            // tail.
            setSourceBlobBytes(blobBytes);
        }

        if (siteNumber != null) {
            setSiteNumber(siteNumber);
        }
    }

    @Override
    public String toString() {
        // Prints the full Base64 text, which for a 4096-byte blob runs to 5464 characters.
        return "LoadDeviceRequest: serialNumber(" + getSerialNumber() + ") sourceBlob(" + getSourceBlob() + ")";
    }

    /**
     * Uses the standard Base64 alphabet with padding, so 3 bytes become 4 characters and 300 bytes
     * become 400.
     */
    public void setSourceBlobBytes(byte[] sourceBlobBytes) {
        setSourceBlob(Base64.getEncoder().encodeToString(sourceBlobBytes));
    }

    public Integer get__v() {
        return __v;
    }

    public void set__v(Integer __v) {
        this.__v = __v;
    }

    public BlobReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(BlobReceiver receiver) {
        this.receiver = receiver;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public BlobReader getReader() {
        return reader;
    }

    public void setReader(BlobReader reader) {
        this.reader = reader;
    }
    public BlobSupplier getSupplier() {
        return supplier;
    }

    public void setSupplier(BlobSupplier supplier) {
        this.supplier = supplier;
    }

    public BlobManufacturing getManufacturing() {
        return manufacturing;
    }

    public void setManufacturing(BlobManufacturing manufacturing) {
        this.manufacturing = manufacturing;
    }

    public BlobDeviceHeader getDeviceHeader() {
        return deviceHeader;
    }

    public void setDeviceHeader(BlobDeviceHeader deviceHeader) {
        this.deviceHeader = deviceHeader;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }

    public Integer getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(Integer siteNumber) {
        this.siteNumber = siteNumber;
    }

    public String getSupplierCity() {
        return supplierCity;
    }

    public void setSupplierCity(String supplierCity) {
        this.supplierCity = supplierCity;
    }
    public String getSupplierParent() {
        return supplierParent;
    }

    public void setSupplierParent(String supplierParent) {
        this.supplierParent = supplierParent;
    }

    public String getSupplierState() {
        return supplierState;
    }

    public void setSupplierState(String supplierState) {
        this.supplierState = supplierState;
    }

    public Boolean getFrasIgnore() {
        return frasIgnore;
    }

    public void setFrasIgnore(Boolean frasIgnore) {
        this.frasIgnore = frasIgnore;
    }

    public BlobTemperatureReading[] getTemperatureReadings() {
        return temperatureReadings;
    }

    public void setTemperatureReadings(BlobTemperatureReading[] temperatureReadings) {
        this.temperatureReadings = temperatureReadings;
    }

    public String getSourceBlob() {
        return sourceBlob;
    }

    public void setSourceBlob(String sourceBlob) {
        this.sourceBlob = sourceBlob;
    }

    public BlobCommodity getCommodity() {
        return commodity;
    }

    public void setCommodity(BlobCommodity commodity) {
        this.commodity = commodity;
    }
}
