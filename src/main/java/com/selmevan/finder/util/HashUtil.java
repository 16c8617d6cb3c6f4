package com.selmevan.finder.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Provides file digests and case-insensitive digests for plain text.
 *
 * <p>The digest helpers return NO_DIGEST instead of null on error, and
 * equality checks return false.</p>
 */
public final class HashUtil {
	/** MD5 digest of empty input. */
	public static final byte[] expectedDigest = {
	-44, 29, -116, -39, -113, 0, -78, 4,
	-23, -128, 9, -104, -20, -8, 66, 126
	};
	
	/** Sentinel for failed or empty digests. */
	public static final byte[] NO_DIGEST = new byte[2];
	
	/**
	 * Creates a new digest instance for the specified algorithm name.
	 *
	 * @param algorithm The hash algorithm identifier (MD5, SHA1, etc.).
	 *
	 * @return Returns {@code null} when the algorithm is unavailable.
	 */
	public static MessageDigest newDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * Compares two digest buffers for exact byte equality.
	 */
	public static boolean bytesEqual(byte[] left, byte[] right) {
		// A NO_DIGEST sentinel never equals anything, including itself, so a failed hash never
		// counts as a match.
		if (left == null || right == null || left == NO_DIGEST || right == NO_DIGEST) return false;
		if (left == right) return true;
		if (left.length != right.length) return false;
		
		for (int index = left.length - 1; index > -1; index--) {
			if (left[index] != right[index]) return false;
		}
		return true;
	}
	
    /**
     * Computes the digest of the specified file's contents.
     *
     * @param file The file to hash.
     */
    public static byte[] computeFileDigest(File file, MessageDigest digest, byte[] buffer) {
    	FileInputStream inputStream = null;
    	try {
    		inputStream = new FileInputStream(file);
    		int readCount;
    		// Assumes a non-null digest and buffer; a null buffer throws, which is caught and
    		// gives NO_DIGEST.
    		while ((readCount = inputStream.read(buffer, 0, buffer.length)) != -1) {
    			digest.update(buffer, 0, readCount);
    		}
    		
    		// digest() also resets the digest, so the same instance can be used again for the next
    		// file.
    		final byte[] result = digest.digest();
    		return result != null ? result : NO_DIGEST;
    	} catch (Exception e) {
    		if (digest != null) digest.reset();
    	} finally {
    		try {
	    		if (inputStream != null) inputStream.close();
	    	} catch (Exception e) { }
    	}
    	return NO_DIGEST;
    }
	
	/**
	 * Computes the digest of a text string.
	 *
	 * <p>The input is lowercased before hashing.</p>
	 */
	public static byte[] computeTextDigest(String text, MessageDigest digest) {
		if (text == null || digest == null) return NO_DIGEST;
		
		// Uses the platform default charset, so non-ASCII text may hash differently on different
		// devices.
		digest.update(text.toLowerCase(Locale.ROOT).getBytes());
		final byte[] result = digest.digest();
		return result != null ? result : NO_DIGEST;
	}
}
