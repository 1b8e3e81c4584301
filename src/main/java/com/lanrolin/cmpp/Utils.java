/*
 * Static helpers for padding strings, MD5 digests, local date and time stamps, and console logging
 * gated by debugEnabled.
 */
package com.lanrolin.cmpp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Utils {

	public static boolean debugEnabled = true;
	
	public String process(String input)
	{
		return null;
	}

	public static void log(String info)
	{
		if (debugEnabled)
		{
			System.out.println(info);		
		}
	}

	
	/**
	 * Format the string so it will be padded out to int size
	 *
	 * @param str  orig string str
	 * @param padChar  padding char
	 * @param size final size of string
	 *
	 * @return result the string padded
	 */
	public static String padLeft(String str, char padChar, int size) {
		char[] pad = null;
		int    diff = 0;
		int    len = str.length();

		if (len < size) {
			diff = size - len;
			pad = new char[diff];

			for (int i = 0; i < (size - len); i++) {
				pad[i] = padChar;
			}

			return new String(pad) + str;
		}
		else {
			return str;
		}
	}

	/**
	 * Treats null as "" and appends the padding on the right, for example ("ab", ' ', 4) gives "ab
	 * " and (null, '0', 3) gives "000"; a longer string is returned unchanged.
	 */
	public static String padLeftOrEmpty(String str, char padChar, int size) {
		char[] pad = null;
		int    diff = 0;
		
		if (str==null) str="";

		int    len = str.length();

		if (len < size) {
			diff = size - len;
			pad = new char[diff];

			for (int i = 0; i < (size - len); i++) {
				pad[i] = padChar;
			}

			return str + new String(pad);
		}
		else {
			return str;
		}
	}
	
	/**
	 * Digests length bytes starting at start and returns the 16-byte MD5, or null if the runtime
	 * has no MD5.
	 */
	public static byte[] md5(byte[] input,int start,int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input,start,length);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String arg[]) {
	
	}
	
	/**
	 * Get the localtime
	 *   return format yyyyMMdd
	 * @return
	 */
	public static String getDateStamp() {
		Calendar cale = Calendar.getInstance();
        StringBuffer timestamp = new StringBuffer();
		timestamp.append(cale.get(Calendar.YEAR));
		int month;
        if ((month = cale.get(Calendar.MONTH)+1) < 10)
            timestamp.append("0").append(month);
        else
            timestamp.append(month);
        int day;
        if ((day = cale.get(Calendar.DATE)) < 10)
            timestamp.append("0").append(day);
        else
            timestamp.append(day);
		return timestamp.toString();
	}

	/**
	 * Get the localtime
	 *   return format MMddHHmmss
	 * @return
	 */
	public static String getTimeStamp() {
		Calendar cale = Calendar.getInstance();
        StringBuffer timestamp = new StringBuffer();
		int month;
        if ((month = cale.get(Calendar.MONTH)+1) < 10)
            timestamp.append("0").append(month);
        else
            timestamp.append(month);
        int day;
        if ((day = cale.get(Calendar.DATE)) < 10)
            timestamp.append("0").append(day);
        else
            timestamp.append(day);
        int hour;
        if ((hour = cale.get(Calendar.HOUR_OF_DAY)) < 10)
		    timestamp.append("0").append(hour); // this is 24 hour a day
        else
    		timestamp.append(hour); // this is 24 hour a day
        int min;
        if ((min = cale.get(Calendar.MINUTE)) < 10)
		    timestamp.append("0").append(min);
        else
    		timestamp.append(min);
        int sec;
        if ((sec = cale.get(Calendar.SECOND)) < 10)
		    timestamp.append("0").append(sec);
        else
    		timestamp.append(sec);
		return timestamp.toString();
	}

	
}
