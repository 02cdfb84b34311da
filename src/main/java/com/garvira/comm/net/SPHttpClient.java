package com.garvira.comm.net;

import android.annotation.SuppressLint;
import android.os.Build;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public 
class SPHttpClient 
{
	/**
	 * Shared across threads: synchronizedMap locks single calls, and buildCookie holds the map's
	 * own lock while iterating, as synchronizedMap requires.
	 */
	private static Map<String, String> cookies = Collections.synchronizedMap (new HashMap<String, String>());
	
	/**
	 * Both values are in milliseconds and are applied to every connection in pretreatmentConn.
	 */
	public final static int TIMEOUT_CONN = 8000;
	public final static int TIMEOUT_READ = 8000;

	
	public static
	class SPX509TrustManager implements X509TrustManager
	{
		@Override
		public 
		void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public 
		void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public 
		X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
	}

	
	public static 
	class SPHostnameVerifier implements HostnameVerifier
	{
		@Override
		public boolean verify(String urlHostName, SSLSession session)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
		}
	}

	
	/**
	 * Returns hr with the connection still open; the caller checks isOK and disconnects hr.conn.
	 * Any exception is swallowed, and hr comes back with only the fields set so far.
	 */
	public static 
	SPHttpResponse download (String url, long lastModified, long range_start, long range_end) 
	{
		SPHttpResponse hr = new SPHttpResponse();
		hr.url = url;
		
		try 
		{
			pretreatmentConn (hr, url);
			
			// 断点值请求
			if (range_start > 0)
			{
				hr.conn.setRequestProperty("Range", "bytes=" + range_start + "-" + range_end);
			}
			
			// 条件请求
			if (lastModified > 0)
			{
				hr.conn.setIfModifiedSince (lastModified);
			}
						
			hr.conn.connect();
			return parseResponseHeader (hr, hr.conn);
		} 
		catch (Exception e) 
		{
		}
		
		return hr;
	}
	
	
	/**
	 * Only the response headers are parsed, and they are then discarded; failures are printed, not
	 * reported to the caller.
	 */
	public static 
	void post (String url, String data) 
	{
		SPHttpResponse hr = new SPHttpResponse();
		hr.url = url;
				
		try 
		{
			pretreatmentConn (hr, url);
			
			// POST请求方式
			hr.conn.setRequestMethod ("POST");
			hr.conn.setDoOutput (true);			
			hr.conn.connect();		
			
			// POST参数			
			hr.conn.getOutputStream().write (data.getBytes());
			hr.conn.getOutputStream().flush();
			hr.conn.getOutputStream().close();
			
			// POST响应
			parseResponseHeader (hr, hr.conn);			
			hr.conn.disconnect();
		} 
		catch (Exception ex) 
		{			
			ex.printStackTrace();
			if (null != hr.conn) hr.conn.disconnect();
		}
	}
	
	
	public static 
	String getPage (String url)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		SPHttpResponse hr = download (url, 0, 0, 0);		
		if (hr.isOK()) 
		{
			try 
			{			
				long recv = 0;
				byte[] buffer = new byte[100 * 1024];
				InputStream input = hr.conn.getInputStream();
				
				// Stops once contentLength bytes arrive or at end of stream; a length below 1, as
				// when the server sends none, reads to the end. For example, 250000 bytes with
				// this 102400-byte buffer take at least three reads.
				while (recv < hr.contentLength || hr.contentLength < 1) 
				{			
					int cur = input.read(buffer);			
					if (cur <= 0) break;	
					recv += cur;
					baos.write (buffer, 0, cur);
				}
				
				hr.conn.getInputStream().close();
				
			} catch (Exception e) {
				// A read that fails midway returns no page rather than a part of it.
				baos.reset();
			}
		}
		// Released on every path: a status other than OK and a failed read included.
		if (null != hr.conn) hr.conn.disconnect();
		
		// Decodes with the platform default charset; hr.charset is not consulted.
		return baos.toString();
	}
	

	@SuppressLint("TrulyRandom")
	private static 
	void pretreatmentConn (SPHttpResponse hr, String url) throws Exception
	{
		int proxy_port = SPLibBridge.getProxyPort();
		
		// 不使用隧道进行环回代理
		if (   !SPOEM.oemName().equals(SPOEM.OEM_MAIN_CNTLS)
			&& !SPOEM.isOEM_MPolicyZJ()
			&& !SPLibBridge.isNetHooking()
			&& url.indexOf ("127.0.0.1") <= 0
			)
		{
			SocketAddress sa = new InetSocketAddress("127.0.0.1", proxy_port);
			Proxy proxy = new Proxy (Proxy.Type.HTTP, sa);		
			hr.conn=(HttpURLConnection)new URL(url).openConnection(proxy);
		}
		else
		{
			// 改为vpn协议栈代理
			if (   SPOEM.isOEM_MPolicyZJ()
				|| SPOEM.oemName().equals(SPOEM.OEM_MAIN_CNTLS)
				)
			{
				StringBuilder sb = new StringBuilder ();
				// The target URL travels inside the path: the JSON {"url": ...} is turned into
				// bytes, passed through SPStringUtil.byte2Hex and appended after /_proxy/;
				// getProxyUrl builds the same form.
				sb.append ("http://127.0.0.1:").append (proxy_port).append ("/_proxy/");
				JSONObject json = new JSONObject();
				SPJSONUtil.put (json, "url", url);
				sb.append (SPStringUtil.byte2Hex(json.toString().getBytes()));
				url = sb.toString ();
			}
				
			hr.conn=(HttpURLConnection)new URL(url).openConnection ();
		}
		
		hr.conn.setConnectTimeout (TIMEOUT_CONN);
		hr.conn.setReadTimeout (TIMEOUT_READ);
		hr.conn.setRequestProperty ("Connection", "Keep-Alive");
		
		// HTTPS
		if (url.startsWith("https")) 
		{
			HttpsURLConnection sconn = (HttpsURLConnection) hr.conn;			
			String protocol = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ? "TLS" : "SSL";
			SSLContext sc = SSLContext.getInstance(protocol);
			// Null key and trust managers make SSLContext use the platform's default ones.
			sc.init(null, null, new SecureRandom());
			sconn.setSSLSocketFactory(sc.getSocketFactory());
			sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}				
	}
	
	
	private static 
	void buildCookie (HttpURLConnection conn)
	{
		if (null != conn)
		{
            StringBuilder sb = new StringBuilder ();
            synchronized (cookies)
            {
                Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, String> entry = it.next();
                    sb.append (entry.getKey());
                    if (entry.getValue().length() > 0)
                    {
                        sb.append ("=").append(entry.getValue());
                    }
                    sb.append ("; ");
                }
            }

            // trim drops only the final space: entries a="1" and b="" give "a=1; b;", and an empty
            // map adds no header.
            String cookie = sb.toString().trim();
            if (cookie.length() > 0)
            {
                conn.setRequestProperty ("Cookie", cookie);
            }
		}
	}
	
	
	private static 
	SPHttpResponse parseResponseHeader (SPHttpResponse hr, HttpURLConnection conn) 
	{
		if (null == hr) hr = new SPHttpResponse();
		hr.conn = conn;
		
		try 
		{
			// A failed status read is logged and hr.code keeps its earlier value; the header reads
			// below still run.
			hr.code = conn.getResponseCode();
		} 
		catch (Exception ex)
		{
			PLog.i (ex);
		}
		
    	// 最后修改日期			
		hr.lastModified = conn.getLastModified();
    	
		// 内容总长度
		hr.contentLength = conn.getContentLength();
		
		// 内容字符集编码
		String type = conn.getContentType();
		if (null != type && type.toLowerCase(Locale.ENGLISH).indexOf("utf-8") >= 0) 
		{
			hr.charset = "UTF-8";
		}
		
		//　解析文件名称
		int idx = 1;
		String key, value;
		while (true) 
		{
			key = conn.getHeaderFieldKey (idx);
			if (null == key) 
			{
				break;
			}
			
			value = conn.getHeaderField (idx);
			if (key.equalsIgnoreCase("Content-Disposition")) 
			{
				// A later Content-Disposition header can overwrite a name set by an earlier one.
				parseFilename (hr, value);
			}
			
			idx ++;
		}

		return hr;
	}
	
	
	private static 
	void parseFilename (SPHttpResponse hr, String value)
	{
		System.out.println ("SPHttpClient parseFilename " + value);
		
		String[] values = value.split (";");	
		for (String v : values) 
		{
			v = v.trim();
			
			if (v.startsWith ("filename=")) 
			{
				// filename=产品介绍.htm						
				v = v.substring (9);
				
				// The value must be longer than 3 characters, quotes included: "a.doc" in quotes
				// passes, while a.b leaves hr.filename unchanged.
				if (v.length() > 3) 
				{
					hr.filename = v.replaceAll ("\"", "");
					try 
					{
						// 自适应系统的默认字符集编码
						byte[] bytes = hr.filename.getBytes ("ISO-8859-1");
						hr.filename = new String (bytes, SPStringUtil.isUTF8(bytes) ? "UTF-8" : "GBK");
						
						//　添加对?file=产品介绍.doc之类链接的解析
						if (null != hr.url && hr.filename.indexOf("?") >= 0)
						{
							URL url = new URL (hr.url);
							String[] pairs = url.getQuery ().split ("&"); 
							for (int  i = pairs.length - 1; i >= 0; i--)
							{
								try 
								{
									int idx = pairs[i].indexOf ("=");									
									if (idx >= 0) 
									{
										String qv = URLDecoder.decode (pairs[i].substring(idx + 1), "GBK");
										if (qv.indexOf(".") > 0)
										{
											hr.filename = qv;
											break;
										}
									}
								} 
								catch (Exception e)
								{	
								}
							}
						}
					} 
					catch (Exception ex) 
					{
						PLog.v (ex);
					}
				}
				
				break;
			} 
			else 
			if (v.startsWith ("filename*=")) 
			{
				// Content-Disposition: attachment;filename*=UTF-8''%e9%a1%b9%e7%9b%ae%e6%8f%8f%e8%bf%b0.doc
				int idx = v.indexOf ("''", 10);
				hr.filename = v.substring (idx + 2);
				
				try 
				{
					hr.filename = URLDecoder.decode (hr.filename, "UTF-8");
				} 
				catch (Exception e) 
				{					
				}
				
				break;
			}
		}
	}

	
	/**
	 * Builds the /_proxy/ form that pretreatmentConn uses, without checking the OEM name or the
	 * hooking state.
	 */
	public static
	String getProxyUrl (String url)
	{
		int proxy_port = SPLibBridge.getProxyPort();
		StringBuilder sb = new StringBuilder ();
		sb.append ("http://127.0.0.1:").append (proxy_port).append ("/_proxy/");
		JSONObject json = new JSONObject();
		SPJSONUtil.put (json, "url", url);
		sb.append (SPStringUtil.byte2Hex(json.toString().getBytes()));
		return sb.toString ();
	}
}
