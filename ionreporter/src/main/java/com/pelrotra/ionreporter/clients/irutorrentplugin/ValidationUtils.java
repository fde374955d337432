package com.pelrotra.ionreporter.clients.irutorrentplugin;

/**
 *This class is for validation utilities, like null checks
 */

public class ValidationUtils {

	
	public static boolean isNullOrEmptyString( String str )
	{
		// Whitespace-only strings also count as empty.
		return str == null || str.trim().length() == 0;
		
	}
}
