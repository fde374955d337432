/*
 * Command-line uploader that merges options from the command line and optional properties files,
 * connects and authenticates to a server through the WSStubConnections singleton, and collects CSV
 * rows, single-sample options, flat-folder options and readset-attribute lines into one map from
 * canonical file path to a sample record. irucliExec then adds set ids, relations and custom
 * parameters to each record, uploads per-sample metadata, starts one FileUploader thread per data
 * file, waits for them, uploads readset metadata, defines each still-valid sample and starts
 * analyses for sets that carry a workflow. Per-run state lives in static maps (filesHash,
 * sampleNameSet, resolvedOptionsHash) shared by these steps; a sample's "valid" flag is cleared as
 * soon as any step for it fails. setOptionsHash must be called before irucliExec, which sets up
 * logging first. A separate mode writes a helper CSV from an analysis folder instead of uploading.
 */
package com.pelrotra.ionreporter.clients.irucli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.UploadUtilities;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.Constants;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.util.IRUValidationUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Response;

import jline.ConsoleReader;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * This is the IR-CLI  or IonReporterUploadCommandLineInterface (IRUCLI) or IONREPORTERUPLOADER command line interface
 * IonReporterUploader CLI. For CLI full usage manual, please use --help or -h.
 */

public class irucli {

	/**
	 * Assigned in irucliExec only after the log directory has been checked, so it stays null until
	 * then; code that logs must run after that point.
	 */
	private Logger logger = null;
	/**
	 * Set to the absolute log directory path; it is passed on as the uploaders' results directory,
	 * the progress-hash directory and the runinfo results_dir value.
	 */
	private String writableDirectory = "";
	/**
	 * Prefix for relative data paths. irucliExec replaces it with the -d value and always gives it
	 * a trailing separator before any path is joined to it.
	 */
	private String dataRootFolder = ".";   // the default is current folder
	/**
	 * Also the folder where writeProgressPercentage writes irucli_progress.txt.
	 */
	private File logDir = null;
	
	/**
	 * Raw command-line options keyed by option name. They are copied into resolvedOptionsHash
	 * last, so they override every properties file.
	 */
	private HashMap<String, String> optionsHash = new HashMap<String, String>();
	/**
	 * Merged options: -c file first, then -m file, then the command line, with later sources
	 * replacing earlier keys. Every later decision in irucliExec reads from this map.
	 */
	private static HashMap<String, String> resolvedOptionsHash = new HashMap<String, String>();
	/**
	 * Replaced by setFilesHash once all inputs are read. From then on each record also carries
	 * setid, Relation, RelationRole, custom keys and destinationFileName, and entries whose file
	 * is missing or empty are removed before upload.
	 */
	private static HashMap<String, HashMap<String, String>> filesHash = new HashMap<String, HashMap<String, String>>(); // absoluteFilePathAsKey => (sample,gender) valuemap
	/**
	 * One generated UUID per sample name, so every file of the same sample shares a set id unless
	 * a custom "setid" parameter replaces it.
	 */
	private static HashMap<String, String> sampleToSetId = new HashMap<String, String>();
	/**
	 * Per-sample state keyed by final sample name: "type" (bam, cram, vcf or empty), "valid"
	 * ("true", or empty once the sample is rejected), "readsetMetadataFilePaths" as a comma-joined
	 * list, "sampleMetadataFilePath", "smetadataFileUploaded", and "__<fileName>" counters used to
	 * number destination files.
	 */
	private static HashMap<String,HashMap<String,String>> sampleNameSet = new HashMap<String,HashMap<String,String>>();
	private static String protocol = "https";
	private static String serverAddress = "40.uploader.service.example";
	private static String port = "443";
	/**
	 * Taken from the authToken option, then replaced by the connection's own token once the
	 * authentication check passes.
	 */
	private static String authToken = "";
	private static String userName = "";
	/**
	 * Stays null unless the user is prompted for it on the console.
	 */
	private static String password = null;
	private static String url = "https://uploader.service.example:443";  // default
	/**
	 * IRVersion is the raw option; the formatted variants come from ClientUtils. The double drives
	 * the branching: below 4.0 a token is required and S3 is turned off, and 1.6 or above enables
	 * upload-session tracking.
	 */
	private static String IRVersion = "40";
	private static String IRVersionFormattedForDisplay = "IR 40";
	private static String IRVersionFormattedForApi = "40";
	private static double IRVersionFormattedDouble = 4.0;
    /**
     * Reported by the server. It chooses between the local.ir.* and cli.* property keys for stream
     * count and segment size.
     */
    private static boolean isCloudIRServerDeployment = true;
	/**
	 * Size at which the rolling log file in initializeLogger rolls over.
	 */
	private static final String BASED_TRIGGERING_POLICY_LOG_SIZE = "10MB";
	private static String  IRUVersion = "";
	private static String cliInstallationDir = "";
	private static String orgUploadPath = "";
	private static String sampleUploadPath = "";
	/**
	 * Becomes "v1" in irucliExec and forms the last segment of sampleUploadPath.
	 */
	private static String pluginSubmissionCount = "";
	/**
	 * Formatted as yyyyMMdd_HH_mm_ss. It names this run's upload subfolder, so each run uploads
	 * into a fresh folder.
	 */
	private static String pluginExecTimeStamp = "";

	/**
	 * irucliExec overwrites this from a size string (default "64MB", or a properties value) before
	 * the channel manager and any uploader are configured.
	 */
	private static int fileSegmentSize = 134217728;		// 128 MB
	/**
	 * Stream count for the ChannelManager. It can be replaced by properties keys chosen by
	 * deployment type and operating system.
	 */
	private static int numParallelStreams = 5;
	/**
	 * Open-file limit given to the progress hash and to two-stage uploaders; direct S3 uploaders
	 * are limited to 1 instead.
	 */
	private static int filesOpenCountMax  = 5;
	/**
	 * All three retry counts can be replaced from IonReporterUploader.properties; a non-integer
	 * value there throws from irucliExec and main exits with 1.
	 */
	private static int segmentUploadRetryCount = 3;
	private static int fileUploadRetryCount = 3;
	private static int ctrlSignalsRetryCount = 3;
    /**
     * S3 client settings passed unchanged to every FileUploader; each one can be replaced by an
     * amazonaws.s3.* property key.
     */
    private static int maxHttpConnectionsForS3 = 50;
    private static int connectionTimeOutForS3  = 1800000;
    private static int socketTimeOutForS3  = 1800000;
    private static boolean tcpKeepAliveForS3 = true;
    private static int maxErrorRetryForS3 = 15;
	private static int uploadAssemblyTimeoutInMinutes  = 90;  // default is one and half hour (90 minutes)
	/**
	 * When true, uploaders get filesOpenCountMax open files even if the S3 upload is direct.
	 */
	private static boolean slowerTwoStageS3Upload = false;

	/**
	 * REST path segment: basicConnectionOpen builds url + "/" + restPoint + "/". It becomes "grws"
	 * when option x is given or account_type contains one of two tested strings. The "grws" value
	 * also widens the set of regular parameters and enables sample-name truncation in
	 * getSampleName.
	 */
	private static String restPoint = "grws_1_2";
	/**
	 * Chip and instrument values written into readset metadata. blockId and numBlocksString stay
	 * empty here, so writeMetaDataKey leaves their lines out.
	 */
	private static String instrument_serial_number = "";
	private static String tsChipId = "";
	private static String tsChipType = "";
	private static String irChipType = "";
	private static String blockId = "";
	private static String numBlocksString = "";
	
	/**
	 * Turned off for server versions below 4.0; otherwise UploadUtilities decides both flags,
	 * which are then given to the connection and to every readset uploader.
	 */
	private static boolean s3UploadRequired = true;
	static boolean s3UploadIsDirect = true;
	private static boolean e1_availableStorageSpaceCheck = true;
	
    /**
     * Uploader threads keyed by trimmed source path, stored as Object and cast back to
     * FileUploader. Uploading the same path twice replaces the earlier entry.
     */
    private static HashMap<String, Object> fileUploaderThreads = new HashMap<>();
	/**
	 * Loaded from IonReporterUploader.properties. It supplies name-length limits, the CRAM legacy
	 * version list, retry counts and transfer tuning.
	 */
	private static Properties iruProperties = new Properties();
	
	/**
	 * When false, a bam or cram file with several read groups makes its sample invalid instead of
	 * being uploaded.
	 */
	private static boolean allowMultipleRGBamUploads = false;
	
	//////////////////
    private static Map<String, String> runpluginJsonMap = new HashMap<>();
    /**
     * Plan, run and plugin values used by the metadata writers. run_type must be present before
     * they run, because they call equalsIgnoreCase on it; irucliExec puts "wholechip".
     */
    private static Map<String, String> planJsonMap = new HashMap<>();
    private static Map<String, String> runinfoJsonMap = new HashMap<>();
    private static Map<String, String> runinfoPluginJsonMap = new HashMap<>();
	////////////////
    
	private static String generateCSVFile = "";
	/**
	 * Both CSV-generation options must be non-empty to select the exclusive CSV mode.
	 */
	private static String generateCSVFromTSAnalysisDir = "";
	
	/////////////////
	static byte[] smallFileContents = {'1','2','3'};

	////////////////  progress reporting for the monitoring service
	
	private String uploadSessionTrackID = UUID.randomUUID().toString() ;  // this uploadTrackID is used to track the upload session as a whole
	/**
	 * Mirrors irucliExec's return value and is written to the progress file next to the
	 * percentage.
	 */
	private int exitCode = 0;	
	/**
	 * Sum of the lengths of all files in filesHash; it is the denominator of the progress
	 * percentage.
	 */
	private long totalBytesToTransfer = 0;
	private long totalBytesTransferred = 0;
	private int progressPercentage = 0;
	
	/**
	 * Jackson 1 factory and mapper, used by toJSON and to read datasets_basecaller.json in CSV
	 * mode.
	 */
	private JsonFactory jf = new JsonFactory();
	private ObjectMapper om = new ObjectMapper();

	//////// custom parameters feature
	private String customParametersFileName = "";
	private File customParametersFile;
	/**
	 * Keys from every "_all_samples_" line read so far; they are copied into each later sample
	 * line and merged once into runinfoJsonMap.
	 */
	private Map<String, String> customParametersDefault = new HashMap<>();
	/**
	 * Final custom parameters per sample: defaults first, then the sample's own line.
	 */
	private HashMap<String, HashMap<String, String>> sampleToCustomParameters = new HashMap<>();
	/**
	 * Maps a CSV sample name to the name returned by getSampleName, so the custom-parameter file
	 * can use the names as written in the CSV. The CSV is therefore read before that file.
	 */
	private Map<String, String> sampleNameMapper = new HashMap<>();
	
	/**
	 * Custom keys moved out of the customParameters string and stored as record fields;
	 * "Project.Name" is stored as "project". The set is widened when restPoint is "grws".
	 */
	private Set<String> customParamsToBeConsideredAsRegularParams = new HashSet<>(
															Arrays.asList("gender", 
																	"Workflow",   
																	"tag_isFactoryProvidedWorkflow",
																	"Relation", 
																	"RelationRole",
																	"setid", 
																	"cellularityPct",
																	"NucleotideType", 
																	"cancerType",
																	"sampleExternalId", 
																	"sampleDescription", 
																	"sampleID",
																	"instrumentType",
																	"coupleID",
																	"embryoID",
																	"biopsyDays",
																	"Project.Name",
																	"cellNum",
																	"Population",
																	"mouseStrains",
																	"SampleCollectionDate",
																	"SampleReceiptDate"));
	/**
	 * Filled only for samples whose custom parameters include setid. It maps the run-unique set id
	 * to the sample name used as the analysis name.
	 */
	Map<String,String> setIdToAnalysisName = new HashMap<>();
	/**
	 * Holds one fixed account-type literal when the x or account_type option matches it, otherwise
	 * null. It gates a mandatory metadata field and the AccountType line.
	 */
	private String accountType;
	/**
	 * Both the type marker stored in sampleNameSet and the file suffix used for CRAM detection.
	 */
	private String CRAM = "cram";
	private String DOT_CRAM = ".cram";
	
	////////////////
	public static void main(String[] args) {

		// Options whose name is one character are shown with "-" in help, longer ones with "--";
		// all options except h, help and version take a value.
		Options opts = new Options();

		/////////  define options
		opts.addOption("h",false,"Print help");         // for 'h' look for 'o'  (getOpt())
		opts.addOption("help",false,"Print help");         // for 'help' look for 'opt'  (getOpt())
		opts.addOption("l",true,"logs folder  /absolute/path/to/logsFolder   The Default is ./");
		opts.addOption("c",true,"connection configuration properties file");
		opts.addOption("m",true,"metadata properties file");
		opts.addOption("d",true,"data root folder /absolute/path/to/data/root/folder. If provided, works as root folder prefix for  --s, --sp --fp");
		opts.addOption("s",true,"input csv dataset list file  /absolute/path/to/csvfile.csv   Each record format is   SampleName, Filepath, Gender");
		opts.addOption("protocol",true,"IR server access protocol.   Default is https");
		opts.addOption("serverAddress",true,"IR server name or IP address.   Default is uploader.service.example");
		opts.addOption("port",true,"IR server port.   default is 443");
		opts.addOption("url",true,"IR datloader url. example https://my.ir.up.load.server.com:443 overrides protocol, serverAddress, port");
		opts.addOption("authToken",true,"IR server authentication token.   Required option for uploading to IR1.6");
		opts.addOption("userName",true,"IR user name.   Required if authenticaiton token is not provided, and IR version is 4.0 or above.");
		opts.addOption("IRVersion",true,"IR Version to talk to. Valid values are : IR14, IR16, etc for IR 1.4, IR 1.6, respectively.");
		opts.addOption("chipType",true,"type of the chip used.   Default is 318");
		opts.addOption("chipId",true,"barcode ID of the chip used.   Default is a random string");
		opts.addOption("cliInstallationDir",true,"location of the iru-cli installation dir /absolute/path/to/iru-cli/");
		opts.addOption("sn",true,"sample name for Single sample upload (--sn, --sp, --sg works only in combination)");
		opts.addOption("sp",true,"sample path for Single sample upload (--sn, --sp, --sg works only in combination)");
		opts.addOption("sg",true,"sample gender for Single sample upload (--sn, --sp, --sg works only in combination)");
		opts.addOption("fn",true,"sample name for Single sample upload from flat folder (--fn, --fp, --fg works only in combination)");
		opts.addOption("fp",true,"sample folder path for Single sample upload from flat folder  (--fn, --fp, --fg works only in combination)");
		opts.addOption("fg",true,"sample gender for Single sample upload from flat folder  (--fn, --fp, --fg works only in combination)");
		opts.addOption("generateCSVFile",true,"output csv helper file. This mode generates a csv file helper from a given TS analysis folder.   Default is empty");
		opts.addOption("generateCSVFromTSAnalysisDir",true,"A TS analysis directory. Required for generateCSVFile option. Default is empty");
		opts.addOption("customParametersFile",true,"file containing additional custom parameters (key/values) for samples");
		opts.addOption("version",false,"IRU-CLI version");
		opts.addOption("r",true,"readset attributes file");
		opts.addOption("x",true,"account_type");

		
		///////// cmd line args parser
		BasicParser parser = new BasicParser();
		CommandLine cl = null;
		try {
			// Parse failures exit with 1 before any logging is set up.
			cl = parser.parse( opts, args);
		} catch (Exception e) {   // intentionally cathcing exception  (e)
			System.out.println("ERROR  irucli.main()  Unable to parse the command line options. exit(1)  " + e);
			System.exit(1);
		} 
		// Option x forces the "grws" path as soon as the arguments are parsed, whatever its value.
		if(cl.hasOption("x")){
			restPoint = "grws";
		}
		
		// Help is printed when -h, --help or no options are given. Each line is the dashed name
		// right-aligned in 30 columns followed by its description; for example "c" prints as "-c"
		// and "protocol" as "--protocol".
		if (cl.hasOption("h") || cl.hasOption("help") || cl.getOptions().length==0) {
			System.out.println("Ion Reporter Uploader - Command Line Interface");
			System.out.println("Possibile options are : ");
			System.out.println();
			for (Option opt : opts.getOptions()) {
				String minus = "-";
				if (opt.getOpt().length() > 1) {
					minus = "--";
				} 
		        System.out.println(String.format("%30s %s", minus + opt.getOpt(), opt.getDescription()));
            }
			System.out.println();
			System.out.println();
			System.exit(0);
		}
		
		// Prints the version from ClientUtils and exits 0 without touching any other option.
		if (cl.hasOption("version") || cl.getOptions().length==0)
		{
			IRUVersion =  ClientUtils.getIRUVersion();
			System.out.println();
			System.out.println(":::::::::::::::::::::::::::::::::::::::::::::::::::");
			System.out.println();
			System.out.println("IonReporter Uploader Version is : " + IRUVersion);
			System.out.println();
			System.out.println(":::::::::::::::::::::::::::::::::::::::::::::::::::");
			System.out.println();
			System.exit(0);
		}
		
		/////////  convert options from array to hash
		HashMap<String,String> optionsHashMain = new HashMap<String,String>();
		// Each given option becomes name => value; only value-taking options reach this point with
		// a non-null value.
		for (Option givenOpt : cl.getOptions()) {
			optionsHashMain.put(givenOpt.getOpt(),givenOpt.getValue());
		}
		
		/////////  execute the irucli
		try {
			irucli irucliInstance = new irucli();
			irucliInstance.setOptionsHash(optionsHashMain);
			// The instance reads options only from this map; a non-zero result refreshes the
			// progress file and becomes the process exit code.
			int returnCode = irucliInstance.irucliExec();
			if (returnCode != 0)
			{
				System.out.println("ERRORs found while executing the irucli");
				irucliInstance.writeProgressPercentage();
				System.exit(returnCode);
			}
		} catch (Exception e) {  // intentionally cathcing exception  (e)
			System.out.println("ERROR    Exception in irucli execution  " + e);
			e.printStackTrace() ;
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Returns 0 on success, 1 for any fatal setup error, or the accumulated per-sample returnValue
	 * at the end, and mirrors it in exitCode. Order matters: logging, options, properties, then
	 * version and authentication, then input collection, record enrichment, metadata upload, data
	 * upload, readset metadata, sample definition and analyses.
	 */
	public int irucliExec() throws Exception {
		
		// Singleton shared with basicConnectionOpen, uploadAFile and uploadSampleMetaDataFile, so
		// every setter called on it here affects them too.
		WSStubConnections wsconn = WSStubConnections.getInstance();
		// Collects non-fatal problems (one bad sample, a failed upload) without stopping the run;
		// fatal problems return 1 at once.
		int returnValue = 0;
		ResponseStatus responseStatus = new ResponseStatus();

		///////////////  substantiate logger
		if (optionsHash.containsKey("l") && !optionsHash.get("l").isEmpty()) {
			logDir = new File(optionsHash.get("l").trim());
		}
		else {
			logDir = new File("./");
		}
		if (!logDir.exists())
		{
			logDir.mkdirs();
		}
		// Checked before the logger exists, so the error goes to standard output.
		if (!logDir.canWrite())
		{
			System.out.println("ERROR  :  logs directory is not writable   " + logDir.getAbsolutePath() + "   exit(1).. ");
			exitCode = 1;
			return 1;			
		}

		////////////////
        System.setProperty("log.home", logDir.getAbsolutePath());   // this logdirPropertiesName must match with one of those in Log4j2.xml
        // log.txt in the log directory is the rolling log file and is uploaded at the end of the
        // run.
        String logFile = new File(logDir, "log.txt").getAbsolutePath();
        
		/////////////////
        System.out.println("   log file is " + logFile);

        ///////////  initialize only log4j2 logger
        logger = LoggerFactory.getLogger(irucli.class);
		final String PATTERN = "%d{ABSOLUTE} %5p %c{1}:%M:%L - %m%n";
        initializeLogger(logFile, PATTERN);  // this call overrides the xml file  

		////////////////
		writableDirectory = logDir.getAbsolutePath();  // can only be specified on the cmd
		
		////////  read the conf file, if provided
		// any options in the given properties file are considered under the command line level options
		if (optionsHash.containsKey("c")&&!optionsHash.get("c").isEmpty()) {
			File confFile = new File(optionsHash.get("c").trim());
			try {
				@SuppressWarnings("unused")
				int addReturn = addPropertiesFileContentsToHash(confFile,resolvedOptionsHash);
			} catch (Exception x) {
				if (x.getMessage() != null && !x.getMessage().isEmpty())
					System.out.println(x.getMessage());
				System.out.println("ERROR  :  Please check the properties file provided with -c option");
			}
		}
		
		// orgName can come only from a properties file or the command line and goes straight to
		// the connection.
		if (resolvedOptionsHash.containsKey("orgName"))
		{
			wsconn.setOrgName(resolvedOptionsHash.get("orgName"));
		}
		
		////////  read the metadata properties file, if provided
		// any options in the given properties file are considered under the command line level options
		if (optionsHash.containsKey("m")&&!optionsHash.get("m").isEmpty()) {
			// Loaded into the same map after -c, so for a key present in both files the -m value
			// wins.
			File confFile = new File(optionsHash.get("m").trim());
			try {
				@SuppressWarnings("unused")
				int addReturn = addPropertiesFileContentsToHash(confFile,resolvedOptionsHash);
			} catch (Exception x) {
				if (x.getMessage() != null && !x.getMessage().isEmpty())
					System.out.println(x.getMessage());
				System.out.println("ERROR  :  Please check the properties file provided with -m option");
			}
		}		
		
		//////////  read the options from cmd line and overide the ones that might have been obtained from the conf file
		for (String k : optionsHash.keySet()) {
			resolvedOptionsHash.put(k, optionsHash.get(k).trim());
		}

		///////////  print the resolved options (the auth token is masked)
		{
			logger.info("");
			// The token value is masked in the log; the password is never stored in this map.
			for (String optionName : resolvedOptionsHash.keySet()) {
				String optionValue = resolvedOptionsHash.get(optionName);
				if (optionName.equals("authToken")) {
					optionValue = "****";
				}
				logger.info("options    " + optionName + "=" + optionValue);
			}
		}

		///////////  get data root folder
		if (resolvedOptionsHash.containsKey("d") && !resolvedOptionsHash.get("d").isEmpty())
		{
			// A -d folder that does not exist is fatal; the default "." is not checked.
			dataRootFolder = resolvedOptionsHash.get("d");
			dataRootFolder = dataRootFolder.trim();
			File d = new File(dataRootFolder);
			if (!d.exists())
			{
				logger.info ("ERROR  : A relative path was specified to point to the root directory of the data files, but the directory specified does not exist  " + d.getAbsolutePath());
				exitCode = 1;
				return 1;
			}
		}
		// The trailing separator lets relative paths be joined by plain concatenation, for example
		// "/data" becomes "/data/" and then "/data/s1.bam".
		if (!dataRootFolder.endsWith(File.separator)) {
			dataRootFolder = dataRootFolder + File.separator;
		}
		
		///////////  dont go further, if cli installation dir is missing
		if (resolvedOptionsHash.containsKey("cliInstallationDir") && !resolvedOptionsHash.get("cliInstallationDir").isEmpty())
		{
			// The installation directory is required and later becomes the ClientUtils plugin
			// directory.
			cliInstallationDir = resolvedOptionsHash.get("cliInstallationDir");
		} else {
			System.out.println("ERROR    iru-cli installation directory missing in options, use key \"cliInstallationDir\"");
			exitCode = 1;
			return 1;
		}
				
		////////////////////  check required files existance
		File iruPropertiesFile  = ClientUtils.getFile("IonReporterUploader.properties");
		if (!iruPropertiesFile.exists())
		{
			logger.info ("ERROR :  An iru-core property file not found : " + iruPropertiesFile.getAbsolutePath());
			logger.info ("         Check key \"cliInstallationDir\" ... exit(1) .. ");
			exitCode = 1;
			return 1;
		} 		
		iruProperties = new Properties();
		iruProperties.load(new FileInputStream(iruPropertiesFile));

		///////////////  generateCSVFromTSAnalysis  mode
		// this mode is exclusive.  If given, all other options are ignored.
		if (resolvedOptionsHash.containsKey("generateCSVFile") && !resolvedOptionsHash.get("generateCSVFile").isEmpty()
				&& resolvedOptionsHash.containsKey("generateCSVFromTSAnalysisDir") && !resolvedOptionsHash.get("generateCSVFromTSAnalysisDir").isEmpty())
		{			
			generateCSVFile = resolvedOptionsHash.get("generateCSVFile");
			generateCSVFromTSAnalysisDir = resolvedOptionsHash.get("generateCSVFromTSAnalysisDir");
			if (generateCSVFromTSAnalysisFolder(generateCSVFile,generateCSVFromTSAnalysisDir) != 0)
			{
				logger.info ("FATAL  :  error generating CSV file " + generateCSVFile);
				logger.info ("                 exit(1)");
				exitCode = 1;
				return 1;
			}
			exitCode = 0;
			return 0;
		}
		
		if (iruProperties.containsKey("cli.multiple.RG.bam.uploads.allowed") && iruProperties.getProperty("cli.multiple.RG.bam.uploads.allowed").equalsIgnoreCase("true"))
			allowMultipleRGBamUploads  = true;
		
		/////////  substantiate IRU version
		IRUVersion =  ClientUtils.getIRUVersion();

		//////////  extract ir version.
		if (resolvedOptionsHash.containsKey("IRVersion") && !resolvedOptionsHash.get("IRVersion").isEmpty()) {
				IRVersion = resolvedOptionsHash.get("IRVersion").trim();
				// An empty formatted value means ClientUtils did not recognise the version string.
				IRVersionFormattedForApi=ClientUtils.getIRVersionFormattedForApi(IRVersion);
				if (IRVersionFormattedForApi.equals("")) {
					logger.info("ERROR  :  IR Version is not recognized, use key \"IRVersion\" ");
					exitCode = 1;
					return 1;
				}
				IRVersionFormattedForDisplay=ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
				IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
				logger.info("IonReporter Uploader Version is " + IRUVersion );
				logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  ("  + IRVersionFormattedForApi +")");

				// account_type may also switch restPoint to "grws" when it contains either tested
				// string.
				if(resolvedOptionsHash.containsKey("account_type") && !resolvedOptionsHash.get("account_type").isEmpty()){
					if(resolvedOptionsHash.get("account_type").contains("Genexus") || resolvedOptionsHash.get("account_type").contains("ir7"))
					restPoint = "grws";
				}
				
				if("grws".equalsIgnoreCase(restPoint)){
					customParamsToBeConsideredAsRegularParams.addAll(
							Arrays.asList("DiseaseCategory", "CancerStage", "Necrosis",  "embryoID", "coupleID",
									"MorphologyGrade", "Reviewer", "CaseName", "EggAgeatBiopsy", "EggDonor", "SpermAge", "SpermDonor", "BiopsySource",
									"Procedure", "BiopsyDate", "BiopsyType", "sampleType", "LibraryChemistry", "SampleFirstName", "SampleLastName",
									"SampleLastName", "PartnerFirstName", "PartnerLastName", "Consultant", "ReferringCenter", "CycleID", "CaseAgeinYears",
									"EggDonorAgeinYears", "SpermDonorAgeinYears", "SpermPartnerAgeinYears", "Barcode", 
									
									"Notes", "AmplificationDate", "Technician", "NucleicAcidType", "CaseID", "CancerSampleSite", "CancerGrade", "CancerTStage",
									"CancerNStage", "CancerMStage", "AgeAtDiagnosisInYears", "IsDeceased", "Sex", "DateOfBirth", "EstrogenReceptorStatus",
									"ProgesteroneStatus", "Treatment", "TreatmentResponse", "AdverseEvents", "LaboratoryName", "SampleCollectedBy",
									"SampleIDDNABarcode", "ApplicationSubCategory", "LibraryCreatedBy"
									));
				}

				/////////  substantiate IR token
				if (resolvedOptionsHash.containsKey("authToken") && !resolvedOptionsHash.get("authToken").isEmpty()) {
					authToken = resolvedOptionsHash.get("authToken").trim();
				} else if(IRVersionFormattedDouble < 4.0) {
					System.out.println("ERROR    IR authentication token missing in options, use key \"authToken\"");
					exitCode = 1;
					return 1;
				} else {   // password prompt for the new auth mechanism
					if(resolvedOptionsHash.containsKey("userName") && !resolvedOptionsHash.get("userName").isEmpty()){
						userName = resolvedOptionsHash.get("userName").trim();
						@SuppressWarnings("resource")
						ConsoleReader cr = new ConsoleReader();
						password = cr.readLine("Enter the password for the user " + userName + " : ",'*');
					} else {
						System.out.println("ERROR    IR authentication is required. Please provide an IR user name, use key \"userName\"");
						exitCode = 1;
						return 1;
					}
				}

				///////////  substantiate Chip Type
				if (resolvedOptionsHash.containsKey("chipType") && !resolvedOptionsHash.get("chipType").isEmpty()) {
					tsChipType = resolvedOptionsHash.get("chipType");
				} else {
					logger.info("WARNING  :  Chip Type is not provided, use key \"chipType\" ");
					tsChipType = "318";
					logger.info("           Assuming default Chip Type  \"--chipType  " + tsChipType + "\" ");
				}
				irChipType = tsChipType;
				logger.info("Chip Type, as per IR, is : " + irChipType);
				
				//////////////  substantiate Chip Id (barcode)
				if (resolvedOptionsHash.containsKey("chipId") && !resolvedOptionsHash.get("chipId").isEmpty()) {
					// Without chipId a random "Unknown_<uuid>" is used, so each run gets a
					// distinct chip barcode.
					tsChipId = resolvedOptionsHash.get("chipId");
				} else {
					logger.info("WARNING  :  Chip Barcode Id is not provided, use key \"chipId\". ");
					tsChipId = "Unknown_"+UUID.randomUUID().toString();
					logger.info("            Generated a unique temporary Chip Barcode Id \"--chipId " + tsChipId + "\". ");
				}
				
				// Fixed run values: "wholechip" makes the metadata writers emit the first
				// Instrument.Model value and bulkUpload=false, and runMode "single" gives
				// Sequencing.Run.Type=FRAGMENT.
				runpluginJsonMap.put("run_type", "wholechip");
				runpluginJsonMap.put("runlevel", "default");
				runpluginJsonMap.put("runMode", "single");	
				planJsonMap.put("chipBarcode",tsChipId);
				planJsonMap.put("librarykitname", "Unknown");
				planJsonMap.put("date", "Unknown");
				runinfoJsonMap.put("project", "Unknown");
				runinfoJsonMap.put("librarykitname", "Unknown");
				runinfoJsonMap.put("version", "Unknown");
				runinfoJsonMap.put("results_dir", writableDirectory);
				runinfoPluginJsonMap.put("version", IRUVersion);
				// Always "v1" here; it is the submission folder under the timestamp folder.
				pluginSubmissionCount = "1";
				pluginSubmissionCount = "v" + pluginSubmissionCount;

				/////////  substantiate server url
				if (resolvedOptionsHash.containsKey("url") && !resolvedOptionsHash.get("url").isEmpty()) {
					// A url option wins over protocol, serverAddress and port, which are then only
					// partly used (serverAddress still goes to the connection).
					url = resolvedOptionsHash.get("url").trim();
				} else {
					if (resolvedOptionsHash.containsKey("protocol") && !resolvedOptionsHash.get("protocol").isEmpty()) 
					{
						protocol = resolvedOptionsHash.get("protocol").trim();
					} 
					if (resolvedOptionsHash.containsKey("serverAddress") && !resolvedOptionsHash.get("serverAddress").isEmpty()) 
					{
						serverAddress = resolvedOptionsHash.get("serverAddress").trim();
					} 
					if (resolvedOptionsHash.containsKey("port") && !resolvedOptionsHash.get("port").isEmpty()) 
					{
						port = resolvedOptionsHash.get("port").trim();
					}
					url = protocol + "://" + serverAddress + ":" + port;
				}
				logger.info("IR server is " + url);
				
				/////////////////  generate a time stamp for the implicit directory of this execution
				SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
				Date today = new Date();
				pluginExecTimeStamp = sd.format(today.getTime());
				logger.info("timestamp = " + pluginExecTimeStamp);
				
				////////////////   warn if Instrument serial is not defined
				if (resolvedOptionsHash.containsKey("instrumentSerial") && !resolvedOptionsHash.get("instrumentSerial").isEmpty()) {
					// Without instrumentSerial a random UUID is written as Device.ID in readset
					// metadata.
					instrument_serial_number = resolvedOptionsHash.get("instrumentSerial");
				} else {
					// warn and substantiate random one
					logger.info("WARNING  :  Instrument Serial Number is not provided, use key \"instrumentSerial\". ");
					instrument_serial_number = UUID.randomUUID().toString();
					logger.info("           Generated a unique temporary Instrument Serial Number \"--instrumentSerial " + instrument_serial_number + "\". ");
				}

				///////////
				wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(true);
					
				///////////////////  Open a connection to the server
				logger.info("opening connection   " + url);
				// Only result 1 is fatal; any other non-zero result is logged as connected and the
				// run continues.
				int connResult = basicConnectionOpen();
				if (connResult != 0)
				{
					if (connResult == 1) {
						logger.info("          ERROR :  Connection Failed!");
						exitCode = 1;
						return 1;
					}
				}
				logger.info("                       ...connected.");

				////////////    Authentication check
				logger.info("authentication check ...");
				String authCheckMessage = "";
				try {
					// The response body must start with "SUCCESS"; an exception or any other body
					// returns 1.
					ResponseEntity response = wsconn.authCheck();
					authCheckMessage = response.getBody().toString();
				} catch (Exception e) {   // intentionally cathcing exception  (e)
					logger.info("          ERROR  :  "+ e.getMessage());
					exitCode = 1;
					return 1;
				}
				if (!authCheckMessage.startsWith("SUCCESS")) {					
					logger.info("          ERROR : Authentication Failed .. exiting (1)... " + authCheckMessage );
					exitCode = 1;
					return 1;
				} else {
					logger.info("                        ... auth check is fine.");
				}

				///// identify the token and use it by whole of the client
				authToken = wsconn.getAuthToken();

				///////////  eula check
				if(!UploadUtilities.eulaCheck(authToken, responseStatus)) {
					exitCode = 1;
					return 1;
				}
				logger.info(">>>Eula check completed");
				///////////  resolve the already known files to absolute paths / populate filesHashTemp
				HashMap<String, HashMap<String, String>> filesHashTemp = new HashMap<String, HashMap<String, String>>();   // absolute file path => record valuemap
				// filesHash holds entries here only if setFilesHash was called before irucliExec;
				// their relative keys are resolved against dataRootFolder.
				if (!filesHash.isEmpty()){
					for (String f : filesHash.keySet()) {
						String absFilePath = f;  // this is relative to working directory
						File fFile = new File(absFilePath);
						if (!fFile.isAbsolute())
						{
							absFilePath = dataRootFolder + absFilePath;
						}
						try {
							absFilePath = new File(absFilePath).getCanonicalPath();
						} catch (Exception e) {
							logger.info("ERROR  while resolving full path to file " + absFilePath , e);
							exitCode = 1;
							return 1;
						}
						if (filesHashTemp.containsKey(absFilePath))
						{
							logger.info("WARNING  :  duplicate data record found in files list, effectively pointing to the same data file.");
							logger.info("            previous record, \"" + absFilePath + "\" for sample  \"" + filesHashTemp.get(absFilePath).get("sample") + "\"  will be ignored");
						}
						filesHashTemp.put(absFilePath,filesHash.get(f));
					}
				}
				////////////////  extract upload destination path
				try {
					// A failure here is only logged, leaving orgUploadPath empty, so later
					// destination paths start with "/".
					orgUploadPath = wsconn.getUploadPath(responseStatus);
				} catch (Exception x) {   // intentionally cathcing exception  (x)
					logger.info ("");
					logger.info ("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
					logger.info ("");
				}
				
			//////////////////////  csv file is specified in the conf file ?
			String versionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
			if (resolvedOptionsHash.containsKey("s") && !resolvedOptionsHash.get("s").isEmpty())
			{
				File csvFile = new File(resolvedOptionsHash.get("s")); 
				try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
					String line = null;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (line.isEmpty() || line.startsWith("#")) {
							continue;
						}
						//////////////////////////  lengthcheck  (just enough)  to avoid array out of range exceptions
						String lineArray[] = line.split(",");
						if (lineArray.length != 3)
						{
							logger.info(" ERROR  :  specified csv file has erroneous entries : exactly 3 values expected for the line ");
							logger.info("                " + line);
							logger.info("           ... exit(1) ...");
							exitCode = 1;
							return 1;
						}
						///////////////// check if the file path is absolute
						String filePath = null;
						// Relative paths are joined to dataRootFolder, and then every path is made
						// canonical so different spellings of one file collapse to one key.
						File pFile = new File(lineArray[1].trim());
						if (!pFile.isAbsolute()) {   // if relative, then prefix with the root directory
							filePath = dataRootFolder + lineArray[1].trim();
						} else {
							filePath = lineArray[1].trim();
						}
						try {
							filePath = new File(filePath).getCanonicalPath();
						} catch (Exception e) {
							logger.info("ERROR    while resolving single sample file path" + filePath, e);
							exitCode = 1;
							return 1;
						}
						// Backslashes become "/" so lastIndexOf("/") finds the file name on any
						// platform.
						filePath = filePath.replace("\\", "/");
						
						// The measured name keeps its leading "/", so "/a.bam" counts as 6.
						// bam.name.size and sample.name.size must be integers in the properties,
						// or parseInt throws and the catch below returns 1.
						String bamFileName=filePath.substring(filePath.lastIndexOf("/"), filePath.length());
						String bamLengthLimit=iruProperties.getProperty("bam.name.size");
						String sampleNameLimit=iruProperties.getProperty("sample.name.size");						
						if(bamFileName.length() > Integer.parseInt(bamLengthLimit)){
							logger.error("Bam file name greater than "+ bamLengthLimit);
							exitCode = 1;
							return 1;
						}
						
						HashMap<String,String> record = new HashMap<String, String>();
						
						if(filePath.endsWith(DOT_CRAM)){
							if(versionsList.contains(IRVersionFormattedForApi)) {
								logger.info("The CRAM file is compatible with 7.0 or higher analysis pipeline version. Please ensure that you have chosen the correct version.");
								exitCode = 1;
								return 1;
							}
						}
						
						String sampleName =lineArray[0].trim();
						
						// The limit applies to the name as written, before getSampleName may add a
						// "_v" suffix.
						if(sampleName.length() > Integer.parseInt(sampleNameLimit)){
							logger.error("Sample name greater than "+ sampleNameLimit);
							exitCode = 1;
							return 1;
						}
						String sampleNamePreChecks=new String(sampleName);
						// getSampleName may rename the sample when it already exists on the
						// server; the mapping from the written name lets readCustomParameters find
						// the final name.
						sampleName = getSampleName(wsconn, sampleName, filesHashTemp, IRVersionFormattedForApi);
						sampleNameMapper.put(sampleNamePreChecks, sampleName);
						record.put("sample", sampleName);
						record.put("gender", lineArray[2].trim());

						if (filesHashTemp.containsKey(filePath))  // if a record already exists then, overwrite it but warn
						{
							logger.info("WARNING  :  duplicate data record found in csv file, effectively pointing to the same data file.");
							logger.info("            previous record, \"" + filePath + "\" for sample  \"" + filesHashTemp.get(filePath).get("sample") + "\"  will be ignored");
						}
						filesHashTemp.put(filePath,record);
					}
				} catch (Exception x) {   // intentionally cathcing exception  (x)
					logger.info("ERRORs :  found while reading csv file " + csvFile.getAbsolutePath(),x);
					exitCode = 1;
					return 1;
				}	
			} 
			
			//////////////////////    File with custom parameters ?
			if (resolvedOptionsHash.containsKey("customParametersFile") && !resolvedOptionsHash.get("customParametersFile").isEmpty())
			{
				// Read after the CSV so sampleNameMapper is ready, and before single-sample and
				// folder modes, whose names are not in the mapper.
				customParametersFileName = resolvedOptionsHash.get("customParametersFile");
				customParametersFile = new File(customParametersFileName);					
				int result = readCustomParameters(customParametersFile,wsconn);
				if (result != 0) {
					exitCode = 1;
					return 1;
				}
			}
			// By Java precedence this reads as (x given, non-empty and containing the literal) or
			// account_type containing it; StringUtils.contains returns false when account_type is
			// absent.
			if(resolvedOptionsHash.containsKey("x") && !resolvedOptionsHash.get("x").isEmpty() && resolvedOptionsHash.get("x").contains("Genexus") || StringUtils.contains(resolvedOptionsHash.get("account_type"), "Genexus")){
                accountType = "Genexus";
            }
			//////////// single file sample upload mode 
			{
				// If any of sn, sp, sg is present but not all three are non-empty, the trio is
				// ignored with a warning; the branch below acts only when all three are set.
				if ((resolvedOptionsHash.containsKey("sn")||resolvedOptionsHash.containsKey("sp")||resolvedOptionsHash.containsKey("sg")) 
						&& !(resolvedOptionsHash.containsKey("sn")&&!resolvedOptionsHash.get("sn").isEmpty()&&resolvedOptionsHash.containsKey("sp")&&!resolvedOptionsHash.get("sp").isEmpty()&&resolvedOptionsHash.containsKey("sg")&&!resolvedOptionsHash.get("sg").isEmpty()))
				{
					logger.info("WARNING     One or more of the combination options -sn, -sp, -sg are missing. Ignoring the partially provided option(s). Please provide all three options to consider this sample for upload.");
				} else  // either none or all three options are found here
				{
					if (resolvedOptionsHash.containsKey("sn")&&!resolvedOptionsHash.get("sn").isEmpty()&&resolvedOptionsHash.containsKey("sp")&&!resolvedOptionsHash.get("sp").isEmpty()&&resolvedOptionsHash.containsKey("sg")&&!resolvedOptionsHash.get("sg").isEmpty())
					{
						String bamLengthLimit=iruProperties.getProperty("bam.name.size");
						String sampleNameLimit=iruProperties.getProperty("sample.name.size");
						String sampleName = resolvedOptionsHash.get("sn");
						if(sampleName.length() > Integer.parseInt(sampleNameLimit)){
							logger.error("Sample name greater than "+ sampleNameLimit);
							exitCode = 1;
							return exitCode;
						}
						sampleName = getSampleName(wsconn, sampleName, filesHashTemp, IRVersionFormattedForApi);
						
						String samplePath=resolvedOptionsHash.get("sp");
						// Math.max keeps the whole string when sp has no "/"; otherwise the
						// measured name includes the leading "/" as in the CSV check.
						String bamFileName=samplePath.substring(Math.max(samplePath.lastIndexOf("/"), 0), samplePath.length());
						if(bamFileName.length() > Integer.parseInt(bamLengthLimit)){
							logger.error("Bam file name greater than "+ bamLengthLimit);
							exitCode = 1;
							return exitCode; 
						}
						
						// The extension is compared without its dot against the CRAM value from
						// Constants, using the same legacy version list as the CSV path.
						if(FilenameUtils.getExtension(samplePath).equals(Constants.SupportedFileExt.CRAM.getValue())) {
							if(versionsList.contains(IRVersionFormattedForApi)) {
								logger.info("The CRAM file is compatible with 7.0 or higher analysis pipeline version. Please ensure that you have chosen the correct version.");
								exitCode = 1;
								return exitCode;
							}
						}
						
						// substantiate gender
						String sampleGender = resolvedOptionsHash.get("sg");
						
						/////////////////  check if the file path is absolute
						File sPathFile = new File(samplePath);
						// Length checks above use the raw option; the path is resolved and made
						// canonical only afterwards.
						if (!sPathFile.isAbsolute()) {   // if relative, then prefix with the root directory
							samplePath = dataRootFolder + samplePath;
						}
						try {
							samplePath = new File(samplePath).getCanonicalPath();
						} catch (Exception e) {
							logger.info("ERROR    while resolving single sample file path" + samplePath, e);
							exitCode = 1;
							return 1;
						}

						HashMap<String,String> record = new HashMap<String, String>();
						record.put("sample", sampleName);
						record.put("gender", sampleGender);
						// A single-sample record replaces a CSV record for the same canonical
						// file.
						if (filesHashTemp.containsKey(samplePath))  // if a record already exists then, overwrite it but warn
						{
							logger.info("WARNING  :  A duplicate data record is found in single sample command line options(--sp, --sg, --sn), effectively pointing to the same data file.");
							logger.info("            A previous record, \"" + samplePath + "\" for sample  \"" + filesHashTemp.get(samplePath).get("sample") + "\"  will be ignored");
						}
						filesHashTemp.put(samplePath,record);
					}
				}
			}

			///////////// whole folder upload mode, in which gender and sample of every file is to be the same
			{
				// Folder mode marks every regular file directly inside fp (not subfolders) with
				// the same sample and gender; unlike the CSV and single-sample modes, it checks
				// neither name lengths nor CRAM compatibility.
				if ((resolvedOptionsHash.containsKey("fn")||resolvedOptionsHash.containsKey("fp")||resolvedOptionsHash.containsKey("fg")) 
						&& !(resolvedOptionsHash.containsKey("fn")&&!resolvedOptionsHash.get("fn").isEmpty()&&resolvedOptionsHash.containsKey("fp")&&!resolvedOptionsHash.get("fp").isEmpty()&&resolvedOptionsHash.containsKey("fg")&&!resolvedOptionsHash.get("fg").isEmpty()))
				{
					logger.info("WARNING     One or more of the combination options -fn, -fp, -fg are missing. Ignoring the partially provided option(s). Please provide all three options to consider this sample for upload.");
				} else  // either none or all three options are found here
				{
					if (resolvedOptionsHash.containsKey("fn")&&!resolvedOptionsHash.get("fn").isEmpty()&&resolvedOptionsHash.containsKey("fp")&&!resolvedOptionsHash.get("fp").isEmpty()&&resolvedOptionsHash.containsKey("fg")&&!resolvedOptionsHash.get("fg").isEmpty())
					{
						///////// name 
						String sampleName = resolvedOptionsHash.get("fn");
						sampleName = getSampleName(wsconn, sampleName, filesHashTemp, IRVersionFormattedForApi);

						//////// sampleFolder path 
						String sampleFolderPath=resolvedOptionsHash.get("fp");
						
						// substantiate gender
						String sampleGender = resolvedOptionsHash.get("fg");
						
						/////////////////  check if the file path is absolute
						File sPathFile = new File(sampleFolderPath);
						if (!sPathFile.isAbsolute()) {   // if relative, then prefix with the root directory
							sampleFolderPath = dataRootFolder + sampleFolderPath;
						}
						try {
							sampleFolderPath = new File(sampleFolderPath).getCanonicalPath();
						} catch (Exception e) {
							logger.info("ERROR    while resolving single sample file path" + sampleFolderPath,e);
							exitCode = 1;
							return 1;
						}
						
						///////////// obtain all files inside the given folder/////////////////////
						File sampleDir = new File(sampleFolderPath);
						// The filter keeps only regular files, so subdirectories are skipped.
						File[] listOfFilesInFolder = sampleDir.listFiles( new FileFilter() {	
							@Override
							public boolean accept(File f) {
								return f.isFile();
							}	
						});
						for (File f : listOfFilesInFolder)
						{
							String sampleFilePath	= f.getAbsolutePath(); 
							HashMap<String,String> record = new HashMap<String, String>();
							record.put("sample", sampleName);
							record.put("gender", sampleGender);
							if (filesHashTemp.containsKey(sampleFilePath))  // if a record already exists then, overwrite it but warn
							{
								logger.info("WARNING  :  A duplicate data record is found in flat folder sample command line options(--fp, --fg, --fn), effectively pointing to the same data file.");
								logger.info("            A previous record, \"" + sampleFilePath + "\" for sample  \"" + filesHashTemp.get(sampleFilePath).get("sample") + "\"  will be ignored");
							}
							filesHashTemp.put(sampleFilePath,record);																		
						}
					}
				}
			}

			// readset properties file mode
			if (resolvedOptionsHash.containsKey("r") && !resolvedOptionsHash.get("r").isEmpty())
			{
				String errMsg = "";
				File metadataProperties = new File(resolvedOptionsHash.get("r"));
				try {
					BufferedReader br = new BufferedReader(new FileReader(metadataProperties));
					String line = null;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						if (line.isEmpty() || line.startsWith("#")) {
							continue;
						}
						// each line is   filePath=key1:value1,key2:value2
						if (!line.contains("="))
						{
							errMsg = "Unrecognized format of text found on line \"" + line +"\"";
						} else {
							// split drops trailing empty parts, so "a.bam=" yields one part and is
							// reported as a format error.
							String lineArray[] = line.split("=");
							if (lineArray.length > 2 )
							{
								errMsg = "Only one \"=\" is expected. Incorrect number of \"=\" found on line \"" + line +"\"";
							} else if (lineArray.length < 2) {
								errMsg = "Please check format of the line near \"=\", on line \"" + line +"\"";
							} else {
								///////////////////  refine the file path
				                ///////////////// check if the file path is absolute
								String filePath = lineArray[0];
								File pFile = new File(lineArray[0].trim());
								if (!pFile.isAbsolute()) {   // if relative, then prefix with the root directory
									filePath = dataRootFolder + lineArray[0].trim();
								} else {
									filePath = lineArray[0].trim();
								}
								try {
									
									File file = new File(filePath);
									// Unlike the CSV path, the file must exist here or the run
									// returns 1.
									if(!file.exists()){
										logger.info("ERROR    File not found at path : " + filePath);
										exitCode = 1;
										return 1;
									}
									filePath = file.getCanonicalPath();
								} catch (Exception e) {
									logger.info("ERROR    while resolving file path" + filePath, e);
									exitCode = 1;
									return 1;
								}

								/////////
								String keyValueListString = lineArray[1];
								if (filePath.isEmpty())
								{
									errMsg = "Empty File Path part found on line \"" + line +"\"Empty list of key value pairs found on line \"" + line +"\"";
								} else {
									//////////////  now interpret the key-value list
									String kvListSplits[] = keyValueListString.split(",");
									if (kvListSplits.length >= 1)
									{

										int errKV = 0;
										for (String kvPair : kvListSplits)
										{
											if (!kvPair.contains(":"))
											{
												errMsg = "One key value pair \"" + kvPair + "\" does not contain \":\", on line \"" + line +"\"";
												errKV++;
												break;
											} else {
												///////////////  interpret one keyvalue pair
												String kvSplits[] = kvPair.split(":");
												if (kvSplits.length > 2)
												{
													errMsg = "One key value pair \"" + kvPair + "\" has incorrect number of \":\", on line \"" + line +"\"";
													errKV++;
													break;
												} else if (kvSplits.length < 2)
												{
													errMsg = "Please check the format of one of the key value pairs \"" + kvPair + "\", on line \"" + line +"\"";
													errKV++;
													break;
												}
												/////////////  kvpair interprtet. now validate it
												String k = kvSplits[0].trim();
												String v = kvSplits[1];

												if (k.isEmpty())
												{
													errMsg = "One key value pair \"" + kvPair + "\" has empty key, on line \"" + line +"\"";
													errKV++;
													break;
												} else if (v.isEmpty()) 
												{
													errMsg = "One key value pair \"" + kvPair + "\" has empty value, on line \"" + line +"\"";
													errKV++;
													break;
												}	
												// Each pair copies the current record before adding
												// to it, so earlier pairs on the line and earlier
												// sources are kept unless the same key is repeated.
												HashMap<String, String> record = new HashMap<>();
												if (filesHashTemp.containsKey(filePath)) // if a record already exists then, overwrite it but warn
												{
													if(filesHashTemp.get(filePath).containsKey(k)){
														logger.info("WARNING  :  duplicate data record found in csv file, effectively pointing to the same data file.");
														logger.info("            previous record, \"" + filePath + "\" for sample  \"" + filesHashTemp.get(filePath).get(k) + "\"  will be ignored");
													}
													record.putAll(filesHashTemp.get(filePath));
												}
												record.put(k, v);
												filesHashTemp.put(filePath,record);
											}
										}
									} else {  
										errMsg = "At least one key value pair expected on line \"" + line +"\"";
									}
								}
								////////////////   lines are processed
							}
						}
						// The first syntax error stops the run with 1 after printing the expected
						// line format.
						if (!errMsg.isEmpty())
						{
							logger.info("ERROR  :  Syntax error on one of the lines in the custom parameters file.  --r " + metadataProperties.getAbsolutePath());
							logger.info("          " + errMsg);
							logger.info("HELP   :  General syntax of line in the readset attribute file is:");
							logger.info("                   filePath=key1:value1,key2:value2,key3:value3");
							logger.info("          for as many readset attribute key value pairs as needed.");
							logger.info("          ");
							logger.info("          ");
							exitCode = 1;
							return 1;
						}
					}  ///////// end of while reading lines
					if (br != null) {
						br.close();
					}
				} catch (Exception x) {   // intentionally cathcing exception  (x)
					logger.info("ERRORs :  found while reading file " + metadataProperties.getAbsolutePath(),x);
					exitCode = 1;
					return 1;
				}	
			}

			// An empty input set ends the run with 0, before any upload session is opened.
			if (!filesHashTemp.isEmpty()) {
				setFilesHash(filesHashTemp);
			} else {
				logger.info ("");
				logger.info ("");
				logger.info ("");
				logger.info ("");
				logger.info ("            Nothing to do.");
				logger.info ("");
				logger.info ("");
				logger.info ("");
				logger.info("==============================================================================================");
				exitCode = 0;
				return 0;
			}

			///////////////  substantiate sample gender and sample names  for every record
			{
				logger.info("");
				logger.info("");
				// Shared by every custom setid in this run: a setid "A" becomes "A_<uuid>", so
				// samples given the same setid form one set that no other run can reuse.
				String commonSetidSecondHalf = UUID.randomUUID().toString();
				boolean firstRecord = true;
				for (String filePathName : filesHash.keySet()) {
					HashMap<String, String> uimap = filesHash.get(filePathName);
					if (uimap == null) {
						logger.info("ERROR : Unable to extract the rest of the metadata information the record :   " + filePathName);
						logger.info("        Check list of file names provided ...exit (1)...");
						exitCode = 1;
						return 1;
					}
					String sample = uimap.get("sample");
					// A record without a sample, for example one created only by the readset
					// attribute file, is fatal.
					if (sample == null || sample.isEmpty()) {
						logger.info("ERROR : A record with empty sample name was found for " + filePathName);
						logger.info("        Check list of file names provided ...exit (1)...");
						exitCode = 1;
						return 1;
					}
					String gender = uimap.get("gender");
					if (gender == null || gender.isEmpty()) {
						gender = "Unknown";
					}
					String setid = "";
					// Without a custom setid, all files of one sample share the generated UUID
					// from sampleToSetId.
					if (sampleToSetId.containsKey(sample)) {
						setid = sampleToSetId.get(sample);
					} else {
						setid = UUID.randomUUID().toString();
						sampleToSetId.put(sample, setid);
					}
					String barcodeId = "";
					String Workflow = "";
					String Relation = "";
					String RelationRole = "";

					// Default relation values depend only on the server version; a custom Relation
					// or RelationRole replaces them below.
					if (IRVersionFormattedDouble >= 4.0) {  // assigning default for ir 4.0
						Relation = "SINGLE";
						RelationRole = "PROBAND";
					} else {  // assigning default for ir 1.* and 2.0
						Relation = "Self";
						RelationRole = "self";
					}
					//////////
					uimap.put("sample", sample);
					uimap.put("barcodeId", barcodeId);
					uimap.put("Workflow", Workflow);
					uimap.put("Relation", Relation);
					uimap.put("RelationRole", RelationRole);
					uimap.put("gender", gender);
					uimap.put("setid", setid);
					
					Map<String, String> params = new HashMap<>();
					// Copied so that removing moved keys does not change sampleToCustomParameters
					// for later files of the same sample.
					if(sampleToCustomParameters.containsKey(sample)) {
						params = new HashMap<>(sampleToCustomParameters.get(sample));
					}
					
					// The defaults are merged into runinfoJsonMap once, on whichever record the
					// HashMap yields first.
					if (firstRecord) {
						firstRecord = false;
						runinfoJsonMap.putAll(customParametersDefault);
					}
					//////////////////  custom fields that are to be treated as regular parameters, not as custom parameters
					Set<String> keysToBeRemoved = new HashSet<>();
					for (String k : params.keySet()) {
						if (customParamsToBeConsideredAsRegularParams.contains(k)) {    
							if (k.equals("setid")){
								setid = params.get(k);
								setid = setid + "_" + commonSetidSecondHalf;
								uimap.put(k, setid);
								setIdToAnalysisName.put(setid, sample);
							}else {
								// "Project.Name" is stored as "project", which
								// writeReadSetMetadataProp writes back as Project.Name.
								uimap.put(k.equals("Project.Name") ? "project" : k, params.get(k));
							}
							keysToBeRemoved.add(k);
						}
					}
					for (String k : keysToBeRemoved) {
						params.remove(k);
					}

					// Remaining custom keys are joined as "k1:v1,k2:v2" in HashMap order, so the
					// order of pairs is not fixed.
					String remainingCustomParameter = "";
					for (String k : params.keySet()) {
						if (!remainingCustomParameter.isEmpty()) {
							remainingCustomParameter += ","; // to separate with comma
						}
						remainingCustomParameter += k + ":" + params.get(k);
					}
					if (!remainingCustomParameter.isEmpty())
						uimap.put("customParameters", remainingCustomParameter);

					filesHash.put(filePathName, uimap);
				}
			}	
			
			///////////////  print the files list index
			{
				for (String fileName : filesHash.keySet()) {
					logger.info(">>> fileHash filename: " + fileName);
					// The total counts every listed file, including non-readset files, so progress
					// reaches 100 only when all of them are waited on.
					totalBytesToTransfer += new File(fileName).length();
					HashMap<String, String> record = filesHash.get(fileName);
					logger.info("for upload " + fileName );
					for (String recordKey : record.keySet()) {
						logger.info("for upload             " + recordKey + "  " + record.get(recordKey));
					}
				}	
			}			
			
			///////////////  set up the whole process variable to indicate no progress
			progressPercentage = 0 ;
			// Writes 0% early so a monitor sees the file before the uploads start.
			writeProgressPercentage();

			////////////////////
			String dataRootSubFolder = pluginExecTimeStamp;
			wsconn.setDataRootSubFolder(dataRootSubFolder);
			///////////////////////////////////////////////
			wsconn.setPluginSubmissionCount(pluginSubmissionCount);
			// The control-message retry count must be set on the connection before the session and
			// upload calls below.
			if (iruProperties.containsKey("txfr.ctrl.api.retry.count") && !iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty())
			{
				ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
			}
			wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
			wsconn.setIRVersionFormattedDouble(IRVersionFormattedDouble);
			int deployedVersion = wsconn.getDeployedVersion();
			wsconn.setDeployedIRVersion(deployedVersion);
			
			// The list text has its first and last characters removed, its quotes stripped and is
			// split on commas; for example ["Lung","Breast"] becomes {Lung, Breast}. Any record
			// with a cancerType outside that set aborts the run.
			String cancerTypes = wsconn.getCancerTypeList(responseStatus);
			if(cancerTypes != null && !cancerTypes.isEmpty()) {
				cancerTypes = cancerTypes.substring(1, cancerTypes.length() - 1);
				cancerTypes = cancerTypes.replace("\"", "");
				Set<String> cancerTypesSet = new HashSet<>(Arrays.asList(cancerTypes.split(",")));
				List<String> invalidCancerTypes = new ArrayList<>();
				boolean customCancerTypeExists = false;
				for(String filePathName : filesHash.keySet()) {
					HashMap<String, String> uimap = filesHash.get(filePathName);
					if(uimap.containsKey("cancerType") && !cancerTypesSet.contains(uimap.get("cancerType"))) {
						customCancerTypeExists = true;
						invalidCancerTypes.add(uimap.get("cancerType"));
					}
				}
				if(customCancerTypeExists){
					logger.info("ERROR: Custom cancer types " + invalidCancerTypes + " are not allowed. Valid" + "cancer types are: " + cancerTypesSet);
					logger.info("==============================================================================================");
					exitCode = 1;
					return 1;
				}
			}

			// For example orgUploadPath "/up", timestamp T and "v1" give "/up/T/v1"; sample files
			// go under a further folder named after the sample.
			sampleUploadPath =	orgUploadPath 
							+ "/" 
							+ pluginExecTimeStamp 
							+ "/" 
							+ pluginSubmissionCount;
			logger.info("IR Upload Destination Path = " + sampleUploadPath + "/");
			wsconn.setSampleUploadPath(sampleUploadPath);

			if (IRVersionFormattedDouble < 4.0)
			{
				s3UploadRequired = false;  // no S3 upload for versions of IR less than 4.0
			}
			// For 4.0 and above, UploadUtilities may still turn S3 off or choose the two-stage
			// form.
			if (s3UploadRequired) {   // the given server is of deployment that requires those payloads to be uploaded to S3 directly
				s3UploadRequired = UploadUtilities.getS3UploadRequirement();
				s3UploadIsDirect = UploadUtilities.isS3Direct();
			}
			wsconn.setS3UploadRequired(s3UploadRequired);
			wsconn.setS3UploadIsDirect(s3UploadIsDirect);
			wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
			
			/////////////////////////////////////////////////////////////////////////////////////////////
            //////////////////////////// determine file segment size and parallelization
			/////////////////////////////////////////////////////////////////////////////////////////////
			isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();
			
            String givenFileSegmentSizeString = "64MB";
    		if (!isCloudIRServerDeployment) 
    		{
    	    	if (iruProperties.containsKey("local.ir.numParallelStreams") && !iruProperties.getProperty("local.ir.numParallelStreams").isEmpty())
    	    	{
    	    		numParallelStreams = Integer.parseInt(iruProperties.getProperty("local.ir.numParallelStreams"));
    	    	}    	    	
    	    	if (iruProperties.containsKey("local.ir.fileSegmentSize") && !iruProperties.getProperty("local.ir.fileSegmentSize").isEmpty())
    	    	{
    	    		givenFileSegmentSizeString = iruProperties.getProperty("local.ir.fileSegmentSize");
    	    	} 
    		} else {
            	if (iruProperties.containsKey("cli.numParallelStreams") && !iruProperties.getProperty("cli.numParallelStreams").isEmpty())
            	{
            		numParallelStreams = Integer.parseInt(iruProperties.getProperty("cli.numParallelStreams"));
            	}
        		if (ClientUtils.isWindows()) {
        	    	if (iruProperties.containsKey("cli.win.numParallelStreams") && !iruProperties.getProperty("cli.win.numParallelStreams").isEmpty())
        	    	{
        	    		numParallelStreams = Integer.parseInt(iruProperties.getProperty("cli.win.numParallelStreams"));
        	    	}       			
        		} else if (ClientUtils.isLinux()) {
        	    	if (iruProperties.containsKey("cli.linux.numParallelStreams") && !iruProperties.getProperty("cli.linux.numParallelStreams").isEmpty())
        	    	{
        	    		numParallelStreams = Integer.parseInt(iruProperties.getProperty("cli.linux.numParallelStreams"));
        	    	}
        		} else if (ClientUtils.isMac()) {
        	    	if (iruProperties.containsKey("cli.mac.numParallelStreams") && !iruProperties.getProperty("cli.mac.numParallelStreams").isEmpty())
        	    	{
        	    		numParallelStreams = Integer.parseInt(iruProperties.getProperty("cli.mac.numParallelStreams"));
        	    	}
        		}
            	if (iruProperties.containsKey("cli.fileSegmentSize") && !iruProperties.getProperty("cli.fileSegmentSize").isEmpty())
            	{
            		givenFileSegmentSizeString = iruProperties.getProperty("cli.fileSegmentSize");
            		if (ClientUtils.isWindows()) {
            	    	if (iruProperties.containsKey("cli.win.fileSegmentSize") && !iruProperties.getProperty("cli.win.fileSegmentSize").isEmpty())
            	    	{
            	    		givenFileSegmentSizeString = iruProperties.getProperty("cli.win.fileSegmentSize");
            	    	}       			
            		} else if (ClientUtils.isLinux()) {
            	    	if (iruProperties.containsKey("cli.linux.fileSegmentSize") && !iruProperties.getProperty("cli.linux.fileSegmentSize").isEmpty())
            	    	{
            	    		givenFileSegmentSizeString = iruProperties.getProperty("cli.linux.fileSegmentSize");
            	    	}
            		} else if (ClientUtils.isMac()) {
            	    	if (iruProperties.containsKey("cli.mac.fileSegmentSize") && !iruProperties.getProperty("cli.mac.fileSegmentSize").isEmpty())
            	    	{
            	    		givenFileSegmentSizeString = iruProperties.getProperty("cli.mac.fileSegmentSize");
            	    	}
            		}
            	}
    		}

    		// The human-readable size string is converted to bytes here; "64MB" is the value used
    		// when no key applies.
    		fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(givenFileSegmentSizeString);
    		logger.info("number of parallel streams  : " + numParallelStreams);
    		logger.info("file segment size is : " + fileSegmentSize);
			
    		/////////////////////////  poplulate upload related retries processing
            if (iruProperties.containsKey("file.upload.retry.count") && !iruProperties.getProperty("file.upload.retry.count").isEmpty())
            {
            	fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
            }
            if (iruProperties.containsKey("segment.upload.retry.count") && !iruProperties.getProperty("segment.upload.retry.count").isEmpty())
            {
            	segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
            }
            logger.info("file upload retry count is : " + fileUploadRetryCount);
    		logger.info("segment upload retry count is : " + segmentUploadRetryCount);
    		logger.info("data transfer control messages retry count is : " + ctrlSignalsRetryCount);
    		
    		////////////////////////// cofigurables for s3 upload
    		if (iruProperties.containsKey("amazonaws.s3.max.http.connection") && !iruProperties.getProperty("amazonaws.s3.max.http.connection").isEmpty())
            {
            	maxHttpConnectionsForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.http.connection"));
            }
    		if (iruProperties.containsKey("amazonaws.s3.connection.timeout") && !iruProperties.getProperty("amazonaws.s3.connection.timeout").isEmpty())
            {
            	connectionTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.connection.timeout"));
            }
    		if (iruProperties.containsKey("amazonaws.s3.socket.timeout") && !iruProperties.getProperty("amazonaws.s3.socket.timeout").isEmpty())
            {
            	socketTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.socket.timeout"));
            }
    		if (iruProperties.containsKey("amazonaws.s3.tcp.keepalive") && !iruProperties.getProperty("amazonaws.s3.tcp.keepalive").isEmpty())
            {
            	tcpKeepAliveForS3 = Boolean.parseBoolean(iruProperties.getProperty("amazonaws.s3.tcp.keepalive"));
            }
    		if (iruProperties.containsKey("amazonaws.s3.max.error.retry") && !iruProperties.getProperty("amazonaws.s3.max.error.retry").isEmpty())
            {
            	maxErrorRetryForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.error.retry"));
            }
    		if (iruProperties.containsKey("slower.two.stage.S3.upload") && !iruProperties.getProperty("slower.two.stage.S3.upload").isEmpty())
            {
            	slowerTwoStageS3Upload = Boolean.parseBoolean(iruProperties.getProperty("slower.two.stage.S3.upload"));
            }

    		if (iruProperties.containsKey("upload.assembly.timeout") && !iruProperties.getProperty("upload.assembly.timeout").isEmpty())
            {
    			try {
    				// Unlike the other numeric keys, a bad timeout value is reported and returns 1
    				// instead of throwing.
    				uploadAssemblyTimeoutInMinutes = Integer.parseInt(iruProperties.getProperty("upload.assembly.timeout"));
    			} catch (Exception x) {   // intentionally cathcing exception  (x)
    				logger.info("ERROR : Unable to detrmine the value of the key \"upload.assembly.timeout\" from IonReporterUploader.properties file " + iruPropertiesFile.getAbsolutePath());
    				logger.info("        Please provide correct integer as the number of minutes ...exit (1)...");
    				exitCode = 1;
    				return 1;
    			}
            }

			
			///////////////////  update the sessionTrack status to started
			//       For 1.6 upload servers and above - nothing to do with 1.4 
			if (IRVersionFormattedDouble >= 1.6) {
				// Session tracking only applies to 1.6 and above, and a failed start is just a
				// warning.
				if (!wsconn.uploadSessionStart(uploadSessionTrackID)) {
					// just a warning
					logger.info("WARNING  :  unable to track upload session status : start");
				}
			}
			
			/////////////////////////////////// instantiate a channel manager singleton
			ChannelManager cm = null;
			// The singleton must be configured before start(); at the end setNoMoreWork and
			// waitForThisToDie shut it down.
			cm = ChannelManager.getInstance();
			cm.setFileSegmentSize(fileSegmentSize);
			cm.setNumberOfParallelStreams(numParallelStreams);
			cm.setSegmentRetryCount(segmentUploadRetryCount);
			cm.start();
			
			///////////////// init the plugins serializer thread for ClientUtils
			ClientUtils.setPluginDir(cliInstallationDir);
			ClientUtils.setCompressionTimeOut(10);
			ClientUtils.setProgressHashDir(writableDirectory);
			ClientUtils.setProgressReporting(false);
			// The progress hash must be set up before uploaders start; its directory is the log
			// directory.
			ClientUtils.initProgressHash(filesOpenCountMax);
			
			////////////// sanity of the file transfer
			{
				try {
					// A small test file is uploaded with an empty sample folder; if this fails
					// nothing else is attempted.
					wsconn.uploadAFileFromBytes("", "sanityTest.txt", smallFileContents, responseStatus);
				} catch (Exception e) {  // intentionally cathcing exception  (e)
					logger.info("ERROR testing the upload operation with a sanity test file ... exit(1) ..");
					logger.info("", e);
					exitCode = 1;
					return 1;
				}
			}
			
			///Checking for valid file paths
			Iterator<Map.Entry<String, HashMap<String, String>>> it = filesHash.entrySet().iterator();
			// The iterator's remove drops missing or empty files without a
			// ConcurrentModificationException, so they never reach sampleNameSet.
			while(it.hasNext()){
				Map.Entry<String, HashMap<String, String>> pair = it.next();
			     File uploadableFile = new File(pair.getKey());
			     if(!uploadableFile.exists() || uploadableFile.length()==0){
			    	 logger.info("ERROR: File " + uploadableFile.getAbsolutePath() + " is not valid or it doesn't exist");
	    			 it.remove();
			     }
			}
    		// When every file was removed the session is marked Failed; this path does not check
    		// the version first.
    		if (filesHash.isEmpty()) {
    			logger.info("ERROR: Unable to find the files for upload. Exiting ...");
				logger.info("==============================================================================================");
    			exitCode = 1;
				if (!wsconn.uploadSessionUpdate(uploadSessionTrackID,"Failed")) {
					logger.info("WARNING : Unable to update upload session status as Failed" );
				}
    			return 1;
    		}
			
    		///////////////  start sample names to sampleuploadpath
			boolean badIRVersion = false;	
    		// Builds sampleNameSet from file extensions. The first file of a sample fixes its
    		// type; an untyped entry takes the type of the next file. A bam under a non-bam
    		// sample, a cram under a non-cram sample, or any further vcf marks the sample invalid.
    		// HashMap order decides which file counts as first.
    		for(String k : filesHash.keySet()){
    			Map<String, Object> userInputJsonMap = new HashMap<String, Object>(filesHash.get(k));
    			String sampleName = "";
    			sampleName = (String) userInputJsonMap.get("sample");
    			if(sampleNameSet.containsKey(sampleName)){
    				HashMap<String, String> h=sampleNameSet.get(sampleName);
    				String type = h.get("type");
    				if(type.isEmpty()){
    					if(k.endsWith(".bam")){
    						h.put("type", "bam");
    					}else if(k.endsWith(DOT_CRAM)) {
    						h.put("type", CRAM);
    					}
    					else if(k.endsWith(".vcf")){
    						h.put("type", "vcf");
    					}
    					continue;
    				}else if(k.endsWith(".bam")){
    					if(!type.equals("bam")){
    						logger.info("WARNING  :  SampleName \"" + userInputJsonMap.get("sample") +  "\" used for another type of readset.  " + k);
    						h.put("valid", "");
    						returnValue = 1;
    					}
    					continue;
    				}else if(k.endsWith(".vcf")){
    					logger.info("WARNING  :  SampleName \"" + userInputJsonMap.get("sample") +  "\" used for another vcf/bam file.  " + k);
    					logger.info("            Vcf samples must be provided in its own sample name");
    					logger.info("            And only one vcf readset could be used for a given vcf sample name");
    					logger.info("            Sample \"" + sampleName + "\" will not be defined in IR.");
    					h.put("valid", "");
    					returnValue = 1;
    					continue;
    				}else if (k.endsWith(DOT_CRAM)){
    					if(!type.equals(CRAM)){
    						h.put("valid", "");
    						returnValue = 1;
    					}
    					continue;
    				}
    				// any other file of an already typed sample starts a fresh entry below
    			}
    			HashMap<String, String> h =new HashMap<>();
    			h.put("readsetMetadataFilePaths", "");
    			h.put("valid", "true");
    			if(k.endsWith(".bam")){
    				h.put("type", "bam");
    			}else if(k.endsWith(DOT_CRAM)) {
    				h.put("type", CRAM);
    			}
    			else if(k.endsWith(".vcf")){
    				h.put("type", "vcf");
    			}
    			else{
    				h.put("type", "");
    			}
    			sampleNameSet.put(sampleName, h);
    			badIRVersion = false;
    			// getUserOrg is only a probe; badIRVersion is reset for each sample, so after the
    			// loop it reflects the last sample checked.
    			try {
    				wsconn.getUserOrg(authToken);  // just to check the IR Version match!
    			} catch (Exception e) {   // intentionally cathcing exception  (e)
    				badIRVersion = true;
    			}
    			if(badIRVersion){
    				logger.info("WARNING  :  Unable to check whether the sample name already exists in the IR. " + sampleName );
    				logger.info("            Attempt to define sample in IR may not complete correctly, if sample \"" + sampleName + "\" already exists in IR." );
    				returnValue = 1;
    			}
    		}
    		
    		// Only bam, cram and vcf files get sample metadata. Each copy of a file name within
    		// one sample gets a counter, so two files named a.bam under one sample go up as
    		// 1_a.bam and 2_a.bam.
    		logger.info("Uploading Sample metadata Files and initializing Sample definitions ...");
    		Set<String> keysOfFilesHash = filesHash.keySet();
    		boolean isWorkflowProvided = false;
    		Set<String> setIdsWithWorkflow = new HashSet<>();
    		for(String k : keysOfFilesHash) {
    			String sampleType = "";
    			if (k.endsWith(".bam")){
    				sampleType="bam";
    			}else if(k.endsWith(DOT_CRAM)) {
    				sampleType = CRAM;
    			}
    			else if(k.endsWith(".vcf")){
    				sampleType="vcf";
    			}else{
    				continue;
    			}
    			HashMap<String, String> userInputJsonMap = new HashMap<String, String>(filesHash.get(k));
				logger.info(">>> userInputJsonMap: " + userInputJsonMap);
				isWorkflowProvided = null != userInputJsonMap.get("Workflow") && !userInputJsonMap.get("Workflow").isEmpty();
				if (isWorkflowProvided) {
					// Only set ids that had a non-empty Workflow on some file are later allowed to
					// start an analysis.
					setIdsWithWorkflow.add(userInputJsonMap.get("setid"));
				}
				String fileNameOnly = new File(k).getName();
				String sampleName=userInputJsonMap.get("sample");
				HashMap<String, String> h = sampleNameSet.get(sampleName);
				String readSetCount = "0";
				if(h.containsKey("__"+fileNameOnly)){
					readSetCount=h.get("__"+fileNameOnly);
				}
				int readSetCountInt=Integer.parseInt(readSetCount);
				readSetCountInt++;
				readSetCount=Integer.toString(readSetCountInt);
				h.put("__"+fileNameOnly, readSetCount);
				userInputJsonMap.put("destinationFileName", readSetCount + "_" + fileNameOnly);
				// filesHash now holds the copy with destinationFileName, which the upload and
				// readset steps read.
				filesHash.put(k, userInputJsonMap);
				File kFile = new File(k);
				if(!kFile.exists()){
					logger.info("WARNING  :  Non Existing File \"" + kFile.getCanonicalPath() +  "\"" );
					logger.info("            Sample \"" + sampleName + "\" will not be defined in IR.");
					h.put("valid","");
					returnValue = 1;
					continue;
				}
				if(kFile.length()==0){
					logger.info("WARNING  :  Zero Size File \"" + kFile.getCanonicalPath() +  "\"" );
					logger.info("            Sample \"" + sampleName + "\" will not be defined in IR.");
					h.put("valid","");
					returnValue = 1;
					continue;
				}
				// The sample metadata file is uploaded once per valid sample, even when the sample
				// has several readsets.
				if(h.get("valid").equals("true")){
					if(h.containsKey("smetadataFileUploaded") && h.get("smetadataFileUploaded").equals("true"))
						continue;
					try {
						// A file name rejected by IRUValidationUtils, or any failure inside the
						// metadata upload, clears the sample's valid flag.
						IRUValidationUtils.validateFileName(k);
						uploadSampleMetaDataFile(sampleType,userInputJsonMap, responseStatus);
						h.put("smetadataFileUploaded", "true");
					} catch (Exception e) {   // intentionally cathcing exception  (e)
						logger.info(" ERROR : unable to upload sample meta information to IR \"" + sampleName +  "\"  ", e);
						logger.info("          Sample \"" + sampleName  + "\" will not be defined in IR.");
						h.put("valid","");
						returnValue = 1;
					}
				}
    		}
    		
    		Set<String> bamFileSet = new HashSet<String>();
    		logger.info("Uploading Sample Files ...");
    		boolean isDnaAndFusion = false;
    		for(String fileName : filesHash.keySet()){
    			String sampleType = "";
    			if (fileName.endsWith(".bam")){
    				sampleType="bam";
    			}else if(fileName.endsWith(DOT_CRAM)) {
    				sampleType = CRAM;
    			}
    			else if (fileName.endsWith(".vcf")){
    				sampleType="vcf";
    			}
    			HashMap<String, String> userInputMap = filesHash.get(fileName);
    			String sampleName=userInputMap.get("sample");
    			String relation = userInputMap.get("Relation");
    			// One DNA_RNA record under the matched account type sets this flag for every
    			// sample import in the run.
    			if("DNA_RNA".equals(relation) && "Genexus".equals(accountType)){
    				isDnaAndFusion = true;
    			}
    			// By precedence this is (not a readset file) OR (sample still valid): non-readset
    			// files upload whatever their sample's state, and for them sampleNameSet is never
    			// consulted.
    			if(!fileName.endsWith(".bam") && !fileName.endsWith(".vcf") && !fileName.endsWith(DOT_CRAM)||sampleNameSet.get(sampleName).get("valid").equalsIgnoreCase("true")){
    				String dstFileName= new File(fileName).getName();
    				// Spaces become underscores; a destinationFileName set above takes priority
    				// over the plain file name.
    				dstFileName = StringUtils.replace(dstFileName, " ", "_");
					if(userInputMap.containsKey("destinationFileName"))
						dstFileName= StringUtils.replace(userInputMap.get("destinationFileName") , " ", "_");

					File uploadableFile = new File(fileName);
					if(!uploadableFile.exists()){
						logger.info("WARNING  :  Upload skipped for Non-Existing File  " + fileName) ;
						if(fileName.endsWith(".bam") || fileName.endsWith(".vcf") || fileName.endsWith(DOT_CRAM)){
							logger.info("            " + sampleType + " Sample \"" + sampleName + "\" will not be defined in IR.");
							sampleNameSet.get(sampleName).put("valid","");
						}
						returnValue = 1;
						continue;
					}
					if(uploadableFile.length()==0) {
						logger.info("WARNING  :  Upload skipped for Zero File Size  " + fileName);
						if(fileName.endsWith(".bam") || fileName.endsWith(".vcf") || fileName.endsWith(DOT_CRAM)){
							logger.info("            " + sampleType + " Sample \"" + sampleName + "\" will not be defined in IR.");
							sampleNameSet.get(sampleName).put("valid","");
						}
						returnValue = 1;
						continue;
					}
					
					// The read-group check opens the file; a hit only clears valid, so the check
					// on h below skips the upload.
					if((fileName.endsWith(".bam") || fileName.endsWith(DOT_CRAM)) && !allowMultipleRGBamUploads && ClientUtils.bamHasMultiReadGroups(uploadableFile)) {
						logger.info("WARNING  :  Upload skipped for .bam file with multiple ReadGroups "  + fileName);
						logger.info("            " + sampleType + " Sample \"" + sampleName + "\" will not be defined in IR.");
						sampleNameSet.get(sampleName).put("valid","");
					}
					
					HashMap<String, String> h = sampleNameSet.get(sampleName);
					if(h.get("valid").equals("true")){
						// Only readset files may use S3; other files always go through the plain
						// upload path.
						if(fileName.endsWith(".bam") || fileName.endsWith(DOT_CRAM) || fileName.endsWith(".vcf")){
							uploadAFile(sampleName, dstFileName, fileName, true);
						}
						else{
							uploadAFile(sampleName, dstFileName, fileName, false);
						}
						if(fileName.endsWith(".bam") || fileName.endsWith(".vcf") || fileName.endsWith(DOT_CRAM)){
							bamFileSet.add(fileName);
						}
					}
				}
    		}
    		if(bamFileSet.size() == 0){
    			logger.info("WARNING :       No valid sample readsets were uploaded");
    		}
						
			// Blocks until every queued uploader has finished and clears the queue, so the log
			// upload later is waited on by itself.
			HashMap<String, HashMap<String, Object>> uploadResults = waitForAllFileUploadsToComplete();
			
			for (String rk : uploadResults.keySet()) {
				HashMap<String, Object> r = uploadResults.get(rk);
				// err starts at 1, so a status without an "error" key, or one that is not an
				// Integer, counts as a failure; {"error":0} is the only success shape.
				int err = 1;
				try {
					if (r.containsKey("error")) {
						err = (Integer) r.get("error");
					}
				} catch (Exception x) {  // intentionally cathcing exception  (x)
					err=1;
				}
				if (err == 1) {
					String causeOfError = (String)r.get("status");
					String sampleNameUnderTrouble = filesHash.get(rk).get("sample");
					if(rk.endsWith(".bam") || rk.endsWith(".vcf") || rk.endsWith(DOT_CRAM)){
						logger.info("ERROR  :  unable to upload  file  \"" + rk + "\"    for sample \""+ sampleNameUnderTrouble +  "\"  ");
						logger.info("          " + causeOfError);
						logger.info("          Sample \"" + sampleNameUnderTrouble + "\" will not be defined in IR.");
						sampleNameSet.get(sampleNameUnderTrouble).put("valid", "");
					}else{
						logger.info("ERROR  :  unable to upload file  \"" + rk + "\"    for sample \""+ sampleNameUnderTrouble +  "\"  ");
						logger.info("          " + causeOfError);
					}
					returnValue = 1;
				}
			}
			
			// Readset metadata is written only for files whose data upload was started; any
			// failure here clears the sample's valid flag.
			if(bamFileSet.size()!=0){
				/////////////////  Add bam/sff file to sample
				logger.info("Adding Readsets to the Samples  ..");
				for(String fileName : filesHash.keySet()){
					if(bamFileSet.contains(fileName)){
						String sampleType = "";
						if (fileName.endsWith(".bam")){
							sampleType="bam";
						}else if(fileName.endsWith(DOT_CRAM)) {
							sampleType = CRAM;
						} else if (fileName.endsWith(".vcf")){
	    					sampleType="vcf";
			    		}
        				HashMap<String, String> userInputMap = filesHash.get(fileName);
        				String sampleName=userInputMap.get("sample");
        				String sampleID = userInputMap.get("sampleID");
						if(sampleNameSet.get(sampleName).get("valid").equalsIgnoreCase("true")){
							String dstFileName= new File(fileName).getName().replaceAll(" ", "_");
		    				dstFileName = StringUtils.replace(dstFileName, " ", "_");
    						if(userInputMap.containsKey("destinationFileName"))
    							dstFileName= StringUtils.replace(userInputMap.get("destinationFileName") , " ", "_");

    						// Destination layout is
    						// sampleUploadPath/sampleName/destinationFileName; the same folder
    						// receives the readset metadata file.
    						String	dstBamFilePath = sampleUploadPath
								+ "/" + sampleName
								+ "/" + dstFileName;
        					String rName = "";
        					String dstSffFilePath = "";
        					// rName strips the suffix and prefixes "r.", for example "1_a.bam"
        					// gives "r.1_a" and metadata file "r.1_a.metadata.properties"; the
        					// .sff path is built only for bam.
        					if(sampleType.equals("bam")){
        						dstSffFilePath = dstBamFilePath.replace(".bam", ".sff");
								rName = "r."+dstFileName.replace(".bam", "");
        					}else if(sampleType.equals("vcf")){
        						rName = "r." + dstFileName.replace(".vcf", "");
        					}
        					else if(sampleType.equals(CRAM)){
        						rName = "r." + dstFileName.replace(DOT_CRAM, "");
        					}
							String dstReadSetMetadataFileName=rName+".metadata.properties";
        					
        					String dstReadSetFilePath = sampleUploadPath
								+ "/" + sampleName
								+ "/" + dstReadSetMetadataFileName;
        					
							String sampleBarcode = "";
							String dstPdfReportFilepath = "";
							String IRVersionForMetaData=IRVersionFormattedForDisplay.replace("IR ", "");
							StringBuffer sb;
			    			// For API version "12", vcf files get no readset metadata and bam
			    			// metadata points at the .sff path instead of the .bam path.
			    			if(IRVersionFormattedForApi.equals("12")){
			    				if(sampleType.equals("vcf"))
			    					continue;
			    				sb = writeReadSetMetadataProp(sampleType,dstSffFilePath, instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleName,sampleID,"5.2.0",IRVersionForMetaData, userInputMap);
			    			} else{
								sb = writeReadSetMetadataProp(sampleType,dstBamFilePath, instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleName,sampleID,"5.2.0",IRVersionForMetaData, userInputMap);
			    			}
							try {
								// The metadata file goes up before its ".uploaded" marker, and
								// only after both succeed is the readset path added to the
								// sample's comma-joined list.
								wsconn.uploadAFileFromBytes(sampleName,dstReadSetMetadataFileName, sb.toString().getBytes("UTF8"), responseStatus );
								wsconn.uploadAFileFromBytes(sampleName,rName+".uploaded",smallFileContents, responseStatus);
								String sMetadataFileName="s."+sampleName+".metadata.properties" ;
								String dstSampleMetadataPath =  sampleUploadPath
										+ "/" + sampleName;
								String	dstSampleMetadataFilePath = dstSampleMetadataPath
									+ "/" + sMetadataFileName;
								HashMap<String, String> h = sampleNameSet.get(sampleName);
								String dstReadsetMetadataFilePaths = h.get("readsetMetadataFilePaths");
								if(dstReadsetMetadataFilePaths.isEmpty()){
									dstReadsetMetadataFilePaths = dstReadSetFilePath;
								}
								else{
									dstReadsetMetadataFilePaths+="," + dstReadSetFilePath;
								}
								h.put("sampleMetadataFilePath",dstSampleMetadataFilePath);
								h.put("readsetMetadataFilePaths", dstReadsetMetadataFilePaths);
							} catch (Exception e) {
								logger.info("ERROR  :  Unable to upload readset meta info. Unable to define sample \""+ sampleName +"\" in IR ", e);
								logger.info("          Sample \""+ sampleName +"\" will not be defined in IR.");
								sampleNameSet.get(sampleName).put("valid", "");
								returnValue = 1;
							}											
							if(sampleNameSet.get(sampleName).get("valid").equalsIgnoreCase("true")){
								logger.info("  " + fileName + "  --->  " + sampleName);
							}
						}
					}
				}
			}
			
			/////////////////  Define Samples
			logger.info("Defining Samples ...");
			// A sample is defined only if it is valid and has both a sample metadata path and at
			// least one readset path; samples missing a path are marked invalid.
			boolean atleastOneSampleIsDefined = false;
			boolean atleastOneSampleDefinitionFailed = false;
			for(String sampleName : sampleNameSet.keySet()){
				HashMap<String, String> h = sampleNameSet.get(sampleName);
				String sPath = h.get("sampleMetadataFilePath");
				String rPaths = h.get("readsetMetadataFilePaths");
	    		if(sPath != null && !sPath.isEmpty()){
	    			if(rPaths != null && !rPaths.isEmpty()){
	    				if(!h.get("valid").isEmpty() && h.get("valid").equalsIgnoreCase("true")){
		    				boolean importSuccess = false;
							try {
								// After a successful definition, a ".upload.done" marker is
								// uploaded; if that marker fails the sample counts as failed too.
								importSuccess = wsconn.importSample(sampleName, sPath, rPaths,isDnaAndFusion);
							} catch (Exception e) {
								logger.info("ERROR  :  unable to define sample \""+ sampleName + "\"   ", e);
								importSuccess = false;
							}
							if(!importSuccess){
								logger.info("ERROR  :  unable to define sample \""+ sampleName + "\"   ");
								h.put("valid", "");
								atleastOneSampleDefinitionFailed = true;
								returnValue = 1;
							}
							else{
								try {
									wsconn.uploadAFileFromBytes(sampleName, sampleName+ ".upload.done", smallFileContents, responseStatus);
									atleastOneSampleIsDefined = true;
								} catch (Exception e) {
									logger.info("ERROR  :  unable to finalize sample definition for sample \""+ sampleName + "\"   ", e);
									h.put("valid", "");
									atleastOneSampleDefinitionFailed = true;
									returnValue = 1;
								}
							}
	    				}
	    			}
	    			else{
	    				h.put("valid", "");
	    			}
	    		}
	    		else{
	    			h.put("valid", "");
	    		}
			}
			///////////////////Start IR Analysis Action
			if(!setIdToAnalysisName.isEmpty()){
				logger.info("");
				logger.info("");
				logger.info("");
				logger.info("Starting Ion Reporter Analysis ...");
			}
			Map<String,String> validSetIdToAnalysisName = new HashMap<>();
			for(String setId : setIdToAnalysisName.keySet()){
				String analysisName = setIdToAnalysisName.get(setId);
				// An analysis is queued only when the server answers "true" and the set had a
				// workflow; every other set is just logged.
				String canStartAnalysis = wsconn.canStartAnalysis(setId);
				if(canStartAnalysis.equalsIgnoreCase("true") && setIdsWithWorkflow.contains(setId)){
					logger.info("Adding analysis to valid SetIdToAnalysisName Set");
					validSetIdToAnalysisName.put(setId, analysisName);
				}
				else {
					logger.info("        could not start analysis yet, on set id : " + setId);	
				}
			}
			
			// Batch metadata is saved only for servers compatible with 5.10 and only when more
			// than one analysis will start.
			if(ClientUtils.isVersionCompatible("5.10", IRVersionFormattedForApi) && validSetIdToAnalysisName.size() > 1){
				String metaRequest = null;
				metaRequest = getBatchAnalysisMetaRequest(validSetIdToAnalysisName);
    			wsconn.saveBatchAnalysisMeta(metaRequest);				
			}
			
			for (String setId : validSetIdToAnalysisName.keySet()) {
				String analysisName = validSetIdToAnalysisName.get(setId);
				logger.info("        starting analysis on set id : " + setId +"         IR Analysis Name " + analysisName);
				String message=wsconn.startAnalysis(setId, analysisName);
				// A message containing "Unauthorized" does not stop other analyses but makes the
				// run return 1.
				if(null != message && message.contains("Unauthorized")){
					logger.info("WARN : UnAuthorized access of the workflow on set id : " + setId);
					returnValue = 1;
				}
			}
			
	    	logger.info("");
	    	logger.info("");
	    	logger.info("");
	    	logger.info("");
			// The summary lists valid samples by type; the version note reflects the probe for the
			// last sample only.
			if(!atleastOneSampleIsDefined){
				logger.info("      No Valid Samples successfully defined");
			}
			else{
				for(String sampleName : sampleNameSet.keySet()){
					HashMap<String, String> h = sampleNameSet.get(sampleName);
					if(sampleNameSet.get(sampleName).get("valid").equalsIgnoreCase("true")){
							String sampleType = h.get("type");
							if(sampleType.equals("bam") || sampleType.equals(CRAM))
								logger.info("          Valid Sample(s)       " + sampleName);
							else if(sampleType.equals("vcf")) 
								logger.info("      Valid VCF Sample(s)       " + sampleName);
					}
				}
				if(badIRVersion){
					logger.info("    Note: IR version less than 1.4 may not have defined the new sample correctly, if sample name already exists on IR.");
				}
			}
			logger.info("");
			logger.info("");
			logger.info("");
			logger.info("");
            // The session is marked Completed unless a sample definition failed; failed uploads
            // alone do not change this.
            if (atleastOneSampleDefinitionFailed) {
        		if(IRVersionFormattedDouble >= 1.6) {
    				if (!wsconn.uploadSessionUpdate(uploadSessionTrackID,"Failed")) {
    					logger.info("WARNING  :  unable to track upload session status : Failed");
    				}
        		}
            } else {
        		if(IRVersionFormattedDouble >= 1.6) {
    				if (!wsconn.uploadSessionUpdate(uploadSessionTrackID,"Completed")) {
    					logger.info("WARNING  :  unable to track upload session status : Completed");
    				}
        		}
            }

            /////////////////  upload log file
			String dstLogsUploadFolder = "clientLogs_cli";
			// log.txt goes into clientLogs_cli without S3 and is waited on by its key, after the
			// main queue has already been cleared.
			String uploadLogFileKey = uploadAFile(dstLogsUploadFolder,"log.txt", logFile, false);

			waitForAFileUploadToComplete(uploadLogFileKey);
			
            writeProgressPercentage();
            
            /////////////////////  wait for all watched and queued uploads to finish
            if (cm != null) {
            	// Tells the ChannelManager no more work is coming and waits for its thread, so the
            	// process does not exit with segments in flight.
            	cm.setNoMoreWork(true);
            	cm.waitForThisToDie();
            }
    		logger.info("==============================================================================================");
            // Non-fatal errors collected during the run now become the exit code.
            exitCode = returnValue;
            return returnValue;
		}
		else
		{
			// Without IRVersion nothing is uploaded and the run returns 1.
			logger.info("ERROR  :  IR Version to talk to is missing , use key \"IRVersion\". Valid values are : IR14, IR16, etc for IR 1.4, IR 1.6, respectively.");
			exitCode = 1;
			return 1;
		}
	}//end of method irucliExec
	
    private String getBatchAnalysisMetaRequest(Map<String, String> validSetIdToAnalysisName)
            throws JsonProcessingException {
        // Produces {"setIds":[...],"noOfAnalysisInBatch":n} with Jackson 2; two set ids give
        // noOfAnalysisInBatch 2.
        Map<String, Object> metaRequestMap = new HashMap<>();
        metaRequestMap.put("setIds", validSetIdToAnalysisName.keySet());
        metaRequestMap.put("noOfAnalysisInBatch", validSetIdToAnalysisName.size());
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        return mapper.writeValueAsString(metaRequestMap);
    }

	////////////////////////  create a helper csv file using the given TS analysis folder
	public int generateCSVFromTSAnalysisFolder(String csvFileToGenerate, String tsAnalysisDir) {
		
		// Writes one "sample,path,placeholder gender" row per dataset found under the analysis
		// folder, returning 0 on success and 1 on the first problem. The rows match the 3-field
		// format the CSV reader expects.
		File csvFile = new File(csvFileToGenerate);
		File analysisDir = new File(tsAnalysisDir);
		
		// An existing output file is never overwritten.
		if (csvFile.exists()) {
			logger.info("ERROR  :  csv file already exists " + csvFile.getAbsolutePath());
			return 1;
		}
		
		if (!analysisDir.exists()) {
			logger.info("ERROR  :  TS Analysis Dir does not exist " + analysisDir.getAbsolutePath());
			return 1;
		}

		/////////////////
		File explogFinalFile = new File (analysisDir,"explog_final.txt");
		
		// explog_final.txt is required; it supplies the sample or experiment name.
		if (!explogFinalFile.exists())
		{
			logger.info("ERROR  :  explog_final.txt doesnt exist in the given TS Analysis Dir " + explogFinalFile.getAbsolutePath());
			logger.info("          is the given folder a real TS analysis folder? Please check key \"--generateCSVFromTSAnalysisDir\"");
			return 1;
		}

		BufferedWriter csvWriterBW = null;
		try {
			csvWriterBW = new BufferedWriter(new FileWriter(csvFile));
		} catch (IOException x) {
			logger.info("FATAL  :  csv file creation error " + csvFile.getAbsolutePath());
			return 1;
		}

		// The notice goes both to standard output and to the log, since the gender column is only
		// a placeholder.
		System.out.println("  ");
		System.out.println("  ");
		System.out.println("Generating a helper CSV file. Note: Even though the IRU-cli extracts majority");
		System.out.println("  of the information from the given TS analysis folder, there may still be need");
		System.out.println("  for information to be supplemented in the CSV file, manually by the user,");
		System.out.println("  for example, sample gender information, etc. Please cross check the generated");
		System.out.println("  CSV file, use a text editor \"Find/Replace\" on the file for samplenames, Gender,");
		System.out.println("  etc and make sure it is compatible to the latest .csv file format required by the");
		System.out.println("  IRU-cli.");
		System.out.println("  ");

		logger.info("  ");
		logger.info("  ");
		logger.info("Generating a helper CSV file. Note: Even though the IRU-cli extracts majority");
		logger.info("  of the information from the given TS analysis folder, there may still be need");
		logger.info("  for information to be supplemented in the CSV file, manually by the user,");
		logger.info("  for example, sample gender information, etc. Please cross check the generated");
		logger.info("  CSV file,  use a text editor \"Find/Replace\" on the file for samplenames, Gender,");
		logger.info("  etc and make sure it is compatible to the latest .csv file format required by the");
		logger.info("  IRU-cli");
		logger.info("  ");
		
		//////////////////////  the sample name, falling back to the experiment name
		String sampleName = "";
		String experimentName = "";
		
		//////////   get the sample name
		BufferedReader explogReaderBR = null;
		try {
			explogReaderBR = new BufferedReader(new FileReader(explogFinalFile));
			String explogLine = "";
			// "Sample: S1" gives "S1". While no sample name has been seen, each line copies the
			// latest experiment name, so the experiment name is used only when no Sample line is
			// found.
			while((explogLine = explogReaderBR.readLine())!=null) {
				if (explogLine.startsWith("Sample:"))
				{
					sampleName = explogLine.replace("Sample:", "").trim();
				}
				if (explogLine.startsWith("Experiment Name:"))
				{
					experimentName = explogLine.replace("Experiment Name:", "").trim();
				}
				if (sampleName.isEmpty())
				{
					sampleName = experimentName;
				}
			}
			if (explogReaderBR != null) {
				explogReaderBR.close();
			}
		} catch (IOException x) {
			logger.info("ERROR  :  Unable to read explog file " + explogFinalFile.getAbsolutePath());
			return 1;
		}

		/////////// get the list of block_ directories
		File listOfBlockDirs[] = analysisDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return name.startsWith("block_");
			}
		});
		
		// listFiles returns null when the folder cannot be listed; that case is treated as having
		// no blocks.
		if (listOfBlockDirs == null)
		{
			listOfBlockDirs = new File[0];
		}
		// Block folders mark the first run type and each is scanned; otherwise the analysis folder
		// itself is scanned as the only block.
		if (listOfBlockDirs != null && listOfBlockDirs.length!=0)
		{
			isAPGMRun = false;
			isAProtonRun = true;
		} else {
			isAPGMRun = true;
			isAProtonRun = false;
			listOfBlockDirs = new File[1];
			listOfBlockDirs[0] = analysisDir;   // For a PGM sequence folder, basecaller results folder is on the same level as explog_final
		} 
		
		/////////////////  for every block folder, or PGM analysis dir, depending on type of platform
		for (File blockDir : listOfBlockDirs) {
			File datasetsJsonFile = new File(blockDir, "basecaller_results" + File.separator + "datasets_basecaller.json");
			HashMap<String, Object> datasetsJsonMap = null;
			ArrayList<HashMap<String, Object>> datasetsList;
			try {
				// Each block must hold basecaller_results/datasets_basecaller.json, read as a
				// plain map; a missing or unreadable file aborts.
				datasetsJsonMap = (HashMap<String, Object>) om.readValue(datasetsJsonFile, Map.class);
				datasetsList = null;
			} catch (Exception e) {  // intentionally cathcing exception  (e)
				logger.info("ERROR  :  could not read [datasets_basecaller.json] " + datasetsJsonFile.getAbsolutePath());
				return 1;
			}
			try {
				// noinspection unchecked
				datasetsList = (ArrayList<HashMap<String, Object>>) datasetsJsonMap.get("datasets");
			} catch (Exception e) {  // intentionally cathcing exception  (e)
				logger.info("ERROR  :  could not read [datasets_basecaller.json][datasets] " + datasetsJsonFile.getAbsolutePath());
				return 1;
			}
			// An empty datasets array aborts the whole generation.
			if (datasetsList.size() == 0) {
				logger.info("ERROR  :   [datasets_basecaller.json][datasets][] array is empty" + datasetsJsonFile.getAbsolutePath());
				return 1;
			}
			for (HashMap<String, Object> datasetMap : datasetsList) {
				String basecallerBam = (String) datasetMap.get("basecaller_bam");
				String datasetName = (String) datasetMap.get("dataset_name");
				String fullFileName = blockDir.getAbsolutePath() + File.separator + "basecaller_results" + File.separator + basecallerBam;
				/////////retrieve "barcode name" information from dataset_name string
				String[] dsetNameArr = datasetName.split("/");
				String barcodeName = "";
				if (dsetNameArr.length > 1) {
					barcodeName = dsetNameArr[1];
				}
				if (barcodeName.equals("No_barcode_match")) {
					continue;
				}

				String barcodedSampleName = (barcodeName.isEmpty()?
						                        sampleName:
						                        sampleName + "_" + barcodeName);
				//////////////
				try {
					// The gender column holds the placeholder "REPLACE_GENDER_FOR_<name>", which
					// the user replaces before feeding the file back with -s.
					csvWriterBW.write(barcodedSampleName + "," + fullFileName + ",REPLACE_GENDER_FOR_" + barcodedSampleName + "\n");
				} catch (IOException x) {
					logger.info("ERROR  :  could not write csv file " + csvFile.getAbsolutePath());
					return 1;
				}
			}
		}
		
		//////////////  finalize file 
		try {
			if (csvWriterBW != null) {
				csvWriterBW.close();
			}
		} catch (Exception x) {
			logger.info("WARNING  :  Unable to finalize csv file " + csvFile.getAbsolutePath());
			return 1;
		}
		// Logs the static generateCSVFile, which irucliExec sets to the same name before calling
		// this method.
		logger.info("Completed generating the CSV file " + generateCSVFile);
		return 0;
	}
	
	/**
	 * Same value that irucliExec returned and wrote into the progress file.
	 */
	public int getExitCode() {
		return exitCode;
	}
	
	public int getProgressPercentage() {
		return progressPercentage;
	}

	/////////////////////////////////////////////////////////////////////
	//////////////////////  utility methods
	/////////////////////////////////////////////////////////////////////

	public static String refineASampleName(String sampleName) {

		// Trims and then turns spaces into underscores, for example "  my sample " becomes
		// "my_sample".
		String returnString = sampleName;

		////////  execute the replacements
		returnString = returnString.trim() ;

		////////  change all the spaces to underscores to be a valid sample name
		returnString = returnString.replace(' ', '_');
		
		return returnString;
	}
	
	/**
	 * Loads a properties file and copies every key into h, replacing existing values, then returns
	 * 0. Read failures are rethrown as an Exception that names the file.
	 */
	public int addPropertiesFileContentsToHash(File propsFile, HashMap<String,String> h) throws Exception {

		Properties p = new Properties();
		try {
			p.load(new FileInputStream(propsFile));
		} catch (IOException e) {
			throw new Exception("ERROR  irucli.main()  Unable to read properties file " + propsFile.getAbsolutePath(),e);
		}
		for (Object k : p.keySet()) {
			h.put((String) k,p.getProperty((String) k));
		}
		return 0;
	}

    ////////////////
    static String runOption = "";
    static Map<String, String> barcodeSampleRefinedMap = new HashMap<>();
    static Map<String, String> barcodeSampleMap = new HashMap<>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputJsonMaps = new ArrayList<>();
    static Map<String, Object> pluginconfigJsonMap = new HashMap<>();
	static String runType = "";
	static String runLevel = "";
	/**
	 * Set by generateCSVFromTSAnalysisFolder according to whether block_ folders were found.
	 */
	static boolean isAPGMRun = false;
	static boolean isAProtonRun = false;
	static boolean uploadBam = true;
	static boolean uploadVcf = true;
	static String dir = "/";

	//////////////////
    public String uploadAFile(String furtherDir, String dstFileName, String sourceFileToUpload, boolean useS3) throws IOException {
    	// Builds, configures and starts one FileUploader thread per call, registers it under the
    	// trimmed source path and returns that key. Callers wait through
    	// waitForAllFileUploadsToComplete or waitForAFileUploadToComplete.
    	FileUploader fup = new FileUploader();
    	fup.setSampleUploadPath(sampleUploadPath);
    	fup.setFurtherDir(furtherDir.trim());
    	fup.setSegmentSize(fileSegmentSize);

    	fup.setDestinationFileName(dstFileName.trim());
		fup.setSourceFile(sourceFileToUpload.trim());
		fup.setResultsDir(writableDirectory);
		fup.setIRVersionFormattedForApi(IRVersionFormattedForApi); //sending IR version to FileUploader class
		fup.setFileRetryCount(fileUploadRetryCount);
		fup.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
		
		// useS3=false forces a plain upload; true still depends on the run-wide s3UploadRequired
		// flag.
		if (!useS3)   // this is a non-readset file or a house keeping activity
		{
			fup.setS3UploadsRequired(false);
		} else {
            fup.setS3UploadsRequired(s3UploadRequired);
		}
		
		fup.setS3UploadIsDirect(s3UploadIsDirect);
		// Two-stage uploads (non-direct, or direct with the slower option) may keep up to
		// filesOpenCountMax files open; direct uploads are limited to 1.
		if (!s3UploadIsDirect || slowerTwoStageS3Upload)
		{
			fup.setFilesOpenCountMax(filesOpenCountMax);
		} else {
			fup.setFilesOpenCountMax(1);  // direct s3 upload keeps a single open file
		}

		/////////// to handle the proxy parameters being passed down
		WSStubConnections wsconn = WSStubConnections.getInstance();
		// Proxy values come from the singleton, so they reflect whatever was loaded before this
		// call.
		fup.setHttpProxyUser(wsconn.getHttpProxyUser());
		fup.setHttpProxyPassword(wsconn.getHttpProxyPassword());
		fup.setHttpProxyServer(wsconn.getHttpProxyServer());
		fup.setHttpProxyPort(wsconn.getHttpProxyPort());
		fup.setNoProxy(wsconn.getNoProxy());
    	
    	fup.setMaxHttpConnectionsForS3(maxHttpConnectionsForS3);
    	fup.setConnectionTimeOutForS3(connectionTimeOutForS3);
    	fup.setSocketTimeOutForS3(socketTimeOutForS3);
    	fup.setTcpKeepAliveForS3(tcpKeepAliveForS3);
    	fup.setMaxErrorRetryForS3(maxErrorRetryForS3);
    	
    	fup.setSlowerTwoStageS3Upload(slowerTwoStageS3Upload);
    	
    	fup.setUploadAssemblyTimeoutInMinutes(uploadAssemblyTimeoutInMinutes);
    	////////////////
    	fup.start();

    	////////////// queue the file uploader instance
 		String key = sourceFileToUpload.trim();
 		// A second upload of the same trimmed path replaces the earlier uploader in the queue.
 		fileUploaderThreads.put(key,fup);
		return key;
	}
	
    /**
     * 
     * invoke this method from a single thread that instantiated all the FileUploaders. The waiting shouldnot be done from
     * the FileUplaoder threads or Executor threads.
     * 
     * @return a HashMap of all the return JSON objects by key of all the file paths
     */
    public HashMap<String, HashMap<String, Object>> waitForAllFileUploadsToComplete() 
	{  
		// Waits on each uploader in turn, in HashMap order, and updates progress by the whole file
		// length after each. A one-second pause follows each file; an interrupt stops the loop,
		// yet the queue is still cleared.
		HashMap<String, HashMap<String,Object>> returnHash = new HashMap<>();
		for (String k : fileUploaderThreads.keySet()) {
			FileUploader fupThread = (FileUploader) fileUploaderThreads.get(k);
			fupThread.waitForThisToDie();
			// For example, with 200 bytes in total, finishing a 50-byte file moves progress to
			// 25%.
			totalBytesTransferred += new File(k).length();
			updateProgressPercentage();
			returnHash.put(k, fupThread.getFileStatus());
            try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {   // intentionally cathcing exception  (e)
				logger.info("Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  " + fupThread.getSourceFile());
				break;
			}
			System.out.println("      " + k);
		}
		fileUploaderThreads.clear();
		return returnHash;
	}

    /**
     * Returns an empty map when the key was never queued; the entry stays in fileUploaderThreads.
     */
    public HashMap<String, HashMap<String, Object>> waitForAFileUploadToComplete(String key) 
	{  
		HashMap<String, HashMap<String,Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
		if (fileUploaderThreads.containsKey(key))
		{
			FileUploader fupThread = (FileUploader) fileUploaderThreads.get(key);
			fupThread.waitForThisToDie();
			returnHash.put(key,fupThread.getFileStatus());
		}
		return returnHash;
	}

    
	private void updateProgressPercentage() {
		if (totalBytesToTransfer != 0) {
			// Integer percentage capped at 100, and 0 when nothing was to be transferred; for
			// example 3 of 7 bytes gives 300/7 = 42.
			progressPercentage = (int) ((totalBytesTransferred*100)/totalBytesToTransfer);
			if (progressPercentage>100)
				progressPercentage = 100;
		} else {
			progressPercentage = 0;
		}
		writeProgressPercentage();
	}

	/**
	 * Rewrites irucli_progress.txt in the log directory with two lines, "pogressPercentage=<n>"
	 * and "exitCode=<n>"; readers must use that exact key spelling. Failures are only logged.
	 */
	private void writeProgressPercentage() {
        BufferedWriter bw=null;
        File progressFile = null;
        try {
            progressFile = new File(logDir.getAbsolutePath(),"irucli_progress.txt");
            bw = new BufferedWriter(new FileWriter(progressFile));
            bw.write("pogressPercentage="+progressPercentage + "\n");
            bw.write("exitCode="+exitCode + "\n");
            try {
                if (bw!=null)
                    bw.close();
            } catch (Exception x) {  // intentionally cathcing exception  (x)
                logger.info("unable to finalize progress info file" + progressFile.getAbsolutePath(),x);
            }
        } catch (IOException e) {   // intentionally cathcing exception  (e)
            logger.info("unable to write progress info on " + progressFile.getAbsolutePath(),e);
        }
	}

	/**
	 * Appends "key=value" from map[keyInMap] only when that value is present and non-empty, so
	 * absent fields produce no line at all.
	 */
	private void writeMetaDataKey(StringBuffer bf, String key, String keyInMap, Map<String,String> map) throws IOException {
		if(!(map.get(keyInMap) == null || map.get(keyInMap).isEmpty())){
			bf.append(key+"="+map.get(keyInMap)+"\n");
		}
	}
	
	/**
	 * Same rule for a direct value: null or empty values write nothing.
	 */
	private void writeMetaDataKey(StringBuffer bf, String key, String value) throws IOException {
		if(!(value == null || value.isEmpty())){
			bf.append(key+"="+value+"\n");
		}
	}
	/**
	 * Builds the readset metadata properties text for one data file. Values come from the
	 * arguments, the run-wide maps and the user's record. Format follows the suffix of
	 * dstFilePath, so a bam given an .sff path is written with Format sff.
	 */
	private StringBuffer writeReadSetMetadataProp(String sampleType,String dstFilePath, String serialNo, String report,String barcodeId,
			String sampleName,String sampleID,String TSVersion,String IRVersion, Map<String, String> userInputJsonMap) throws IOException {
    	StringBuffer sb = new StringBuffer();
		writeMetaDataKey(sb,"Sample.Name", sampleName);
		writeMetaDataKey(sb,"sampleID", sampleID);
		writeMetaDataKey(sb,"File.Path", dstFilePath);
		writeMetaDataKey(sb,"Chip.ID", tsChipId);
		writeMetaDataKey(sb,"Chip.Type", irChipType);
		writeMetaDataKey(sb,"instrumentType", "instrumentType",userInputJsonMap);
		writeMetaDataKey(sb,"Device.ID", serialNo);
		String runMode = runpluginJsonMap.get("runMode");
		// A missing runMode counts as single and gives Sequencing.Run.Type FRAGMENT; any other
		// value gives PE.
		if(runMode == null || runMode.equalsIgnoreCase("single")) {
			writeMetaDataKey(sb,"Sequencing.Run.Type", "FRAGMENT");
		}
		else{
			writeMetaDataKey(sb,"Sequencing.Run.Type", "PE");
		}
		writeMetaDataKey(sb,"Library.Preparation.Method","librarykitname", planJsonMap);
		writeMetaDataKey(sb,"Instrument.QC.File.Path", report);
		writeMetaDataKey(sb,"Barcode", barcodeId);
	    writeMetaDataKey(sb,"Promo","promo", planJsonMap);
		if(dstFilePath.endsWith("bam")){
			writeMetaDataKey(sb,"Format", "bam");
		}
		else if(dstFilePath.endsWith("sff")){
			writeMetaDataKey(sb,"Format", "sff");
		}
		else if(dstFilePath.endsWith("vcf")){
			writeMetaDataKey(sb,"Format", "vcf");
		}
		else if(dstFilePath.endsWith(CRAM)){
			writeMetaDataKey(sb,"Format", CRAM);
		}
		
		writeMetaDataKey(sb,"Project.Name","project", userInputJsonMap);
		writeMetaDataKey(sb,"Library.Name","libraryName", runinfoJsonMap);
		writeMetaDataKey(sb,"Bacterial.Marker.Type", "BacterialMarkerType", userInputJsonMap);
		writeMetaDataKey(sb,"Analysis.Application.Type", "AnalysisApplicationType", userInputJsonMap);
		writeMetaDataKey(sb,"Run.Date","date", planJsonMap);
		String run_type = runpluginJsonMap.get("run_type");	
		// With run_type "wholechip" both Instrument.Model and bulkUpload take their first values
		// for every sample type; only other run types reach the vcf and default branches.
		if(run_type.equalsIgnoreCase("wholechip")){
			writeMetaDataKey(sb,"Instrument.Model", "PGM");
		}
		else if(sampleType.equalsIgnoreCase("vcf")){
			writeMetaDataKey(sb,"Instrument.Model", "PGM");
		}
		else{
        	writeMetaDataKey(sb,"Instrument.Model", "PROTON");
		}
		if(run_type.equalsIgnoreCase("wholechip")){
			writeMetaDataKey(sb,"bulkUpload", "false");
		}
		else if(sampleType.equalsIgnoreCase("vcf")){
			writeMetaDataKey(sb,"bulkUpload", "false");
		}
		else{
			writeMetaDataKey(sb,"bulkUpload", "true");
		}
		writeMetaDataKey(sb,"Data.Total.Block", numBlocksString);
		writeMetaDataKey(sb,"Data.Current.Block", blockId);
		writeMetaDataKey(sb,"IR.Uploader.Version", "version",runinfoPluginJsonMap);
		writeMetaDataKey(sb,"Torrent.Suite.Version", TSVersion);
		writeMetaDataKey(sb,"Ion.Reporter.Version", IRVersion);
		// The session tracking number is written only for 1.6 and above, matching when sessions
		// are started.
		if(IRVersionFormattedDouble >= 1.6){
			writeMetaDataKey(sb,"SessionTrackingNo", uploadSessionTrackID);
		}
		return sb;
	}

	/**
	 * This method returns 0 for SUCCESS, any other value means ERROR
	 * @return int
	 */
	private int basicConnectionOpen()
	{
		String serverUrl = url + "/" + restPoint + "/";
		WSStubConnections wsconn = WSStubConnections.getInstance();
		wsconn.setProtocol(protocol);
		wsconn.setServerURL(serverUrl);  
		if(serverAddress != null && !serverAddress.isEmpty())
			wsconn.setServerAddress(serverAddress);
		wsconn.setAuthToken(authToken);
		wsconn.setUserName(userName);
		wsconn.setPassword(password);
		wsconn.setVersionVar(IRVersionFormattedForApi);
		return wsconn.openConnection(new ResponseStatus(),null);
	}


	/**
	 * Uploads "s.<sample>.metadata.properties" into the sample's folder for this run and returns
	 * its remote path. A bad upload-path status or a missing mandatory field throws; an upload or
	 * date-validation failure is logged, clears the sample's valid flag and returns normally.
	 */
	private String uploadSampleMetaDataFile(String sampleType, Map<String,String> userInputJsonMap, ResponseStatus responseStatus) throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String sampleNameRefined = userInputJsonMap.get("sample");					
		String fileName = "s."+sampleNameRefined+".metadata.properties";
		
		// The shared status object is reset so an earlier call's code does not trip the check
		// below; 0 and 200 both count as success.
		responseStatus.resetResponseStatus();
		String uploadDirectory = wsconn.getUploadPath(responseStatus) + "/" + pluginExecTimeStamp + "/" + pluginSubmissionCount + "/" + sampleNameRefined;
		if (responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode()){
			throw new RuntimeException(responseStatus.getResponseMessage());
		} else {
			logger.info("   uploading sample metadata file to " + uploadDirectory+"/"+fileName);
			logger.info("userInputJsonMap: " + userInputJsonMap);
			StringBuffer sb = new StringBuffer();
			//Mandatory field DiseaseCategory validation for Genexus
			if(StringUtils.isNotEmpty(accountType)){
	            if(!StringUtils.isNotEmpty(userInputJsonMap.get("DiseaseCategory"))){
	            	throw new Exception("DiseaseCategory is a mandatory field, please define DiseaseCategory and retry");
	            } else{
	            	writeMetaDataKey(sb,"DiseaseCategory", "DiseaseCategory",userInputJsonMap);
	            }     	
			}
			
			// Each line below is written only when its value is present, so the file lists just
			// the fields the user supplied.
			writeMetaDataKey(sb,"Sample.Name",sampleNameRefined);
			writeMetaDataKey(sb,"setId","setid",userInputJsonMap);
			writeMetaDataKey(sb,"workflowName","Workflow",userInputJsonMap);
			writeMetaDataKey(sb,"relation","Relation",userInputJsonMap);
			writeMetaDataKey(sb,"relationRole","RelationRole",userInputJsonMap);
			writeMetaDataKey(sb,"Gender","gender",userInputJsonMap);
			writeMetaDataKey(sb,"nucleotideType", "NucleotideType", userInputJsonMap);
			writeMetaDataKey(sb,"cellularityPct","cellularityPct",userInputJsonMap);
			writeMetaDataKey(sb,"cancerType","cancerType",userInputJsonMap);
			writeMetaDataKey(sb,"TS.sample.external.id","sampleExternalId",userInputJsonMap);
			writeMetaDataKey(sb,"TS.sample.description","sampleDescription",userInputJsonMap);
			writeMetaDataKey(sb,"CancerStage","CancerStage",userInputJsonMap);
			writeMetaDataKey(sb,"Necrosis","Necrosis",userInputJsonMap);
			writeMetaDataKey(sb,"customParameters","customParameters",userInputJsonMap);
			writeMetaDataKey(sb,"sample.upload.directory",uploadDirectory);
			writeMetaDataKey(sb,"appVersion.name", "IR"+IRVersionFormattedForApi);
			//gRec and Biopsy
			writeMetaDataKey(sb,"coupleID", "coupleID",userInputJsonMap);
			writeMetaDataKey(sb,"embryoID", "embryoID",userInputJsonMap);
			writeMetaDataKey(sb,"biopsyDays", "biopsyDays",userInputJsonMap);
			writeMetaDataKey(sb,"cellNum", "cellNum",userInputJsonMap);
			writeMetaDataKey(sb,"population", "Population",userInputJsonMap);
			writeMetaDataKey(sb,"mouseStrain", "mouseStrains",userInputJsonMap);
			
			writeMetaDataKey(sb, "MorphologyGrade", "MorphologyGrade", userInputJsonMap);
			writeMetaDataKey(sb, "Reviewer", "Reviewer", userInputJsonMap);
			writeMetaDataKey(sb, "CaseName", "CaseName", userInputJsonMap);
			writeMetaDataKey(sb, "EggAgeatBiopsy", "EggAgeatBiopsy", userInputJsonMap);
			writeMetaDataKey(sb, "EggDonor", "EggDonor", userInputJsonMap);
			writeMetaDataKey(sb, "SpermAge", "SpermAge", userInputJsonMap);
			writeMetaDataKey(sb, "SpermDonor", "SpermDonor", userInputJsonMap);
			writeMetaDataKey(sb, "BiopsySource", "BiopsySource", userInputJsonMap);
			writeMetaDataKey(sb, "Procedure", "Procedure", userInputJsonMap);
			writeMetaDataKey(sb, "BiopsyDate", "BiopsyDate", userInputJsonMap);
			writeMetaDataKey(sb, "BiopsyType", "BiopsyType", userInputJsonMap);
			writeMetaDataKey(sb, "LibraryChemistry", "LibraryChemistry", userInputJsonMap);
			writeMetaDataKey(sb, "sampleType", "sampleType", userInputJsonMap);
			writeMetaDataKey(sb, "SampleFirstName", "SampleFirstName", userInputJsonMap);
			writeMetaDataKey(sb, "SampleLastName", "SampleLastName", userInputJsonMap);
			writeMetaDataKey(sb, "PartnerFirstName", "PartnerFirstName", userInputJsonMap);
			writeMetaDataKey(sb, "PartnerLastName", "PartnerLastName", userInputJsonMap);
			writeMetaDataKey(sb, "Consultant", "Consultant", userInputJsonMap);
			writeMetaDataKey(sb, "ReferringCenter", "ReferringCenter", userInputJsonMap);
			writeMetaDataKey(sb, "CycleID", "CycleID", userInputJsonMap);
			writeMetaDataKey(sb, "EggDonorAgeinYears", "EggDonorAgeinYears", userInputJsonMap);
			writeMetaDataKey(sb, "SpermDonorAgeinYears", "SpermDonorAgeinYears", userInputJsonMap);
			writeMetaDataKey(sb, "SpermPartnerAgeinYears", "SpermPartnerAgeinYears", userInputJsonMap);
			writeMetaDataKey(sb, "Barcode", "Barcode", userInputJsonMap);
			
			// sample table fields
			writeMetaDataKey(sb, "Notes", "Notes", userInputJsonMap);
			writeMetaDataKey(sb, "AmplificationDate", "AmplificationDate", userInputJsonMap);
			writeMetaDataKey(sb, "Technician", "Technician", userInputJsonMap);
			writeMetaDataKey(sb, "NucleicAcidType", "NucleicAcidType", userInputJsonMap);
			writeMetaDataKey(sb, "CaseID", "CaseID", userInputJsonMap);
			writeMetaDataKey(sb, "ApplicationSubCategory", "ApplicationSubCategory", userInputJsonMap);
			
			// demographic information
			writeMetaDataKey(sb, "CancerSampleSite", "CancerSampleSite", userInputJsonMap);
			writeMetaDataKey(sb, "CancerGrade", "CancerGrade", userInputJsonMap);
			writeMetaDataKey(sb, "CancerTStage", "CancerTStage", userInputJsonMap);
			writeMetaDataKey(sb, "CancerNStage", "CancerNStage", userInputJsonMap);
			writeMetaDataKey(sb, "CancerMStage", "CancerMStage", userInputJsonMap); 
			writeMetaDataKey(sb, "AgeAtDiagnosisInYears", "AgeAtDiagnosisInYears", userInputJsonMap);
			writeMetaDataKey(sb, "IsDeceased", "IsDeceased", userInputJsonMap);
			writeMetaDataKey(sb, "Sex", "Sex", userInputJsonMap);
			writeMetaDataKey(sb, "DateOfBirth", "DateOfBirth", userInputJsonMap);
			writeMetaDataKey(sb, "EstrogenReceptorStatus", "EstrogenReceptorStatus", userInputJsonMap);
			writeMetaDataKey(sb, "ProgesteroneStatus", "ProgesteroneStatus", userInputJsonMap);
			writeMetaDataKey(sb, "Treatment", "Treatment", userInputJsonMap);
			writeMetaDataKey(sb, "TreatmentResponse", "TreatmentResponse", userInputJsonMap);
			writeMetaDataKey(sb, "AdverseEvents", "AdverseEvents", userInputJsonMap);
			
			// provenance information
			writeMetaDataKey(sb, "LaboratoryName", "LaboratoryName", userInputJsonMap);
			writeMetaDataKey(sb, "SampleCollectedBy", "SampleCollectedBy", userInputJsonMap);
			writeMetaDataKey(sb, "SampleIDDNABarcode", "SampleIDDNABarcode", userInputJsonMap);
			writeMetaDataKey(sb, "LibraryCreatedBy", "LibraryCreatedBy", userInputJsonMap);
			writeMetaDataKey(sb, "CaseAgeinYears", "CaseAgeinYears", userInputJsonMap);
				String factoryProvidedWorkflow = userInputJsonMap.get("tag_isFactoryProvidedWorkflow");
				// Only the exact strings "true" and "false" map to YES and NO; any other value
				// writes no ionDefaultWorkflow line.
				if (factoryProvidedWorkflow != null && !factoryProvidedWorkflow.isEmpty()) {
					if (factoryProvidedWorkflow.equals("true"))
						writeMetaDataKey(sb, "ionDefaultWorkflow", "YES") ;
					else if (factoryProvidedWorkflow.equals("false"))
						writeMetaDataKey(sb, "ionDefaultWorkflow", "NO") ;
				}
			// Same bulkUpload rule as the readset writer; run_type must be set before this method
			// runs.
			String run_type = runpluginJsonMap.get("run_type");	
			if(run_type.equalsIgnoreCase("wholechip")){
				writeMetaDataKey(sb,"bulkUpload", "false");
			}
			else if(sampleType.equalsIgnoreCase("vcf")){
				writeMetaDataKey(sb,"bulkUpload", "false");
			}
			else{
				writeMetaDataKey(sb,"bulkUpload", "true");
			}

			logger.error("account tpye : "+ resolvedOptionsHash.get("x"));
			// The AccountType line is written only for the matched account type.
			if("Genexus".equals(accountType)){
	             accountType = "Genexus";
	             writeMetaDataKey(sb, "AccountType", "Genexus");
	        }
			
			try {
				////////////// Validate the date fields
				IRUValidationUtils.validateDates(sb, userInputJsonMap.get("SampleCollectionDate"),
						userInputJsonMap.get("SampleReceiptDate"));
				wsconn.uploadAFileFromBytes(sampleNameRefined,fileName, sb.toString().getBytes("UTF8"), responseStatus );
			} catch (Exception e) {  // intentionally cathcing exception  (e)
				logger.info("ERROR  :  Unable to upload " + sampleType + " sample metadata file  " + fileName + "  ", e);
				logger.info("          Skipping all further activity on " + sampleType + " sample " + sampleNameRefined);
				HashMap<String, String> h = sampleNameSet.get(sampleNameRefined);
				h.put("valid","");
			}
		}
        return uploadDirectory+"/"+fileName;
	}
	
	/**
	 * Reads lines of the form samplename=key1:value1,key2:value2 and returns 0 on success or 1 on
	 * the first error. "_all_samples_" lines add defaults that apply only to sample lines after
	 * them. Names are translated through sampleNameMapper, so sampleNameMapper must be filled
	 * first.
	 */
	public int readCustomParameters(File customParametersFile,WSStubConnections wsconn) {
		if (!customParametersFile.exists()) {
			logger.info("ERROR  :  The provided custom parameters file, does not exist.  --customParametersFile " + customParametersFile.getAbsolutePath());
			return 1;
		}
		
		int usefulLines = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(customParametersFile));
			String line = "";
			while((line = br.readLine())!=null)
			{
				
				// Blank lines and lines starting with "#" are skipped and do not count as useful.
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				String sampleName = "";
				Map<String, String> givenKeyValueHash = new HashMap<>();
				String errMsg = "";
				if (!line.contains("="))
				{
					errMsg = "Unrecognized format of text found on line \"" + line +"\"";
				} else {
					// Exactly one "=" is allowed, and a line ending in "=" fails because split
					// drops the empty trailing part.
					String sampleSplits[] = line.split("=");
					if (sampleSplits.length > 2 )
					{
						errMsg = "Only one \"=\" is expected. Incorrect number of \"=\" found on line \"" + line +"\"";
					} else if (sampleSplits.length < 2) {
						errMsg = "Please check format of the line near \"=\", on line \"" + line +"\"";
					} else {
						sampleName = sampleSplits[0];
						
						// A CSV sample name renamed by getSampleName is replaced by its final
						// name; other names are used as written.
						if(!sampleNameMapper.isEmpty() && sampleNameMapper.get(sampleName) != null && !sampleNameMapper.get(sampleName).isEmpty())
							{
							sampleName = sampleNameMapper.get(sampleName);
							}
						
						logger.info("sampleToCustomParameters = "+ sampleToCustomParameters);
						
						String keyValueListString = sampleSplits[1];
						if (sampleName.isEmpty())
						{
							errMsg = "Empty samplename part found on line \"" + line +"\"";
						} else if (sampleName.isEmpty())
						{
							errMsg = "Empty list of key value pairs found on line \"" + line +"\"";								
						} else {
							//////////////  now interpret the key-value list
							String kvListSplits[] = keyValueListString.split(",");
							// Pairs are split on "," and then ":"; keys are trimmed, values kept
							// as written, and any bad pair fails the whole file.
							if (kvListSplits.length >= 1)
							{

								int errKV = 0;
								for (String kvPair : kvListSplits)
								{
									if (!kvPair.contains(":"))
									{
										errMsg = "One key value pair \"" + kvPair + "\" does not contain \":\", on line \"" + line +"\"";
										errKV++;
										break;
									} else {
										///////////////  interpret one keyvalue pair
										String kvSplits[] = kvPair.split(":");
										if (kvSplits.length > 2)
										{
											errMsg = "One key value pair \"" + kvPair + "\" has incorrect number of \":\", on line \"" + line +"\"";
											errKV++;
											break;
										} else if (kvSplits.length < 2)
										{
											errMsg = "Please check the format of one of the key value pairs \"" + kvPair + "\", on line \"" + line +"\"";
											errKV++;
											break;
										}
										/////////////  kvpair interprtet. now validate it
										String k = kvSplits[0].trim();
										String v = kvSplits[1];

										if (k.isEmpty())
										{
											errMsg = "One key value pair \"" + kvPair + "\" has empty key, on line \"" + line +"\"";
											errKV++;
											break;
										} else if (v.isEmpty()) 
										{
											errMsg = "One key value pair \"" + kvPair + "\" has empty value, on line \"" + line +"\"";
											errKV++;
											break;
										}	
										////////////    givenKeyValueHash is ready to be accessed while we are negotiating the basic syntax in the file
										givenKeyValueHash.put(k, v);
									}
								}
							} else {  
								errMsg = "At least one key value pair expected on line \"" + line +"\"";
							}
						}
					}
				}
				// The help text repeats the line syntax and explains how "_all_samples_" lines
				// build up defaults before the method returns 1.
				if (!errMsg.isEmpty())
				{
					logger.info("ERROR  :  Syntax error on one of the lines in the custom parameters file.  --customParametersFile " + customParametersFile.getAbsolutePath());
					logger.info("          " + errMsg);
					logger.info("HELP   :  General syntax of line in the custom parameters file is:");
					logger.info("                   samplename=key1:value1,key2:value2,key3:value3");
					logger.info("          for as many custom key value pairs as needed.");
					logger.info("          You can use a reserved key \"_all_samples_\" in place of sampleName to specify the default");
					logger.info("          custom keys that are to appear on all samples");
					logger.info("                   _all_samples_=key1:value1,key2:value2,key3:value3");
					logger.info("          The \"_all_samples_\" line can be placed at multiple locations in the custom parameter file.");
					logger.info("          The custom parameter file will be read from top to bottom and the samples following the \"_all_samples_\" ");
					logger.info("          lines will inherit all the keys specified in all the \"_all_samples_\" lines upto that point in the file.");
					logger.info("          Usually one \"_all_samples_\" line provided at the top of the file will do for most requirements.");
					logger.info("          However, if you intend to create some of the samples with some default custom parameters and a few");
					logger.info("          other samples with additional custom parameters, then it can be ahieved by having multiple \"_all_samples_\"");
					logger.info("          lines and appropriate sample lines inserted after the corresponding \"_all_samples_\" lines.");
					logger.info("          ");
					logger.info("          ");
					return 1;
				}
				
				//////////////  check if the smanplename is special keyword  _all_samples_
				if (sampleName.equalsIgnoreCase("_all_samples_"))
				{
					for (String k : givenKeyValueHash.keySet()) {
						customParametersDefault.put(k, givenKeyValueHash.get(k));
					}
					usefulLines++;
					continue;
				} else {
					// Each sample may appear only once; a second line for it returns 1.
					if (sampleToCustomParameters.containsKey(sampleName)) {
						logger.info ("ERROR  :  The given customParametersFile " + customParametersFile.getAbsolutePath() + "  has multiple entries for the sample " + sampleName );
						return 1;
					}
					//////////////////  default custom parameters need to be put first before giving the authority to the ones found in this line in the file
					HashMap<String, String> newlyBuiltKeyValueHash = new HashMap<String, String>();
					for (String k : customParametersDefault.keySet()) {
						newlyBuiltKeyValueHash.put(k, customParametersDefault.get(k));
					}
					for (String k : givenKeyValueHash.keySet()) {
						newlyBuiltKeyValueHash.put(k, givenKeyValueHash.get(k));
					}
					//////////////  now commit it to the better datastructure
					sampleToCustomParameters.put(sampleName, newlyBuiltKeyValueHash);
					usefulLines++;
				}
			}
			br.close();
		} catch (Exception x) {   // intentionally cathcing exception  (x)
			logger.info ("ERROR  :  error reading the given customParametersFile " + customParametersFile.getAbsolutePath() + "  ",x);
			return 1;
		}
		// A file with no useful lines still returns 0, only with a warning.
		if (usefulLines == 0)
		{
			logger.info ("WARN  :  No useful lines were read from the given custom parameter file.  --customParametersFile "  + customParametersFile.getAbsolutePath());
		}
		return 0;
	}
	
	/**
	 * Serialises obj with the Jackson 1 mapper as pretty-printed JSON and adds a trailing newline.
	 */
	public String toJSON(Object obj) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(sw);
		jg.useDefaultPrettyPrinter();
		om.writeValue(jg, obj);
		return sw.toString() + "\n";
	}
	
	/**
	 * Turns spaces into underscores, and if the server already has that name appends "_v" plus the
	 * suffix it returns. On the "grws" path, for versions in the legacy list, a result over 50
	 * characters is cut: suffix "2" keeps 43 characters and adds "_v2" (46) or "_RNA_v2" (50).
	 */
	private String getSampleName(WSStubConnections wsconn, String sampleName, HashMap<String, HashMap<String, String>> records, String IRVersionFormattedForApi) throws Exception {

		sampleName = StringUtils.replace(sampleName, " ", "_");
		
		String bamSampleNameWithVersion = "";
		String versionSuffixBam = "";
		String sampleNameExistInIR = wsconn.sampleExists(sampleName);

		if(sampleNameExistInIR.equals("true")){
			versionSuffixBam = wsconn.getNextNonExistingSampleNameSuffix(sampleName, authToken, restPoint, null, records, IRVersionFormattedForApi, accountType );
			bamSampleNameWithVersion = sampleName + "_v" + versionSuffixBam;
			
		}
		else{
			bamSampleNameWithVersion = sampleName;
		}
		
		String versionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
		if(bamSampleNameWithVersion.length() > 50 && !versionSuffixBam.isEmpty() && "grws".equalsIgnoreCase(restPoint) && !StringUtils.isEmpty(IRVersionFormattedForApi)
				&& versionsList.contains(IRVersionFormattedForApi)
				){	//Appending _v#
			if(sampleName.endsWith("_RNA"))
				sampleName = sampleName.substring(0, 50-(versionSuffixBam.length()+6))+"_RNA_v"+versionSuffixBam;
			else
				sampleName = sampleName.substring(0, 50-(versionSuffixBam.length()+6))+"_v"+versionSuffixBam;
		}
		else{
			sampleName = bamSampleNameWithVersion;
		}
		return sampleName;
	}

	/////////////////  getters and setters

	public void setOptionsHash(HashMap<String,String> o) {
		// Stores the caller's map itself; it must be set before irucliExec reads it.
		optionsHash = o;
	}
	
	public HashMap<String,String> getOptionsHash() {
		return optionsHash;
	}
	
	/**
	 * Replaces the static map shared by all instances; entries set before irucliExec are resolved
	 * against dataRootFolder and merged with the other inputs.
	 */
	public void setFilesHash(HashMap<String,HashMap<String, String>> f) {
		filesHash = f;
	}
	
	public HashMap<String,HashMap<String, String>> getFilesHash() {
		return filesHash;
	}
	
    /**
     * This method is a log4j2 logging agent that wraps bothe the env copnsole and a rolling file
     * for the iru application.
     * 
     * @param fileName
     * @param pattern
     */
    public static void initializeLogger(String fileName, String pattern) {
        // Builds a configuration in code: a console appender to standard output and a rolling file
        // appender on fileName, both with the given pattern and the INFO root level. reconfigure
        // replaces whatever configuration was active, so only these two appenders remain.
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory
                .newConfigurationBuilder();

        builder.setConfigurationName("DefaultLogger");

        // create a console appender
        AppenderComponentBuilder appenderBuilder = builder
                .newAppender("Console", "CONSOLE").addAttribute("target",
                        ConsoleAppender.Target.SYSTEM_OUT);
        appenderBuilder.add(builder.newLayout("PatternLayout").addAttribute(
                "pattern", pattern));
        RootLoggerComponentBuilder rootLogger = builder
                .newRootLogger(Level.INFO);
        rootLogger.add(builder.newAppenderRef("Console"));
        builder.add(appenderBuilder);

        // create a rolling file appender
        LayoutComponentBuilder layoutBuilder = builder.newLayout(
                "PatternLayout").addAttribute("pattern", pattern);
        // The file rolls once it reaches BASED_TRIGGERING_POLICY_LOG_SIZE; the rolled name is the
        // file name plus a timestamp and ".log.".
        ComponentBuilder triggeringPolicy = builder
                .newComponent("Policies").addComponent(
                        builder.newComponent("SizeBasedTriggeringPolicy")
                                .addAttribute("size", BASED_TRIGGERING_POLICY_LOG_SIZE));

        appenderBuilder = builder
                .newAppender("LogToRollingFile", "RollingFile")
                .addAttribute("fileName", fileName)
                .addAttribute("filePattern", fileName + "-%d{MM-dd-yy-HH-mm-ss}.log.")
                .add(layoutBuilder).addComponent(triggeringPolicy);
        builder.add(appenderBuilder);
        rootLogger.add(builder.newAppenderRef("LogToRollingFile"));

        builder.add(rootLogger);
        // Applied at once, so every logger call after this goes to the console and to the rolling
        // file.
        Configurator.reconfigure(builder.build());
    }
	
}
