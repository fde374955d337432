/*
 * Static helpers that ask the shared WSStubConnections instance about the server and turn its
 * answers into booleans for the upload flow. They cover whether S3 upload is needed, the EULA and
 * user check, and whether there is enough storage. A caller-owned ResponseStatus is reset, then
 * filled by the connection call, and the outcome is read back from it. This carries HTTP codes and
 * error messages back to the caller. translateRelationsAndRoles rewrites plugin user-input values
 * in place into the relation and role codes sent onward.
 */
package com.pelrotra.ionreporter.clients.irucore;

import com.pelrotra.ionreporter.common.ResponseStatus;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class UploadUtilities.
 *
 */
public class UploadUtilities 
{
    
    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger(UploadUtilities.class);
	private static String pluginDir = "";
    
    /**
     * Gets the s3 upload requirement.
     *
     * @return the s3 upload requirement
     */
    public static boolean getS3UploadRequirement() {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String s = wsconn.checkS3UploadRequirement(); 
        
        // Only the exact strings REQUIRED and NOTREQUIRED are accepted; any other reply becomes
        // the message of a RuntimeException.
        if(s.equals("REQUIRED"))
        {
            return true;    
        }
        else if(s.equals("NOTREQUIRED"))
        {
            return false;
        }
        else
        {
            throw new RuntimeException(s);
        }
    }
    
    /**
     * Checks if is s3 direct.
     *
     * @return true, if is s3 direct
     */
    public static boolean isS3Direct() {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        return wsconn.isS3Direct();
    }
    
    /**
     * Eula check.
     *
     * @param auth the auth
     * @param responseStatus the response status
     * @return the boolean
     * @throws Exception the exception
     */
    public static boolean eulaCheck(String auth, ResponseStatus responseStatus) throws Exception
    {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        
        // Clears any earlier code and message so that what is read below reflects only this
        // user-details request.
        responseStatus.resetResponseStatus();
        String jsonString  = wsconn.getUserDetailsWithAuth(auth, responseStatus);
        logger.info(">>> in eluacheck getUserDetailsWithAuth response: "+jsonString);

        
        // A 400 or 401 aborts with the server's message. Every other code, including errors, falls
        // through to JSON parsing of the returned text.
        if(responseStatus.getResponseCode() ==  HttpURLConnection.HTTP_BAD_REQUEST || 
           responseStatus.getResponseCode() ==  HttpURLConnection.HTTP_UNAUTHORIZED)
        {
           throw new RuntimeException(responseStatus.getResponseMessage());
        }
        else
        {   
            ObjectMapper jsonMapper = new ObjectMapper();
            HashMap<String,Object> userDetailsJsonMap = null;
            try 
            {
                // The reply is read as a generic JSON object; if it cannot be parsed, the raw text
                // goes into the status message and the check fails.
                userDetailsJsonMap =  (HashMap) jsonMapper.readValue(jsonString, Map.class);
            } catch (Exception e) {
                responseStatus.setResponseMessage("ERROR  :  Unable to extract user details for user     "+jsonString);
                logger.info("ERROR  :  Unable to extract user details for user     "+jsonString);
                return false;
            }
            
            // A missing or null status counts as a pass; only the string value "false" leads to
            // inspecting the error.
            if(userDetailsJsonMap.containsKey("status") && userDetailsJsonMap.get("status") !=  null)
            {
                String status = (String)userDetailsJsonMap.get("status");
                if(status.equals("false"))
                {
                    if(userDetailsJsonMap.containsKey("error") && userDetailsJsonMap.get("error") !=  null)
                    {
                        String error = (String)userDetailsJsonMap.get("error");
                        // An error starting with "404 " is treated as a pass rather than a
                        // failure.
                        if(error.startsWith("404 "))
                        {
                            return true;
                        }
                        // The EULA error gets a readable message; any other error text is passed
                        // through verbatim. Both cases return false.
                        if(error.equals("EULA_NOT_ACCEPPTED_EXCEPTION"))
                        {
                             responseStatus.setResponseMessage("ERROR  :  Unable to extract authentication information for user     End User License Agreement (EULA) not accepted on the Ion Reporter");
                             logger.info("ERROR  :  Unable to extract authentication information for user     End User License Agreement (EULA) not accepted on the Ion Reporter");
                        }
                        else
                        {
                             responseStatus.setResponseMessage("ERROR  :  Unable to extract authentication information for user     "+error);
                             logger.info("ERROR  :  Unable to extract authentication information for user     "+error);
                        }
                        return false;
                    }
                    else
                    {
                        // A false status with no error entry still counts as a pass.
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }   
            else
            {
                return true;
            }
            
        }
    }
    
    /**
     * Available storage space check.
     *
     * @param fileToUpload the file to upload
     * @param responseStatus the response status
     * @return the boolean
     */
    public static boolean availableStorageSpaceCheck(File fileToUpload, ResponseStatus responseStatus)
    { 
        // Uses the file's byte length as the required space; java.io.File reports 0 for a file
        // that does not exist.
        long requiredSpace = fileToUpload.length();
        return availableStorageSpaceCheck(requiredSpace, responseStatus);        
    }
    
    /**
     * Available storage space check.
     *
     * @param requiredSpace the required space
     * @param responseStatus the response status
     * @return the boolean
     */
    public static boolean availableStorageSpaceCheck(long requiredSpace, ResponseStatus responseStatus)
    {
        logger.info("### availableStorageSpaceCheck :: STARTED");
        // Resets so the code checked below comes only from the storage-space request.
        responseStatus.resetResponseStatus();
        WSStubConnections wsconn = WSStubConnections.getInstance();  
        long available = wsconn.getAvailableStorageSpace(responseStatus);
        
        // A code of 0 (never set) is treated like 200. Any other code fails the check and leaves
        // that code and message in responseStatus for the caller.
        if(responseStatus.getResponseCode() !=  0 &&
           responseStatus.getResponseCode() !=  HttpURLConnection.HTTP_OK)
        {
            return false;
        }
        else
        {
            // Cleared again so a space shortage leaves no stale status; that shortage is only
            // logged.
            responseStatus.resetResponseStatus();
            // Adds a 1024-byte margin. Available space must be strictly greater: requiring 5000
            // bytes means 6024, and exactly 6024 available still fails.
            long requiredSpaceWithSomeExtra = requiredSpace + 1024;

            if(available <= requiredSpaceWithSomeExtra)
            {
                logger.info("  ERROR  :  Not enough space available for uploading.     required:"+requiredSpaceWithSomeExtra+"   available:"+available);
                return false; 
            }
            else
            {
                return true;
            }
        }           
    }
  
    
    
    /**
     * Translate relations and roles.
     *
     * @param runinfoPluginuserInputJsonMap the runinfo plugin user input json map
     */
    public static void translateRelationsAndRoles(Map<String, Object> runinfoPluginuserInputJsonMap) 
    {
        // Mutates the map in place. Each block re-reads the current value, so at most one Relation
        // mapping matches and values already translated stay unchanged.
        if(runinfoPluginuserInputJsonMap.containsKey("Relation"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("Relation");
            if(value != null && value.equals("Self"))
            {
                runinfoPluginuserInputJsonMap.put("Relation", "SINGLE");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("Relation"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("Relation");
            if(value != null && value.equals("Tumor_Normal"))
            {
                runinfoPluginuserInputJsonMap.put("Relation", "PAIRED_TUMOR_NORMAL");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("Relation"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("Relation");
            if(value != null && value.equals("Trio"))
            {
                runinfoPluginuserInputJsonMap.put("Relation", "TRIO");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("Relation"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("Relation");
            if(value != null && value.equals("Sample_Control"))
            {
                runinfoPluginuserInputJsonMap.put("Relation", "PAIRED");
            } 
        }
        
        
        
        // Maps role display names to codes; "Self", "self" and "Proband" all become PROBAND, and
        // unknown roles are left as they are.
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Self"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "PROBAND");
            } 
        }
         
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("self"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "PROBAND");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Proband"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "PROBAND");
            } 
        }
          
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Tumor"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "TUMOR");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Normal"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "NORMAL");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Father"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "FATHER");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Mother"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "MOTHER");
            } 
                
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Sample"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "SAMPLE");
            } 
        }
        
        if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
        {
            String value = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
            if(value != null && value.equals("Control"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "CONTROL");
            } 
        }
        
        // Must follow the role mapping above: for a DNA_RNA relation, a role that is now PROBAND,
        // including one that was "Self", is replaced by the NucleotideType value. That value is
        // the empty string when the key is absent.
        if(runinfoPluginuserInputJsonMap.containsKey("Relation"))
        {
            String relationshipType =  (String)runinfoPluginuserInputJsonMap.get("Relation");
            if(relationshipType != null &&  relationshipType.equals("DNA_RNA") )
            {
                String relationRole = "";
                String nucleotideType = "";
                if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
                {
                    relationRole = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
                }
                if(runinfoPluginuserInputJsonMap.containsKey("NucleotideType"))
                {
                    nucleotideType = (String)runinfoPluginuserInputJsonMap.get("NucleotideType");
                }
                
                
                if(relationRole != null && relationRole.equals("PROBAND"))
                {
                    runinfoPluginuserInputJsonMap.put("RelationRole", nucleotideType);
                }
            }
        }
        
        // An RNA sample whose role key exists but is null or empty gets "RNA" as its role; a
        // missing role key is left missing.
        if(runinfoPluginuserInputJsonMap.containsKey("NucleotideType"))
        {
            String nucleotideType =  (String)runinfoPluginuserInputJsonMap.get("NucleotideType");
            if(nucleotideType != null &&  nucleotideType.equals("RNA"))
            {
                if(runinfoPluginuserInputJsonMap.containsKey("RelationRole"))
                {
                    String relationRole = (String)runinfoPluginuserInputJsonMap.get("RelationRole");
                    if(relationRole == null || relationRole.isEmpty())
                    {
                        runinfoPluginuserInputJsonMap.put("RelationRole", nucleotideType);
                    }
                }
            } 
        }
           
        
        
        // Runs after the RNA check, so that check still sees the plain nucleotide type rather than
        // the suffixed one.
        if(runinfoPluginuserInputJsonMap.containsKey("controlType"))
        {
            String controlType =  (String)runinfoPluginuserInputJsonMap.get("controlType");
            // Expects controlType to be non-null here, and NucleotideType to be present in the
            // map.
            if(controlType.equals("No Template Control"))
            {
                String parsedControlType = "NTC";
                String nucleotideType =  (String)runinfoPluginuserInputJsonMap.get("NucleotideType");
                // Appends the short control tag, so "DNA" becomes "DNA NTC".
                nucleotideType = nucleotideType.concat(" ").concat(parsedControlType);
                logger.info("nucleotideType: "+nucleotideType);
                runinfoPluginuserInputJsonMap.put("NucleotideType", nucleotideType);
            }
            else if(controlType.equals("MSI On-Chip Control"))
            {
                // For this control, the nucleotide type is replaced outright by the control name.
                String nucleotideType = "MSI On-Chip Control";
                logger.info("nucleotideType: "+nucleotideType);
                runinfoPluginuserInputJsonMap.put("NucleotideType", nucleotideType);

            }
            
        }

        // Runs last, so a Metagenomics application type (compared ignoring case) overrides any
        // Relation and RelationRole set above.
        if(runinfoPluginuserInputJsonMap.containsKey("ApplicationType"))
        {
            String appType =  (String)runinfoPluginuserInputJsonMap.get("ApplicationType");

            // AppType check for metagenomics
            if(appType != null &&  appType.equalsIgnoreCase("Metagenomics"))
            {
                runinfoPluginuserInputJsonMap.put("RelationRole", "NONE");
                runinfoPluginuserInputJsonMap.put("Relation", "MULTI");
            }
        }
        
    }
}
