/*
 * Holds shared string constants and two enums that map Java names to the text values other code
 * uses, such as the file-name pattern and the date pattern read by IRUValidationUtils.
 */
package com.pelrotra.ionreporter.common;

/**
 * This class has all the common enums.
 * 
 */
public abstract class Constants {

	public static final String COMPLETED = "Completed";
	public static final String SUCCESSFUL = "Successful";
	public static final String FAILED = "Failed";
	public static final String PENDING = "Pending";
	public static final String VALID = "Valid";
	public static final String INVALID = "Invalid";
	public static final String UPLOADING = "Uploading";
	public static final String IGNORED = "Ignored";
	public static final String AWSREGION = "us-east-1";
	public static final String CHINAREGION = "CN_NORTH_1";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Matches a bare file name made only of ASCII letters, digits, underscore, dash, dot and
	 * space; the * quantifier also lets an empty string match.
	 */
	public static final String FILE_NAME_REGEX = "^[A-Za-z0-9_\\-\\. ]*$";
	public static final String GENEXUS = "Genexus";
	public static final String ORGNAME = "orgName"; 
	public static final String CRAM_TO_BAM_LEGACY_VERSIONS_LIST = "cramToBamLegacyVersionsList";
	public static final String CRAM = ".cram";
	public static final String DISEASE_CATEGORY = "DiseaseCategory";

	/**
	 * Each constant carries the parameter name returned by getValue, which can differ from the
	 * constant name, e.g. FILE_TYPE gives "type" and MD5SUM gives "md5Checksum".
	 */
	public enum PreSignedURLParameters {
		NUM_OF_PARTS("numOfParts"),
		FILE_NAME("fileName"),
		FILE_TYPE("type"),
		START_CHUNK_NO("startChunkNo"),
		TOTAL_PARTS("totalParts"),
		MD5SUM("md5Checksum"),
		PRESIGNED_DTO("presignedURLDto"),
		FILE_PATH("filepath"),
		UPLOAD_ID("uploadId"),
		TAGS("tags");		
		private final String value;

		private PreSignedURLParameters(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Values have no leading dot, unlike the CRAM string constant ".cram".
	 */
	public enum SupportedFileExt {
		CRAM("cram"), 
		BAM("bam");

		private final String value;

		private SupportedFileExt(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	}
	
}
