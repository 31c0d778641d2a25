/*
 * Wraps android.util.Log and writes every message at debug level under one tag. Info messages are
 * dropped unless ENABLE_INFO_LOGS is set, and that flag also prefixes each message with a
 * timestamp.
 */
package com.talleria.autocon.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SuviLogger
{
	public static String LOG_TAG = "AutoCon";
	
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	public static boolean ENABLE_INFO_LOGS = false;	// make it true for extra logs
	
	public static void d(String text) {
		String s = formatLogtext(text);
		Log.d(LOG_TAG, s);
	}
	
	public static void i(String text)
	{
		if ( ENABLE_INFO_LOGS ) SuviLogger.d ( text );
	}

	public static void d(String text, Exception e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		printWriter.flush();
		String s = formatLogtext(text) + "\n" + e + "\n" + writer.toString();
		Log.d(LOG_TAG, s);
		e.printStackTrace();
	}
	
	/**
	 * Synchronized because the one shared SimpleDateFormat is not thread-safe.
	 */
	private static synchronized String formatLogtext(String text) {
		return ENABLE_INFO_LOGS ? "[" + dateFormat.format(new Date()) + "] " + text : text;
	}
}
