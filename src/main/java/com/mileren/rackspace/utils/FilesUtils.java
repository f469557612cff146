package com.mileren.rackspace.utils;

import com.sun.xml.messaging.saaj.util.ByteOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FilesUtils {
	
	private FilesUtils() {
		
	}
	
	
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);
		// The array is sized from the file's length at this moment; sizes over Integer.MAX_VALUE
		// are rejected.
		try {
			return getBytesFromStream(is,file.length());
		}
		finally
		{
			is.close();
		}
	}
	
	public static byte[] getBytesFromResource(String resource) throws IOException
	{
		// A file system path takes precedence over a classpath resource of the same name.
		File file = new File(resource);
		if (file.exists())
		{
			return getBytesFromFile(file);
		}
		
		// Get the resource
		InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		// A name found in neither place raises IllegalArgumentException, not IOException.
		if (input == null)
		{
			throw new IllegalArgumentException("Could not find resource: " + resource);
		}
		
		ByteOutputStream output = null;
		try {
			output = new ByteOutputStream();
			output.write(input);
			return output.toByteArray();
		}
		finally
		{
			input.close();
			if (output != null)
			{
				output.close();
			}
		}
	}
	
	private static byte[] getBytesFromStream(InputStream is, long length) throws IOException
	{
		// You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("Can't read Resource: Too long");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // A single read may return fewer bytes than asked, so this loops until the array is full
        // or read returns -1 at end of stream.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length)
        {
            throw new IOException("Could not completely read resource");
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
	}
	
	public static String getFileFromResource(String fileName){
		URL url = Thread.currentThread().getContextClassLoader().getResource(fileName);
		// Gives only the URL's file part as a string, not the URL.
		return url.getFile();
	}

}
