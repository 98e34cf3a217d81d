/*
 * Fetches a URL with a plain HTTP GET, returning either the raw response stream or the whole body
 * as text. Both methods log any exception and return a fallback value instead of throwing.
 */
package com.syrator.jianxianlu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyHttpClient 
{
	public  InputStream getBinaryData(String url)
	{
		// Stays null if the request or entity access throws, so callers must check for null before
		// reading.
		InputStream in = null;
		try 
		{
			HttpGet get = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(get);
			HttpEntity entity = response.getEntity();
			in = entity.getContent();
		} 
		catch (Exception e) 
		{
			Log.d("MyHttpClient", e.toString());
		}
		// The caller owns the returned stream and is responsible for closing it, since this method
		// does not.
		return in;
	}
	
	public  String getPageString(String url)
	{
		// Callers get this empty string back when anything in the try block fails.
		String str  = "";
		BufferedReader reader = null;
		try 
		{
			HttpGet get = new HttpGet(url);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(get);
			HttpEntity entity = response.getEntity();
			reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuffer buffer = new StringBuffer("");
			String line = "";
			// Each line gets the platform separator appended because readLine strips terminators,
			// so the text always ends with a separator. For example, the body "a\nb" becomes
			// "a"+sep+"b"+sep.
			String lineEtr = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
			{
				buffer.append(line+lineEtr);
			}
			reader.close();
			str = buffer.toString();
			
		} 
		catch (Exception e) 
		{
			Log.d("MyHttpClient", e.toString());
		}
		finally
		{
			if(reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) 
				{
					Log.d("MyHttpClient", e.toString());
				}
			}

		}
		return str;
	}
}
