package com.prilarex.aprilbrothersdk.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.URLUtil;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Beacon Frame Utils
 */
public class BeaconFrameUtils {

	/**
	 * Log tag taken from the class name, so it follows a rename.
	 */
	private static final String TAG = BeaconFrameUtils.class.getSimpleName();

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	/**
	 * Maps the scheme code byte of a URL frame to its text prefix; codes outside 0 to 4 return
	 * null.
	 */
	private static final SparseArray<String> URL_SCHEMES;
	static {
		URL_SCHEMES = new SparseArray<String>() {
			{
				put(0, "http://www.");
				put(1, "https://www.");
				put(2, "http://");
				put(3, "https://");
				put(4, "urn:uuid:");
			}
		};
	}
	/**
	 * Byte values 0 to 14 in a URL body expand to these suffixes. Code 7 is ".com", the byte the
	 * build methods write for "*".
	 */
	private static final SparseArray<String> URL_SUFFIXES;
	static {
		URL_SUFFIXES = new SparseArray<String>() {
			{
				put(0, ".com/");
				put(1, ".org/");
				put(2, ".edu/");
				put(3, ".net/");
				put(4, ".info/");
				put(5, ".biz/");
				put(6, ".gov/");
				put(7, ".com");
				put(8, ".org");
				put(9, ".edu");
				put(10, ".net");
				put(11, ".info");
				put(12, ".biz");
				put(13, ".gov");
				put(14,"");
			}
		};
	}

	/**
	 * Get frame type
	 * @param frameByte raw advertisement bytes
	 * @return "iBeacon", "url", "uid" or an empty string
	 */
	public static String getFrameType(byte[] frameByte){
		// The iBeacon test comes first and reads only bytes 5 to 8. The other tests need at least
		// 12 bytes, or indexing throws.
		if ((frameByte[5]&0xff) == 0x4c && (frameByte[6]&0xff) == 0x00 && (frameByte[7]&0xff) == 0x02 && (frameByte[8]&0xff) == 0x15)
			return "iBeacon";
		else if(((frameByte[9]&0xff) == 0xAA) && ((frameByte[10]&0xff) == 0xFE) && (((frameByte[11])&0xff) == 16)){
			return "url";
		}
		else if(((frameByte[9]&0xff) == 0xAA) && ((frameByte[10]&0xff) == 0xFE) && (((frameByte[11])&0xff) == 00)){
			return "uid";
		}
		return "";
	}
	/**
	 * Get frame UUID
	 * @param bytes raw advertisement bytes
	 * @return the 16 bytes starting at offset 13 as lowercase hex
	 */
	public static String toUuidString(byte[] bytes) {
		byte[] uuid = new byte[16];
		// Needs at least 29 bytes in the input.
		System.arraycopy(bytes, 13, uuid, 0, 16);
		char[] hexChars = new char[uuid.length * 2];
		for (int j = 0; j < uuid.length; ++j) {
			int v = uuid[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		String data = new String(hexChars);
		data = data.toLowerCase();
		// The pieces are joined without dashes, so the result is 32 hex characters.
		data = data.substring(0,8) + data.substring(8,12) + data.substring(12,16) + data.substring(16,20) + data.substring(20, 32);
		return data;
	}

	/**
	 * Get URL frame URL
	 * @param frame raw advertisement bytes
	 * @return the decoded URL
	 */
	public static String decodeUrl(byte[] frame) {
		StringBuilder url = new StringBuilder();
		// Length byte of the data. For example, 10 copies 7 bytes from offset 11, with the scheme
		// code at frame[13].
		final int dataLength = frame[7];
		if (dataLength < 5) {
			return url.toString();
		}
		byte[] data = new byte[dataLength - 3];
		System.arraycopy(frame, 11, data, 0, data.length);
		byte schemeByte = data[2];
		String scheme = URL_SCHEMES.get(schemeByte);
		if (TextUtils.isEmpty(scheme)) {
			// An unknown scheme code still decodes the body, just with no prefix.
			return appendUrlBody(data, 3, url);
		} else {
			url.append(scheme);
		}
		if (URLUtil.isNetworkUrl(scheme)) {
			return appendUrlBody(data, 3, url);
		} else if ("urn:uuid:".equals(scheme)) {
			// Needs 19 data bytes, so a length of at least 22. Fewer logs a warning and returns
			// null.
			return appendUrnUuid(data, url);
		} else {
			return url.toString();
		}
	}
	private static String appendUrlBody(byte[] data, int start, StringBuilder url) {
		for (int i = start; i < data.length;) {
			byte b = data[i++];
			String suffix = URL_SUFFIXES.get(b);
			if (suffix != null) {
				url.append(suffix);
			} else {
				url.append((char) b);
			}
		}
		return url.toString();
	}

	private static String appendUrnUuid(byte[] data, StringBuilder url) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.BIG_ENDIAN);
		long msb;
		long lsb;
		try {
			((Buffer) buffer).position(3);
			msb = buffer.getLong();
			lsb = buffer.getLong();
		} catch (BufferUnderflowException ex) {
			Log.w(TAG, "decodeUrnUuid BufferUnderflowException!");
			return null;
		}
		url.append(new UUID(msb, lsb).toString());
		return url.toString();
	}
	

	/**
	 * build ATU frame
	 * @param url url to encode, at most 16 characters after ".com" is shortened
	 * @param offlineDefaultClick byte placed after the "ATU" header
	 * @return the frame, or null if the url is too long
	 */
	public static byte[] buildAtuPayload(String url,byte offlineDefaultClick) {
		// Shortens ".com" to one "*" so more of the URL fits in 16 characters. The "*" (42) is
		// then written as 0x07.
		if (url.contains(".com")) { 
			url = url.replace(".com", "*");
		}
		byte[] data;
		if (url.length()<= 16) {
			// "abc.com" becomes "abc*", which gives 4 header bytes plus 4, so 8 bytes.
			data = new byte[4+url.length()];
			byte[] flagByte=new byte[]{(byte) 'A', (byte) 'T', (byte) 'U',offlineDefaultClick};
			for (int i = 0; i < flagByte.length; i++) {
				data[i] = flagByte[i];
			}
			byte[] urlbytes=url.getBytes();
			for(int i = 0; i <url.length(); i++) {
				if (urlbytes[i]==42)
					data[flagByte.length +i] = 0x07;
				else
					data[flagByte.length +i] = urlbytes[i];
			}
		} else {
			return null;
		}
		return data;
	}

	/**
	 * build url frame
	 * @param url url to encode, at most 16 characters after ".com" is shortened
	 * @param prefixProtocal scheme prefix code
	 * @return the frame, or null if the url is too long
	 */
	public static byte[] buildUrlFrame(String url,byte prefixProtocal) {
		if (url.contains(".com")) { 
			url = url.replace(".com", "*");
		}
		byte[] data;
		if (url.length()<= 16) {
			data = new byte[3+url.length()];
			// The length byte counts the prefix byte too. "abc.com" gives {0x0a, 5, prefix, 'a',
			// 'b', 'c', 0x07}.
			byte[] flagByte=new byte[]{(byte) 0x0a, (byte) (url.length()+1), prefixProtocal};
			for (int i = 0; i < flagByte.length; i++) {
				data[i] = flagByte[i];
			}
			byte[] urlByte=url.getBytes();
			for(int i = 0; i <url.length(); i++) {
				if (urlByte[i]==42)
					data[flagByte.length +i] = 0x07;
				else
					data[flagByte.length +i] = urlByte[i];
			}
		} else {
			return null;
		}
		return data;

	}

}
