/*
 * Client for a remote server's REST endpoints. It logs in to obtain a token and uploads files as
 * checksummed segments. It asks the server to assemble, decompress or convert those files, defines
 * samples, starts analyses and queries S3 transfer, storage, cost and account details. One shared
 * instance from getInstance holds the server URL, token, folder names, version flags and proxy
 * settings, and every request reads them at call time. Before any request method, getHttpClient,
 * openConnection or validateJerseyConnection must run, because they create the clientBuilder that
 * each request builds its own client from; openConnection then stores the token sent as the
 * Authorization header. Most calls make up to ctrlSignalsRetryCount attempts with one-second
 * pauses, while authCheck goes through a Jersey client whose connection factory applies the proxy
 * and no-proxy settings.
 */
package com.pelrotra.ionreporter.clients.irucore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.exceptions.ConfigException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * All connection state lives on the instance except quickMode and s3UploadIsDirect, which are
 * static. Request methods read the fields each time they run, so a setter call affects the next
 * request rather than clients already built.
 */
public class WSStubConnections {

    /**
     * Static, so one value is shared by every instance even though it is read and written only
     * through the instance methods getS3UploadIsDirect and setS3UploadIsDirect.
     */
    static boolean s3UploadIsDirect = true;

    // Singleton pattern. 
    private static Logger logger = LoggerFactory.getLogger(WSStubConnections.class);
    /**
     * Created lazily by getInstance and reused afterwards, so the proxy settings, token and server
     * URL held on it apply process-wide, including inside the Jersey connection factory.
     */
    private static WSStubConnections WSConn = null;
    /**
     * Zero means normal logging. Any other value suppresses several log lines and, in
     * openConnection, some of the messages that would otherwise be written into the
     * ResponseStatus.
     */
    private static int quickMode = 0;

    /**
     * Set only by getClientBuilder, which is reached through getHttpClient, openConnection or
     * validateJerseyConnection. Nearly every request method calls build() on it, so one of those
     * must have run first. Each rebuild captures the proxy and protocol values current at that
     * moment.
     */
    private HttpClientBuilder clientBuilder = null;
    /**
     * Below 4.0 several methods take older paths: deleteFilesFromFolder and deleteFolder return
     * false without a call, getWorkflowCost returns 0, getAvailableStorageSpace reports a fixed
     * size, isCloudIRServerDeployment returns true, and sendAnEmail uses email/send instead of
     * email/send40. The default 10.0 takes the newer paths everywhere.
     */
    public double IRVersionFormattedDouble = 10.0;
    /**
     * Compared case-insensitively with "https" in getClientBuilder and getClientConfig to decide
     * whether the TLS context and host-name verifier are attached.
     */
    private String protocol = HTTPS;
    private int portInt = 0;
    /**
     * Sent verbatim as the Authorization header of nearly every request. openConnection fills it
     * from the token field of the user-details reply, and setAuthToken can supply it directly.
     */
    private String authToken = "";
    private String userName = null;
    /**
     * When null, openConnection reports success without contacting the server, so the token must
     * then come from setAuthToken.
     */
    private String password = null;
    private String serverURL = "";
    /**
     * Compared exactly with the no-proxy list entries in the Jersey connection factory. It is set
     * only through its setter and is not derived from serverURL here.
     */
    private String serverAddress = "";
    /**
     * Used only to build the path shown in the upload log line of uploadAFileFromBytes; it is
     * never sent to the server.
     */
    private String sampleUploadPath = null;
    /**
     * Top folder for uploads on the server. It is sent as folderName or as a path segment, and
     * forms the first part of subDir in the bam2sff calls.
     */
    private String dataRootSubFolder = null;
    /**
     * Prefixed to furtherDir as count/furtherDir in most upload-related requests. A null value
     * becomes the text "null" through string concatenation.
     */
    private String pluginSubmissionCount = null;
	/**
	 * Sent as the Version header by getWorkflowListAndApplicationType, startAnalysis and
	 * isUserHasWorkflowAccess. getWorkflowCost and isEulaAcceptedForIRUCLI take their version from
	 * a parameter instead.
	 */
	private String version = ""; //this is the rest api version..
    /**
     * Counts attempts, not extra retries. With the default 3, a request that keeps failing is sent
     * three times, with a one-second pause after each failed attempt that does not throw. A value
     * of 0 or less skips the loops, so the initial empty result is returned.
     */
    private int ctrlSignalsRetryCount = 3;

    /**
     * Only stored and returned by its accessors in the shown code.
     */
    private boolean s3UploadRequired = true;
    /**
     * When true, uploadAFileFromBytes runs a storage-space check before each upload and stops with
     * a RuntimeException if that check reports too little space.
     */
    private boolean availableStorageSpaceCheck = false;

    /**
     * Shared Jackson mapper. It turns the JSON error bodies of getUserDetailsWithAuth and the
     * token reply of getS3ClientToken into maps.
     */
    private ObjectMapper jsonObjectMapper = new ObjectMapper();

    /**
     * Proxy user and password; empty strings mean no credentials. They are filled by
     * getProxySettingsFromEnvironmentVariableIfAvailable or the setters, and read by
     * getClientBuilder and by the default Authenticator installed in getClientHandler.
     */
    private String httpProxyUser = "";
    private String httpProxyPassword = "";
    /**
     * Proxy host. getClientBuilder routes through the proxy when this is non-null and
     * httpProxyPort is non-zero; the Jersey factory requires it to be non-empty with a non-zero
     * port.
     */
    private String httpProxyServer = "";
    private int httpProxyPort = 0;
    /**
     * Hosts for which the Jersey connection factory skips the proxy. Entries are the trimmed
     * comma-separated items of the no_proxy variable and must equal serverAddress exactly; there
     * is no wildcard or suffix matching.
     */
    private HashSet<String> noProxyList = new HashSet();

    /**
     * Only stored and returned by its accessors in the shown code.
     */
    private String noProxy = "";
    /**
     * Set to true by the Jersey connection factory when serverAddress is in the no-proxy list. The
     * factory decides from a local variable, so this field only records the outcome.
     */
    private boolean doNotUseProxyForIRConnection = false;
    
    /**
     * Connect and read timeout for the Jersey client in authCheck: 30000 ms, which is 30 seconds.
     * Clients built from clientBuilder do not receive this value.
     */
    private int TIME_OUT_MILLISECONDS = 30000;

    /**
     * Cache of the scheme and host split from serverURL. It is filled on the first
     * getServerDetails call and never cleared.
     */
    private Map<String, String> serverDetailsMap = new HashMap();
    
    /**
     * Below 516, segment uploads and background assembly go first through the WSStubConnections
     * class of the irujava8 package. The default 516 sends them straight to this class's own
     * endpoints.
     */
    private int deployedIRVersion =516;

    /**
     * Media type with a UTF-8 charset, set on the replies of getUserDetails and
     * getUserDetailsWithAuth.
     */
    private static final String MEDIATYPE_TEXT_HTML_VALUE_UTF8 = "text/html;charset=UTF-8";
    private static final String HTTPS = "https";
    

    /**
     * Returns the one shared instance, creating it on the first call. The Jersey connection
     * factory and the static sample-name search both reach the settings through it rather than
     * through a particular object.
     */
    public static WSStubConnections getInstance() {
        if (WSConn == null) {
            WSConn = new WSStubConnections();
        }
        return WSConn;
    }

    /**
     * Host-name verifier for the Jersey client: the JVM-wide default of HttpsURLConnection. A
     * default replaced through HttpsURLConnection elsewhere therefore applies here too.
     */
    private static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Initializing with null key managers, trust managers and random source makes the context use
     * the JVM's default key and trust material. If the protocol is unavailable, the exception is
     * dropped and null is returned, and callers pass that value on unchanged.
     */
    private static SSLContext getSSLContext() {
        SSLContext ctx = null;
        try {

            ctx = SSLContext.getInstance("SSL");
            ctx.init(null, null, null);

        } catch (GeneralSecurityException ex) {
        }
        return ctx;
    }

    /**
     * Static accessors, so a change affects every instance and the anonymous Jersey factory, which
     * reads the mode through the class.
     */
    public static int getQuickMode() {
        return quickMode;
    }

    public static void setQuickMode(int b) {
        quickMode = b;
    }

    /**
     * Rebuilds the shared builder from the current proxy and protocol settings before creating the
     * client. This call prepares clientBuilder for all later request methods; the caller owns the
     * returned client and must close it.
     */
    public CloseableHttpClient getHttpClient() {
        clientBuilder = getClientBuilder();
        CloseableHttpClient httpClient = clientBuilder.build();
        return httpClient;
    }

    /**
     * Logs in with userName and password through getUserDetails and stores the returned token in
     * authToken. Result 2 is used for an explicit message, an unaccepted license, a non-blank
     * error or a disabled account. Result 1 covers unreadable replies, blank errors, a missing
     * token and exceptions. The text for the caller goes into responseStatus.
     */
    public int openConnection(ResponseStatus responseStatus) {
        // Creating this client runs getClientBuilder, which getUserDetails depends on. The client
        // itself is only closed in the finally block.
        CloseableHttpClient httpClient = getHttpClient();
        String responseMessage = "";

        // A null password skips the login entirely and counts as success, leaving any token
        // already set in place.
        if (password == null) {
            return 0; // 0=success 2=invalid user id/password 1=unhandled error on connecting or transmitting data.
        }

        String userDetailsJson;
        try {
            // getUserDetails makes its own attempts. If none produced JSON, it returns the last
            // non-JSON body, which then fails to parse below and yields 1.
            userDetailsJson = getUserDetails(userName, password);
            ObjectMapper jsonMapper = new ObjectMapper();
            HashMap<String, Object> userDetailsJsonMap = null;
            try {
                // Jackson maps JSON strings to String and true or false to Boolean. The casts
                // below on status, error and userStatus therefore expect JSON strings; any other
                // type ends in the outer catch with result 1.
                userDetailsJsonMap = (HashMap<String, Object>) jsonMapper.readValue(userDetailsJson, Map.class);
            } catch (Exception e) {
                if (quickMode == 0) {
                    responseMessage = "ERROR  :  Unable to extract user details for user " + userName + "     " + userDetailsJson;
                    responseStatus.setResponseMessage(responseMessage);
                    logger.info(responseMessage);
                }
                return 1;
            }

            // Only a status of the string "false" enters this branch, and a message field takes
            // precedence over an error field. With status "false" but neither field, the code
            // continues to the userStatus and token checks.
            if (userDetailsJsonMap.containsKey("status") && userDetailsJsonMap.get("status") != null && ((String) userDetailsJsonMap.get("status")).equals("false")) {
                if (userDetailsJsonMap.containsKey("message")) {
                    responseMessage = "Error : " + userDetailsJsonMap.get("message").toString();
                    logger.info(responseMessage);
                    System.err.println(responseMessage);
                    responseStatus.setResponseMessage(responseMessage);
                    return 2;
                } else if (userDetailsJsonMap.containsKey("error") && userDetailsJsonMap.get("error") != null) {
                    String error = (String) userDetailsJsonMap.get("error");
                    // The error code is matched exactly, spelling included. The text reported for
                    // it is the code of the license exception, not the server's own error string.
                    if (error.equals("EULA_NOT_ACCEPPTED_EXCEPTION")) {
                        if (quickMode == 0) {
                            logger.info("ERROR  :  Unable to extract authentication information for user " + userName + "  End User License Agreement (EULA) not accepted on the Ion Reporter");
                        }
                        responseMessage = "Error : " + ConfigException.ExceptionCode.EULA_NOT_ACCEPTED_EXCEPTION_ERROR_CODE.getCode();
                        System.err.println(responseMessage);
                        responseStatus.setResponseMessage(responseMessage);
                        return 2;
                    } else {
                        if (quickMode == 0) {
                            logger.info("ERROR  :  Unable to extract authentication information for user " + userName + "  " + error);
                        }
                        String errorMsg = (userDetailsJsonMap.get("error").toString());
                        // A non-blank error is passed through as a rejected login (2); a blank one
                        // becomes a generic message with result 1. Example: an error of three
                        // spaces trims to empty and gives 1.
                        if (errorMsg != null && !errorMsg.trim().isEmpty()) {
                            responseMessage = "Error : " + errorMsg;
                            System.err.println(responseMessage);
                            responseStatus.setResponseMessage(responseMessage);
                            return 2;
                        } else {
                            responseMessage = "ERROR  :  Unable to extract authentication information for user " + userName ;
                            responseStatus.setResponseMessage(responseMessage);
                            return 1;
                        }
                    }

                }

            }
            // Any userStatus other than exactly "ENABLED" rejects the login with 2. This is
            // checked before the token, so a disabled account fails even when a token is present.
            if (userDetailsJsonMap.containsKey("userStatus")) {
                if (!((String) userDetailsJsonMap.get("userStatus")).equals("ENABLED")) {
                    responseMessage = "Error : " + ConfigException.ExceptionCode.INVALID_USER_STATUS_EXCEPTION_ERROR_CODE.getCode();
                    System.err.println(responseMessage);
                    responseStatus.setResponseMessage(responseMessage);
                    return 2;
                }
            }

            // A null token, or a reply without the field, leaves authToken unchanged. A token from
            // an earlier login or from setAuthToken therefore still passes the emptiness check
            // below.
            if (userDetailsJsonMap.containsKey("token")) {
                if (userDetailsJsonMap.get("token") != null) {

                    authToken = (String) userDetailsJsonMap.get("token");
                }

            }
            if (authToken != null && !authToken.isEmpty()) {
                return 0;
            } else {
                if (quickMode == 0) {
                    responseMessage = "ERROR  :  Unable to extract authentication information for user " + userName;
                    logger.info(responseMessage);
                    responseStatus.setResponseMessage(responseMessage);
                }
                return 1;
            }

        } catch (Exception e) {
            // Any unexpected exception ends here with its message and result 1, including a
            // network failure that getUserDetails rethrows after its last attempt.
            responseStatus.setResponseMessage("Internal Server Error : " + e.getMessage()); 
            return 1;
        } finally {
            try {
                // The client created at the start is closed on every path. A close failure is only
                // logged and does not change the result.
                httpClient.close();
            } catch (IOException e) {
                logger.error("Error on closing httpClient connection:" + e.getMessage());
            }
        }
    }

    /**
     * Starts a fresh builder on every call and stores it in clientBuilder, replacing the previous
     * one. The no-proxy list is not consulted here; only the Jersey factory in getClientHandler
     * uses it.
     */
    private HttpClientBuilder getClientBuilder() {
        clientBuilder = HttpClients.custom();

        logger.info("check httpProxyServer : " + (httpProxyServer == null ? "null" : httpProxyServer));
        logger.info("check httpProxyPort   : " + httpProxyPort);

        if (null != httpProxyServer && 0 != httpProxyPort) {
            logger.info(" *** USING PROXY ");
            HttpHost proxyhost = new HttpHost(httpProxyServer, httpProxyPort);
            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyhost);
            clientBuilder = clientBuilder.setRoutePlanner(routePlanner);
            
            // Credentials are registered when either the user or the password is non-empty. They
            // are scoped to the proxy host and port, so they are offered only to the proxy.
            if (!httpProxyUser.isEmpty() || !httpProxyPassword.isEmpty()) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                try {
                    credsProvider.setCredentials(new AuthScope(httpProxyServer, httpProxyPort),
                        new UsernamePasswordCredentials(httpProxyUser, httpProxyPassword));
                } catch (Exception e) {
                    logger.info("Handled exception while setting proxy credentials" + e.getMessage());
                }
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        // For https, the library's default host-name verifier and the JVM-default TLS context from
        // getSSLContext are attached. Any other protocol leaves the builder's own defaults.
        if (protocol.equalsIgnoreCase(HTTPS)) {
            clientBuilder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            clientBuilder.setSSLContext(getSSLContext());
        }
        return clientBuilder;
    }

    /**
     * Builds the Jersey handler whose connection factory picks the proxy on its first connection
     * and caches it in the field p for the life of that handler. authCheck creates a new handler
     * on each call, so each call decides afresh.
     */
    private ClientHandler getClientHandler() {
        return new URLConnectionClientHandler(new HttpURLConnectionFactory() {
            Proxy p = null;

            @Override
            public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                // Reads the settings through the singleton rather than through this instance, so
                // it sees whatever getInstance returns at connection time.
                WSStubConnections wsconn = WSStubConnections.getInstance();
                if (p == null) {
                    String host = wsconn.getHttpProxyServer();
                    int port = wsconn.getHttpProxyPort();
                    HashSet<String> noProxyList = wsconn.getNoProxyList();
                    boolean doNotUseProxyForIRConnection = false;
                    String irServerAddress = wsconn.getServerAddress();

                    // Exact string comparison: an entry must equal serverAddress character for
                    // character. Example: a no_proxy entry host matches a serverAddress of host,
                    // but not host:443.
                    for (String s : noProxyList) {
                        if (s.equals(irServerAddress)) {
                            doNotUseProxyForIRConnection = true;
                            wsconn.setDoNotUseProxyForIRConnection(true);
                        }
                    }

                    // Both a non-empty host and a non-zero port are required; otherwise the
                    // connection is opened directly.
                    if (!host.isEmpty() && port != 0) {
                        if (WSStubConnections.getQuickMode() == 0) {
                            logger.info("openConnection()  proxy is " + host + "   proxy port is " + port);
                        }

                        if (doNotUseProxyForIRConnection) {
                            if (WSStubConnections.getQuickMode() == 0) {
                                logger.info("openConnection()  no_proxy list matched " + irServerAddress + "   proxy ignored for this connection to IonReporer");
                            }
                        } else {
                            p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                        }
                    } else {
                        if (WSStubConnections.getQuickMode() == 0) {
                            logger.info("getHttpURLConnection()  no proxy server settings detected");
                        }
                    }
                }

                if (p != null) {
                    // A JVM-wide default Authenticator is installed on every proxied connection
                    // with credentials. It reads the user and password from the singleton when
                    // asked, so later changes to them are picked up.
                    String user = wsconn.getHttpProxyUser();
                    String pass = wsconn.getHttpProxyPassword();
                    if (!user.isEmpty() || !pass.isEmpty()) {
                        // proxy credentials are supplied through the default authenticator
                        Authenticator.setDefault(new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                WSStubConnections wsconn = WSStubConnections.getInstance();
                                String user = wsconn.getHttpProxyUser();
                                String pass = wsconn.getHttpProxyPassword();
                                return new PasswordAuthentication(user, pass.toCharArray());
                            }
                        });
                    }
                }

                if (p == null) {
                    // Storing NO_PROXY here also keeps the decision block above from running again
                    // on later connections of this handler.
                    p = Proxy.NO_PROXY;
                }

                return (HttpURLConnection) url.openConnection(p);
            }
        });

    }

    /**
     * Attaches the JVM default host-name verifier and TLS context only for https; other protocols
     * get a plain default configuration.
     */
    private ClientConfig getClientConfig() {
        ClientConfig clientConfig = new DefaultClientConfig();

        if (protocol.equalsIgnoreCase(HTTPS)) {
            clientConfig.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                    new HTTPSProperties(getHostnameVerifier(), getSSLContext()));
        }
        return clientConfig;
    }

    /**
     * POSTs to test/logme with the token and returns the body whatever the status. Only exceptions
     * cause another attempt, and the exception from the last attempt is thrown to the caller. Uses
     * clientBuilder as prepared by an earlier getHttpClient or openConnection.
     */
    public String sanityTest() throws Exception {
        CloseableHttpClient httpClient = clientBuilder.build();
        String returnString = "";

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("test/logme")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);

                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on test/logme " + e.getMessage());
                // On the final attempt the exception leaves the method, so the one-second pause
                // below is skipped.
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }

            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }
    
    /**
     * this method is used to check the connection with a particular IR URL  - 
     * - GRWS call /usr/authcheck -if it have valid authorization to perform actions
     * @return the response entity of the check
     */
    public ResponseEntity authCheck() throws Exception {
        
        CloseableHttpClient httpClient = clientBuilder.build();
        
        String returnString = "";
        
        // The check goes through the Jersey client rather than clientBuilder, so proxy selection
        // comes from getClientHandler and the 30-second connect and read timeouts apply.
        ClientConfig config = getClientConfig();
        ClientHandler clientHandler = getClientHandler();
        Client client = new Client(clientHandler, config);
        client.setConnectTimeout(TIME_OUT_MILLISECONDS);
        client.setReadTimeout(TIME_OUT_MILLISECONDS);
        ClientResponse response = null;
        // The resource is rooted at serverURL, and usr/authcheck is appended to whatever path
        // serverURL already carries.
        WebResource service = client.resource(UriBuilder.fromUri(serverURL).build());
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {

            try {
                // Each attempt has three outcomes. A 200 with a body of exactly SUCCESS returns
                // 200. A 400 or 401 returns that status and body at once. Any other status,
                // including a 200 with a different body, is logged and retried after a pause.
                response = service.path("usr").path("authcheck").header("Authorization", authToken)
                        .accept("text/html").get(ClientResponse.class);
                
                returnString = response.getEntity(String.class);
                // if success
                if(response.getStatus() == Response.Status.OK.getStatusCode()) {
                    if(returnString.equals("SUCCESS")) {
                        return ResponseEntity.status(HttpStatus.OK).body(returnString);
                    }
                }
                else if (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("Error : Authentication :: " + returnString);
                    Response build = Response.status(response.getStatus()).entity(returnString).build();
                    logger.info(">>" + build.toString());
                    return ResponseEntity.status(response.getStatusInfo().getStatusCode()).body(returnString);
                }
                
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck ");

            } catch(ClientHandlerException e) {
                // Unknown-host and other handler failures are logged differently but treated
                // alike: retried until the last attempt, then rethrown.
                if(e.getCause() instanceof UnknownHostException){
                    logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck unknown host " + e.getMessage());
                }
                else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck unknown clientHandler exception " + e.getMessage());
                }
                if(retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } catch(Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck " + e.getMessage());
                if(retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                if (response != null) response.close(); 
                httpClient.close(); 
            }
            try {
                 Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        // Reached when no attempt returned early. Because an exception on the last attempt is
        // rethrown, response is null here only if no attempt ran at all.
        if(null != response) {
            return ResponseEntity.status(response.getStatus()).body(returnString);
        } else {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("There are some problems in validating the authorization");
        }
    }

    /**
     * POSTs the user name and password as query parameters to data/getUserDetails and returns the
     * first reply body that starts with "{". A non-JSON body or an exception leads to another
     * attempt, and an exception on the last attempt is rethrown. If every attempt gets non-JSON
     * text, the last such text is returned.
     */
    public String getUserDetails(String userName, String password) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // The URL is split here on each attempt instead of through getServerDetails.
                // Without "://", the index access below fails, and that counts as a failed
                // attempt.
                String[] serverURLDetail = serverURL.split("://");

                URI uri = new URIBuilder()
                        .setScheme(serverURLDetail[0])
                        .setHost(serverURLDetail[1])
                        .setPath("data/getUserDetails")
                        .setParameter("userName", userName)
                        .setParameter("password", password)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.setHeader("Content-Type", "application/x-www-form-urlencoded");

                response = httpClient.execute(request);
                response.setHeader("Accept", MEDIATYPE_TEXT_HTML_VALUE_UTF8);

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A reply without the word token is logged as an error but still returned if it is
                // JSON, so openConnection can read its status and message fields.
                if (!(returnString.contains("token"))) {
                    logger.error(returnString);
                }

                if (returnString.startsWith("{")) {
                    return returnString;
                } else {
                    if (quickMode == 0) {
                        logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetails ");
                    }

                }
            } catch (Exception e) {
                if (quickMode == 0) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetails " + e.getMessage());
                }
                if (retry >= ctrlSignalsRetryCount) {
                    if (quickMode == 0) {
                        logger.info(e.getMessage());
                    }
                    throw e;
                }
            } finally {
                // The reply and the per-attempt client are both closed before the pause, so no
                // connection is held during the sleep.
                if (response != null) {
                    response.close();
                }
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }

    /**
     * Checks that a candidate server URL answers by sending a GET to its test/logme path, and
     * returns the body. Network and URL errors become ConfigException codes, so the caller can
     * tell apart unknown host, bad port, unsupported protocol, timeouts, refused connections and
     * TLS problems.
     */
    public String validateJerseyConnection(String serverURL) throws Exception {
        //setting initial value of message to be sent to be ""
        String msg = "";

        //creating httpclient instance
        HttpClientBuilder builder = getClientBuilder();
        // getClientBuilder also replaces the shared clientBuilder field, so later request methods
        // use the proxy settings current at this call.
        CloseableHttpClient httpClient = builder.build();

        try {
            //create uri using URI Builder
            String[] serverURLDetail = serverURL.split("://");
            // The parameter, not the serverURL field, is split here, so a URL can be tried before
            // it is stored.
            URI uri = new URIBuilder()
                    .setScheme(serverURLDetail[0])
                    .setHost(serverURLDetail[1])
                    .setPath("test/logme")
                    .build();
            logger.info("uri is" + uri);

            //creating Httpget instance
            HttpGet request = new HttpGet(uri);
            //adding header information to get request object
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            //get the response using httpclient object and request object
            CloseableHttpResponse response = httpClient.execute(request);
            response.setHeader("Accept", "text/html");
            //converting the response obtained to String which can be sent for crosscheck in method for connection validation
            msg = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException | IllegalArgumentException x) {
            // The client throws the network error itself; as the cause of e it meets the checks below.
            Exception e = new Exception(x.getMessage(), x);
            //check if the cause of excpetion is UnknownHostException(host not found problem)
            if (e.getCause() instanceof UnknownHostException) {
                throw new ConfigException(ConfigException.ExceptionCode.UNKNOWNHOST_EXCEPTION_ERROR_CODE);
            } else if (e.getCause() instanceof IllegalArgumentException) {
                //excpetion occurs might be due to invalid port number specification in the URL
                if (e.getCause().getMessage().contains("port out of range")) {
                    // Socket addresses with a port outside 0 to 65535 are rejected with an
                    // IllegalArgumentException whose message mentions the range. Any other illegal
                    // argument is rethrown wrapped.
                    throw new ConfigException(ConfigException.ExceptionCode.INVALID_PORT_EXCEPTION_ERROR_CODE);
                } else {
                    throw new Exception(e.getCause());
                }

            } else if (e.getCause() instanceof MalformedURLException) { // exception occurs because of unsupported protocol
                if (e.getCause().getMessage().contains("unknown protocol")) {
                    // A MalformedURLException mentioning an unknown protocol gets its own code;
                    // other malformed URLs are rethrown wrapped.
                    throw new ConfigException(ConfigException.ExceptionCode.UNSUPPORTEDPROTOCOL_EXCEPTION_ERROR_CODE);
                } else {
                    throw new Exception(e.getCause());
                }
            } else if (e.getCause() instanceof ConnectException) { // exception occurs because the url is not reachable
                if (e.getCause().getMessage().contains("Connection timed out")) {
                    // A ConnectException whose text mentions a timeout gets the timeout code. Any
                    // other, such as a refused connection, gets the refused code.
                    throw new ConfigException(ConfigException.ExceptionCode.CONNECTTIMEOUT_EXCEPTION_ERROR_CODE);
                } else {
                    throw new ConfigException(ConfigException.ExceptionCode.HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE);
                }
            } else if (e.getCause() instanceof SocketException) {
                // ConnectException is a subclass of SocketException and is tested first. Only
                // other socket errors reach this branch, and they are reported with the TLS error
                // code.
                throw new ConfigException(ConfigException.ExceptionCode.SSL_EXCEPTION_ERROR_CODE);
            } else if (e.getCause() instanceof SocketTimeoutException) {
                if (e.getCause().getMessage().contains("connect timed out")) {
                    // A SocketTimeoutException raised while connecting is reported with the
                    // invalid-port code; a read timeout gets the refused code.
                    throw new ConfigException(ConfigException.ExceptionCode.INVALID_PORT_EXCEPTION_ERROR_CODE);
                } else {
                    throw new ConfigException(ConfigException.ExceptionCode.HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE);
                }
            } else if (e.getCause() instanceof SSLPeerUnverifiedException) {
                throw new ConfigException(ConfigException.ExceptionCode.SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE);
            } else if (e.getCause() instanceof SSLHandshakeException) {
                // SSLHandshakeException and SSLPeerUnverifiedException both subclass SSLException,
                // so they are tested before the generic branch. A failed handshake is reported
                // with the same code as an unverified peer.
                throw new ConfigException(ConfigException.ExceptionCode.SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE);
            } else if (e.getCause() instanceof SSLException) {
                throw new ConfigException(ConfigException.ExceptionCode.SSL_EXCEPTION_ERROR_CODE);
            } else if(e.getCause() != null) {
                throw new Exception(e.getMessage(), e.getCause());
            } else {
                throw new Exception(e.getMessage());
            }

        } catch (Exception x) {
            // An exception thrown inside the first catch block is not caught by this one, so the
            // ConfigException codes above reach the caller unchanged. This block only re-wraps
            // other failures, such as a missing "://" or a URI syntax error.
            if(x.getCause() != null) {
                throw new Exception(x.getMessage(), x.getCause());
            } else {
                throw new Exception(x.getMessage());
            }
        } finally {
            // The client is closed on every path, including after the ConfigException cases.
            httpClient.close();
        }
        return msg;
    }

    /**
     * Exchanges an existing auth value for the user-details JSON through
     * data/getUserDetailsWithAuth. For 200, 210 and 404 the result is the body or a synthesized
     * JSON error. For 400 and 401 it is the server's message field. Other statuses and exceptions
     * lead to another attempt.
     */
    public String getUserDetailsWithAuth(String auth, ResponseStatus responseStatus) throws Exception {
        String returnString = "";

        CloseableHttpResponse response = null;

        String msg;
        int stat;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/getUserDetailsWithAuth")
                        .setParameter("auth", auth)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", MEDIATYPE_TEXT_HTML_VALUE_UTF8);
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (msg == null || msg.isEmpty()) {
                    msg = "";
                }
                stat = response.getStatusLine().getStatusCode();
                // Example: a 200 with an empty body becomes {"status":"false", "error":"unknown
                // error"}, so callers that parse the result see a failed status carrying an error.
                if (stat == 200) {
                    if (null != msg && !msg.isEmpty()) {
                        returnString = msg;
                    } else {
                        returnString = "{\"status\":\"false\", \"error\":\"unknown error\"}";
                    }
                    break;
                } else if (stat == 210) {
                    if (msg.startsWith("{")) {
                        returnString = msg;
                    } else {
                        returnString = "{\"status\":\"false\", \"error\":\"210 " + msg + "\"}";
                    }
                    break;
                } else if (stat == 404) {
                    // The API is missing on older IonReporter versions.
                    returnString = "{\"status\":\"false\", \"error\":\"404 API Not available on older Ion Reporter Versions below 4.2\"}";
                    break;
                } else {
                    // For 400 and 401 the body must be JSON, and its message field, when present,
                    // becomes the result. A body that does not parse is written into
                    // responseStatus, and the RuntimeException thrown here is caught below. It
                    // therefore counts as a failed attempt and is rethrown only on the last one.
                    if (stat == Response.Status.BAD_REQUEST.getStatusCode() || stat == Response.Status.UNAUTHORIZED.getStatusCode()) {
                        logger.info(msg);
                        returnString = msg;
                        Map<String, Object> errorMessageMap = null;

                        try {
                            errorMessageMap = (HashMap<String, Object>) jsonObjectMapper.readValue(returnString, Map.class);
                        } catch (Exception e) {
                            responseStatus.setResponseMessage(returnString);
                            throw new RuntimeException(returnString);
                        }

                        if (null != errorMessageMap) {
                            if (errorMessageMap.containsKey("message")) {
                                returnString = errorMessageMap.get("message").toString();
                            }
                        }

                        break;
                    } else {
                        logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetailsWithAuth ");
                        // Other statuses leave returnString as it was before this attempt and copy
                        // it into responseStatus before the next attempt.
                        responseStatus.setResponseMessage(returnString);
                    }
                }

            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetailsWithAuth " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }

            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                // An interrupted pause ends the whole call with a RuntimeException, whereas most
                // loops in this class ignore it. The break statements above skip this pause.
                throw new RuntimeException("Wait for getUserDetailsWithAuth retries got Interrupted");
            }
        }
        logger.info("getUserDetailsWithAuth returnString:" + returnString);
        return returnString;
    }

    /**
     * GETs data/uploadpath and returns the body on a 200, also recording status and body in
     * responseStatus. Any other status throws inside the try and is handled like an exception:
     * retried, then rethrown after the last attempt.
     */
    public String getUploadPath(ResponseStatus responseStatus) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/uploadpath")
                        .build();

                logger.info(">>> In here getUploadPath is::" + uri);

                HttpGet request = new HttpGet(uri);
                request.addHeader("Authorization", authToken);

                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(">>> returnString : " + returnString);

                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);

                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error("ERROR :" + returnString);
                    responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                    responseStatus.setResponseMessage(returnString);
                    throw new RuntimeException(returnString);
                }
                return returnString;

            } catch (Exception e) {
                // The catch keeps a non-empty reply body as the result and otherwise stores a
                // retry text. It overwrites responseStatus with 500 and the exception text, which
                // for a non-200 reply is that same body.
                returnString = (returnString.isEmpty() ? "Retrying[" + retry + "]  IR WebService access on data/uploadpath " + e.getMessage() : returnString);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        logger.info(">>> returnString : " + returnString);
        return returnString;
    }

    /**
     * GETs data/workflowList with the token and the Version header. The body is returned for any
     * status, with status and body recorded in responseStatus; only exceptions lead to another
     * attempt.
     */
    public String getWorkflowListAndApplicationType(ResponseStatus responseStatus) throws Exception {
        CloseableHttpResponse response = null;

        String returnString = "";

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/workflowList")
                        .build();

                HttpGet request = new HttpGet(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Version", version);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("workflowList returnString:" + returnString);
                return returnString;
            } catch (Exception e) {
                // On an exception, responseStatus gets 500 and the exception message, or a fixed
                // endpoint text when the message is empty.
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/workflowList" : e.getMessage());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("Retrying[" + retry + "]   " + e.getMessage());

                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }

    /**
     * POSTs to data/getAvailableCancerType and returns the body for any status, recording it in
     * responseStatus. No charset is passed when decoding the body, so the charset named in the
     * reply's content type is used.
     */
    public String getCancerTypeList(ResponseStatus responseStatus) throws Exception {
        String returnString = "";

        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/getAvailableCancerType")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");

                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity());
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                return returnString;
            } catch (Exception e) {
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/getAvailableCancerType" : e.getMessage());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("Retrying[" + retry + "]   " + e.getMessage());

                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * GETs data/versionList and returns the raw body whatever the status; getDeployedVersion
     * parses it.
     */
    public String getVersion() throws Exception {
        logger.info("version api called");
        CloseableHttpResponse response = null;

        String returnString = "";

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/versionList")
                        .build();

                HttpGet request = new HttpGet(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "application/json");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/versionList " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * Takes the last entry of the "Version List" array. The result is not stored, so
     * setDeployedIRVersion must be called to change how the upload calls are routed.
     */
    public int getDeployedVersion() throws Exception {
        JsonParser jsonParser=new JsonParser();
        JsonObject jsonResponseObject=jsonParser.parse(getVersion()).getAsJsonObject();
        JsonArray versionListArray=jsonResponseObject.get("Version List").getAsJsonArray();
        // toString keeps the entry's JSON quotes. Example: the entry IR516 prints as "IR516", the
        // part after IR is 516 followed by the closing quote, and dropping that last character
        // leaves 516.
        String versionString = versionListArray.get(versionListArray.size()-1).toString();
        String versionValue = versionString.split("IR")[1];
       return Integer.parseInt(versionValue.substring(0, versionValue.length() - 1));
    }
    
    /**
     * Routes one segment upload. When deployedIRVersion is below 516, it first tries the irujava8
     * WSStubConnections class, copying the folder, token, submission count and URL into a new
     * instance, and falls back to uploadFile if that throws. Otherwise uploadFile is used
     * directly.
     */
    public String uploadAFileSegment(String furtherDir, String dstFileName, byte[] bytesToSend, ResponseStatus responseStatus) throws Exception {
        String returnString = "";
        if (deployedIRVersion < 516) {
            try {
                com.thermofisher.ionreporter.clients.irujava8.WSStubConnections wsstubconn = new com.thermofisher.ionreporter.clients.irujava8.WSStubConnections();
                wsstubconn.setDataRootSubFolder(dataRootSubFolder);
                wsstubconn.setAuthToken(authToken);
                wsstubconn.setPluginSubmissionCount(pluginSubmissionCount);
                wsstubconn.setServerURL(serverURL);
                returnString = wsstubconn.uploadAFileSegment(furtherDir, dstFileName, bytesToSend);
            } catch (Exception e) {
                return uploadFile(furtherDir, dstFileName, bytesToSend, responseStatus);
            }
        }else {
            return uploadFile(furtherDir, dstFileName, bytesToSend, responseStatus);
        }
        return returnString;
    }

    /**
     * Sends one segment as a multipart POST to data/uploadSegment, with its MD5 checksum and
     * target location as query parameters. Exactly one attempt is made. A non-200 status or any
     * exception is wrapped in an Exception and thrown; on a 200 the body is returned after being
     * stored in responseStatus.
     */
    private String uploadFile(String furtherDir, String dstFileName, byte[] bytesToSend, ResponseStatus responseStatus) throws Exception {
        String returnString = "";

        CloseableHttpClient httpClient = clientBuilder.build();
        CloseableHttpResponse response = null;
        // first compute the checksum.
        byte[] sum = {};
        try {
            // If MD5 is unavailable, the exception is dropped and the empty array remains, so the
            // checksum parameter becomes an empty string.
            sum = MessageDigest.getInstance("MD5").digest(bytesToSend);
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        }

        // Encoding to Base64 and decoding again yields the same bytes, so hexString is the
        // lowercase hex form of the MD5 digest. Example: the 16-byte digest becomes 32 hex
        // characters, two per byte.
        final String base64Checksum = Base64.getEncoder().encodeToString(sum);
        
        byte[] decoded = Base64.getDecoder().decode(base64Checksum);
        String hexString = Hex.encodeHexString(decoded);
        logger.info("base64Checksum hexString:"+hexString);

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The segment travels in a single part named file, with dstFileName as its filename.
        multipartEntityBuilder.addBinaryBody("file", bytesToSend, ContentType.DEFAULT_BINARY, dstFileName);

        HttpEntity entity = multipartEntityBuilder.build();

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // Example: pluginSubmissionCount 3 and furtherDir s1 give furtherDir=3/s1. folderName gets
        // a trailing slash here, unlike the background assembly call, which sends
        // dataRootSubFolder without one.
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount +"/"+furtherDir));
        nameValuePairList.add(new BasicNameValuePair("md5Checksum", hexString));
        nameValuePairList.add(new BasicNameValuePair("folderName", dataRootSubFolder + "/"));
        nameValuePairList.add(new BasicNameValuePair("fileName", dstFileName));

        boolean hasException;
        int i = 0;
        // The loop runs once with i equal to 1, so the catch always rethrows and the hasException
        // check never leads to a second pass.
        for (i = 1; i > 0; i--) {
            hasException = false;
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/uploadSegment")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.setEntity(entity);

                response = httpClient.execute(request);

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);

                // A non-200 status throws inside the try; the catch wraps it in a checked
                // Exception, so the caller sees the server's body in the cause message.
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.info("ERROR :" + returnString);
                    responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                    responseStatus.setResponseMessage(returnString);
                    throw new RuntimeException(returnString);
                }
                return returnString;
            } catch (Exception e) {
                logger.info("ERROR uploading segment to " + dstFileName, e);
                hasException = true;
                if (i == 1) {
                    throw new Exception(e);
                }
            } finally {
                logger.info("finally: uploading segment closing httpclient connection ");
                // The client was built before the loop and is closed here after its only use.
                httpClient.close();
                if (response != null) response.close();
            }
            if (hasException == false) {
                break;
            }
        }
        return returnString;
    }

    /**
     * Uploads a byte array. It optionally checks the user's free storage first, then delegates to
     * uploadAFileSegment and wraps any checked failure in a RuntimeException.
     */
    public String uploadAFileFromBytes(String furtherDir, String dstFileName, byte[] b, ResponseStatus responseStatus) {
        String returnString = "";

        logger.info("### availableStorageSpaceCheck :: " + availableStorageSpaceCheck);
        // check for available storage space for plugin mode only
        if (availableStorageSpaceCheck) {
            // The check receives the byte count and responseStatus; when it returns false, no
            // upload request is sent.
            boolean enoughStorageSpace = UploadUtilities.availableStorageSpaceCheck(b.length, responseStatus);
            if (enoughStorageSpace == false) {
                throw new RuntimeException("Not enough Storage Space on the IonReporter for this User, to upload " + dstFileName);
            }
        }

        // This path is built only for the log line below and is not sent to the server.
        // File.separator makes it follow the local platform's separator.
        String dstFilePath = sampleUploadPath + File.separator + furtherDir + File.separator + dstFileName;
        try {

            returnString = uploadAFileSegment(furtherDir, dstFileName, b, responseStatus);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Bookkeeping files, whose names end in sanityTest.txt, .done, .uploaded or .error, are
        // uploaded without the log line.
        if ((!dstFilePath.endsWith("sanityTest.txt")) && (!dstFilePath.endsWith(".done")) && (!dstFilePath.endsWith(".uploaded")) && (!dstFilePath.endsWith(".error"))) {
            logger.info("   uploaded to " + dstFilePath);
        }
        return returnString;
    }

    /**
     * Asks the server to join segmentCount uploaded segments into destinationFileName, with the
     * folder and file in the path and the count as a query parameter. Only an exception whose
     * message contains "Connection timed out" is retried; any other is thrown at once. The reply
     * body is returned for any status.
     */
    public String assembleFile(String destinationFileName, int segmentCount) throws Exception {
        String returnString = "";

        CloseableHttpResponse response = null;

        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("newFileName", destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("segmentsCount", Integer.toString(segmentCount)));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // Example: dataRootSubFolder d and file f.bam give the path
                // data/assembleSegments/d/f.bam.
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/assembleSegments" + "/" + dataRootSubFolder + "/" + destinationFileName)
                        .setParameters(nameValuePairList)
                        .build();
                        
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                
                response.setHeader("Accept", "text/plain");
                
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegments " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }

    /**
     * Routed like uploadAFileSegment. Below version 516 the irujava8 class is tried first with the
     * copied settings, and any failure there falls back to assembleFileOnBackGroundNewerVersion.
     */
    public String assembleFileOnBackGround(String furtherDir, String destinationFileName, int segmentCount, String sourceFileChecksum) throws Exception {
        String returnString = "";
        if (deployedIRVersion < 516) {
            try {
                com.thermofisher.ionreporter.clients.irujava8.WSStubConnections wsstubconn = new com.thermofisher.ionreporter.clients.irujava8.WSStubConnections();
                wsstubconn.setDataRootSubFolder(dataRootSubFolder);
                wsstubconn.setAuthToken(authToken);
                wsstubconn.setPluginSubmissionCount(pluginSubmissionCount);
                wsstubconn.setServerURL(serverURL);
                returnString = wsstubconn.assembleFileOnBackGround(furtherDir, destinationFileName, segmentCount, sourceFileChecksum);
            } catch (Exception e) {
                returnString = assembleFileOnBackGroundNewerVersion(furtherDir, destinationFileName, segmentCount, sourceFileChecksum);
            }
        } else {
            returnString = assembleFileOnBackGroundNewerVersion(furtherDir, destinationFileName, segmentCount, sourceFileChecksum);
        }
        return returnString;
    }

    /**
     * Starts a background assembly through data/assembleSegmentsBg, passing the whole file's
     * checksum as fileMd5Sum. Non-200 replies are logged but still returned; only connection
     * timeouts are retried, and other exceptions are thrown at once.
     */
    public String assembleFileOnBackGroundNewerVersion(String furtherDir, String destinationFileName, int segmentCount, String sourceFileChecksum) throws Exception {

        CloseableHttpResponse response = null;
        String returnString = "";
        int retries = ctrlSignalsRetryCount;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // newFileName and fileName both carry destinationFileName. folderName is sent without the
        // trailing slash that uploadFile adds.
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount +"/"+furtherDir));
        nameValuePairList.add(new BasicNameValuePair("newFileName", destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("segmentsCount", Integer.toString(segmentCount)));
        nameValuePairList.add(new BasicNameValuePair("fileMd5Sum", sourceFileChecksum));
        nameValuePairList.add(new BasicNameValuePair("folderName", dataRootSubFolder));
        nameValuePairList.add(new BasicNameValuePair("fileName", destinationFileName));
        
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/assembleSegmentsBg")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                
                returnString = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegmentsBg " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * Status query for a background assembly, routed like assembleFileOnBackGround: the irujava8
     * class below version 516 with fallback on failure, and this class's own endpoint otherwise.
     */
    public String assembleFileOnBackGroundStatus(String furtherDir, String destinationFileName) throws Exception {
        logger.info("assembleFileOnBackGroundStatus called for version::"+deployedIRVersion);
        String returnString = "";
       clientBuilder.build();
        if (deployedIRVersion < 516) {
            try {
                com.thermofisher.ionreporter.clients.irujava8.WSStubConnections wsstubconn = new com.thermofisher.ionreporter.clients.irujava8.WSStubConnections();
                wsstubconn.setDataRootSubFolder(dataRootSubFolder);
                wsstubconn.setAuthToken(authToken);
                wsstubconn.setPluginSubmissionCount(pluginSubmissionCount);
                wsstubconn.setServerURL(serverURL);
                returnString = wsstubconn.assembleFileOnBackGroundStatus(furtherDir, destinationFileName);
            } catch (Exception e) {
              returnString = assembleFileOnBackGroundStatusNewVersion(furtherDir,destinationFileName);
            }
        } else {
            returnString = assembleFileOnBackGroundStatusNewVersion(furtherDir,destinationFileName);
        }
        return returnString;
    }
        /**
         * Polls data/assembleSegmentsBgStatus with the same folder, file and furtherDir values as
         * the start call and returns the reply body. A non-200 status is logged, but the body is
         * still returned.
         */
        public String assembleFileOnBackGroundStatusNewVersion(String furtherDir, String destinationFileName) throws Exception {

        CloseableHttpResponse response = null;
        String returnString = "";
        int retries = ctrlSignalsRetryCount;
        
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("folderName", dataRootSubFolder));
        nameValuePairList.add(new BasicNameValuePair("fileName", destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount +"/"+furtherDir));
        
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/assembleSegmentsBgStatus")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString =EntityUtils.toString(response.getEntity());
                logger.info(" assembleSegmentsBgStatus returnString:"+returnString);
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegmentsBgStatus " + e.getMessage());
                if (retry < retries) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }
    
    /**
     * Asks the server to delete the files in parentDirPath whose names end with the given suffix.
     * Returns true on 200 and false on 201 or 205 without retrying. Other statuses and exceptions
     * are retried, with false after the last attempt. Before version 4.0 nothing is sent.
     */
    public boolean deleteFilesFromFolder(String parentDirPath, String fileNameEndsWith) throws IOException {
        CloseableHttpResponse response = null;
        boolean b = false;
        if (IRVersionFormattedDouble < 4.0) {
            return false;
        }

        String msg = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/deleteFilesFromFolder")
                        .setParameter("parentDirPath", parentDirPath)
                        .setParameter("fileNameEndsWith", fileNameEndsWith)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) { // successful call
                    b = true;
                    return b;
                } else if (response.getStatusLine().getStatusCode() == 201) { // Failure
                    logger.info("ERROR  :  IR WebService access on data/deleteFilesFromFolder " + msg);
                    b = false;
                    return b;
                } else if (response.getStatusLine().getStatusCode() == 205) { // Failure
                    logger.info("ERROR  :  IR WebService access on data/deleteFilesFromFolder " + msg);
                    b = false;
                    return b;
                } else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFilesFromFolder " + msg);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFilesFromFolder " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                    b = false;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                // An interrupted pause aborts the call with a RuntimeException instead of moving
                // on to the next attempt.
                throw new RuntimeException("Wait for deleteFilesFromFolder retries got Interrupted");
            }
        }
        return b;
    }
    
    /**
     * Deletes a whole folder through data/deleteFolder with the same status rules as
     * deleteFilesFromFolder: 200 gives true, 201 or 205 give false at once, and other statuses and
     * exceptions lead to another attempt and finally false.
     */
    public boolean deleteFolder(String folder) {
        boolean b = false;
        CloseableHttpClient httpClient = clientBuilder.build();
        if (IRVersionFormattedDouble < 4.0) {
            return false;
        }

        String msg = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/deleteFolder")
                        .setParameter("folder", folder)
                        .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) { // successful call
                    b = true;
                    return b;
                } else if (response.getStatusLine().getStatusCode() == 201) { // Failure
                    logger.info("ERROR  :  IR WebService access on data/deleteFolder " + msg);
                    b = false;
                    return b;
                } else if (response.getStatusLine().getStatusCode() == 205) { // Failure
                    logger.info("ERROR  :  IR WebService access on data/deleteFolder " + msg);
                    b = false;
                    return b;
                } else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFolder " + msg);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFolder " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                    b = false;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                throw new RuntimeException("Wait for deleteFolder retries got Interrupted");
            }
        }
        return b;
    }
    // filePath = {dataRootSubFolder}/{furtherDir}/{compressedFileName}
    public String decompressFileOnBackGround(String furtherDir, String compressedFileName, String method) throws Exception {
        // Starts a background decompression with the chosen method. The folder and compressed name
        // go in the path; the submission-prefixed furtherDir and the method are parameters.
        // Non-200 bodies are logged and returned, and only connection timeouts are retried.
        CloseableHttpResponse response = null;
        String returnString = "";
        int retries = ctrlSignalsRetryCount;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount +"/"+furtherDir));
        nameValuePairList.add(new BasicNameValuePair("method", method));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/decompressFileBg" + "/" + dataRootSubFolder + "/" + compressedFileName)
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error(returnString);
                }
                return returnString;

            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/decompressFileBg " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    // filePath = {dataRootSubFolder}/{furtherDir}/{compressedFileName}
    public String decompressFileOnBackGroundStatus(String furtherDir, String destinationFileName) throws Exception {
        // Polls the decompression job using the same path layout as the start call. Every
        // exception counts as a failed attempt, and the body is returned for any status.
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount +"/"+furtherDir));
        
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/decompressFileBgStatus" + "/" + dataRootSubFolder + "/" + destinationFileName)
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8"); 
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/decompressFileBgStatus " + e.getMessage());
                if (retry >= retries) {
                    throw e;
                }
            } finally {
                if (response != null) response.close();// Closing this first
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }

    /**
     * Starts the server's background bam2sff job for bamFileName and sffFileName. Non-200 bodies
     * are logged and returned; only connection timeouts are retried, and other exceptions are
     * thrown at once.
     */
    public String bam2sffOnBackGround(String furtherDir, String bamFileName, String sffFileName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("bamFile", bamFileName));
        nameValuePairList.add(new BasicNameValuePair("sffFile", sffFileName));
        // Unlike the upload calls, the location is a single subDir ordered folder, count,
        // furtherDir. Example: folder d, count 3 and furtherDir s1 give subDir=d/3/s1.
        nameValuePairList.add(new BasicNameValuePair("subDir", dataRootSubFolder + "/" + pluginSubmissionCount + "/" + furtherDir));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/bam2sffBg" )
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/bam2sffBg " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * Status query for the bam2sff job with the same three parameters as the start call. Every
     * exception counts as a failed attempt, and non-200 bodies are logged and returned.
     */
    public String bam2sffOnBackGroundStatus(String furtherDir, String bamFileName, String sffFileName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("bamFile", bamFileName));
        nameValuePairList.add(new BasicNameValuePair("sffFile", sffFileName));
        nameValuePairList.add(new BasicNameValuePair("subDir", dataRootSubFolder + "/" + pluginSubmissionCount + "/" + furtherDir));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/bam2sffBgStatus" )
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error(returnString);
                }

                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/bam2sffBgStatus " + e.getMessage());
                if (retry >= retries) {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * POSTs the CSV file name to data/import and returns the body for any status. The client is
     * built once before the loop and reused for every attempt. The pause sits inside the catch, so
     * only failed attempts wait.
     */
    public String importCSV(String csvFileName) throws Exception {
        String returnString = "";
        CloseableHttpClient httpClient = clientBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("fileName", csvFileName));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/import")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/import " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception x) {
                }
            }
        }

        return returnString;
    }

    /**
     * Starts an analysis of the given workflow on one sample, which is sent as specimenName.
     * Attempts and pauses work as in importCSV.
     */
    public String launchAnalysis(String workflowName, String sampleName) throws Exception {
        String returnString = "";
        CloseableHttpClient httpClient = clientBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("workflowName", workflowName));
        nameValuePairList.add(new BasicNameValuePair("specimenName", sampleName));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("analysis/start")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on analysis/start " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception x) {
                }
            }
        }

        return returnString;
    }

    /**
     * Asks the server to send a mail with empty cc and bcc and a fixed sender value. A body of
     * sent in any letter case returns "sent", and 400 or 401 returns the body at once. Other
     * replies and exceptions lead to another attempt; after the last one, the last body is
     * returned.
     */
    public String sendAnEmail(String to, String subject, String body) throws Exception {
        String returnString = "";

        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("from", "ionreporter"));
        nameValuePairList.add(new BasicNameValuePair("to", to));
        nameValuePairList.add(new BasicNameValuePair("subject", subject));
        nameValuePairList.add(new BasicNameValuePair("body", body));
        nameValuePairList.add(new BasicNameValuePair("cc", ""));
        nameValuePairList.add(new BasicNameValuePair("bcc", ""));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // Servers below version 4.0 get email/send and all others email/send40; the
                // parameters are the same.
                if (IRVersionFormattedDouble < 4.0) {
                    URI uri = new URIBuilder()
                            .setScheme(getServerDetails().get("schema"))
                            .setHost(getServerDetails().get("host"))
                            .setPath("email/send")
                            .setParameters(nameValuePairList)
                            .build();

                    HttpPost request = new HttpPost(uri);
                    request.addHeader("Authorization", authToken);
                    response = httpClient.execute(request);
                    response.setHeader("Accept", "text/html");
                } else {
                    URI uri = new URIBuilder()
                            .setScheme(getServerDetails().get("schema"))
                            .setHost(getServerDetails().get("host"))
                            .setPath("email/send40")
                            .setParameters(nameValuePairList)
                            .build();

                    HttpPost request = new HttpPost(uri);
                    request.addHeader("Authorization", authToken);
                    response = httpClient.execute(request);
                    response.setHeader("Accept", "text/html");
                }
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (null != returnString && returnString.equalsIgnoreCase("sent")) {
                    return "sent";
                } else {
                    if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                        logger.warn(" Request failed with the status code : " + response.getStatusLine().getStatusCode());
                        logger.warn(" Message : " + returnString);
                        return returnString;
                    } else {
                        logger.info("Retrying[" + retry + "]  IR WebService access on email/send ");
                    }
                }
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on email/send " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }

    /**
     * Starts the analysis of a sample set. A 200 returns the body, and a 400 or 401 returns it
     * after logging. Other statuses are retried after a pause; exceptions are retried only for
     * connection timeouts.
     */
    public String startAnalysis(String setId, String anyOneSampleNameOfTheSet) throws Exception {
        int retries = ctrlSignalsRetryCount;
        CloseableHttpResponse response = null;
        String returnString = "";
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("setId", setId));
        // The container name is the given sample name, an underscore and a random UUID. It is
        // fixed before the loop, so every attempt sends the same name.
        nameValuePairList.add(new BasicNameValuePair("containerName", anyOneSampleNameOfTheSet + "_" + UUID.randomUUID().toString()));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/startAnalysis")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Version", version);

                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("IR WebService access on data/startAnalysis : " + returnString);
                    return returnString;
                } else {
                    logger.info("IR WebService access on data/startAnalysis : " + returnString);
                }
            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/startAnalysis " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }
    
    /**
     * Asks whether the set can be started and returns the body on 200, 400 or 401. Other statuses
     * go straight to the next attempt without a pause, and after the last one the last body is
     * returned. Exceptions other than connection timeouts are thrown at once.
     */
    public String canStartAnalysis(String setId) throws Exception {
        String returnString = "";
        int retries = ctrlSignalsRetryCount;
        CloseableHttpClient httpClient = clientBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("setId", setId));
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= retries; retry++) {
            try {

                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/canStartAnalysis")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);

                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/canStartAnalysis : " + returnString);
                    return returnString;
                } else {
                    logger.info("IR WebService access on data/canStartAnalysis : " + returnString);
                }
            } catch (Exception e) {
                logger.info("IR WebService access on data/canStartAnalysis  : " + e.getMessage());
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/canStartAnalysis " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return returnString;
    }
    
    /**
     * Defines a sample from metadata file paths, but only after sampleExists reports the name as
     * free. Returns true only when the import answers 200 and a second sampleExists afterwards
     * reports true. An existing sample, 400 or 401, persistent other statuses or exhausted
     * timeouts all give false.
     */
    public boolean importSample(String sampleName, String sampleMetaDataFilePaths, String readSetMetaDataFilePaths) throws Exception {
        CloseableHttpClient httpClient = clientBuilder.build();
        boolean b = false;
        String r = "";
        int retries = ctrlSignalsRetryCount;

        boolean sampleExists = false;
        String message = "";
        // A failed existence check is ignored and treated as a free name, so the import is still
        // attempted.
        try {
            String out = sampleExists(sampleName);
            if (out.equalsIgnoreCase("true")) {
                sampleExists = true;
            }
        } catch (Exception e) {
        }

        if (sampleExists) {
            logger.info("           At this time, a sample in the name of " + sampleName + " already exists on the IR. Sample definition SKIPPED.");
            return false;
        }

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sampleName", sampleName));
        nameValuePairList.add(new BasicNameValuePair("sampleMetaDataFilePaths", sampleMetaDataFilePaths));
        nameValuePairList.add(new BasicNameValuePair("readSetMetaDataFilePaths", readSetMetaDataFilePaths));
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= retries; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/importSample")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/json");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                message = EntityUtils.toString(response.getEntity(), "UTF-8");

                // 200, 400 and 401 end the loop. Any other status goes straight to the next
                // attempt, because this loop has no pause.
                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    b = true;
                    break;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/importSample : " + message);
                    b = false;
                    break;
                } else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/importSample " + message);
                }
            } catch (Exception e) {
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/importSample " + e.getMessage());
                    if (retry >= retries) {
                        logger.info(e.getMessage());
                        b = false;
                    }
                } else {
                    throw e;
                }
            }
        } // end of for retry loop

        // ensure that the sample was actually defined, before returning true.
        if (b) {
            // The second check confirms that the sample is now visible; a failing or negative
            // check turns the result into false.
            try {
                String out = sampleExists(sampleName);
                if (!out.equalsIgnoreCase("true")) {
                    b = false;
                }
            } catch (Exception e) {
                logger.info("           Sample definition verification failed. " + sampleName);
                b = false;
            }
        }
        return b;
    }
   
    /**
     * Sets a sample's status. 200, 400 and 401 return the body; other statuses are retried after a
     * pause. Exceptions are retried only for connection timeouts, and a null message is treated as
     * empty so the timeout test never fails on it.
     */
    public String updateSampleStatus(String status, String sampleName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("status", status));
        nameValuePairList.add(new BasicNameValuePair("sampleName", sampleName));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/updateSampleStatus")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("IR WebService access on data/updateSampleStatus : " + returnString);
                    return returnString;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                } else {
                    logger.info("IR WebService access on data/updateSampleStatus : " + returnString);
                }
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                if (msg.contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/updateSampleStatus " + msg);
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * Queries data/getCreditBalanceWithAuth with the chip type as the name parameter and records
     * the status and body of each reply in responseStatus.
     */
    public String checkAvailableCredit(String chipType,ResponseStatus responseStatus) throws Exception {
        String returnString = "";

        CloseableHttpClient httpClient = clientBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("name", chipType));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/getCreditBalanceWithAuth")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
            } catch (Exception e) {
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/getCreditBalanceWithAuth "+e.getMessage() : returnString);
                logger.info("Retrying[" + retry + "] " + returnString);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }

            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }

        return returnString;
    }

    /**
     * Returns the server's text answer, which callers compare case-insensitively with "true". 200,
     * 400 and 401 return the body at once, other statuses are retried with the last body kept, and
     * exceptions are retried and rethrown on the last attempt.
     */
    public String sampleExists(String sampleName) throws Exception {
        String returnString = "";

        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sampleName", sampleName));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/sampleExists")
                        .setParameters(nameValuePairList)
                        .build();
                
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");                
                
                if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/sampleExists : " + returnString);
                    return returnString;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                } else {
                    logger.info("IR WebService access on data/sampleExists : " + sampleName + "  " + returnString);
                }
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/sampleExists " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return returnString;
    }
    
    /**
     * Asks the server to reserve the sample name for the organization. A 404 gives false. Any
     * other status returns Boolean.parseBoolean of the body, which is true only for true in any
     * letter case, so an error text also gives false.
     */
    public boolean reserveSample(String sampleName, String orgName) throws Exception {
        boolean reserve = false;
        
        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sampleName", sampleName));
        nameValuePairList.add(new BasicNameValuePair("orgName", orgName));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {

             URI uri = new URIBuilder()
                     .setScheme(getServerDetails().get("schema"))
                     .setHost(getServerDetails().get("host"))
                     .setPath("data/reserveSample")
                     .setParameters(nameValuePairList)
                     .build();

             HttpPost request = new HttpPost(uri);
             request.addHeader("Authorization", authToken);
             response = httpClient.execute(request);
             response.setHeader("Accept", "text/html");
             
             String strMsg = EntityUtils.toString(response.getEntity(), "UTF-8") ;
             logger.info("reservesample"+strMsg);
             // The 404 is checked before parsing, so a missing endpoint reads as not reserved.
             if(response.getStatusLine().getStatusCode()==404){
                 
                 return reserve;
             }
                reserve = Boolean.parseBoolean(strMsg);
                logger.info("#### Sample name : " + sampleName + " and orgName : " + orgName);
                logger.info("Reserve value being returned: "+reserve);
                return reserve;
            
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/sampleExists " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return reserve;
    }

    /**
     * Returns the orgname field of the user-details JSON fetched with auth, or an empty string
     * when the field is absent or null. The reply is parsed unless the code in the fresh
     * ResponseStatus is 400 or 401; in that case its message is thrown.
     */
    public String getUserOrg(String auth) throws Exception {
        ObjectMapper jsonMapper = new ObjectMapper();
        ResponseStatus responseStatus = new ResponseStatus();
        String userDetailsJson = getUserDetailsWithAuth(auth, responseStatus);
        if (responseStatus.getResponseCode() != Response.Status.BAD_REQUEST.getStatusCode() && responseStatus.getResponseCode() != Response.Status.UNAUTHORIZED.getStatusCode()) {
            HashMap<String, Object> userDetailsJsonMap = (HashMap<String, Object>) jsonMapper.readValue(userDetailsJson, Map.class);

            String orgName = "";

            if (userDetailsJsonMap.containsKey("orgname") && userDetailsJsonMap.get("orgname") != null) {
                orgName = userDetailsJsonMap.get("orgname").toString();
                logger.info("orgname is:::" + orgName);
            }

            return orgName;

        } else {
             throw new RuntimeException(responseStatus.getResponseMessage());
        }
    }

    /**
     * Works like getUserOrg but returns a map with userOrg and userName. The name is firstname and
     * lastname joined with no separator; for example, first and last give firstlast.
     */
    public Map<String, String> getUserInfo(String auth) throws Exception {
        Map<String, String> userInfoMap = new HashMap<>();
        ObjectMapper jsonMapper = new ObjectMapper();
        ResponseStatus responseStatus = new ResponseStatus();
        String userDetailsJson = getUserDetailsWithAuth(auth, responseStatus);
        if (responseStatus.getResponseCode() != Response.Status.BAD_REQUEST.getStatusCode() && responseStatus.getResponseCode() != Response.Status.UNAUTHORIZED.getStatusCode()) {
            HashMap<String, Object> userDetailsJsonMap = (HashMap<String, Object>) jsonMapper.readValue(userDetailsJson, Map.class);

            String orgName = "";

            if (userDetailsJsonMap.containsKey("orgname") && userDetailsJsonMap.get("orgname") != null) {
                orgName = userDetailsJsonMap.get("orgname").toString();
                logger.info("orgName is:::" + orgName);
            }
            userInfoMap.put("userOrg", orgName);

            String userName = "";

            if (userDetailsJsonMap.containsKey("firstname") && userDetailsJsonMap.get("firstname") != null) {
                userName = userDetailsJsonMap.get("firstname").toString() + userDetailsJsonMap.get("lastname").toString();
                logger.info("userName is:::" + userName);
            }
            userInfoMap.put("userName", userName);

            return userInfoMap;
        } else {
            throw new RuntimeException(responseStatus.getResponseMessage());
        }
    }

    /**
     * Registers an upload session id. Returns true on 200 and false on 400 or 401 without
     * retrying. Other statuses and exceptions are retried, and false is returned once the attempts
     * run out.
     */
    public boolean uploadSessionStart(String sessionTrackingID) throws IOException {
        boolean r = false;
        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sessionTrackingID", sessionTrackingID));

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/uploadSessionStart")
                        .setParameters(nameValuePairList)
                        .build();
                logger.info("URI is"+uri);
                HttpPost request = new HttpPost(uri);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                String error = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = true;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access : data/uploadSessionStart : " + error);
                    return r;
                } else {
                    logger.info("IR WebService access : data/uploadSessionStart : " + error);
                    logger.info("Retrying[" + retry + "]  IR WebService access : data/uploadSessionStart " + error);
                }
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionStart " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info("" + e);
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
            }
        }
        return r;
    }

    /**
     * Sends a new status for a session id with the same outcome rules as uploadSessionStart. Close
     * failures are logged, so the method never throws a checked exception.
     */
    public boolean uploadSessionUpdate(String sessionTrackingID, String status) {
        boolean r = false;
        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sessionTrackingID", sessionTrackingID));
        nameValuePairList.add(new BasicNameValuePair("status", status));
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/uploadSessionUpdate")
                        .setParameters(nameValuePairList)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                String error = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = true;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/uploadSessionUpdate : " + error);
                    return r;
                } else {
                    logger.info("IR WebService access on data/uploadSessionUpdate : " + error);
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionUpdate " + error);
                }
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionUpdate " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing connection:" + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }
        return r;
    }

    /**
     * Asks the server whether S3 upload is required.
     *
     * @return the server's reply, or the last error text
     */
    public String checkS3UploadRequirement() {
        // A 200 or 205 returns the body. A 400 or 401 returns r, which is empty unless an
        // exception on an earlier attempt stored its message there. Other statuses are retried,
        // and after the last attempt r is returned.
        String r = "";
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            String msg;
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/checkS3UploadRequirement")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    return msg;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    return msg;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("Error : IR WebService access on data : " + msg);
                    return r;
                } else {
                    logger.info("Error : IR WebService access on data : " + msg);
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/checkS3UploadRequirement " + msg);
                }
            } catch (Exception e) {
                r = "";
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/checkS3UploadRequirement " + r);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing connection:" + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }
        return r;
    }

    /**
     * Starts the server-side transfer of filePath. 200, 205, 400 and 401 all return the body at
     * once. Other statuses keep the body in r and retry, while exceptions replace r with their
     * message, so the final result is whichever came last.
     */
    public String initiateS3Upload(String filePath) throws IOException {
        String r = "";
        CloseableHttpResponse response = null;
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/initiateS3Upload")
                        .setParameter("filePath", filePath)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = msg;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    logger.info(msg);
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info(msg);
                    r = msg;
                    return r;
                } else {
                    logger.info(msg);
                    r = msg;
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/initateS3Upload " + msg);
                }
            } catch (Exception e) {
                r = "";
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/initiateS3Upload " + r);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }

        return r;
    }

    /**
     * Polls the transfer of filePath, and 200 and 205 return the body. Other statuses do not touch
     * r, so after the last attempt the result is empty or the message of the latest exception.
     */
    public String getS3UploadStatus(String filePath) throws IOException {
        String r = "";
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/getS3UploadStatus")
                        .setParameter("filePath", filePath)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = msg;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    return r;
                } else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3UploadStatus " + msg);
                }
            } catch (Exception e) {
                r = "";
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3UploadStatus " + r);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }
        return r;
    }

    /**
     * Returns true only when a 200 reply's body is exactly "true"; any other 200 body returns
     * false at once. Other statuses and exceptions are retried, and false is returned after the
     * last attempt.
     */
    public boolean isS3Direct() {
        boolean b = false;
        String r = "";
        CloseableHttpResponse response = null;
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/isS3Direct")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = msg;
                    if (msg.equals("true")) {
                        b = true;
                    }
                    return b;
                } else {
                    logger.info("Error occured due to::" + msg);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }
                if (retry >= ctrlSignalsRetryCount) {
                }
            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error closing connection:" + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }
        return b;
    }

    /**
     * Makes a single POST without retry. Returns true only for a 200 whose body is exactly "true",
     * and always puts the status and body into responseStatus. An exception sets 500 and is
     * rethrown as a RuntimeException with its message or a fixed endpoint text.
     */
    public boolean isUserHasWorkflowAccess(String workflowName, ResponseStatus responseStatus) throws IOException {
        logger.info("WSStubConnections :: isUserHasWorkflowAccess is called , workflowName " + workflowName);
        logger.info("WSStubConnections :: isUserHasWorkflowAccess :: version " + version);

        CloseableHttpResponse response = null;
        boolean gotAccess = false;
        CloseableHttpClient httpClient = clientBuilder.build();
        try {
            URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/isUserHasWorkflowAccess")
                    .setParameter("workflowName", workflowName)
                    .build();

            HttpPost request = new HttpPost(uri);
            request.addHeader("Authorization", authToken);
            request.addHeader("Version", version);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            response = httpClient.execute(request);
            response.setHeader("Accept", "application/json");
            String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();

            logger.info("WSStubConnections :: isUserHasWorkflowAccess msg : " + msg + " status : " + status);

            if (msg == null || msg.isEmpty()) {
                msg = "";
            }
            responseStatus.setResponseCode(status);
            responseStatus.setResponseMessage(msg);

            if (status == HttpURLConnection.HTTP_OK && msg.equals("true")) {
                gotAccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "";
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                msg = e.getMessage();
            } else {
                msg = "Error while accessing grws_1_2/data/isUserHasWorkflowAccess end point";
            }
            logger.error("Exception while IR WebService access on data/isUserHasWorkflowAccess : " + msg);
            responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            responseStatus.setResponseMessage(msg);
            throw new RuntimeException(msg);
        } finally {
            httpClient.close();
            if (response != null) response.close();
        }
        return gotAccess;
    }

    // Fetches temporary S3 tokens; the returned map always holds "statusCode" (0 success, 1 failure),
    // and on failure also "errorMessage" and "returnJson".
    public HashMap<String, Object> getS3ClientToken() {
        // A 200 ends the loop as a success and a 205 as a failure. Other statuses are retried
        // without changing r, while exceptions store their message in r.
        CloseableHttpResponse response = null;
        String r = "";
        boolean error = true;
        HashMap<String, Object> returnHash = new HashMap<>();
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/getS3ClientToken")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html;charset=UTF-8");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    r = msg;
                    error = false;
                    break;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    error = true;
                    break;
                } else {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3ClientToken " + msg);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3ClientToken " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing CloseableHttpResponse");
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
        }
        if (error) {
            returnHash.put("statusCode", 1);
            returnHash.put("errorMessage", "ERROR  :  could not get S3 tokens for upload  " + r);
            returnHash.put("returnJson", r);
        } else {
            try {
                // On success the parsed JSON object replaces returnHash entirely, so the map holds
                // the server's own keys plus statusCode 0. A body that is not a JSON object gives
                // statusCode 1 instead.
                returnHash = (HashMap<String, Object>) jsonObjectMapper.readValue(r, Map.class);
                returnHash.put("statusCode", 0);
            } catch (Exception e) {
                String err = "ERROR  :  could not get S3 tokens for upload  " + e.getMessage();
                returnHash.put("statusCode", 1);
                returnHash.put("errorMessage", err);
                returnHash.put("returnJson", r);
            }
        }
        return returnHash;
    }

    /**
     * Finds the smallest i from 1 to 10000 for which sampleName_v followed by i neither exists nor
     * is reported reserved, and returns only the number as text. Each candidate costs a
     * sampleExists call, a getUserOrg call and a reserveSample call, plus a 500 ms pause before
     * the next candidate.
     */
    public static String getNextNonExistingSampleNameSuffix(String sampleName, String auth, String restPoint) throws Exception {

        String returnString = "";
        int maxSampleTryCount = 10000;
        WSStubConnections wsconn = WSStubConnections.getInstance();
        boolean foundAGoodNumber = false;
        for (int i = 1; i <= maxSampleTryCount; i++) {

            String checkThisSampleName = sampleName + "_v" + Integer.toString(i);
            // For the grws rest point, names are cut to 50 characters while keeping the _v suffix
            // and a trailing _RNA. Example: a 60-character name with i = 7 keeps 47 characters
            // plus _v7; with _RNA it keeps 43 characters plus _RNA_v7, again 50 in total.
            if("grws".equalsIgnoreCase(restPoint)){
                if(checkThisSampleName.length()>50){
                    if(sampleName.endsWith("_RNA")){
                        checkThisSampleName = sampleName.substring(0, 50-(String.valueOf(i).length()+6)) + "_RNA" + "_v" + Integer.toString(i);
                    }else{
                        checkThisSampleName = sampleName.substring(0, 50-(String.valueOf(i).length()+2)) + "_v" + Integer.toString(i);
                    }
                }
            }
            
            String result = wsconn.sampleExists(checkThisSampleName);
            // reserveSample runs even when the name already exists; a candidate is accepted only
            // when both answers are negative.
            boolean reserved = wsconn.reserveSample(checkThisSampleName, wsconn.getUserOrg(auth));
            if (!result.equalsIgnoreCase("true") && !reserved) {
                foundAGoodNumber = true;
                returnString = Integer.toString(i);
                break;
            }
            Thread.sleep(500);
        }
        if (!foundAGoodNumber) {
            // After 10000 taken names the search gives up with an exception that asks for a
            // different sample name.
            String message = "   Too many(" + maxSampleTryCount + ") samples by that name on the db \"" + sampleName + "\"  Search for the next definable sample name is getting slower.. Please change sample name. ";
            logger.info(message);
            throw new Exception(message);
        }
        return returnString;
    }

    /**
     * Returns the cost parsed from a 200 reply. Returns -1 for an unparsable body, for statuses
     * 205, 206 and 207, or when exceptions exhaust the attempts, and 0 without a call before
     * version 4.0. Other statuses are retried and leave -1 if they persist.
     */
    public double getWorkflowCost(String workflowName, String IRVersionFormattedForApi) throws IOException {
        double r = -1;
        CloseableHttpResponse response = null;

        if (IRVersionFormattedDouble < 4.0) {
            return 0;
        }

        String msg = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("usr/getworkflowcost")
                        .setParameter("workflowName", workflowName)
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                // The Version header comes from the parameter, not from the version field.
                request.addHeader("Version", IRVersionFormattedForApi);

                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) { // successful call
                    try {
                        r = Double.parseDouble(msg);
                    } catch (Exception x) {
                        logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost number conversion " + x.getMessage());
                        return -1;
                    }
                    // A parsed cost leaves the loop, skipping the pause.
                    break;
                } else if (response.getStatusLine().getStatusCode() == 205) { // Failure
                    logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost " + msg);
                    return -1;
                } else if (response.getStatusLine().getStatusCode() == 206) {
                    logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost " + msg);
                    return -1;
                } else if (response.getStatusLine().getStatusCode() == 207) {
                    logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost " + msg);
                    return -1;
                } else {
                    r = -1;
                    logger.info("Retrying[" + retry + "]  IR WebService access on usr/getWorkflowCost " + msg);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/getWorkflowCost " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                    return -1;
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                throw new RuntimeException("Wait for getWorkflowCost retries got Interrupted");
            }
        }
        return r;
    }

    // returns the available storage space in bytes to the user
    public long getAvailableStorageSpace(ResponseStatus responseStatus) {
        // Before version 4.0, a fixed 60 GiB is reported: 60 × 1024 × 1024 × 1024 = 64,424,509,440
        // bytes, computed as a long because of the 60L literal.
        CloseableHttpResponse response = null;
        long r = 0L;
        if (IRVersionFormattedDouble < 4.0) {
            return 60L * 1024 * 1024 * 1024;
        }

        String msg = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            msg = "";
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("usr/getavailablestoragespace")
                        .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                // The RuntimeExceptions thrown for an unparsable body or a 205 are raised inside
                // the try, so the catch below treats them as failed attempts. They are retried,
                // and only the last one reaches the caller. Other statuses record the error and
                // retry.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) { // successful call
                    try {
                        r = Long.parseLong(msg);
                    } catch (Exception x) {
                        // Message texts come from Util.getMessageProperties; MessageFormat inserts
                        // the detail as argument 0 of the pattern.
                        msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.space.number.conversion.error"), x.getMessage());
                        responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                        responseStatus.setResponseMessage(msg);
                        logger.info("ERROR  :  " + msg);
                        throw new RuntimeException(msg);
                    }
                    break;
                } else if (response.getStatusLine().getStatusCode() == 205) { // Failure
                    msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), msg);
                    responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                    responseStatus.setResponseMessage(msg);
                    logger.info("ERROR  :  " + msg);
                    throw new RuntimeException(msg);
                } else {
                    msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), msg);
                    responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                    responseStatus.setResponseMessage(msg);
                    logger.info("ERROR  :  " + msg);
                    logger.info("Retrying[" + retry + "]  IR WebService access on usr/getavailablestoragespace " + msg);
                }
            } catch (Exception e) {
                msg = (e.getMessage().isEmpty() ? MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), "") : e.getMessage());

                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(msg);
                logger.info("Retrying[" + retry + "]  : " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                    throw new RuntimeException(msg);
                }

            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing CloseableHttpResponse connection: " + e.getMessage());
                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                // An interrupted pause records the retry-interrupted message in responseStatus and
                // ends the call with a RuntimeException that carries no message.
                msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.retries.inturrupter.error"), msg);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(msg);
                throw new RuntimeException();
            }
        }
        return r;
    }

    /**
     * The result defaults to true before version 4.0, when the attempts run out, and when a 200
     * body is neither "true" nor "false". Only a 200 ends the loop; a 205 is logged as an error
     * and then retried like any other status.
     */
    public boolean isCloudIRServerDeployment() {
        CloseableHttpResponse response = null;
        boolean r = true;
        if (IRVersionFormattedDouble < 4.0) {
            return true;
        }

        String msg = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/isCloudIRServerDeployment")
                        .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) { // successful call
                    if (msg.equals("true")) {
                        r = true;
                    } else if (msg.equals("false")) {
                        r = false;
                    }
                    break;
                }
                if (response.getStatusLine().getStatusCode() == 205) { // Failure
                    logger.info("ERROR  :  IR WebService access on data/isCloudIRServerDeployment " + msg);
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/isCloudIRServerDeployment " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    msg = e.getMessage();
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/isCloudIRServerDeployment " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage());
                }
            } finally {
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing CloseableHttpResponse connection: " + e.getMessage());
                }
            }
            try {
                Thread.sleep(1000);
            } catch (Exception x) {
                throw new RuntimeException("Wait for isCloudIRServerDeployment retries got Interrupted");
            }
        }
        return r;
    }

    /**
     * Reads the proxy settings from the no_proxy and http(s)_proxy environment variables.
     *
     * @param getPasswordInteractivelyIfNotProvided not used
     * @return 0 - success or no proxy set, 1 - unrecognized syntax, 3 - proxy set without user and password
     */
    public int getProxySettingsFromEnvironmentVariableIfAvailable(boolean getPasswordInteractivelyIfNotProvided) {

        String no_proxy = System.getenv("no_proxy");
        // Lower-case variable names win over upper-case ones. Entries are trimmed and added to the
        // existing set, so entries already there are kept.
        if (no_proxy == null) { no_proxy=System.getenv("NO_PROXY");  }
        if (no_proxy != null && !no_proxy.isEmpty()) {
            String[] npList = no_proxy.split(",");
            for (String s : npList) {
                s = s.trim();
                noProxyList.add(s);
            }
        }
        
        // Lookup order is https_proxy, HTTPS_PROXY, http_proxy, HTTP_PROXY; src names the variable
        // actually used, for the log messages.
        String src = "https_proxy";
        String http_proxy = System.getenv("https_proxy");
        if(http_proxy==null){ http_proxy=System.getenv("HTTPS_PROXY"); src = "HTTPS_PROXY"; }
        if(http_proxy==null){ http_proxy=System.getenv("http_proxy");  src = "http_proxy";  }
        if(http_proxy==null){ http_proxy=System.getenv("HTTP_PROXY");  src = "HTTP_PROXY";  }

        
        if (null != http_proxy && !http_proxy.isEmpty()) {
            String s = http_proxy.replace("https://", "");
            s = s.replace("http://", "");
            s = s.replace("HTTPS://", "");
            s = s.replace("HTTP://", "");

            String userPassSection = "";
            String serverPortSection = "";

            if (s.contains("@")) {
                String[] sections = s.split("@");
                // More than one @, for example inside a password, is only logged here.
                // serverPortSection stays empty, so the check below returns 1.
                if (sections.length != 2) {

                    logger.info("checkProxySettings()  unrecognized syntax on environment variable " + src );
                } else {
                    if (sections[0].isEmpty()) {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy user and password section of the environment variable " + src);
                        return 1;
                    }
                    userPassSection = sections[0];
                    if (sections[1].isEmpty()) {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy host and port section of the environment variable " + src);
                        return 1;
                    }
                    serverPortSection = sections[1];
                }

            } else {
                userPassSection = "";
                serverPortSection = s;
            }

            String http_proxy_host = "";
            String http_proxy_port = "";
            int port = 0;
            if (serverPortSection.isEmpty() || !serverPortSection.contains(":")) {
                logger.info("checkProxySettings()  unrecognized syntax error near proxy server and port section of the environment variable " + src);
                return 1;
            }

            // Exactly one colon is allowed, so an IPv6 address returns 1. A trailing slash after
            // the port makes the number parse fail and also returns 1.
            String[] serverPort = serverPortSection.split(":");
            if (serverPort.length != 2) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy server and port section of the environment variable " + src);
                return 1;
            }
            if (serverPort[0].isEmpty()) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy server host section of the environment variable " + src);
                return 1;
            }
            http_proxy_host = serverPort[0];

            if (serverPort[1].isEmpty()) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy server and port parts of the environment variable " + src);
                return 1;
            }
            http_proxy_port = serverPort[1];
            try {
                port = Integer.parseInt(http_proxy_port);
            } catch (Exception x) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy port section of the environment variable " + src);
                return 1;
            }

            // Host and port are stored before the credentials are examined, so a return of 1 from
            // the credential checks below still leaves the proxy host and port in effect.
            httpProxyServer = http_proxy_host;
            httpProxyPort = port;
            logger.info("checkProxySettings() proxy is " + http_proxy_host + "   proxy port is " + http_proxy_port + " port " + port);

            if (userPassSection.isEmpty()) {
                return 3;
            }

            String http_proxy_user = "";
            String http_proxy_password = "";
            if (userPassSection.isEmpty() || !userPassSection.contains(":")) {
                logger.info("checkProxySettings()  unrecognized syntax error near proxy username and password section of the environment variable " + src);
                return 1;
            }
            // The password may not contain a colon: u:p:x splits into three parts and returns 1.
            String[] userPass = userPassSection.split(":");
            if (userPass.length != 2) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy user and password section of the environment variable " + src);
                return 1;
            }
            if (userPass[0].isEmpty()) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy user section of the environment variable " + src);
                return 1;
            }
            http_proxy_user = userPass[0];
            if (userPass[1].isEmpty()) {
                logger.info("checkProxySettings()  unrecognized syntax near proxy password section of the environment variable " + src);
                return 1;
            }
            http_proxy_password = userPass[1];

            httpProxyUser = http_proxy_user;
            httpProxyPassword = http_proxy_password;
        }
        return 0;
    }

    /**
     * Sends metaRequest as a query parameter to data/saveBatchAnalysisMeta in one attempt. The
     * reply status and body are only logged, so a non-200 does not fail the call, while an
     * exception becomes a RuntimeException.
     */
    public void saveBatchAnalysisMeta(String metaRequest) throws IOException {
        logger.info("WSStubConnections :: saveBatchAnalysisMeta is called , request: " + metaRequest);

        boolean gotAccess = false;
        CloseableHttpClient httpClient = clientBuilder.build();
        CloseableHttpResponse response=null;
        try {
            URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/saveBatchAnalysisMeta")
                    .setParameter("metaRequest", metaRequest)
                    .build();

            HttpPost request = new HttpPost(uri);
            request.addHeader("Authorization", authToken);
            request.addHeader("Content-Type","application/x-www-form-urlencoded");

            response = httpClient.execute(request);
            response.setHeader("Accept","application/json");
            String msg = EntityUtils.toString(response.getEntity());

            int status = response.getStatusLine().getStatusCode();

            logger.info("WSStubConnections :: saveBatchAnalysisMeta msg : " + msg + " status : " + status);

        } catch (Exception e) {
            e.printStackTrace();
            String msg = "";
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                msg = e.getMessage();
            } else {
                msg = "Error while accessing grws_1_2/data/saveBatchAnalysisMeta end point";
            }
            logger.error("Exception while IR WebService access on data/saveBatchAnalysisMeta : " + msg);
            throw new RuntimeException(msg);
        } finally {
            if (response != null) response.close();
            httpClient.close();
        }
    }
    
    

    public Map<String, String> getServerDetails() {
        if (serverDetailsMap.isEmpty()) {
            String[] serverURLDetail = serverURL.split("://");
            serverDetailsMap.put("schema", serverURLDetail[0]);
            serverDetailsMap.put("host", serverURLDetail[1]);
        }
       
        return serverDetailsMap;
    }
    
    /**
     * GETs data/isEulaAcceptedForIRUCLI with the given version, which shadows the version field,
     * and returns whether the status is 200. The body is read only to consume it, and any
     * exception is rethrown as a RuntimeException.
     */
    public boolean isEulaAcceptedForIRUCLI(String version){
    	CloseableHttpClient httpClient = clientBuilder.build();
    	try{
            URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/isEulaAcceptedForIRUCLI")
                    .setParameter("version", version)
                    .build();

            HttpGet request = new HttpGet(uri);
            request.addHeader("Authorization", authToken);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            CloseableHttpResponse response = httpClient.execute(request);
            response.setHeader("Accept", "application/json");
            EntityUtils.toString(response.getEntity(), "UTF-8");
            
            return (response.getStatusLine().getStatusCode() == HttpStatus.OK.value());
    	}catch(Exception e){
            logger.error("Error due to::" + e.getMessage());
            throw new RuntimeException(e);
    	}
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Takes effect on the next getClientBuilder or getClientConfig call; clients already built
     * keep their TLS setup.
     */
    public void setProtocol(String p) {
        protocol = p;
    }

    public int getPortInt() {
        return portInt;
    }

    public void setPortInt(int n) {
        portInt = n;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String s) {
        serverAddress = s;
    }

    public String getServerURL() {
        return serverURL;
    }

    /**
     * Does not refresh the scheme and host cached by getServerDetails once that has run.
     * getUserDetails and authCheck read the new value directly.
     */
    public void setServerURL(String s) {
        serverURL = s;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Lets a caller supply a token instead of logging in; openConnection overwrites it whenever a
     * reply carries a token.
     */
    public void setAuthToken(String s) {
        authToken = s;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String s) {
        userName = s;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String s) {
        password = s;
    }

    public String getSampleUploadPath() {
        return sampleUploadPath;
    }

    public void setSampleUploadPath(String s) {
        sampleUploadPath = s;
    }

    public String getDataRootSubFolder() {
        return dataRootSubFolder;
    }

    public void setDataRootSubFolder(String s) {
        dataRootSubFolder = s;
    }

    public boolean getS3UploadRequired() {
        return s3UploadRequired;
    }

    public void setS3UploadRequired(boolean b) {
        s3UploadRequired = b;
    }

    public boolean getS3UploadIsDirect() {
        return s3UploadIsDirect;
    }

    /**
     * Writes the static field, so the change is seen through every instance.
     */
    public void setS3UploadIsDirect(boolean b) {
        s3UploadIsDirect = b;
    }

    public String getVersionVar() {
        return version;
    }

    public void setVersionVar(String s) {
        version = s;
    }

    public double getIRVersionFormattedDouble() {
        return IRVersionFormattedDouble;
    }

    /**
     * Values below 4.0 switch several methods to their older paths, as listed at the field.
     */
    public void setIRVersionFormattedDouble(double s) {
        IRVersionFormattedDouble = s;
    }

    public int getDeployedIRVersion() {
        return deployedIRVersion;
    }

    /**
     * Values below 516 route segment uploads and background assembly through the irujava8 class
     * first.
     */
    public void setDeployedIRVersion(int deployedIRVersion) {
        this.deployedIRVersion = deployedIRVersion;
    }

    public String getPluginSubmissionCount() {
        return pluginSubmissionCount;
    }

    public void setPluginSubmissionCount(String s) {
        pluginSubmissionCount = s;
    }

    public int getCtrlSignalsRetryCount() {
        return ctrlSignalsRetryCount;
    }

    /**
     * Counts attempts, so 1 means no retry, and 0 or less makes the retry loops send nothing.
     */
    public void setCtrlSignalsRetryCount(int n) {
        ctrlSignalsRetryCount = n;
    }

    public boolean getAvailableStorageSpaceCheck() {
        return availableStorageSpaceCheck;
    }

    public void setAvailableStorageSpaceCheck(boolean b) {
        availableStorageSpaceCheck = b;
    }

    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    public void setHttpProxyUser(String b) {
        httpProxyUser = b;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String b) {
        httpProxyPassword = b;
    }

    public String getHttpProxyServer() {
        return httpProxyServer;
    }

    /**
     * Read by getClientBuilder only when the builder is next rebuilt, and by a Jersey handler only
     * on its first connection.
     */
    public void setHttpProxyServer(String b) {
        httpProxyServer = b;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    /**
     * Like the host, a new port reaches clientBuilder only on its next rebuild; zero turns proxy
     * routing off there.
     */
    public void setHttpProxyPort(int b) {
        httpProxyPort = b;
    }

    public String getNoProxy() {
        return noProxy;
    }

    public void setNoProxy(String s) {
        noProxy = s;
    }

    public HashSet<String> getNoProxyList() {
        return noProxyList;
    }

    /**
     * Replaces the set, so entries read from the environment earlier are dropped unless the new
     * set contains them.
     */
    public void setNoProxyList(HashSet<String> h) {
        noProxyList = h;
    }

    public boolean getDoNotUseProxyForIRConnection() {
        return doNotUseProxyForIRConnection;
    }

    /**
     * Only records a value; the Jersey factory decides from its own local flag and does not read
     * this field.
     */
    public void setDoNotUseProxyForIRConnection(boolean b) {
        doNotUseProxyForIRConnection = b;
    }

}
