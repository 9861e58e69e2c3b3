package com.fennerel.games.blopper.free;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class LevelPackSecurity {
	
	/**
	 * Adler32 over the text's bytes in the platform default charset, so the same text can give a
	 * different value under another default encoding.
	 */
	public static long getChecksumValue(Checksum checksum, String text) {

		        // Wrap the text in a CheckedInputStream computing an Adler32 checksum
		       
		        byte temp[] = text.getBytes();
		        ByteArrayInputStream bais = new ByteArrayInputStream(temp);
		        CheckedInputStream cis = new CheckedInputStream(bais, new Adler32());

		        // Reading only feeds the checksum. The loop ends when read returns -1 at end of
		        // input.
		        byte[] readBuffer = new byte[5];
		        try {
					while (cis.read(readBuffer) >= 0) {
					 // Read from it into a buffer
					// the data is discarded, only the checksum is needed
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		        return cis.getChecksum().getValue();

		}
		
        
}
