/*
 * Holds one HTTP result: status code, header-derived fields and the live connection whose body
 * callers still read.
 */
package com.garvira.comm.net;

import java.net.HttpURLConnection;

public class SPHttpResponse {

	public int code;
	public String url;
	public String charset;
	public long contentLength;
	public long lastModified;
	public String filename;
	public HttpURLConnection conn;

	public SPHttpResponse() {
		code = 0;
		url = "";
		charset = "";
		contentLength = 0;
		lastModified = 0;
		filename = null;
		conn = null;
	}

	public boolean isOK() {
		return code == HttpURLConnection.HTTP_OK;
	}

	public void close() {
		if (null != conn) {
			conn.disconnect();
		}
	}

	/**
	 * False for 304, or when both timestamps are nonzero and equal; a zero on either side counts
	 * as modified.
	 */
	public boolean isModified(long cacheTime) {
		return this.code != HttpURLConnection.HTTP_NOT_MODIFIED
				&& (lastModified == 0 || cacheTime == 0 || lastModified != cacheTime);
	}
}
