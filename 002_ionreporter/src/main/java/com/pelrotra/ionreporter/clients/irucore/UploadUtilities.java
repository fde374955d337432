/*
 * Static helpers that ask the WSStubConnections object about upload conditions and normalize user
 * input before an upload. getS3UploadRequirement and isS3Direct pass on the service's answers
 * about S3 uploading. eulaCheck parses the user-details JSON returned for an auth value and
 * decides whether the user may go on. availableStorageSpaceCheck compares a byte count against the
 * reported free space. translateRelationsAndRoles rewrites the Relation and RelationRole entries
 * of a caller's map in place into upper-case codes, and every method fetches the connection object
 * again on each call.
 */
package com.pelrotra.ionreporter.clients.irucore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class UploadUtilities {
    private static Logger logger = Logger.getLogger(UploadUtilities.class);
    private static String pluginDir = "";

    /**
     * Maps the service reply to a boolean: exactly "REQUIRED" gives true and exactly "NOTREQUIRED"
     * gives false. Any other string, including a differently cased one, is thrown as the message
     * of an unchecked RuntimeException, and a null reply fails at the equals call.
     */
    public static boolean getS3UploadRequirement () {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String requirement = wsconn.checkS3UploadRequirement ();
        if (requirement.equals ("REQUIRED")) {
            return true;
        }
        else if (requirement.equals ("NOTREQUIRED")) {
            return false;
        }
        else {
            throw new RuntimeException (requirement);
        }
    }

    /**
     * Returns the connection object's answer directly, with no translation or error handling.
     */
    public static boolean isS3Direct () {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        return (wsconn.isS3Direct ());        
    }

    /**
     * Returns false when the reply cannot be parsed, when it reports an error, or when the EULA is
     * marked not accepted, and true otherwise. Exceptions from the service call itself propagate
     * through the throws clause. The casts require status, error and eulaAccepted to arrive as
     * JSON strings.
     */
    public static boolean eulaCheck (String auth) throws Exception {
        boolean result = false;
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String jsonString = wsconn.getUserDetailsWithAuth (auth);
        ObjectMapper jsonMapper = new ObjectMapper();
        HashMap<String, Object> userDetailsJsonMap;
        try {
            // A parse failure is logged with the raw reply and reported as false rather than
            // thrown.
            userDetailsJsonMap = (HashMap) jsonMapper.readValue (jsonString, Map.class);
        }
        catch (Exception e) {
            logger.info ("ERROR  :  Unable to extract user details for user     " + jsonString);
            return false;
        }
        // This branch needs status to equal the string "false" and a non-null error. A missing or
        // null key skips straight to the EULA test, and an error starting with "404 " returns true
        // before any EULA test.
        if (userDetailsJsonMap.containsKey ("status") && (userDetailsJsonMap.get ("status") != null) 
            && (((String)userDetailsJsonMap.get ("status")).equals ("false")) && userDetailsJsonMap.containsKey ("error") 
            && (userDetailsJsonMap.get ("error") != null)) {
                String error = (String)userDetailsJsonMap.get ("error");
                if (error.startsWith ("404 ")) {
                    return true;
                }
                if (error.equals ("EULA_NOT_ACCEPPTED_EXCEPTION")) {
                    logger.info ("ERROR  :  Unable to extract authentication information for user     End User License Agreement (EULA) not accepted on the Ion Reporter");
                }
                else {
                    logger.info ("ERROR  :  Unable to extract authentication information for user     " + error);
                }
                return false;
        }
        // Only an explicit string "false" fails here, so a missing or null eulaAccepted key lets
        // the check pass.
        if (userDetailsJsonMap.containsKey ("eulaAccepted") && (userDetailsJsonMap.get ("eulaAccepted") != null) 
            && (((String)userDetailsJsonMap.get ("eulaAccepted")).equals ("false"))) {
                logger.info ("ERROR  :  End User License Agreement (EULA) not accepted on the Ion Reporter");
                return false;
        }
        return true;
    }

    /**
     * Uses the file's current length as the required byte count. File.length() gives 0 for a
     * missing file, so that case asks only for the 1024-byte margin.
     */
    public static boolean availableStorageSpaceCheck (final File dstFile) {
        long requiredSpace = dstFile.length();
        return availableStorageSpaceCheck (requiredSpace);
    }

    /**
     * Succeeds only when free space is strictly greater than the request plus 1024. Example:
     * requiredSpace 10000 and available 11024 gives 11024 <= 11024, so false, while 11025 would
     * pass.
     */
    public static boolean availableStorageSpaceCheck (long requiredSpace) {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        long available = wsconn.getAvailableStorageSpace ();
        if (available <= (requiredSpace + 1024)) {
            return false;
        }
        return true;
    }

    /**
     * Each rule replaces one exact, case-sensitive label with its code, and labels not listed,
     * including null values, are left alone. The Relation rules run first and the DNA_RNA step
     * runs last, because that step depends on roles already turned into PROBAND.
     */
    public static void translateRelationsAndRoles (Map<String, Object> runinfoPluginuserInputJsonMap) {
        if (runinfoPluginuserInputJsonMap.containsKey ("Relation")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("Relation");
            if ((value != null) && (value.equals ("Self"))) {
                runinfoPluginuserInputJsonMap.put ("Relation", "SINGLE");
            }
        }
        
        if (runinfoPluginuserInputJsonMap.containsKey ("Relation")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("Relation");
            if ((value != null) && (value.equals ("Tumor_Normal"))) {
                runinfoPluginuserInputJsonMap.put ("Relation", "PAIRED_TUMOR_NORMAL");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("Relation")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("Relation");
            if ((value != null) && (value.equals ("Trio"))) {
                runinfoPluginuserInputJsonMap.put ("Relation", "TRIO");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("Relation")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("Relation");
            if ((value != null) && (value.equals ("Sample_Control"))) {
                runinfoPluginuserInputJsonMap.put ("Relation", "PAIRED");
            }
        }

        // Both "Self" and "self" become PROBAND for roles, while Relation accepts only "Self".
        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Self"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "PROBAND");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("self"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "PROBAND");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Proband"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "PROBAND");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Tumor"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "TUMOR");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Normal"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "NORMAL");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Father"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "FATHER");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Mother"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "MOTHER");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Sample"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "SAMPLE");
            }
        }

        if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
            String value = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
            if ((value != null) && (value.equals ("Control"))) {
                runinfoPluginuserInputJsonMap.put ("RelationRole", "CONTROL");
            }
        }
        
        //if relation is DNA_RNA, then set the RelationRole as DNA or RNA
        if (runinfoPluginuserInputJsonMap.containsKey ("Relation")) {
            // Example: Relation "DNA_RNA", RelationRole "Self" and NucleotideType "RNA" end with
            // RelationRole "RNA", since Self was already turned into PROBAND above. Other roles
            // are kept. If NucleotideType is absent, a PROBAND role becomes the empty string, and
            // if it is present but null, the role becomes null.
            String relationshipType = (String)runinfoPluginuserInputJsonMap.get ("Relation");
            if((relationshipType!=null) && (relationshipType.equals("DNA_RNA"))){
                String relationRole = "";
                String nucleotideType = "";
                if (runinfoPluginuserInputJsonMap.containsKey ("RelationRole")) {
                    relationRole = (String)runinfoPluginuserInputJsonMap.get ("RelationRole");
                }
                if (runinfoPluginuserInputJsonMap.containsKey ("NucleotideType")) {
                    nucleotideType = (String)runinfoPluginuserInputJsonMap.get ("NucleotideType");
                }
                if((relationRole != null) && (relationRole.equals("PROBAND"))){
                    runinfoPluginuserInputJsonMap.put ("RelationRole",nucleotideType);
                }
            }
        }
        
    }
}
