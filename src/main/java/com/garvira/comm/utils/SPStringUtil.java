/*
 * Provides string and byte helpers: trimming, null-safe comparison, wildcard matching, lenient
 * number parsing, hex encoding, MD5 and SHA-256 digests, UTF-8 detection, BOM removal and date
 * formatting. The digest methods pass their raw output through byte2Hex, and gestureEncrypt chains
 * sha256Encrypt into md5. Many methods catch their own exceptions and return "", 0 or a given
 * default instead of throwing. The two static date formats are shared by every call to
 * formatMills.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.sportal.entry.SPUserInfo;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class SPStringUtil {
	
	/**
	 * Built with the default locale and time zone, so formatted output depends on the device
	 * settings.
	 */
	public static final SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyy-MM-dd");
	public static final byte[] BOM_UTF8 = {(byte)0xEF, (byte)0xBB, (byte)0xBF };

	/**
	 * Null or empty gives "", anything else is trimmed, so "  a " becomes "a".
	 */
	public static String opt(String v) {
		return TextUtils.isEmpty(v) ? "" : v.trim();
	}
	
	public static String replaceAll(String src, String find, String to) {
		// A replacement that holds the search text is applied once; an empty search text changes
		// nothing.
		while (find.length() > 0 && src.indexOf(find) != -1) {
			// Each pass replaces every current match; looping catches matches formed by the joined
			// text, e.g. src "aab", find "ab", to "b" gives "ab", then "b".
			src = src.replace(find, to);
			if (to.indexOf(find) != -1) break;
		}
		return src;
	}
	
	public static boolean equals(String src, String obj) {
		// Two nulls count as equal; one null against a non-null does not.
		return null == src ? (null == obj) : (null != obj && src.equals(obj));
	}
	
	/**
	 * '?' matches one character and '*' matches any run, including an empty one; an empty text or
	 * pattern returns false, even for the pattern "*".
	 */
	public static boolean wildcardMatches(String text, String pattern) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pattern)) {
			return false;
		}
		int i = 0, j = 0, starIndex = -1, iIndex = -1;
		while (i < text.length()) {
			if (j < pattern.length() && (pattern.charAt(j) == '?' || pattern.charAt(j) == text.charAt(i))) {
				++i;
				++j;

			} else if (j < pattern.length() && pattern.charAt(j) == '*') {
				// Records the last star and the text position so a later mismatch can retry with
				// the star absorbing one more character: text "abc", pattern "a*c" fails 'c'
				// against 'b', then retries at i=2 and matches.
				starIndex = j;
				iIndex = i;
				j++;

			} else if (starIndex != -1) {
				j = starIndex + 1;
				i = iIndex + 1;
				iIndex++;

			} else {
				return false;
			}
		}

		// Trailing stars can match nothing, so "ab" still matches "ab**".
		while (j < pattern.length() && pattern.charAt(j) == '*') {
			++j;
		}
		return j == pattern.length();
	}
	
	/**
	 * Null, non-numeric and out-of-range input all give 0, so a result of 0 cannot be told apart
	 * from a parse failure.
	 */
	public static int parseInt(String v) {
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}
	
	public static long parseLong(String v) {
		try {
			return Long.parseLong(v);
		} catch (Exception ex) {
			return 0L;
		}
	}

	public static int propOptInt(Properties p, String k, int defVal) {
		try {
			// A missing key makes get return null, and the resulting exception yields defVal.
			return Integer.parseInt(p.get(k).toString());
		} catch (Exception ex) {
			return defVal;
		}
	}

	/**
	 * Reads two hex digits per byte into a fixed-length array; short or invalid input leaves the
	 * remaining bytes 0, e.g. "0aff" gives 0x0A, 0xFF and then zeros.
	 */
	public static byte[] ticketToBytes(String s) {
		byte[] arr = new byte[SPUserInfo.TICKET_LEN];
		for (int i = 0; i < arr.length; ++i) {
			try {
				String dt = s.substring(i * 2, i * 2 + 2);
				arr[i] = (byte) (Integer.parseInt(dt, 16) & 0x000000FF);
			} catch (Exception ex) {}
		}
		return arr;
	}
	
	/**
	 * Hashes the bytes in the platform default charset and returns 32 lowercase hex characters;
	 * null or empty input gives "".
	 */
	public static String md5(String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			return byte2Hex(md.digest()).toLowerCase(Locale.ENGLISH);
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static String md5(byte[] dat) {
		if (null == dat || dat.length <= 0) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(dat);
			return byte2Hex(md.digest()).toLowerCase(Locale.ENGLISH);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits with the splitter between them, e.g. {0x0A,
	 * (byte)0xFF} with ":" gives "0a:ff".
	 */
	public static String byte2Hex(byte[] b, String splitter) {
		StringBuilder sb = new StringBuilder();
		splitter = TextUtils.isEmpty(splitter) ? "" : splitter;
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			if (n > 0) {
				sb.append(splitter);
			}
			// Masking with 0xFF stops sign extension, which would turn -1 into "ffffffff".
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				sb.append("0");
			}
			sb.append(stmp);
		}
		return sb.toString();
	}
	
	public static String byte2Hex(byte[] b) {
		return byte2Hex(b, "");
	}
	
	/**
	 * Uses form encoding, so a space becomes '+'; on failure the input is returned unchanged.
	 */
	public static String urlEncode(String v) {
		try {
			return URLEncoder.encode(v, "UTF-8");
		} catch (Exception ex) {
			return v;
		}
	}
	
	/**
	 * Splits on backslashes; a piece starting with 'x' gives the byte from its next two hex digits
	 * plus the rest of the piece as text, so "a\x41b" becomes "aAb". Other pieces get their
	 * backslash back; an empty piece throws at charAt and is dropped.
	 */
	public static String decodeHexMixed(String v) {
		if (v.indexOf("\\x") != -1) { // hex mixed
			final byte tsplitter = "\\".getBytes()[0];
			String[] arr = v.split("\\\\");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < arr.length; ++i) {
				try {
					if (arr[i].charAt(0) == 'x') {
						// Capping at three characters lets a short escape such as "x4" decode as
						// "0x4".
						String dat = "0" + arr[i].substring(0, Math.min(3, arr[i].length()));
						Integer code = Integer.decode(dat);
						baos.write(code.byteValue());
						if (arr[i].length() > 3) {
							baos.write(arr[i].substring(3).getBytes());
						}

					} else {
						if (i > 0) {
							baos.write(tsplitter);
						}
						baos.write(arr[i].getBytes());
					}
				} catch (Exception ex) {}
			}
			v = new String(baos.toByteArray());
		}
		return v;
	}

	public static String ellipsize(String str, int size) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		// Keeps size-3 characters plus "...", so the result is exactly size long: "abcdef" at 5
		// gives "ab...".
		return str.length() <= size ? str : (str.substring(0, size - 3) + "...");
	}
	
	/**
	 * Returns true only when the data has a non-ASCII byte and every lead byte is followed by the
	 * right number of 10xxxxxx continuation bytes; pure ASCII returns false.
	 */
	public static boolean isUTF8(byte[] data) {
		if (null == data || data.length < 1) {
			return false;
		}
		boolean isAscii = true;
		for (int i = 0; i < data.length && isAscii; ++i) {
			isAscii = (data[i] & 0x80) == 0;
		}
		if (isAscii) {
			return false;
		}
		int endbytes = 0;
		for (int i = 0; i < data.length; ++i) {
			if ((data[i] & 0x80) == 0) { // ascii
				endbytes = 1;

			} else if ((data[i] & 0xE0) == 0xC0) { // first 110
				endbytes = 2;

			} else if ((data[i] & 0xF0) == 0xE0) { // first 1110
				endbytes = 3;

			} else if ((data[i] & 0xF8) == 0xF0) { // first 11110
				endbytes = 4;

			} else if ((data[i] & 0xFC) == 0xF8) { // first 111110
				endbytes = 5;

			} else if ((data[i] & 0xFE) == 0xFC) { // first 1111110
				endbytes = 6;

			} else {
				return false;
			}
			// The lead byte counts as one, so this reads endbytes-1 continuations; a sequence cut
			// off at the end returns false.
			while (--endbytes > 0) {
				if (++i >= data.length) {
					return false;
				}
				if ((data[i] & 0xC0) != 0x80) { // not 10xx xxxx
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Removes every occurrence of the BOM anywhere in the data, not only at the start; a null bom
	 * means the UTF-8 BOM.
	 */
	public static byte[] removeBOM(byte[] data, byte[] bom) {
		if (null == bom) {
			bom = BOM_UTF8;
		}
		ByteBuffer bb = ByteBuffer.allocate(data.length);
		for (int i = 0; i < data.length; ++i) {
			if (i <= data.length - bom.length && arrayEquals(data, i, bom, 0, bom.length)) {
				// Skips the rest of the match; the loop's ++i steps past its last byte.
				i += bom.length - 1;
			} else {
				bb.put(data[i]);
			}
		}
		// Copies out only the bytes actually written, so the result shrinks by the bytes removed.
		byte[] newData = new byte[bb.position()];
		bb.rewind();
		bb.get(newData);
		return newData;
	}
	
	/**
	 * Does no bounds checks; callers must keep both ranges inside their arrays, as removeBOM does
	 * before calling.
	 */
	public static boolean arrayEquals(byte[] a1, int off1, byte[] a2, int off2, int count) {
		for (int i = 0; i < count; ++i) {
			if (a1[off1 + i] != a2[off2 + i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Puts the delimiter only between elements; no elements gives "".
	 */
	public static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (CharSequence element : elements) {
			if (first) {
				first = false;
			} else {
				sb.append(delimiter);
			}
			sb.append(element);
		}
		return sb.toString();
	}
	
	public static String formatMills(long mills, boolean dateonly) {
		Date tm = new Date(mills);
		return dateonly ? FMT_DATE.format(tm) : FMT_DATETIME.format(tm);
	}
	
	public static String rdpEncryptPassword(String passwd) {
		return "";
	}
	
	/**
	 * SHA256加密
	 * @param plain 明文
	 * @return 密码的密文
	 */
	public static String sha256Encrypt(String plain){
		byte[] ptxt = plain.getBytes();     //字符数组
		try{
		    MessageDigest md = MessageDigest.getInstance("SHA-256");
		    md.update(ptxt);                          //利用机器加密模块加密
		    byte[] stxt = md.digest();                //加密后得到密文
		    return byte2Hex(stxt);                    //十六进制转化
		}catch (NoSuchAlgorithmException e){
		}
		return "";
	} 
	
	/**
	 * 手势加密
	 * @param plain 明文
	 * @return 密码的密文
	 */
	public static String gestureEncrypt(String plain){
		// Takes the first 29 characters of the 64-character SHA-256 hex and returns their
		// 32-character MD5; gives "" if the digest failed.
		String sha256Pass = sha256Encrypt(plain);
		if (sha256Pass.length() == 64) {
			return md5(sha256Pass.substring(0, 29));
		}
		return ""; 
	}

}
