/*
 * Keeps one processing step's status as a Properties map: block id, run level, paths to its output
 * files, status text, an error flag, and lists of valid and invalid samples. The map is read from
 * or written to a .properties file named after the block id, and it can be copied into a
 * SampleStatus. setRunLevel works out the file paths from the run level, the plugin name, the
 * block id and the plugin result id, so the block id and result id must be set before it is
 * called. Sample lists are stored as comma-joined strings, with one extra key per sample.
 */
package com.pelrotra.ionreporter.util;

import com.pelrotra.ionreporter.model.SampleStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusRecord {
  /**
   * Used only to log failures when closing streams in fromFile and toFile.
   */
  private static Logger logger = LoggerFactory.getLogger(StatusRecord.class);

  public static final String BLOCK_ID = "block.id";

  public static final String RUN_LEVEL = "run.level";

  public static final String JSON_FILE = "input";

  public static final String LOG_FILE = "log";

  public static final String STDOUT_FILE = "stdout";
  
  public static final String STATUS= "status";

  public static final String PROGRESS_FILE = "progress";

  /*
   * Flag indicating whether the run level ended in error, and the keys for the error reasons.
   */
  public static final String RUN_LEVEL_ERROR_FLAG = "run.level.errror.flag";
  public static final String RUN_LEVEL_ERROR_REASONS = "run.level.errror.reasons";

  public static final String SAMPLES_LIST = "samples.list";
  public static final String SAMPLES_LIST_VALID = "samples.list.valid";
  /**
   * The full key is this prefix, a dot, and the sample name; its value holds that sample's paths
   * joined with " && ".
   */
  public static final String SAMPLES_LIST_VALID_PATH_PREFIX = "samples.valid.path";
  public static final String SAMPLES_LIST_INVALID = "samples.list.invalid";
  /**
   * The full key is this prefix, a dot, and the sample name; its value holds that sample's reasons
   * joined with " && ".
   */
  public static final String SAMPLES_LIST_INVALID_REASON_PREFIX = "samples.invalid.reason";

  /**
   * When this is set and not empty, a dot and its value are appended to the plugin output folder
   * name in block-level paths.
   */
  public static final String TS_PLUGIN_RESULT_ID = "TS.plugin.result.id";

  /**
   * These are the keys printed by toString; progress, the error flag and the sample lists are not
   * printed.
   */
  private static final String[] ALL_KEYS = new String[] { BLOCK_ID, RUN_LEVEL, JSON_FILE,
      LOG_FILE, STDOUT_FILE, STATUS };
  
  /**
   * toJSON copies these keys as plain values.
   */
  private static final String[] HTML_SIMPLE_CELL_KEYS = new String[] { BLOCK_ID,STATUS };
  
  /**
   * toJSON copies these keys as file paths.
   */
  private static final String[] HTML_LINK_CELL_KEYS = new String[] { STDOUT_FILE,LOG_FILE,JSON_FILE,PROGRESS_FILE };
  
  public static final String PROGRESS_FILE_NAME="progress.html";
  public static final String STDOUT_FILE_NAME="drmaa_stdout.txt";
  public static final String LOG_FILE_NAME="log.txt";
  public static final String JSON_FILE_NAME="startplugin.json";
  
  public static final String STATUS_PROPS_FOLDER_NAME = "consolidatedStatus";

  /**
   * Every getter and setter reads or writes this map, so it holds the whole state that equals
   * compares.
   */
  private Properties properties = new Properties();

  /**
   * Set only by the String constructor and read only by setRunLevel for block-level paths.
   */
  private String pluginName;
  
  // Run levels.
  static final String BLOCK = "block";

  static final String POST = "post";
  
  static final String PRE = "pre";
  
  static final String GENEXUS_TRANSFER = "genexusTransfer";

  public StatusRecord(String pluginName) {
    this.pluginName = pluginName;
  }

  /**
   * Uses the given map as the state directly, so later changes on either side are shared;
   * pluginName stays null.
   */
  public StatusRecord(Properties props) {
    this.properties = props;
  }

  /**
   * An error from opening or loading propagates to the caller. An error while closing is only
   * logged, so the loaded record is still returned.
   */
  public static StatusRecord fromFile(File file) throws IOException {
    Properties props = new Properties();
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      props.load(stream);

      return new StatusRecord(props);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

  }

  /**
   * Returns the live map rather than a copy, so changes made by the caller change this record.
   */
  public Properties toProperties() {
    return this.properties;
  }

  /**
   * The file is named from the block id, so block id "b1" gives sharedDir/b1.properties. If the
   * directories cannot be created, the FileOutputStream constructor throws.
   */
  public File toFile(String sharedDir) throws IOException {
    File file = new File(sharedDir, getBlockId() + ".properties");

    // Ensure directory exists.
    File parentFile = file.getParentFile();
    if (parentFile != null) {
      parentFile.mkdirs();
    }

    Properties props = toProperties();
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      props.store(out, "");
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

    return file;
  }
  
  /**
   * Despite the name, produces no JSON; it copies the block id, the status and the four file paths
   * into sampleStatus. The colour is red unless the error flag is null, empty or "false" in any
   * case: "true" gives redstyle, while "FALSE" gives bluestyle.
   */
  public void toJSON(SampleStatus sampleStatus){
    Properties p  = toProperties();
    String colorStyle = "redstyle";
    String errString = getRunLevelError();
    if ( null == errString || "".equals(errString) || errString.equalsIgnoreCase("false") )
    {
      colorStyle = "bluestyle";
    }
    
    for(String key : HTML_SIMPLE_CELL_KEYS){
      String value = p.getProperty(key);
      if(key.equals(BLOCK_ID))
        sampleStatus.setOperation(value);
      else if(key.equals(STATUS))
        sampleStatus.setOperationStatus(value);
    }
    
    for(String key : HTML_LINK_CELL_KEYS){
      String value = p.getProperty(key);
      // Set on each pass with the same value, so sampleStatus receives the colour once per link
      // key.
      sampleStatus.setColorStyle(colorStyle);
      switch(key){
      case STDOUT_FILE:
        sampleStatus.setStdOutFilePath(value);
        break;
      case LOG_FILE:
        sampleStatus.setLogFilePath(value);
        break;
      case PROGRESS_FILE:
        sampleStatus.setProgressFilePath(value);
        break;
      case JSON_FILE:
        sampleStatus.setInputFilePath(value);
        break;
      }
    }
 }

  /**
   * Plain lookup by key; returns null when the key is absent.
   */
  public String get(String key) {
    return this.properties.getProperty(key);
  }

  public String getRunLevel() {
    return this.properties.getProperty(RUN_LEVEL);
  }

  /**
   * Paths are computed once, at call time, from the current block id, result id and pluginName;
   * changing those later does not update the stored paths. PRE and BLOCK are matched
   * case-sensitively, POST and genexusTransfer ignoring case. Any other value stores only the run
   * level.
   */
  public void setRunLevel(String runLevel) {
    // Block "3", plugin "P" and result id "42" give "../../block_3/plugin_out/P_out.42/%s". With
    // no result id this becomes "../../block_3/plugin_out/P_out/%s".
    final String BLOCK_FILE_FORMAT = "../../block_%s/plugin_out/%s_out"+ 
		 (getTSPluginResultID() == null || getTSPluginResultID().isEmpty() ? ("") : ("." + getTSPluginResultID())) + 
		 "/%s";
    this.properties.put(RUN_LEVEL, runLevel);

    // The pre level stores bare file names.
    if (PRE.equals(runLevel)) {
        properties.put(STDOUT_FILE, STDOUT_FILE_NAME);
        properties.put(PROGRESS_FILE, PROGRESS_FILE_NAME);
        properties.put(LOG_FILE, LOG_FILE_NAME);
        properties.put(JSON_FILE, JSON_FILE_NAME);
    }
    else if (BLOCK.equals(runLevel)) {
        // Wrapping the string in File and calling getPath turns the separators into the platform's
        // own form.
        properties.put(PROGRESS_FILE, new File(String.format(BLOCK_FILE_FORMAT, 
        		                                     getBlockId(), pluginName, PROGRESS_FILE_NAME)).getPath());
        properties.put(LOG_FILE,      new File(String.format(BLOCK_FILE_FORMAT, 
        		                                     getBlockId(), pluginName, LOG_FILE_NAME)).getPath());
        properties.put(JSON_FILE,     new File(String.format(BLOCK_FILE_FORMAT, 
        		                                     getBlockId(), pluginName, JSON_FILE_NAME)).getPath());
        properties.put(STDOUT_FILE,   new File(String.format(BLOCK_FILE_FORMAT, 
        		                                     getBlockId(), pluginName, STDOUT_FILE_NAME)).getPath());
    }
    else if (POST.equalsIgnoreCase(runLevel)) {
        // Gives paths such as "post/progress.html" on systems that use "/".
        properties.put(PROGRESS_FILE, new File(POST, PROGRESS_FILE_NAME).getPath());
        properties.put(LOG_FILE,      new File(POST, LOG_FILE_NAME).getPath());
        properties.put(JSON_FILE,     new File(POST, JSON_FILE_NAME).getPath());
        properties.put(STDOUT_FILE,   new File(POST, STDOUT_FILE_NAME).getPath());
    }
    else if(GENEXUS_TRANSFER.equalsIgnoreCase(runLevel)){
        // Only the log and input paths are set here; any stdout or progress paths stored earlier
        // keep their values.
        properties.put(LOG_FILE,      new File( LOG_FILE_NAME).getPath());
        properties.put(JSON_FILE,     new File( JSON_FILE_NAME).getPath());
    }
  }

  public String getBlockId() {
    return this.properties.getProperty(BLOCK_ID);
  }

  public void setBlockId(String blockId) {
    this.properties.put(BLOCK_ID, blockId);
  }
  
  public String getTSPluginResultID() {
    return this.properties.getProperty(TS_PLUGIN_RESULT_ID);
  }

  public void setTSPluginResultID(String pluginResultId) {
    this.properties.put(TS_PLUGIN_RESULT_ID, pluginResultId);
  }

  public String getJsonFile() {
    return this.properties.getProperty(JSON_FILE);
  }

  public String getLogFile() {
    return this.properties.getProperty(LOG_FILE);
  }

  public String getStdoutFile() {
    return this.properties.getProperty(STDOUT_FILE);
  }
  
  public String getStatus() {
    return this.properties.getProperty(STATUS);
  }
  
  public void setStatus(String status) {
    this.properties.put(STATUS, status);
  }
  
  public String getProgress() {
    return this.properties.getProperty(PROGRESS_FILE);
  }
  
  public void setProgress(String progress) {
    this.properties.put(PROGRESS_FILE, progress);
  }
  
  /**
   * Returns the stored string as is; toJSON reads null, empty or "false" as no error.
   */
  public String getRunLevelError() {
    return this.properties.getProperty(RUN_LEVEL_ERROR_FLAG);
  }
  
  public void setRunLevelError(String error) {
    this.properties.put(RUN_LEVEL_ERROR_FLAG, error);
  }
  
  public String getInvalidSamplesList() {
    return this.properties.getProperty(SAMPLES_LIST_INVALID);
  }
  
  public void setInvalidSamplesList(String commaSeparatedList) {
    this.properties.put(SAMPLES_LIST_INVALID, commaSeparatedList);
  }
  
  /**
   * The first call stores the name alone; later calls append ",name" only if the name is not
   * already listed. The reason is appended even for a name that is already listed. For example,
   * adding ("s1","low"), then ("s2","x"), then ("s1","dup") leaves the list as "s1,s2" and the s1
   * reason as "low && dup".
   */
  public void addInvalidSampleToTheList(String invalidSampleName, String invalidationReason) {

    boolean listAlreadyStored = false;
    String[] invalidSamplesList          =  new String[0];
    String commaSeparatedInvalidSamplesList = "";
    //Check for any comma separated samples list stored already
    if(this.properties.containsKey(SAMPLES_LIST_INVALID)) {
      commaSeparatedInvalidSamplesList = this.properties.getProperty(SAMPLES_LIST_INVALID);
      // The stored list is split on commas and entries are appended with commas; a sample name
      // that itself holds a comma is never matched and is appended again on each call.
      invalidSamplesList = commaSeparatedInvalidSamplesList.split(",");
      listAlreadyStored = true;
    }

    // The loop has no early exit; it only records whether any entry matches.
    boolean foundSampleInList = false;
    for(int i = 0; i < invalidSamplesList.length; i++) {
      if(invalidSampleName.equals(invalidSamplesList[i])) {
        foundSampleInList = true;
      }
    }

    if(!listAlreadyStored) {
      this.properties.put(SAMPLES_LIST_INVALID, invalidSampleName);
    }
    else if (!foundSampleInList) {
      this.properties.put(SAMPLES_LIST_INVALID, (commaSeparatedInvalidSamplesList+","+invalidSampleName));
    }

    String reasonKeyForThisSample = SAMPLES_LIST_INVALID_REASON_PREFIX+"."+invalidSampleName;
    if(this.properties.containsKey(reasonKeyForThisSample)) {
      // containsKey has just confirmed the key, so get returns a value and toString cannot hit
      // null here.
      this.properties.put(reasonKeyForThisSample, (this.properties.get(reasonKeyForThisSample).toString()+" && " +invalidationReason));
    } else {
      this.properties.put(reasonKeyForThisSample, invalidationReason);
    }
  }
  
  public String getValidSamplesList() {
    return this.properties.getProperty(SAMPLES_LIST_VALID);
  }
  
  public void setValidSamplesList(String commaSeparatedList) {
    this.properties.put(SAMPLES_LIST_VALID, commaSeparatedList);
  }
  
  /**
   * Same merge rules as addInvalidSampleToTheList, but each sample keeps a path instead of a
   * reason. Adding ("a","/p1"), then ("a","/p2") leaves the list as "a" and the path value as "/p1
   * && /p2". A name that holds a comma is never matched and is appended again on each call.
   */
  public void addValidSampleToTheList(String validSampleName, String validSamplePath) {

    boolean listAlreadyStored = false;
    String[] validSamplesList          =  new String[0];
    String commaSeparatedValidSamplesList = "";
    //Check for any comma separated samples list stored already
    if(this.properties.containsKey(SAMPLES_LIST_VALID)) {
      commaSeparatedValidSamplesList = this.properties.getProperty(SAMPLES_LIST_VALID);
      validSamplesList = commaSeparatedValidSamplesList.split(",");
      listAlreadyStored = true;
    }

    boolean foundSampleInList = false;
    for(int i = 0; i < validSamplesList.length; i++) {
      if(validSampleName.equals(validSamplesList[i])) {
        foundSampleInList = true;
      }
    }

    if(!listAlreadyStored) {
      this.properties.put(SAMPLES_LIST_VALID, validSampleName);
    }
    else if (!foundSampleInList) {
      this.properties.put(SAMPLES_LIST_VALID, (commaSeparatedValidSamplesList+","+validSampleName));
    }

    String pathKeyForThisSample = SAMPLES_LIST_VALID_PATH_PREFIX+"."+validSampleName;
    if(this.properties.containsKey(pathKeyForThisSample)) {
      this.properties.put(pathKeyForThisSample, (this.properties.get(pathKeyForThisSample).toString()+" && " +validSamplePath));
    } else {
      this.properties.put(pathKeyForThisSample, validSamplePath);
    }
  }

  /**
   * Two records are equal when their property maps are equal; pluginName is not compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    StatusRecord other = (StatusRecord) obj;

    // properties can only be null here if null was passed to the Properties constructor.
    if (this.properties == null) {
      if (other.properties != null) {
        return false;
      }
    }
    else if (!this.properties.equals(other.properties)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for (String key : ALL_KEYS) {
      String value = this.properties.getProperty(key);
      b.append(key).append(" = ").append(value).append('\n');
    }

    return b.toString();
  }

}
