package com.velnoren.blob;
/**
 * Supplier part of a load device request; the program sends none.
 */
public class BlobSupplier 
{
}
