package com.velnoren.blob;
/**
 * The site that receives an uploaded blob.
 */
public class BlobReceiver 
{
	/**
	 * An Integer rather than an int, so the site number may be null.
	 */
	private Integer siteNumber;
	public BlobReceiver(Integer siteNumber)
	{
		this.siteNumber = siteNumber;
	}
}
