/*
 * Loads a classpath messages properties file once at class initialization and hands out that
 * shared object, and converts between byte counts and size strings in Bytes, KB, MB or GB using
 * powers of 1024. convertBytes divides and rounds through the private helpers, while convertSize
 * parses such strings back to a byte count.
 */
package com.pelrotra.ionreporter.common;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

	private static Logger logger = LoggerFactory.getLogger(Util.class);
	/**
	 * Shared by every caller of getMessageProperties; it stays empty if the resource is missing or
	 * fails to load, because the failure is only printed and class initialization still succeeds.
	 */
	private static Properties properties = new Properties();

	static {
		InputStream input = null;
		try {
			input = Util.class.getClassLoader().getResourceAsStream("iru_messages.properties");
			// a missing resource yields a null stream
			if (input == null) {
				throw new IOException("iru_messages.properties");
			}
			properties.load(input);
		} catch (IOException ex) {
			System.out.println("### The messages properties file notfound");
		} finally {
			IOUtils.closeQuietly(input);
		}
	}


	public static Properties getMessageProperties() {
		return properties;
	}

	/**
	 * Picks the unit by 1024-based thresholds, e.g. 1536.0 falls in [1024, 1048576), becomes 1.5
	 * and yields "1.5 KB"; below 1024 the raw double is joined with no space, e.g. "512.0Bytes".
	 * Null, negative or NaN input matches no branch and returns null.
	 */
	public static String convertBytes(Double ib) {

		String output =null;
		if(null != ib){
			do {
				if(ib >= 0.0 && ib < Math.pow(2, 10)){
					output = ib+"Bytes";
					break;
				}else if(ib >= Math.pow(2, 10) && ib < Math.pow(2, 20)) {
					output = formatDoubleValue(convertBytesToUnit(ib, 1024))+" KB";
					break;
				}else if(ib >= Math.pow(2, 20) && ib < Math.pow(2, 30)){
					output = formatDoubleValue(convertBytesToUnit(ib, 1048576))+" MB";
					break;
				}else if(ib >= Math.pow(2, 30)){
					output = formatDoubleValue(convertBytesToUnit(ib, 1073741824))+" GB";
					break;
				}
				break;
			}while(true);
		}
		return output;
	}


	/**
	 * Reads the number before the first unit token found, checking Bytes, KB, MB, GB in that
	 * order, and scales by 1024 per step, e.g. "1.5 KB" splits to "1.5 " and gives 1536.0. Text
	 * with no unit gives 0, and a number that fails to parse is logged and also gives 0.
	 */
	public static double convertSize(String b) {

		double result = 0d;
		try {
			if(b!=null && !b.isEmpty()) {
				do {
					if(b.contains("Bytes")){
						result =  Double.parseDouble(b.split("Bytes")[0]);
						break;
					}else if(b.contains("KB")){
						result =  Double.parseDouble(b.split("KB")[0])*Math.pow(2, 10);
						break;
					}else if(b.contains("MB")){
						result =  Double.parseDouble(b.split("MB")[0])*Math.pow(2, 10)*Math.pow(2, 10);
						break;
					}else if(b.contains("GB")){
						result =  Double.parseDouble(b.split("GB")[0])*Math.pow(2, 10)*Math.pow(2, 10)*Math.pow(2, 10);
						break;
					}
					result = 0f;
					break;
				}while(true);
			}
		} catch(Exception e) {
			logger.error("Exception "+ e + " due to bad data conversion to Byte size");
		}
		return result;
	}

	/**
	 * Rounds to at most two decimals, e.g. 1.23456 becomes 1.23; the output always uses a dot
	 * as the decimal separator, as Double.valueOf expects.
	 */
	private static double formatDoubleValue(final double d) {

		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

		return (Double.valueOf(twoDForm.format(d)));
	}

	private static double convertBytesToUnit(final Double bytes, final int unitSize) {

		return bytes/unitSize;
	}	

}
