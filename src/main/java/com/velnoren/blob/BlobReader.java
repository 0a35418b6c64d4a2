package com.velnoren.blob;
/**
 * The reader that read a blob: its serial number and product name.
 */
public class BlobReader 
{
	/**
	 * Both values are stored as given, without checks; either may be null.
	 */
	private String serialNumber;
	private String name;
	public BlobReader(String serialNumber, String name)
	{
		this.serialNumber = serialNumber;
		this.name = name;
	}
}
