package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class RESTClient
{
	private static HttpParams createParams()
	{
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, false);
		HttpConnectionParams.setConnectionTimeout(params, FunNetworks.getDevelFile().exists() ? 60000 : 10000);
		HttpConnectionParams.setSoTimeout(params, FunNetworks.getDevelFile().exists() ? 60000 : 10000);
		return params;
	}
	
	public static HttpResponse head(String url) throws Exception
	{
		String userAgent = FunNetworks.getUserAgent() + " gzip";
		
		HttpClient client = new DefaultHttpClient(createParams());
		HttpHead request = new HttpHead(url);
		request.setHeader("User-Agent", userAgent);
		request.setHeader("Accept-Encoding", "gzip");

		HttpResponse response = client.execute(request);
		return response;
	}
	
	/**
	 * Executes GET request.
	 */
	public static HttpResponse get(String url) throws Exception
	{
		return sendRequestWithLog(url, null, false, FunNetworks.getUserAgent(), new StringBuilder());
	}
	
	/**
	 * Executes POST/PUT request (GET if data is null).
	 * @return HTTP response
	 */
	public static HttpResponse sendRequest(String url, String data, boolean usePut, String userAgent) throws Exception
	{
		return sendRequestWithLog(url, data, usePut, userAgent, new StringBuilder());
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return HTTP response
	 */
	private static HttpResponse sendRequestWithLog(String url, String data, boolean usePut, String userAgent, StringBuilder requestLog) throws Exception
	{
		return executeRequest(url, data, usePut, userAgent, requestLog, null);
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return HTTP response
	 */
	public static HttpResponse executeRequest(String url, String data, boolean usePut, String userAgent, StringBuilder requestLog, Map<String, String> headers) throws Exception
	{
		HttpResponse response;
		HttpClient client = new DefaultHttpClient(createParams());
		HttpUriRequest request;
		if (data == null)
		{
			request = new HttpGet(url);
		}
		else
		{
			StringEntity postEntity = new StringEntity(data, "UTF-8");
			
			if (!usePut)
			{
				request = new HttpPost(url);
				((HttpPost) request).setEntity(postEntity);
			}
			else
			{
				request = new HttpPut(url);
				((HttpPut) request).setEntity(postEntity);
			}
			
			if (url.contains(""))
			{
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
		}
		
		request.setHeader("User-Agent", userAgent + " gzip");
		request.setHeader("Accept-Encoding", "gzip");
		
		if (headers != null)
		{
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		
		try
		{
			response = client.execute(request);
			
			StatusLine statusLine = response.getStatusLine();
			if (requestLog.length() != 0)
			{
				requestLog.append(';');
			}
			requestLog.append(statusLine.toString());
		}
		catch (Exception e)
		{
			if (requestLog.length() != 0)
			{
				requestLog.append(';');
			}
			requestLog.append("" + e);
			throw e;
		}
		return response;
	}
	
	public static String postText(String url, String data) throws Exception
	{
		String ret = requestText(url, data, false, FunNetworks.getUserAgent());
		return ret;
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return Response body as text
	 */
	public static String requestText(String url, String data, boolean usePut, String userAgent) throws Exception
	{
		String ret = readText(url, data, usePut, userAgent, new StringBuilder(), false, null);
		return ret;
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return Response body as text, null if the response has no entity
	 */
	public static String readText(String url, String data, boolean usePut, String userAgent, StringBuilder requestLog, boolean isZip, Map<String, String> headers) throws Exception
	{
		HttpResponse response;
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
		try
		{
			byte[] buf = new byte[4096];
			
			response = executeRequest(url, data, usePut, userAgent, requestLog, headers);
			
			if (response.getEntity() != null)
			{
				InputStream inputStream = response.getEntity().getContent();
				
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				{
					inputStream = new GZIPInputStream(inputStream);
				}
				inputStream = new BufferedInputStream(inputStream, buf.length);
				if (isZip)
				{
					ZipInputStream zipInputStream = new ZipInputStream(inputStream);
					try
					{
						while ((zipInputStream.getNextEntry()) != null)
						{
							int bytesRead = 0;
							while ((bytesRead = zipInputStream.read(buf)) != -1)
							{
								byteArrayOutputStream.write(buf, 0, bytesRead);
							}
						}
					}
					finally
					{
						zipInputStream.close();
					}
				}
				else
				{
					try
					{
						int bytesRead = 0;
						while ((bytesRead = inputStream.read(buf)) != -1)
						{
							byteArrayOutputStream.write(buf, 0, bytesRead);
						}
					}
					finally
					{
						inputStream.close();
					}
				}
			}
			else
			{
				return null;
			}
		}
		finally
		{
			byteArrayOutputStream.close();
		}
		
		String ret = byteArrayOutputStream.toString("UTF-8");
		
		return ret;
	}
	
	public static JSONObject getJson(String url, String data, boolean usePut, String userAgent) throws Exception
	{
		JSONObject ret = requestJson(url, data, usePut, userAgent, new StringBuilder(), false);
		return ret;
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return JSON response
	 */
	public static JSONObject requestJson(String url, String data, boolean usePut, String userAgent, StringBuilder requestLog, boolean isZip) throws Exception
	{
		JSONObject ret = requestJsonWithHeaders(url, data, usePut, userAgent, requestLog, isZip, null);
		return ret;
	}
	
	/**
	 * Executes GET/POST/PUT request with logging.
	 * @return JSON response
	 */
	public static JSONObject requestJsonWithHeaders(String url, String data, boolean usePut, String userAgent, StringBuilder requestLog, boolean isZip, Map<String, String> headers) throws Exception
	{
		String requestText = readText(url, data, usePut, userAgent, requestLog, isZip, headers);
		JSONObject ret = new JSONObject(requestText);
		return ret;
	}

	private static String[] toStringArray(JSONArray array, boolean addUnique)
	{
		String[] values;
		int length = array.length();
		
		if (!addUnique)
		{
			values = new String[length];
			for (int i = 0; i < values.length; i++)
			{
				try
				{
					values[i] = array.getString(i);
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
		else
		{
			List<String> tmp = new ArrayList<String>();
			for (int i = 0; i < length; i++)
			{
				try
				{
					if (tmp.contains(array.getString(i)) == false)
					{
						tmp.add(array.getString(i));
					}
				}
				catch (Exception e)
				{
					break;
				}
			}
			values = new String[tmp.size()];
			for (int i = 0; i < tmp.size(); i++)
			{
				values[i] = tmp.get(i);
			}
		}
		
		return values;
	}
	
	public static String[] getStringArray(JSONObject json, String key, boolean addUnique)
	{
		String[] values;
		try
		{
			values = toStringArray(json.getJSONArray(key), addUnique);
		}
		catch (Exception e)
		{
			try
			{
				values = new String[] { json.getString(key) };
			}
			catch (Exception e2)
			{
				values = new String[] {};
			}
		}
		
		return values;
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key)
	{
		JSONArray ret;
		
		try
		{
			ret = json.getJSONArray(key);
		}
		catch (Exception e)
		{
			try
			{
				ret = new JSONArray().put(json.getJSONObject(key));
			}
			catch (Exception e2)
			{
				try
				{
					ret = new JSONArray().put(json.getString(key));
				}
				catch (Exception e3)
				{
					ret = new JSONArray();
				}
			}
		}

		return ret;
	}
	
	public static JSONObject findJSONObject(JSONArray array, String key, String value)
	{
		int length = array.length();
		for (int i = 0; i < length; i++)
		{
			try
			{
				if (array.getJSONObject(i).getString(key).equals(value))
				{
					return array.getJSONObject(i);
				}
			}
			catch (Exception e)
			{
				return null;
			}
		}
		
		return null;
	}

}
