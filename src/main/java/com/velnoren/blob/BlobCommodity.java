package com.velnoren.blob;
/**
 * Commodity part of a load device request; the program sends none.
 */
public class BlobCommodity 
{
}
