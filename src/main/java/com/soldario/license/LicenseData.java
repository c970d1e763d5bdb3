/*
 * Loads a license payload bundled as a class resource and decodes it by modular exponentiation
 * with a caller-supplied exponent and modulus. It then parses the decoded bytes into a user name,
 * creation and expiration times, a licence type and a reserved string. fromPackage tries a binary
 * resource first, falls back to a decimal-text resource, and decodes block by block. It then
 * passes the bytes to the private constructor, which reads the fields in order through ByteReader.
 * The accessors and the isEmpty, isExpired and isValid checks use only these parsed fields and the
 * current clock.
 */
package com.soldario.license;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

public final class LicenseData {

	private final String userName;
	private final long creationTime;
	private final long expirationTime;
	private final String licenceType;
	private final String reserved;
	
	/**
	 * Layout: one leading byte that is skipped, then the user name, creation millis, expiration
	 * millis, licence type and reserved string. Data that is too short throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private LicenseData(final byte[] data) {
		
		final ByteReader reader = new ByteReader(data);
		
		reader.skipByte(1);
		
		this.userName = reader.readString();
		this.creationTime = reader.readLong();
		this.expirationTime = reader.readLong();
		this.licenceType = reader.readString();
		this.reserved = reader.readString();
	}
	
	/**
	 * Reads the whole resource as ASCII, parses it as a base-10 integer and returns its
	 * two's-complement bytes. Returns null when the resource is missing or empty. Text that is not
	 * a valid decimal number throws NumberFormatException.
	 */
	private static byte[] readTextResource(final Class<?> contextClass, final String fileName) {
		
		String encodedKey = null;
		InputStream stream = null;
		try {
			stream = contextClass.getResourceAsStream(fileName);
			if (stream != null) {
				final byte[] buffer = new byte[512];
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				
				int readCount;
				while ((readCount = stream.read(buffer)) > 0) {
					output.write(buffer, 0, readCount);
				}
				
				if (output.size() > 0) {
					encodedKey = output.toString("US-ASCII");
				}
				
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] result = null;
		if (!TextUtils.isEmpty(encodedKey)) {
			result = (new BigInteger(encodedKey, 10)).toByteArray();
		}
		
		return result;
	}

	/**
	 * Returns the resource bytes unchanged, or null when the resource is missing or reading fails.
	 * An empty resource gives an empty array, so the text fallback is not tried.
	 */
	private static byte[] readBinaryResource(final Class<?> contextClass, final String fileName) {
		
		byte[] result = null;
		InputStream stream = null;
		
		try {
			stream = contextClass.getResourceAsStream(fileName);
			if (stream != null) {
				final ByteArrayOutputStream output = new ByteArrayOutputStream(128);
				final byte[] buffer = new byte[128];
				
				int readCount;
				while ((readCount = stream.read(buffer)) > 0) {
					output.write(buffer, 0, readCount);
				}
				
				result = output.toByteArray();
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static LicenseData fromPackage(final Class<?> context, final String binaryFileName, final String fileName, final byte[] exponentBin, final byte[] modulusBin) {
				
		byte[] raw = readBinaryResource(context, binaryFileName);
		if (raw == null) {
			raw = readTextResource(context, fileName);
		}

		LicenseData result = null;
		if (raw != null) {

			final BigInteger exponent = new BigInteger(1, exponentBin);
			final BigInteger modulus = new BigInteger(1, modulusBin);
			
			final ByteArrayOutputStream output = new ByteArrayOutputStream(raw.length);
			// The block size is the modulus length in bytes; for example, a 1024-bit modulus gives
			// (1024+7)/8 = 128.
			final int blockSize = (modulus.bitLength() + 7) / 8;
			
			for (int index = 0; index < raw.length; index += blockSize) {
				// The last block may be shorter when the raw length is not a multiple of
				// blockSize.
				final byte[] block = new byte[Math.min(raw.length - index, blockSize)];
				System.arraycopy(raw, index, block, 0, block.length);
				final BigInteger bigInt = (new BigInteger(1, block)).modPow(exponent, modulus);
				
				final byte[] blockPayload = bigInt.toByteArray();
				
				// toByteArray prepends a zero sign byte when the top bit is set, and that byte is
				// dropped here. Results are not left-padded, so each block adds only its minimal
				// length to the output.
				if (blockPayload[0] == 0) {
					// make sure there is no leading 0
					output.write(blockPayload, 1, blockPayload.length - 1);
				} else {
					output.write(blockPayload, 0, blockPayload.length);                    
				}
			}
			
			result = new LicenseData(output.toByteArray());
		}

		return result;
	}

	public final Date getCreationDate() {
		return new Date(this.creationTime);
	}
	
	public final Date getExpirationDate() {
		return new Date(this.expirationTime);
	}
	
	public final String getLicenceType() {
		return this.licenceType;
	}
	
	public final String getReserved() {
		return this.reserved;
	}
	
	public final String getUserName() {
		return this.userName;
	}
	
	public final boolean isEmpty() {
		// True when a time is zero or a required string is missing.
		return this.creationTime == 0 || this.expirationTime == 0 || this.userName == null || this.licenceType == null; 
	}
	
	public final boolean isExpired() {
		final long now = System.currentTimeMillis();
		// True when now lies outside the range from creation to expiration.
		return this.expirationTime < now || now < this.creationTime;
	}
	
	public final boolean isValid() {
		return this.creationTime <= this.expirationTime && !isExpired() && this.userName != null && this.licenceType != null;
	}
	
	@Override
	public final String toString() {
		return this.licenceType + "; " + this.userName + "; " + this.reserved;
	}

	/**
	 * Sequential big-endian reader with a single cursor; calls must follow the field order, and
	 * bounds are checked only by the array itself.
	 */
	static final class ByteReader {

		private final byte[] data;
		private int position;

		public ByteReader(final byte[] value) {
			this.data = value;
		}

		public final String readString() {
			// A 4-byte big-endian length prefix; for example, bytes 00 00 00 05 give 5.
			int stringLength = ((this.data[position++] & 0xFF) << 24) | ((this.data[position++] & 0xFF) << 16) | ((this.data[position++] & 0xFF) << 8)
					| (this.data[position++] & 0xFF);

			String result = null;
			try {
				// A length beyond the remaining data throws IndexOutOfBoundsException; the cursor
				// advances only after the String is built.
				result = new String(data, position, stringLength, "US-ASCII");
				position += stringLength;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return result;
		}

		public final void skipByte(final int count) {
			position += 1;
		}

		public final long readLong() {
			// Eight bytes combined most significant first into one long.
			return (((long) this.data[position++] & 0xFF) << 56) | (((long) this.data[position++] & 0xFF) << 48) | (((long) this.data[position++] & 0xFF) << 40) | (((long) this.data[position++] & 0xFF) << 32) | (((long) this.data[position++] & 0xFF) << 24) | (((long) this.data[position++] & 0xFF) << 16) | (((long) this.data[position++] & 0xFF) << 8) | (this.data[position++] & 0xFF);
		}
	}

}
