/*
 * Validates user-supplied sample metadata: file names against the allowed character pattern, and
 * sample collection and receipt dates in yyyy-MM-dd form, appending valid dates as key=value lines
 * to a caller's StringBuffer. validateDates parses through getValidDateValue, which uses
 * isNullOrEmpty to skip blanks, and writes through writeMetaDataKey; failures are reported by
 * throwing Exception with a user-facing message.
 */
package com.pelrotra.ionreporter.util;

import static com.pelrotra.ionreporter.common.Constants.DATE_FORMAT;
import static com.pelrotra.ionreporter.common.Constants.FILE_NAME_REGEX;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRUValidationUtils {
	private final static Logger logger = LoggerFactory.getLogger(IRUValidationUtils.class);	

	/**
	 * Null and strings that are blank after trimming count as empty; any other non-null object,
	 * such as a Date, counts as present.
	 */
	public static boolean isNullOrEmpty(Object obj) {
		if(obj != null) {
			if (obj instanceof String) {
				String str = (String) obj;
				return str.trim().isEmpty();
			}
			return false;
		}else {
			return true;
		}  
	}

	public static Date getValidDateValue(String value) {
		Date parsedDate = null;
		if (!isNullOrEmpty(value)) {
			// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
			// non-lenient parsing rejects out-of-range fields such as month 13.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			dateFormat.setLenient(false);
			try {
				parsedDate = dateFormat.parse(value);
				logger.info(parsedDate + " is valid date format");
			} catch (ParseException e) {
				logger.error(value + " is Invalid Date format");
				parsedDate = null;
			}
		}
		return parsedDate;
	}

	public static void validateDates(StringBuffer sb, String sampleCollectionDateValue,
			String sampleReceiptDateValue) throws Exception {
		Date sampleCollectionDate = null;
		Date sampleReceiptDate = null;
		// Check flag to validate below scenarios.
		boolean isInValidCollectionDate = true;
		boolean isInValidReceiptDate = true;

		if (!isNullOrEmpty(sampleCollectionDateValue)) {
			sampleCollectionDate = getValidDateValue(sampleCollectionDateValue);
			isInValidCollectionDate = isNullOrEmpty(sampleCollectionDate);
			if (isInValidCollectionDate) {
				throw new Exception(
						"ERROR: Invalid date format. Provide Sample Collection Date in 'YYYY-MM-DD' format.");
			}
		}

		if (!isNullOrEmpty(sampleReceiptDateValue)) {
			sampleReceiptDate = getValidDateValue(sampleReceiptDateValue);
			isInValidReceiptDate = isNullOrEmpty(sampleReceiptDate);
			if (isInValidReceiptDate) {
				throw new Exception(
						"ERROR: Invalid date format. Provide Sample Receipt Date in 'YYYY-MM-DD' format.");
			}
		}
		// Both date values are valid, receipt date must be later than the
		// collection date (or the same).
		if (!isInValidCollectionDate && !isInValidReceiptDate) {
			// before is strict, so equal dates pass; the original strings, not reformatted dates,
			// are written.
			if (sampleReceiptDate.before(sampleCollectionDate)) {
				throw new Exception(
						"ERROR: Sample Receipt Date must be later than or the same as the Sample Collection Date.");
			} else {
				writeMetaDataKey(sb, "sampleCollectionDate", sampleCollectionDateValue);
				writeMetaDataKey(sb, "sampleReceiptDate", sampleReceiptDateValue);
			}
		} else if (!isInValidCollectionDate) {
			writeMetaDataKey(sb, "sampleCollectionDate", sampleCollectionDateValue);
		} else if (!isInValidReceiptDate) {
			writeMetaDataKey(sb, "sampleReceiptDate", sampleReceiptDateValue);
		}
	}
	
	public static void validateFileName(String filePath) throws Exception {
		// Backslashes become slashes so both separator styles split alike; only the last segment
		// is checked, and since split drops trailing empty strings, "dir/" checks "dir". filePath
		// must be non-null.
		filePath = filePath.replace("\\", "/");
		String tempArray[] = filePath.split("/");
		String fileName = tempArray[tempArray.length - 1];
		if (!fileName.matches(FILE_NAME_REGEX)) {
			throw new Exception("File name contains unsupported characters. The following are the supported characters: (A-z0-9), dot (.), underscore (_), space ( ), and dash (-)");
		}		
	}

	private static void writeMetaDataKey(StringBuffer bf, String key, String value) throws IOException {
		if (!isNullOrEmpty(value)) {
			bf.append(key + "=" + value + "\n");
		}
	}
}
