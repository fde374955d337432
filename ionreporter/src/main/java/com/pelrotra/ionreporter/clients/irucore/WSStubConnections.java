package com.pelrotra.ionreporter.clients.irucore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrotra.ionreporter.common.Constants;
import com.pelrotra.ionreporter.common.PresignedURLDto;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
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
import java.io.FileInputStream;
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
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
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
import org.springframework.util.CollectionUtils;

/**
 * Most callers reach the class through getInstance, so every field here acts as process-wide
 * session state. Request methods read authToken, orgName, version, dataRootSubFolder and
 * pluginSubmissionCount at call time instead of taking them as arguments.
 */
public class WSStubConnections {

    /**
     * Static, so one value is shared by every instance; the instance getter and setter below only
     * read and write it.
     */
    static boolean s3UploadIsDirect = true;
    private static Logger logger = LoggerFactory.getLogger(WSStubConnections.class);
    /**
     * Filled on the first getInstance call. The Jersey connection factory and
     * getNextNonExistingSampleNameSuffix read settings through it, so values set on any other
     * instance are not seen by them.
     */
    private static WSStubConnections WSConn = null;
    /**
     * 0 lets the login and proxy code write their informational log lines; any other value
     * suppresses those lines without changing request behaviour.
     */
    private static int quickMode = 0;
    /**
     * Null until getClientBuilder runs, yet nearly every request method calls
     * clientBuilder.build(). So getHttpClient, openConnection or validateJerseyConnection must run
     * first. Proxy or protocol changes made later take effect only when getClientBuilder runs
     * again.
     */
    private HttpClientBuilder clientBuilder = null;
    /**
     * When below 4.0, several methods answer without contacting the server: deleteFilesFromFolder
     * and deleteFolder return false, getWorkflowCost returns 0, getAvailableStorageSpace returns a
     * fixed value and isCloudIRServerDeployment returns true.
     */
    public double IRVersionFormattedDouble = 10.0;
    /**
     * Compared case-insensitively with "https" to decide whether TLS settings go into the Apache
     * builder and the Jersey config. Request URLs take their scheme from serverURL instead.
     */
    private String protocol = "https";
    private int portInt = 0;
    /**
     * Empty until a login stores the server's token. It is sent unchanged as the Authorization
     * header.
     */
    private String authToken = "";
    private String userName = null;
    /**
     * A null password makes openConnection return 0 without sending any request.
     */
    private String password = null;
    private String serverURL = "";
    /**
     * Compared for exact equality with each no-proxy entry when the Jersey factory decides whether
     * to bypass the proxy.
     */
    private String serverAddress = "";
    /**
     * Only used to build the destination path that uploadAFileFromBytes writes to the log.
     */
    private String sampleUploadPath = null;
    private String dataRootSubFolder = null;
    /**
     * Prefixed to furtherDir in upload, assembly, decompression and conversion requests; for
     * example "3" and "run1" give "3/run1".
     */
    private String pluginSubmissionCount = null;
    /**
     * Sent as the Version header on the workflowList, startAnalysis and isUserHasWorkflowAccess
     * requests.
     */
    private String version = "";
    /**
     * Upper bound on attempts for every retried call. With 0 or less the retry loops never run,
     * and the methods return their initial defaults.
     */
    private int ctrlSignalsRetryCount = 3;
    private boolean s3UploadRequired = true;
    /**
     * When true, uploadAFileFromBytes asks UploadUtilities for free space before any bytes are
     * sent.
     */
    private boolean availableStorageSpaceCheck = false;
    /**
     * Jackson 1 mapper shared by the user-detail, token and presigned-upload calls, for both
     * reading and writing JSON.
     */
    private ObjectMapper jsonObjectMapper = new ObjectMapper();
    // proxy settings start here
    private String httpProxyUser = "";
    /**
     * An empty user together with an empty password means the proxy is used without credentials.
     */
    private String httpProxyPassword = "";
    private String httpProxyServer = "";
    /**
     * Port 0, the default, means getClientBuilder configures no proxy, whatever httpProxyServer
     * holds.
     */
    private int httpProxyPort = 0;
    /**
     * Filled from the no_proxy environment variable. Entries are kept as trimmed strings and
     * matched exactly, not as domain suffixes.
     */
    private HashSet<String> noProxyList = new HashSet<>();
    private String noProxy = "";
    /**
     * Set to true by the Jersey connection factory when the server address matches a no-proxy
     * entry; the Apache builder path does not read it.
     */
    private boolean doNotUseProxyForIRConnection = false;
    /**
     * Connect and read timeout for the Jersey client in authCheck only; the Apache clients keep
     * their builder defaults.
     */
    private int TIME_OUT_MILLISECONDS = 30 * 1000;
    /**
     * Cache of "schema" and "host", split once from serverURL by getServerDetails.
     */
    private Map<String, String> serverDetailsMap = new HashMap<>();
    /**
     * Read and written only through its getter and setter here.
     */
    private int deployedIRVersion = 516;
    private static final String MEDIATYPE_TEXT_HTML_VALUE_UTF8 = "text/html;charset=UTF-8";
    private static final String HTTPS = "https";
    /**
     * Last non-blank reply of getVersion. isPreSignedUrlSupportAllowed and the sample-name search
     * reuse it, so the version list is not fetched again.
     */
    private String versionListString = "";
    /**
     * When non-empty, buildHttpPost and buildHttpGet send it URL-encoded as the OrgName header,
     * and getUserDetailsWithAuth rejects users whose organization list lacks it.
     */
    private String orgName = "";
    /**
     * Replaced by a fresh load from the properties file each time
     * getNextNonExistingSampleNameSuffix or isPreSignedUrlSupportAllowed runs.
     */
    Properties iruProperties = new Properties();
    /**
     * JSON key under which getUserDetailsWithAuth expects the user's list of organization names.
     */
    private static final String orgKeyFromJSON = "orgs";


    /**
     * Get the static WSStubConnections object used to maintain connection state
     * to the Web Services.
     *
     * @return            the singleton WSstubconnections instance.
     */
    public static WSStubConnections getInstance() {
        // Created on the first call and returned unchanged afterwards, so all callers share one
        // set of settings and one token.
        if (WSConn == null) {
            WSConn = new WSStubConnections();
        }
        return WSConn;
    }

    /**
     * Get a HostnameVerifier for HTTPS connections
     *
     * @return
     */
    private static HostnameVerifier getHostnameVerifier() {
        // Apache's default verifier checks the certificate's subject names against the requested
        // host. A new verifier of this kind is given to both the Apache builder and the Jersey
        // HTTPS properties.
        return new DefaultHostnameVerifier();
    }

    /**
     * Get a SSLContext to configure HTTPS connections
     *
     * @return
     */
    private static SSLContext getSSLContext() {
        SSLContext ctx = null;
        try {
            // Passing null for the key managers, trust managers and random source makes the
            // context use the platform defaults. Server certificates are then checked against the
            // JVM's default trust store.
            ctx = SSLContext.getInstance("SSL");
            ctx.init(null, null, null);

        } catch (GeneralSecurityException ex) {
        }
        // Returns null when the context cannot be created or initialised, because the security
        // exception is not passed on.
        return ctx;
    }

    /**
     * Get whether server logging should be quieted
     *
     * @return
     */
    public static int getQuickMode() {
        return quickMode;
    }

    /**
     * Set whether server logging should be quieted
     *
     * @param b
     */
    public static void setQuickMode(int b) {
        // Nonzero values quiet the informational logging in login and proxy selection; requests
        // are unaffected.
        quickMode = b;
    }

    /**
     * Authenticate the configured user against the IR server
     *
     * @param responseStatus ResponseStatus object having details about the request for this method
     * @param userDetails UserDetailsJson object having list of user details
     * @return
     */
    public int openConnection(ResponseStatus responseStatus, UserDetailsJson userDetails) {
        // Called first for its side effect: getHttpClient replaces the shared clientBuilder, which
        // getUserDetails needs. The client it returns is only closed in the finally block.
        CloseableHttpClient httpClient = getHttpClient();
        if (password == null) {
            // Without a password no login is attempted, and 0 is returned, the same value a
            // successful login gives.
            return 0;
        }

        try {
            String userDetailsString = getUserDetails(userName, password);
             // The raw reply goes to the caller before validation, so the caller receives it even
             // when the checks below reject it.
             if(userDetails!=null)
                 userDetails.setUserDetailsJson(userDetailsString);
            // Results: 0 when a token was stored, 1 for an unreadable reply or a missing token,
            // and 2 when the server reported the user as rejected.
            return parseAndValidateUserDetails(userDetailsString,responseStatus);
        } catch (Exception e) {
            responseStatus.setResponseMessage("Internal Server Error : " + e.getMessage());
            // Any request failure, including the one getUserDetails rethrows after its last
            // attempt, ends as 1 with the exception message in responseStatus.
            return 1;
        } finally {
            try{
                // The client closed here is the one built above, separate from the per-attempt
                // clients that getUserDetails builds and closes itself.
                httpClient.close();
            }
            catch (IOException e)
            {
                logger.error("Error on closing httpClient connection:" + e.getMessage());
            }
        }
    }


    /**
     * Convenience method to validate user
     * @param userDetailsJson : User Details for Validation
     * @param responseStatus  : Holds error messages
     * @return
     */
    private int parseAndValidateUserDetails(String userDetailsJson, ResponseStatus responseStatus)
    {
        // The reply is checked in a fixed order: parseability, the server's "status" false block,
        // userStatus, and finally the presence of a token.
        String responseMessage = "";
        ObjectMapper jsonMapper = new ObjectMapper();

        try {
            HashMap<String, Object> userDetailsJsonMap = null;
            try {
                // Any parse failure returns 1; the message goes into responseStatus only when
                // quickMode is 0.
                userDetailsJsonMap = (HashMap) jsonMapper.readValue(userDetailsJson, Map.class);
            } catch (Exception e) {
                if (quickMode == 0) {
                    responseMessage = "ERROR  :  Unable to extract user details for user " + userName + "     " + userDetailsJson ;
                    responseStatus.setResponseMessage(responseMessage);
                    logger.info(responseMessage);
                }
                return 1;
            }

            // The status value is cast to String. A JSON boolean false arrives as a Boolean, the
            // cast throws, and the outer catch returns 1 with an internal error message instead of
            // 2.
            if(userDetailsJsonMap.containsKey("status") && userDetailsJsonMap.get("status") != null && ((String) userDetailsJsonMap.get("status")).equals("false"))
            {
                // A message field takes precedence over an error field. When status is false but
                // neither field is present, checking goes on with userStatus and the token.
                if(userDetailsJsonMap.containsKey("message"))
                {
                    responseMessage = "Error : " + userDetailsJsonMap.get("message").toString();
                    logger.info(responseMessage);
                    System.err.println(responseMessage);
                    responseStatus.setResponseMessage(responseMessage);
                    return 2;
                }
                else if(userDetailsJsonMap.containsKey("error") && userDetailsJsonMap.get("error") != null)
                {
                    String error = (String)userDetailsJsonMap.get("error");
                    // The code string is compared exactly. On a match the caller receives the
                    // exception code text instead of the server's wording.
                    if(error.equals("EULA_NOT_ACCEPPTED_EXCEPTION"))
                    {
                        if(quickMode==0)
                            logger.info("ERROR  :  Unable to extract authentication information for user " + userName + "  End User License Agreement (EULA) not accepted on the Ion Reporter" );
                        responseMessage = "Error : " + ConfigException.ExceptionCode.EULA_NOT_ACCEPTED_EXCEPTION_ERROR_CODE.getCode();
                        System.err.println(responseMessage);
                        responseStatus.setResponseMessage(responseMessage);
                        return 2;
                    }
                    else
                    {
                        if(quickMode==0)
                            logger.info("ERROR  :  Unable to extract authentication information for user " + userName + "  " + error);
                        String errorMsg = userDetailsJsonMap.get("error").toString();
                        // An error value that is empty or only whitespace yields 1 with a generic
                        // message instead of 2.
                        if (errorMsg != null && !errorMsg.trim().isEmpty())
                        {
                            responseMessage = "Error : " + errorMsg;
                            System.err.println(responseMessage);
                            responseStatus.setResponseMessage(responseMessage);
                        } else {
                            responseMessage = "ERROR  :  Unable to extract authentication information for user " + userName;
                            responseStatus.setResponseMessage(responseMessage);
                            return 1;
                        }

                        return 2;
                    }
                }
            }

            // Any userStatus other than exactly "ENABLED" returns 2 before the token is looked at,
            // so such a reply never stores a token.
            if(userDetailsJsonMap.containsKey("userStatus") && !((String)userDetailsJsonMap.get("userStatus")).equals("ENABLED"))
            {
                responseMessage = "Error : " + ConfigException.ExceptionCode.INVALID_USER_STATUS_EXCEPTION_ERROR_CODE.getCode();
                System.err.println(responseMessage);
                responseStatus.setResponseMessage(responseMessage);
                return 2;
            }

            // The token is stored in the shared field only when present and non-null. A reply
            // without one leaves any token from an earlier login in place, and that earlier token
            // then passes the check below.
            if (userDetailsJsonMap.containsKey("token") && userDetailsJsonMap.get("token") != null)
                authToken = (String) userDetailsJsonMap.get("token");

            if (authToken == null || authToken.isEmpty()) {

                if (quickMode == 0) {
                    responseMessage = "ERROR  :  Unable to extract authentication information for user " + userName ;
                    logger.info(responseMessage);
                    responseStatus.setResponseMessage(responseMessage);
                }
                // Reached when neither this reply nor an earlier login supplied a token.
                return 1;
            }

        } catch (Exception e) {
            // Catches casts that fail on unexpected JSON value types in the checks above.
            responseStatus.setResponseMessage("Internal Server Error : " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Method which builds CloseableHttpClient object
     *
     * @return HttpClient object implementing the HttpClient interface.
     */
    public CloseableHttpClient getHttpClient()
    {
        // Replaces the shared builder, so every later build() in other methods uses the proxy and
        // protocol settings current at this call.
        clientBuilder= getClientBuilder();
        CloseableHttpClient httpClient = clientBuilder.build();
        return httpClient;
    }

    /**
     * Method which creates a new HttpClientBuilder configured for the proxy and HTTPS settings
     *
     * @return
     */
    private HttpClientBuilder getClientBuilder()
    {
        // Starts from an empty builder each time, so proxy credentials or TLS settings from an
        // earlier call do not carry over.
        clientBuilder = HttpClients.custom();
        logger.info("check httpProxyServer : "+(httpProxyServer==null?"null":httpProxyServer));
        logger.info("check httpProxyPort   : "+httpProxyPort);

        // A proxy route is set up only when a server is set and the port is nonzero. The no-proxy
        // list is not consulted on this path.
        if(httpProxyServer != null && httpProxyPort != 0)
        {
            logger.info(" *** USING PROXY ");
            HttpHost proxyhost = new HttpHost(httpProxyServer,httpProxyPort);
            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyhost);
            clientBuilder = clientBuilder.setRoutePlanner(routePlanner);
            // Credentials are added when either the user or the password is non-empty.
            if(!(httpProxyUser.isEmpty() && httpProxyPassword.isEmpty()))
            {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                try
                {
                    // The AuthScope limits these credentials to the proxy's host and port, so they
                    // are offered only to the proxy.
                    credsProvider.setCredentials(new AuthScope(httpProxyServer,httpProxyPort), new UsernamePasswordCredentials(httpProxyUser, httpProxyPassword));
                }
                catch (Exception e)
                {
                    logger.info("Handled exception while setting proxy credentials" + e.getMessage());
                }
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }

        // Only HTTPS gets the hostname verifier and SSL context from this class; for plain HTTP
        // both stay at the builder's defaults.
        if (protocol.equalsIgnoreCase("https")) {
            // Configure HTTPS connections
            clientBuilder.setSSLHostnameVerifier(getHostnameVerifier());
            clientBuilder.setSSLContext(getSSLContext());
        }
        return clientBuilder;
    }

    /**
     * Builds the Jersey connection handler used by authCheck. Each call makes a new factory, so
     * proxy selection is redone once per authCheck call.
     */
    private ClientHandler getClientHandler() {
        return new URLConnectionClientHandler(
                new HttpURLConnectionFactory() {
                    // Cached per factory: the first connection decides between proxy and direct,
                    // and later connections through the same factory reuse that choice.
                    Proxy p = null;
                    @Override
                    public HttpURLConnection getHttpURLConnection(URL url)
                        throws IOException
                    {
                    // Settings are read from the shared instance, so they must be set on the
                    // object that getInstance returns.
                    WSStubConnections wsconn = WSStubConnections.getInstance();
                    if(p == null)
                    {
                        String host     = wsconn.getHttpProxyServer();
                        int port        = wsconn.getHttpProxyPort();
                        HashSet<String> noProxyList = wsconn.getNoProxyList();
                        boolean doNotUseProxyForIRConnection = false;
                        String irServerAddress = wsconn.getServerAddress();
                        // see if this is on the noProxy List
                        for(String s : noProxyList)
                        {
                            // Entries must equal the server address exactly; for example an entry
                            // "host" matches the address "host" but not "host:443".
                            if(s.equals(irServerAddress))
                            {
                                doNotUseProxyForIRConnection = true;
                                // Also records the match on the shared instance for callers that
                                // read getDoNotUseProxyForIRConnection.
                                wsconn.setDoNotUseProxyForIRConnection(true);
                            }
                        }

                        // The proxy is used only when a host is set, the port is nonzero and the
                        // server address was not on the no-proxy list. Otherwise p stays null, and
                        // the connection goes direct below.
                        if(!host.isEmpty() && port!=0)
                            {
                                if(wsconn.getQuickMode() ==0)     logger.info("openConnection()  proxy is " + host + "   proxy port is " + port );
                                if(doNotUseProxyForIRConnection)
                                {
                                    if(wsconn.getQuickMode() ==0)    logger.info("openConnection()  no_proxy list matched " + irServerAddress + "   proxy ignored for this connection to IonReporer");
                                }
                                else
                                {
                                    // Only HTTP-type proxies are built here, whatever scheme the
                                    // proxy variable named.
                                    p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host,port));
                                }
                            }
                        else
                            {
                                if(wsconn.getQuickMode() ==0)     logger.info("getHttpURLConnection()  no proxy server settings detected");
                            }
                    }

                    if(p != null)
                    {
                        String user = wsconn.getHttpProxyUser();
                        String pass = wsconn.getHttpProxyPassword();

                        // Installs a JVM-wide default Authenticator, which serves every URL
                        // connection in the process, not only this client.
                        if (!user.isEmpty() || !pass.isEmpty()) {
                            Authenticator.setDefault(new Authenticator() {
                                // Credentials are read when the proxy asks for them, so a change
                                // to the shared settings after this point is still picked up.
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    // Read the current proxy credentials from the shared instance
                                    WSStubConnections wsconn = WSStubConnections.getInstance();
                                    String user = wsconn.getHttpProxyUser();
                                    String pass = wsconn.getHttpProxyPassword();
                                    return (new PasswordAuthentication(user, pass.toCharArray()));
                                }
                            });
                        }
                    }
                    // Proxy.NO_PROXY makes openConnection connect directly, bypassing any
                    // system-wide proxy selector.
                    if(p==null) p = Proxy.NO_PROXY;
                    return (HttpURLConnection)url.openConnection(p);
                    }
                    }
                );
        }

    /**
     * Method which returns the ClientConfig instance. It will be configured for HTTP or HTTPS connections
     *
     * @return ClientConfig object
     */
    private ClientConfig getClientConfig() {
        ClientConfig clientConfig = null;

        clientConfig = new DefaultClientConfig();

        // The HTTPS properties carry the hostname verifier and SSL context to Jersey's URL
        // connection handler; plain HTTP gets a default config.
        if (protocol.equalsIgnoreCase(HTTPS)) {
            clientConfig.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(getHostnameVerifier(), getSSLContext()));
        }

        return clientConfig;
    }

    /**
     * Sanity test on the REST interface.
     *
     * @throws java.lang.Exception
     * @return String with test message
     */
    public String sanityTest() throws Exception {

        // Uses the shared builder, so a login or getHttpClient call must come first. One client
        // serves all attempts.
        CloseableHttpClient httpClient = clientBuilder.build();
        String returnString = "";
        int retry = 1;
        // Each attempt posts to test/logme with the token, and the first reply of any status is
        // returned as text. An exception leads to another attempt after a 1 s pause; on the last
        // attempt it is rethrown.
        while (retry <= ctrlSignalsRetryCount) {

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
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on test/logme " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            }

            try { Thread.sleep(1000L); } catch (Exception e) { }
            retry++;
        }
        // Reached only when ctrlSignalsRetryCount is 0 or less, since every attempt either returns
        // or, on the last one, throws.
        return returnString;
    }

    /**
    * Check if this is a valid user
    *
    * @return ResponseEntity
    * @throws Exception
    */
    public ResponseEntity authCheck() throws Exception {
       CloseableHttpClient httpClient = clientBuilder.build();
       String returnString = "";

        // authCheck is the only user of the Jersey stack, so the proxy factory and timeouts built
        // here apply to this request alone.
        ClientConfig config = getClientConfig();
        ClientHandler clientHandler = getClientHandler();
        Client client = new Client(clientHandler, config);
        client.setConnectTimeout(TIME_OUT_MILLISECONDS);
        client.setReadTimeout(TIME_OUT_MILLISECONDS);
        ClientResponse response = null;

        // The base URI is serverURL as given, and "usr" and "authcheck" are appended as path
        // segments.
        WebResource service = client.resource(UriBuilder.fromUri(serverURL).build());
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {

            try {
                response = service.path("usr")
                        .path("authcheck").header("Authorization", authToken)
                        .accept("text/html")
                        .get(ClientResponse.class);


                returnString = response.getEntity(String.class);
                // Only a 200 whose body is exactly "SUCCESS" ends with OK; a 200 with any other
                // body falls through and is retried.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    if (returnString.equals("SUCCESS")) {
                        return ResponseEntity
                                .status(HttpStatus.OK)
                                .body(returnString);
                    }
                }

                else if (response.getStatus() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    // A 400 or 401 is returned at once with the server's status and body, without
                    // retry.
                    logger.info("Error : Authentication :: " + returnString);
                    // The JAX-RS Response built here only feeds the log line below.
                    Response errorResponse = Response.status(response.getStatus()).entity(returnString).build();
                    logger.info(">>" + errorResponse.toString());
                    return ResponseEntity
                        .status(response.getStatusInfo().getStatusCode())
                            .body(returnString);
                }

                // Other statuses are logged and retried after the pause.
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck ");
                } catch (ClientHandlerException e) {
                    // Unknown-host and other handler failures differ only in their log text. Both
                    // are retried, and the last one is rethrown.
                    if(e.getCause() instanceof UnknownHostException){
                        logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck unknown host " + e.getMessage());
                    }
                    else {
                        logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck unknown clientHandler exception " + e.getMessage());
                    }
                    if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                    }
                } catch (Exception e) {
                   logger.info("Retrying[" + retry + "]  IR WebService access on usr/authcheck " + e.getMessage());
                   if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                   }
               }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        // After all attempts without an early return, the last reply's status and body are
        // returned; for example a 503 on the final attempt gives a 503 entity.
        if(null != response)
        return ResponseEntity
                   .status(response.getStatus()).body(returnString);

        // Reached only when no attempt ran, because a failure on the last attempt rethrows instead
        // of leaving the loop.
        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("There are some problems in validating the authorization");

    }

    /**
     * Fetch the user details, including the authorization token, for the user
     *
     * @param userName : user name.
     * @param password : password
     * @return user details
     * @throws Exception
     */
    public String getUserDetails(String userName,String password) throws Exception {

        String returnString = "";

        CloseableHttpResponse response = null;
        // Split once, so serverURLDetail[0] is the scheme and [1] the host with any port.
        String[] serverURLDetail = serverURL.split("://");

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            // A fresh client per attempt, built from the builder that openConnection just created,
            // and closed in the finally block.
            CloseableHttpClient httpClient = clientBuilder.build();

            try {
              // Releases a reply left by the previous attempt before a new request is made.
              if (response != null) {
                  EntityUtils.consume(response.getEntity());
                  response.close();
              }


                // First try to fetch using new end point (post with form parameters)
                response=executeRequestForNewEndPoint(httpClient,serverURLDetail,userName,password);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 400 triggers the fallback. Other non-200 statuses from the form request
                // keep their body, which is judged below like any other reply.
                if (statusCode == HttpStatus.BAD_REQUEST.value()) {
                    //close the http connection opened earlier here
                    EntityUtils.consume(response.getEntity());
                    response.close();
                    // Try to fetch using old end point (post with query params)
                    response = executeRequestForOldEndPoint(httpClient, serverURLDetail, userName, password);
                    statusCode = response.getStatusLine().getStatusCode();
                    // A non-200 from the fallback throws, and the catch below counts that as a
                    // failed attempt.
                    if (statusCode != HttpStatus.OK.value()) {
                        throw new RuntimeException("Unable to fetch User Details : " + response.getStatusLine().getReasonPhrase());
                    }
                }

                response.setHeader("Accept", MEDIATYPE_TEXT_HTML_VALUE_UTF8);



                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A reply without the word "token" is logged as an error but still returned if it
                // looks like JSON. The caller's validation can then report the server's reason.
                if(!returnString.contains("token"))
                    logger.error(returnString);
                // Only a body starting with "{" ends the loop; anything else, such as an HTML
                // error page, is retried.
                if (returnString.startsWith("{")) 
                    return returnString;
                if (quickMode == 0) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetails ");
                }



            } catch (Exception e) {
                if (quickMode == 0) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetails " + e.getMessage());
                }
                // On the last attempt the exception is logged with its stack trace when quickMode
                // is 0. It is then rethrown to openConnection, which turns it into result 1.
                if (retry >= ctrlSignalsRetryCount) {
                    if (quickMode == 0) logger.info(e.getMessage(), e);
                    throw e;
                }
            }
            finally
            {
              if (response != null) response.close();
              httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) {
            }
        }
        // After the last attempt this is the final non-JSON body. parseAndValidateUserDetails
        // fails to parse it and reports 1.
        return returnString;
    }

    /**
     * Execute the request to Get User details for the given end point connection
     */
    private CloseableHttpResponse executeRequestForOldEndPoint(CloseableHttpClient httpClient,String[] serverURLDetail,
                                                               String userName,String password) throws URISyntaxException,IOException {
        // Fallback form: userName and password travel as URL query parameters on a POST with no
        // body.
        URI uri = new URIBuilder()
                .setScheme(serverURLDetail[0])
                .setHost(serverURLDetail[1])
                .setPath("data/getUserDetails")
                .setParameter("userName", userName)
                .setParameter("password", password)
                .build();

        HttpPost request = new HttpPost(uri);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        return httpClient.execute(request);
    }

    /**
     * Execute the request to Get User details for the given end point connection
     */
    private CloseableHttpResponse executeRequestForNewEndPoint(CloseableHttpClient httpClient,String[] serverURLDetail,
                                                               String userName,String password) throws URISyntaxException,IOException {
        // Same path as the fallback, but the credentials go in a URL-encoded form body instead of
        // the query string.
        URI uri = new URIBuilder()
                .setScheme(serverURLDetail[0])
                .setHost(serverURLDetail[1])
                .setPath("data/getUserDetails")
                .build();
        // send the credentials as form parameters
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userName", userName));
        params.add(new BasicNameValuePair("password", password));
        // The pairs are encoded as "userName=...&password=..." with reserved characters escaped.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        HttpPost request = new HttpPost(uri);
        request.setEntity(entity);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        return httpClient.execute(request);
     }
    


    /**
     * Check connection to server.
     *
     * @param serverURL : IR server URL 
     * @throws Exception
     * @return String
     */
    public String validateJerseyConnection(String serverURL) throws Exception {
        String msg = "";

        // getClientBuilder also replaces the shared clientBuilder field, so this check leaves the
        // builder ready for later requests.
        HttpClientBuilder builder = getClientBuilder();
        CloseableHttpClient httpClient = builder.build();
        try {
            // Uses the URL passed in, not the stored serverURL. A value without "://" throws an
            // index error, which the second catch handles.
            String[] serverURLDetail = serverURL.split("://");
            URI uri = new URIBuilder()
                    .setScheme(serverURLDetail[0])
                    .setHost(serverURLDetail[1])
                    .setPath("test/logme")
                    .build();
            logger.info("uri is"+uri);
            // A GET to test/logme. Any reply, whatever its status, counts as a reachable server,
            // and its body is returned.
            HttpGet request = new HttpGet(uri);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            CloseableHttpResponse response = httpClient.execute(request);
            response.setHeader("Accept", "text/html");
            msg = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException | IllegalArgumentException x) {
                // The client throws the network error itself; as the cause of e it meets the checks below.
                Exception e = new Exception(x.getMessage(), x);
                // Causes are tested from specific to general. ConnectException comes before its
                // superclass SocketException, and the handshake and peer subclasses come before
                // SSLException, so each gets its own code.
                if (e.getCause() instanceof UnknownHostException)
                    throw new ConfigException(ConfigException.ExceptionCode.UNKNOWNHOST_EXCEPTION_ERROR_CODE);
                else if (e.getCause() instanceof IllegalArgumentException) {
                    // A message containing "port out of range", such as one for port 70000, is
                    // reported as an invalid port; any other illegal argument is rethrown with it
                    // as the cause.
                    if (e.getCause().getMessage().contains("port out of range"))
                        throw new ConfigException(ConfigException.ExceptionCode.INVALID_PORT_EXCEPTION_ERROR_CODE);
                    else
                        throw new Exception(e.getCause());
                } else if (e.getCause() instanceof MalformedURLException) {
                    if (e.getCause().getMessage().contains("unknown protocol"))
                        throw new ConfigException(ConfigException.ExceptionCode.UNSUPPORTEDPROTOCOL_EXCEPTION_ERROR_CODE);
                    else
                        throw new Exception(e.getCause());
                } else if (e.getCause() instanceof ConnectException) {
                    // A connect failure whose message mentions a timeout maps to the timeout code;
                    // any other failed connect maps to the refused code.
                    if (e.getCause().getMessage().contains("Connection timed out"))
                        throw new ConfigException(ConfigException.ExceptionCode.CONNECTTIMEOUT_EXCEPTION_ERROR_CODE);
                    else
                        throw new ConfigException(ConfigException.ExceptionCode.HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE);
                } else if (e.getCause() instanceof SocketException) {
                    // Other socket failures, such as a reset connection, are reported with the SSL
                    // code.
                    throw new ConfigException(ConfigException.ExceptionCode.SSL_EXCEPTION_ERROR_CODE);
                } else if (e.getCause() instanceof SocketTimeoutException) {
                    // A connect timeout maps to the invalid-port code, and a read timeout maps to
                    // the refused code.
                    if (e.getCause().getMessage().contains("connect timed out"))
                        throw new ConfigException(ConfigException.ExceptionCode.INVALID_PORT_EXCEPTION_ERROR_CODE);
                    else
                        throw new ConfigException(ConfigException.ExceptionCode.HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE);
                } else if (e.getCause() instanceof SSLPeerUnverifiedException) {
                    throw new ConfigException(ConfigException.ExceptionCode.SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE);
                } else if (e.getCause() instanceof SSLHandshakeException) {
                    // A failed handshake is reported with the same code as an unverified peer.
                    throw   new ConfigException(ConfigException.ExceptionCode.SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE);
                } else if (e.getCause() instanceof SSLException) {
                    throw   new ConfigException(ConfigException.ExceptionCode.SSL_EXCEPTION_ERROR_CODE);
                } else {
                    // For unrecognised causes the message is kept, and the cause is attached when
                    // one exists.
                    if(e.getCause() == null){
                            throw new Exception(e.getMessage());
                    }else{
                    throw new Exception(e.getMessage(),e.getCause());
                    }
                }
        } catch (Exception x) {
              // ConfigExceptions thrown by the first catch do not pass through here, because a
              // catch clause does not handle exceptions thrown by a sibling clause. This clause
              // only rewraps other failures, such as the index error or a URI syntax error,
              // keeping their message and cause.
              if(x.getCause() == null){
                    throw new Exception(x.getMessage());
              }
              else {
                    throw new Exception(x.getMessage(),x.getCause());
              }
        } finally{
            // Closes the client built for this check on every path; the reply body has already
            // been read fully.
            httpClient.close();
        }
        return msg;
    }

    /**
     * Return more user details in call includes organization info
     *
     * @param responseStatus : Response status object 
     * @param auth           : Authorization
     * @return User details
     * @throws Exception
     */
    public String getUserDetailsWithAuth(String auth, ResponseStatus responseStatus) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;


        // Each attempt builds and closes its own client. A definitive reply ends the loop with
        // break before the pause, while other statuses and exceptions lead to another attempt.
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();

            try {
                // The token is sent as the "auth" query parameter, not as a header.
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
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                String orgAuthErrorMessage = "";
                // A null or empty body becomes "" so the string tests below never see null.
                if (msg == null || msg.isEmpty()) {
                    msg = "";
                }
                // The body is then parsed as a JSON object before any status check. A non-JSON
                // body of any status therefore throws and counts as a failed attempt.
                int stat = response.getStatusLine().getStatusCode();
                // Reject the user when the configured organization is not among the user's organizations
                Map<String, Object> userDetailsMap = jsonObjectMapper.readValue(msg, Map.class);
                // The organization check runs only when orgName is set and the reply lists
                // organizations. For example, orgName "B" with orgs ["A"] turns a 200 into a 401
                // carrying a generated JSON error.
                if (StringUtils.isNotEmpty(orgName) && userDetailsMap != null && userDetailsMap.containsKey(orgKeyFromJSON)) {
                    List<String> compatibleOrgs = (List) userDetailsMap.get(orgKeyFromJSON);
                    // An empty list fails the check as well, so a user with no organizations is
                    // rejected whenever orgName is set.
                    if (compatibleOrgs.isEmpty() || (!compatibleOrgs.isEmpty() && !compatibleOrgs.contains(orgName))) {
                        stat = Response.Status.UNAUTHORIZED.getStatusCode();
                        orgAuthErrorMessage = "{\"status\":\"false\", \"error\":\"Status Code 401, User is not authorized to access the organization : '{{orgName}}' \"}".replace("{{orgName}}", orgName);
                    }
                }

                if (stat == Response.Status.OK.getStatusCode()) {
                    // An empty 200 body is replaced by a JSON error object, so callers always
                    // receive JSON.
                    if (msg == null || msg.isEmpty()) {
                        returnString = "{\"status\":\"false\", \"error\":\"unknown error\"}";
                    } else {
                        returnString = msg;
                    }
                    break;
                } else if (stat == 210) {
                    // Status 210 returns the body when it is already JSON. Otherwise the body is
                    // wrapped; for example "x" becomes {"status":"false", "error":"210 x"}.
                    if (msg.startsWith("{")) {
                        returnString = msg;
                    } else {
                        returnString = "{\"status\":\"false\", \"error\":\"" + stat + " " + msg + "\"}";
                    }
                    break;

                }

                else if (stat == 404) {
                    // A 404 is answered with a fixed JSON error instead of the server's body.
                    returnString = "{\"status\":\"false\", \"error\":\"404 API Not available on older Ion Reporter Versions below 4.2\"}";
                    break;
                }
                else if (stat == Response.Status.BAD_REQUEST.getStatusCode() || stat == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    // The generated organization error wins over the server's body, so a rejected
                    // organization is reported even when the server said 200.
                    String message = StringUtils.isNotEmpty(orgAuthErrorMessage) ? orgAuthErrorMessage : msg;
                    logger.info(message);
                    returnString = message;
                    // The status is recorded so that getUserOrg and getUserInfo can detect 400 and
                    // 401 and throw.
                    responseStatus.setResponseCode(stat);
                    Map<String, Object> errorMessageMap = null;
                    try {
                        // If the chosen message is not JSON, it is stored as the response message
                        // and thrown. The outer catch then treats it like any other failed
                        // attempt.
                        errorMessageMap = (HashMap) jsonObjectMapper.readValue(returnString, Map.class);
                    } catch (Exception e) {
                        responseStatus.setResponseMessage(returnString);
                        throw new RuntimeException(returnString);
                    }
                    if (null != errorMessageMap && errorMessageMap.containsKey("message")) {
                        // A "message" field replaces the whole JSON text, so the caller sees only
                        // the server's explanation.
                        returnString = errorMessageMap.get("message").toString();
                    }
                    responseStatus.setResponseMessage(returnString);
                    break;
                } else {
                    // Any other status is retried. The response message then holds the text from
                    // an earlier handled reply, which is empty when none has been handled.
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetailsWithAuth ");
                    responseStatus.setResponseMessage(returnString);
                }
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/getUserDetailsWithAuth " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            }
            finally{
              if (response != null) response.close();
              httpClient.close();
            }
            try {
                Thread.sleep(1000L);
            } catch (Exception x) {
                // An interrupted pause ends the whole call with an unchecked exception instead of
                // continuing.
                throw new RuntimeException("Wait for getUserDetailsWithAuth retries got Interrupted");
            }
        }
        logger.info("getUserDetailsWithAuth returnString:" + returnString);
        // Stays "" when no attempt produced a handled status, because returnString is only set in
        // the branches that break.
        return returnString;
    }

    /**
     * Get the upload path
     *
     * @param responseStatus : response status object
     * @return Upload path
     * @throws Exception
     */
    public String getUploadPath(ResponseStatus responseStatus) throws Exception {
        CloseableHttpResponse response = null;
        String returnString = "";
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/uploadpath")
                    .build();
                logger.info(">>> In here getUploadPath is::" + uri);
                // buildHttpGet adds both the token and the URL-encoded organization header.
                HttpGet request = buildHttpGet(uri, authToken, orgName);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info(">>> returnString : " + returnString );
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                // A non-200 is thrown inside the try. The catch below counts it as a failed
                // attempt and overwrites the recorded code with 500.
                if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
                    logger.error("ERROR :" + returnString);
                    responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                    responseStatus.setResponseMessage(returnString);
                    throw new RuntimeException(returnString);
                }
                return returnString;
            } catch (Exception e) {
                // Keeps the server's body when one was read, or else a retry message; only the
                // last attempt rethrows.
                returnString = (returnString.isEmpty() ? "Retrying[" + retry + "]  IR WebService access on data/uploadpath " + e.getMessage() : returnString);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                // The exception message is recorded, which for a non-200 reply is the body itself.
                responseStatus.setResponseMessage(e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally {
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        logger.info(">>> returnString : " + returnString );
        // Reached only when no attempt ran, because every attempt returns or, on the last one,
        // rethrows.
        return returnString;
    }

    /**
     * get the workflow details
     *
     * @param responseStatus : Response Status object 
     * @return application type
     * @throws Exception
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
                HttpGet request = buildHttpGet(uri, authToken, orgName);
                // The Version header from setVersionVar travels beside the token and organization
                // headers.
                request.addHeader("Version",version);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                // The body is returned for every status, so the caller must read responseStatus to
                // tell success from an error reply.
                returnString = EntityUtils.toString(response.getEntity(),"UTF-8");
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("workflowList returnString:" +returnString);
                return returnString;
            } catch (Exception e) {
                // The fixed text replaces an empty exception message; otherwise the message itself
                // is recorded.
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/workflowList" : e.getMessage());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("Retrying[" + retry + "]   " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            } finally{
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        return returnString;
    }

    /**
     * Get cancer type list
     *
     * @param responseStatus : Response Status 
     * @return
     * @throws Exception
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
                // Without a charset argument, EntityUtils uses the reply's declared charset and
                // falls back to ISO-8859-1, unlike the UTF-8 used by most calls here.
                returnString = EntityUtils.toString(response.getEntity());
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                return returnString;
            } catch (Exception e) {
                // As with the workflow list, the fixed text replaces only an empty exception
                // message.
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/getAvailableCancerType" : e.getMessage());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);
                logger.info("Retrying[" + retry + "]   " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            }finally{
                httpClient.close();
                if (response != null) response.close();
            }

            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        return returnString;
    }

    /**
     * Fetch the list of IR versions supported by the server
     * @return
     * @throws Exception
     */
    public String getVersion() throws Exception {
        logger.info("version api called");

        String returnString = "";
        CloseableHttpResponse response = null;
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

                response.setHeader("Accept","application/json");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Only a non-blank body replaces the cached list, so a blank reply keeps the
                // previous one.
                if(!returnString.trim().isEmpty())
                versionListString=returnString;
                // Returned regardless of the status code.
                return returnString;
            } catch (Exception e) {
                // Only exceptions lead to another attempt; any reply ends the call.
                logger.info("Retrying[" + retry + "]  IR WebService access on data/versionList " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                            throw e;
                }
            }
            finally{
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        return returnString;
    }

    /**
     * Get the number of the latest IR version listed by the server
     *
     * @return
     * @throws Exception
     */
    public int getDeployedVersion()throws Exception{
        // Expects an object of the form {"Version List": [...]} and treats the last entry as the
        // newest.
        JsonObject jsonResponseObject =   new JsonParser().parse(getVersion()).getAsJsonObject();
        JsonArray versionListArray = jsonResponseObject.get("Version List").getAsJsonArray();
        // toString keeps the JSON quotes: "IR58" becomes "\"IR58\"". Splitting on "IR" gives
        // "58\"", and dropping the last character gives 58.
        String versionString=versionListArray.get(versionListArray.size()-1).toString();
        String versionValue= versionString.split("IR")[1];
        // An entry without "IR" has no second part, and the index access throws.
        return Integer.parseInt(versionValue.substring(0, versionValue.length() - 1));
    }


    /**
     * Upload a file
     *
     * @param furtherDir         : further Directory
     * @param dstFileName        : Name of the destination file
     * @param bytesToSend        : bytes of the file to send
     * @param responseStatus     : response status object
     * @return
     * @throws Exception
     */
    public String uploadFile(String furtherDir, String dstFileName, byte[] bytesToSend, ResponseStatus responseStatus) throws Exception {
        String returnString = "";

        // One client serves the single attempt below and is closed in the finally block.
        CloseableHttpClient httpClient = clientBuilder.build();
        CloseableHttpResponse response = null;

        byte[] sum = new byte[0];
        try {
            // MD5 over the whole byte array. If the algorithm were unavailable, sum would stay
            // empty and the checksum sent would be empty too.
            sum = MessageDigest.getInstance("MD5").digest(bytesToSend);
        }
        catch (NoSuchAlgorithmException e){
            e.getMessage();
        }

        // Encoding to Base64 and decoding again gives back the same 16 digest bytes, so hexString
        // is the digest as 32 lowercase hex digits.
        String base64Checksum = Base64.getEncoder().encodeToString(sum);
        byte[] decoded = Base64.getDecoder().decode(base64Checksum);
        String hexString = Hex.encodeHexString( decoded );
        logger.info("base64Checksum hexString:"+hexString);
        // add request parameter, form parameters
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        // Browser-compatible mode writes only the Content-Disposition line for the part, with the
        // file name.
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // The bytes travel as one multipart part named "file", under the destination file name.
        multipartEntityBuilder.addBinaryBody("file", bytesToSend, ContentType.DEFAULT_BINARY, dstFileName);
        HttpEntity entity = multipartEntityBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The target location goes in query parameters. For example, count "3" and furtherDir
        // "run1" give furtherDir "3/run1", and folderName gets a trailing slash.
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount + "/" + furtherDir));
        nameValuePairList.add(new BasicNameValuePair("md5Checksum", hexString));
        nameValuePairList.add(new BasicNameValuePair("folderName", dataRootSubFolder + "/"));
        nameValuePairList.add(new BasicNameValuePair("fileName", dstFileName));

       int i = 0;
       // The loop body runs once: i starts at 1, and the condition fails after the first
       // decrement, so this call makes one attempt only.
       for(i = 1; i > 0; i--) {
            boolean hasException = false;
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/uploadSegment")
                    .setParameters(nameValuePairList)
                    .build();

                // The multipart body is attached to a POST that carries the token and organization
                // headers.
                HttpPost request = buildHttpPost(uri, authToken, orgName);
                request.setEntity(entity);
                response = httpClient.execute(request);

                returnString = EntityUtils.toString(response.getEntity(),"UTF-8");
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                // A non-200 is thrown inside the try and reaches the catch below like any other
                // failure.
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
                // i is always 1 inside the loop, so every failure is rethrown wrapped in a checked
                // Exception.
                if (i == 1) {
                    throw new Exception(e);
                }
            } finally {
                logger.info("finally: uploading segment closing httpclient connection ");
                // The client is closed after its one use, so a later call must build another from
                // the shared builder.
                httpClient.close();
                if (response != null) response.close();
            }
            if (!hasException) {
                break;
            }
        }
        return returnString;
    }

    /**
     * Upload file as byte arrays to the desired location.
     *
     * @param furtherDir         : further Directory
     * @param dstFileName        : Name of the destination file
     * @param b                  : bytes of the file
     * @param responseStatus     : response status object
     * @return
     */
    public String uploadAFileFromBytes(String furtherDir,String dstFileName, byte [] b, ResponseStatus responseStatus)
    {
        logger.info("### availableStorageSpaceCheck :: "+availableStorageSpaceCheck);
        // The space check runs before anything is sent. A refusal aborts with an unchecked
        // exception naming the file.
        if(availableStorageSpaceCheck)
        {
            if(!UploadUtilities.availableStorageSpaceCheck(b.length, responseStatus))
            {
                throw new RuntimeException("Not enough Storage Space on the IonReporter for this User, to upload " +  dstFileName);
            }
        }

        // Built only for the log line below; the server location comes from furtherDir and the
        // folder fields inside uploadFile.
        String dstFilePath = sampleUploadPath + File.separator + furtherDir + File.separator + dstFileName;
        String returnString = "";
        try {
            returnString = uploadFile(furtherDir,dstFileName,b,responseStatus);
        } catch (Exception e) {
            // Upload failures are rethrown unchecked, so this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }

        // Test and marker files are uploaded like any other file but not logged.
        if (!dstFilePath.endsWith("sanityTest.txt") && !dstFilePath.endsWith(".done") && !dstFilePath.endsWith(".uploaded") && !dstFilePath.endsWith(".error")) {
            logger.info("   uploaded to " + dstFilePath);
        }
        return returnString;
    }

    /**
     * assemble file
     *
     * @param destinationFileName    : Name of the file to be written
     * @param segmentCount       : segment count
     * @return assembled file
     * @throws Exception
     */
    public String assembleFile(String destinationFileName, int segmentCount) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        // Only timeouts are retried here, so this bound counts attempts that time out.
        int retries = ctrlSignalsRetryCount;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("newFileName", destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("segmentsCount",Integer.toString(segmentCount)));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // The folder and the file name form part of the path; for example folder "root"
                // and "a.bam" give data/assembleSegments/root/a.bam. The segment count goes in a
                // query parameter.
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/assembleSegments/" + dataRootSubFolder + "/" + destinationFileName)
                    .setParameters(nameValuePairList)
                    .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                // The body is returned without checking the status code.
                return returnString;
            } catch (Exception e) {
                // Only exceptions whose message contains "Connection timed out" are retried; any
                // other failure is rethrown at once.
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegments " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                  throw e;
                }
            }
            finally{
            httpClient.close();
            if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }

        return returnString;
    }


    /**
     * Assemble (stitch) the segments on the server in the background
     *
     * @param furtherDir         : further Directory
     * @param destinationFileName: Name of the file to be written
     * @param segmentCount       : segment count
     * @param sourceFileChecksum
     * @return assembled file
     * @throws Exception
     */
    public String assembleFileOnBackGroundNewerVersion(String furtherDir, String destinationFileName,int segmentCount, String sourceFileChecksum) throws Exception {

        String returnString = "";
        CloseableHttpResponse response = null;

        int retries = ctrlSignalsRetryCount;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The background assembly receives the location, segment count, the source file checksum
        // as fileMd5Sum, and the folder and file name.
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount+"/"+furtherDir));
        nameValuePairList.add(new BasicNameValuePair("newFileName", destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("segmentsCount", Integer.toString(segmentCount)));
        nameValuePairList.add(new BasicNameValuePair("fileMd5Sum",sourceFileChecksum));
        nameValuePairList.add(new BasicNameValuePair("folderName",dataRootSubFolder));
        nameValuePairList.add(new BasicNameValuePair("fileName",destinationFileName));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
             try{
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/assembleSegmentsBg")
                    .setParameters(nameValuePairList)
                    .build();
                 // The token and organization headers come from buildHttpPost.
                 HttpPost request = buildHttpPost(uri, authToken, orgName);
                 response = httpClient.execute(request);
                 response.setHeader("Accept", "text/plain");
                 returnString = EntityUtils.toString(response.getEntity());
                 // A non-200 is only logged; the body is still returned, so the caller must
                 // inspect it.
                 if(response.getStatusLine().getStatusCode()!=Response.Status.OK.getStatusCode())
                 {
                     logger.error(returnString);
                 }
                 return returnString;
            } catch (Exception e) {
                // As in assembleFile, only timeouts are retried and other failures are rethrown
                // immediately.
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegmentsBg " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            finally{
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (Exception e) { }
        }
        return returnString;
    }

    /**
     * Status of the background assembly (stitch) of the segments on the server
     *
     * @param furtherDir         : further Directory
     * @param destinationFileName: Name of the file to be written
     * @return assembled file
     * @throws Exception
     */
    public String assembleFileOnBackGroundStatusNewVersion(String furtherDir, String destinationFileName ) throws Exception {
        CloseableHttpResponse response = null;
        String returnString = "";
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("folderName",dataRootSubFolder));
        nameValuePairList.add(new BasicNameValuePair("fileName",destinationFileName));
        nameValuePairList.add(new BasicNameValuePair("furtherDir",pluginSubmissionCount+"/"+furtherDir));
        // Unlike the start call, every exception is retried here, not only timeouts.
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/assembleSegmentsBgStatus")
                    .setParameters(nameValuePairList)
                    .build();
                HttpPost request = buildHttpPost(uri, authToken, orgName);
                response = httpClient.execute(request);
                response.setHeader("Accept","text/plain");
                returnString = EntityUtils.toString(response.getEntity());
                logger.info(" assembleSegmentsBgStatus returnString:"+returnString);
                // The status text is returned for any status, after a non-200 is logged as an
                // error.
                if(response.getStatusLine().getStatusCode()!=Response.Status.OK.getStatusCode())
                {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on data/assembleSegmentsBgStatus " + e.getMessage());
                if (retry >= retries) {
                    throw e;
                }
            }
            finally{
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * Delete the files from the Folder
     *
     * @param parentDirPath : absolute path of the directory
     * @param fileNameEndsWith : file name that ends with
     * @return
     * @throws IOException
     */
    public boolean deleteFilesFromFolder(String parentDirPath, String fileNameEndsWith) throws IOException {
        CloseableHttpResponse response = null;
        boolean b = false;
        String msg = "";

        // Servers below 4.0 get no request, and the call reports false.
        if (IRVersionFormattedDouble < 4.0) {
            return false;
        }

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();

            try {
                // Both the directory and the name suffix travel as query parameters on an
                // otherwise empty POST.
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
                // 200 means the files were deleted. 201 and 205 are final refusals returned as
                // false without retry, and any other status is retried.
                if (response.getStatusLine().getStatusCode() == 200) {
                    b = true;
                    return b;
                }

                else if (response.getStatusLine().getStatusCode() == 201) {
                    logger.info("ERROR  :  IR WebService access on data/deleteFilesFromFolder " + msg);
                    b = false;
                    return b;
                }

                else if (response.getStatusLine().getStatusCode() == 205) {
                    logger.info("ERROR  :  IR WebService access on data/deleteFilesFromFolder " + msg);
                    b = false;
                    return b;
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFilesFromFolder " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFilesFromFolder " + msg);

                // The last failure is logged but not rethrown; the method then returns false.
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                    b = false;
                }
            } finally{
                if (response != null) response.close();
                httpClient.close();
            }
            // An interrupted pause aborts the call with an unchecked exception.
            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for deleteFilesFromFolder retries got Interrupted");
            }
        }
        return b;
    }

    /**
     * Delete the folder
     *
     * @param folder : folder name
     * @return
     */
    public boolean deleteFolder(String folder) {

        boolean b = false;
        String msg = "";
        // The client is built before the version check and reused for all attempts.
        CloseableHttpClient httpClient = clientBuilder.build();

        if (IRVersionFormattedDouble < 4.0) {
            return false;
        }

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
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");

                msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                // 200 returns true, 201 and 205 return false at once, and other statuses are
                // retried after the pause.
                if (response.getStatusLine().getStatusCode() == 200) {
                    b = true;
                    return b;
                }

                else if (response.getStatusLine().getStatusCode() == 201) {
                    logger.info("ERROR  :  IR WebService access on data/deleteFolder " + msg);
                    b = false;
                    return b;
                }

                else if (response.getStatusLine().getStatusCode() == 205) {
                    logger.info("ERROR  :  IR WebService access on data/deleteFolder " + msg);
                    b = false;
                    return b;
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFolder " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/deleteFolder " + msg);

                // As in deleteFilesFromFolder, the last failure is only logged, and false is
                // returned.
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                    b = false;
                }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for deleteFolder retries got Interrupted");
            }
        }
        return b;
    }

    /**
     * Un compress a file on the server
     *
     * @param furtherDir          : further folder to be prefixed with subdirectory provided by plugin
     * @param compressedFileName  : The name of the file to be extracted
     * @param method              : compression method
     * @return
     * @throws Exception
     */
    public String decompressFileOnBackGround(String furtherDir, String compressedFileName, String method) throws Exception {
        CloseableHttpResponse response = null;
        String returnString = "";
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The compression method travels as a query parameter, while the folder and file name go
        // into the path.
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount+"/"+furtherDir));
        nameValuePairList.add(new BasicNameValuePair("method", method));

        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // For example, folder "root" and "a.tar.gz" give
                // data/decompressFileBg/root/a.tar.gz.
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/decompressFileBg/"+ dataRootSubFolder + "/"+compressedFileName)
                    .setParameters(nameValuePairList)
                    .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                if(response.getStatusLine().getStatusCode()!=Response.Status.OK.getStatusCode())
                {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                // Only timeouts are retried; other failures reach the caller at once.
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/decompressFileBg " + e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }


    /**
     * Status of the background decompression of a file
     *
     * @param furtherDir        : further folder to be prefixed with subdirectory provided by plugin
     * @param destinationFileName: The name of the file to be extracted
     * @return
     * @throws Exception
     */
    public String decompressFileOnBackGroundStatus(String furtherDir, String destinationFileName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("furtherDir", pluginSubmissionCount+"/"+furtherDir));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/decompressFileBgStatus/" + dataRootSubFolder + "/" + destinationFileName)
                    .setParameters(nameValuePairList)
                    .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);

                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                // The status is not checked; the body is the status text handed back to the
                // caller.
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                return returnString;
            } catch (Exception e) {
                // Unlike the start call, every exception is retried here.
                logger.info("Retrying[" + retry + "]  IR WebService access on data/decompressFileBgStatus " + e.getMessage());
                if (retry >= retries) {
                    throw e;
                }
            }
            finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }


    /**
     * Bam2sffOnBackGround service
     *
     * @param furtherDir         : folder to be prefixed with subdirectory provided by plugin
     * @param bamFileName        : The bamfile to be converted to sff
     * @param sffFileName        : The sff file to be created
     * @return
     * @throws Exception
     */
    public String bam2sffOnBackGround(String furtherDir, String bamFileName, String sffFileName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("bamFile", bamFileName));
        nameValuePairList.add(new BasicNameValuePair("sffFile", sffFileName));
        // The working directory joins folder, count and furtherDir, for example "root/3/run1".
        nameValuePairList.add(new BasicNameValuePair("subDir", dataRootSubFolder + "/"+pluginSubmissionCount+"/" + furtherDir));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/bam2sffBg")
                    .setParameters(nameValuePairList)
                    .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A non-200 is only logged, and the body is returned for the caller to inspect.
                if(response.getStatusLine().getStatusCode()!=Response.Status.OK.getStatusCode())
                {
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
            }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try {  Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * Bam2sff OnBackGround service Status
     *
     * @param furtherDir        : folder to be prefixed with subdirectory provided by plugin
     * @param bamFileName       : The bamfile to be converted to sff
     * @param sffFileName       : The sff file to be created
     * @return
     * @throws Exception
     */
    public String bam2sffOnBackGroundStatus(String furtherDir, String bamFileName, String sffFileName) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("bamFile", bamFileName));
        nameValuePairList.add(new BasicNameValuePair("sffFile", sffFileName));
        // Same directory layout as the start call, so both requests address the same conversion.
        nameValuePairList.add(new BasicNameValuePair("subDir", dataRootSubFolder +"/"+ pluginSubmissionCount+ "/" + furtherDir));
        for (int retry = 1; retry <= retries; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/bam2sffBgStatus")
                    .setParameters(nameValuePairList)
                    .build();
                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/plain");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                if(response.getStatusLine().getStatusCode()!=Response.Status.OK.getStatusCode())
                {
                    logger.error(returnString);
                }
                return returnString;
            } catch (Exception e) {
                // Every exception is retried here, not only timeouts.
                logger.info("Retrying[" + retry + "]  IR WebService access on data/bam2sffBgStatus " + e.getMessage());
                if (retry >= retries) {
                    throw e;
                }
            }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }


    /**
     * Import a csv file
     *
     * @param csvFileName : CSV FileName
     * @return
     * @throws Exception
     */
    public String importCSV(String csvFileName) throws Exception {
        String returnString = "";
        // One client serves all attempts, and the first reply is returned whatever its status.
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
                response.setHeader("Accept","text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                return returnString;
            } catch (Exception e) {
                // Only exceptions lead to another attempt; the last one is rethrown.
                logger.info("Retrying[" + retry + "]  IR WebService access on data/import " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * Launch analysis for the given work flow and sample name
     *
     * @param workflowName : Name of the work flow
     * @param sampleName : Name of the sample 
     * @return
     * @throws Exception
     */
    public String launchAnalysis(String workflowName, String sampleName) throws Exception {
        String returnString = "";
        CloseableHttpClient httpClient = clientBuilder.build();
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("workflowName", workflowName));
        // The sample name travels under the parameter name "specimenName".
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
                // The body is returned for any status.
                return returnString;
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on analysis/start " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * Sends a email
     *
     * @param to : destination email
     * @param subject : Email subject
     * @param body : Email body
     * @return
     * @throws Exception
     */
    public String sendAnEmail(String to, String subject, String body) throws Exception {
        String returnString = "";
        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The sender is fixed, and the copy lists are sent empty.
        nameValuePairList.add(new BasicNameValuePair("from", "ionreporter"));
        nameValuePairList.add(new BasicNameValuePair("to", to));
        nameValuePairList.add(new BasicNameValuePair("subject", subject));
        nameValuePairList.add(new BasicNameValuePair("body", body));
        nameValuePairList.add(new BasicNameValuePair("cc", ""));
        nameValuePairList.add(new BasicNameValuePair("bcc", ""));

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();

            try {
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
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A body of "sent" in any letter case returns the literal "sent". A 400 or 401
                // returns the server's body without retry, and other replies are retried.
                if ((null != returnString && returnString.equalsIgnoreCase("sent"))) {
                    return "sent";
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()
                    || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.warn(" Request failed with the status code : " + response.getStatusLine().getStatusCode());
                    logger.warn(" Message : " + returnString);
                    return returnString;
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on email/send ");
            } catch (Exception e) {
                logger.info("Retrying[" + retry + "]  IR WebService access on email/send " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                }
            }finally{
               if (response != null) response.close();
               httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        // After all attempts this is the last body, which callers can compare with "sent" to
        // detect failure.
        return returnString;
    }


    /**
     * Start the analysis with the given setId
     *
     * @param setId : Set Id 
     * @param anyOneSampleNameOfTheSet : the one sample of the set
     * @return
     * @throws Exception
     */
    public String startAnalysis(String setId, String anyOneSampleNameOfTheSet) throws Exception {
        int retries = ctrlSignalsRetryCount;
        CloseableHttpResponse response = null;
        String returnString = "";
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("setId",setId));
        // The container name gets a random UUID suffix once per call. All attempts of one call
        // send the same name, and separate calls get different suffixes.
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

                HttpPost request = buildHttpPost(uri, authToken, orgName);
                request.addHeader("Version",version);
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity());
                // 200, 400 and 401 return the body; other statuses are logged and retried after
                // the pause.
                if(response.getStatusLine().getStatusCode()==Response.Status.OK.getStatusCode())
                           return returnString;
                else if(response.getStatusLine().getStatusCode()==Response.Status.BAD_REQUEST.getStatusCode() || response.getStatusLine().getStatusCode()==Response.Status.UNAUTHORIZED.getStatusCode())
                {
                    logger.info("IR WebService access on data/startAnalysis : "+returnString);
                    return returnString;
                }
                logger.info("IR WebService access on data/startAnalysis : "+returnString);

            } catch (Exception e) {
                // Only timeouts are retried; any other failure is rethrown at once.
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/startAnalysis "+ e.getMessage());
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * Asks the server whether the set can be analysed. One client serves all attempts, and, unlike
     * most calls here, there is no pause between them.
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
                // 200, 401 and 400 return the body; other statuses start the next attempt
                // immediately.
                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()
                    || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/canStartAnalysis : " + returnString);
                    return returnString;
                }
                logger.info("IR WebService access on data/canStartAnalysis : " + returnString);
            } catch (Exception e) {
                logger.info("IR WebService access on data/canStartAnalysis  : " + e.getMessage());
                // Timeouts are retried until the last attempt; any other exception is rethrown at
                // once.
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
        // After all attempts the last body is returned.
        return returnString;
    }


    /**
     * The Prepared and trimmed arguments from the extracted sample metadata are passed
     * to this method by the caller. This method builds the import sample query and execute.
     *
     * @param sampleName
     * @param sampleMetaDataFilePaths
     * @param readSetMetaDataFilePaths
     * @return
     * @throws Exception
     */
    public boolean importSample(String sampleName, String sampleMetaDataFilePaths, String readSetMetaDataFilePaths,boolean isDnaAndFusion) throws Exception {
        CloseableHttpClient httpClient=clientBuilder.build();
        boolean imported = false;
        int retries = ctrlSignalsRetryCount;

        // Check if Sample already defined. Restricted to sample name only.
        boolean sampleExists = false;
        String message = "";
        try
        {
            // A failure of the existence check is ignored and treated as "does not exist", so the
            // import still goes ahead.
            String out = sampleExists(sampleName);
            if (out.equalsIgnoreCase("true"))
            {
                sampleExists = true;
            }
        }
        catch (Exception e){}

        if (sampleExists)
        {
            logger.info("           At this time, a sample in the name of " + sampleName + " already exists on the IR. Sample definition SKIPPED.");
            // An existing sample is left alone: the method reports false without sending the
            // import.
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

                HttpPost request = buildHttpPost(uri, authToken, orgName);
                // The JSON content type is declared, although the values travel as query
                // parameters and no body is sent.
                request.addHeader("Content-Type","application/json");

                response = httpClient.execute(request);

                response.setHeader("Accept","text/html");
                message = EntityUtils.toString(response.getEntity(), "UTF-8");


                // 200 marks success, while 500, 401 and 400 end the loop as failures. Other
                // statuses are retried at once, without a pause.
                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    imported = true;
                   break;
                }

                else if (response.getStatusLine().getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                     logger.info("Error Occurred while executing /importSample: " + message);
                     imported = false;
                     break;
                }

                else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                     logger.info("IR WebService access on data/importSample : " + message);
                     imported = false;
                     break;
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/importSample " + message);
            } catch (Exception e) {
                // Timeouts are retried, and a timeout on the last attempt leaves imported false
                // instead of throwing. Any other exception is rethrown.
                if (e.getMessage().contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/importSample " + e.getMessage());
                    if (retry >= retries) {
                            logger.info(e.getMessage(), e);
                            imported = false;
                    }
                } else {
                            throw e;
                }
            }
        }    // end of for, retry

        // Verify that the sample was actually created on the server

        if (imported && !(isDnaAndFusion))
        {
            // After a reported success the sample is looked up again unless isDnaAndFusion is
            // true. A lookup that fails or does not answer "true" turns the result into false.
            try
            {
                String out = sampleExists(sampleName);
                if (!out.equalsIgnoreCase("true"))
                {
                    imported = false;
                }
            }
            catch (Exception e)
            {
                logger.info("           Sample definition verification failed. " + sampleName);
                imported = false;
            }
        }
        return imported;
    }

    /**
     * Updates given status with the given sample name
     * [Waiting to Start, In Process, Review And Release, Completed, Incomplete, Unarchived,Archived, Deleted]
     *
     * @param status : [ Waiting to Start,In Process,Review And Release,Completed,Incomplete, Unarchived,Archived, Deleted]
     * @param sampleName : Name of the sample
     * @return
     * @throws Exception
     */
    public String updateSampleStatus(String status, String sampleName) throws Exception {

        String returnString = "";
        CloseableHttpResponse response = null;
        int retries = ctrlSignalsRetryCount;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The status text is passed through unchanged; the values listed in the method's
        // documentation are not checked here.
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

                // 400, 401 and 200 return the body. Other statuses are retried, and after the
                // final attempt the last body is returned.
                if (response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() ||
                    response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("IR WebService access on data/updateSampleStatus : " +returnString);
                    return returnString;
                }
                else if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode())
                {
                      return returnString;
                }
                logger.info("IR WebService access on data/updateSampleStatus : " +returnString);

            } catch (Exception e) {
               // The message is read null-safely here, so an exception without a message is
               // rethrown instead of retried.
               String msg= "";
                if(e.getMessage()!=null)
                    msg = e.getMessage();

                if (msg.contains("Connection timed out")) {
                    logger.info("Retrying[" + retry + "]  IR WebService access on data/updateSampleStatus " + msg);
                    if (retry >= retries) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
                finally{
                    if (response != null) response.close();
                    httpClient.close();
                }
                try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * check if the credit is available for given chip type
     *
     * @param chipType : chip type
     * @param responseStatus : Response Status object
     * @return
     * @throws Exception
     */
    public String checkAvailableCredit(String chipType,ResponseStatus responseStatus) throws Exception {

        String returnString = "";
        CloseableHttpClient httpClient = clientBuilder.build();

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The chip type travels under the parameter name "name".
        nameValuePairList.add(new BasicNameValuePair("name", chipType));

        // A 200 reply is returned at once; other replies are repeated for up to
        // ctrlSignalsRetryCount attempts with a pause between them, and the last reply is
        // returned.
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
                // Each reply's status and body are copied to responseStatus before the check, so
                // the caller always sees the latest reply.
                CloseableHttpResponse response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(returnString);
                if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return returnString;
                }

            } catch (Exception e) {
                // The fallback text is used only when the message is empty; otherwise the exception
                // message is used.
                returnString = (e.getMessage().isEmpty() ? "IR WebService access on data/getCreditBalanceWithAuth " + e.getMessage() : e.getMessage());
                logger.info("Retrying[" + retry + "] " + returnString);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(returnString);

                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return returnString;
    }

    /**
     * check if the sample exist
     *
     * @param sampleName : sample name to check
     * @return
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

                // The organization header scopes the lookup; callers compare the body with "true",
                // ignoring case.
                HttpPost request = buildHttpPost(uri, authToken, orgName);
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                returnString = EntityUtils.toString(response.getEntity(), "UTF-8");

                // 400, 401 and 200 return the body; other statuses are logged and retried.
                if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()
                        || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/sampleExists : " +returnString);
                    return returnString;
                }
                else if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode())
                {
                    return returnString;
                }

                logger.info("IR WebService access on data/sampleExists : " + sampleName + "  " + returnString);

            } catch (Exception e) {

                String msg = "";
                if(e.getMessage() != null)
                    msg = e.getMessage();
                logger.info("Retrying[" + retry + "]  IR WebService access on data/sampleExists "+ msg);
                if (retry >= ctrlSignalsRetryCount) {
                        throw e;
                }

            }
            finally{
                if (response != null) response.close();
                httpClient.close();
            }

            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        // Reached after the last attempt, holding the last body read.
        return returnString;
    }
    /**
     * Reserve the sample name for the organization on the server
     * @param sampleName
     * @param orgName
     * @param accountType
     * @param versionListString
     * @return
     * @throws Exception
     */
    public boolean reserveSample(String sampleName,String orgName, String accountType, String versionListString) throws Exception {

        boolean reserve = false;
        CloseableHttpResponse response = null;
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sampleName", sampleName));
        nameValuePairList.add(new BasicNameValuePair("orgName", orgName));
        // Computed before the loop, and the version list is fetched when none was passed in. A
        // last entry that is not a number throws here, before any reservation request.
        int latestServerVersion = Integer.parseInt(fetchLatestServerVersion(versionListString));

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

                // 404: the server does not provide this api
                if (response.getStatusLine().getStatusCode() == 404) {
                    // A 404 returns false without retry, so callers go on as if the name were not
                    // reserved.
                    return reserve;
                }
                // For the matching account type on servers below 70, the value is parsed from the
                // entity object's text form; otherwise from the UTF-8 body. parseBoolean gives
                // true only for "true" in any letter case, so any other text means false.
                reserve = StringUtils.isNotEmpty(accountType) && accountType.equalsIgnoreCase("Genexus") && latestServerVersion < 70 ? Boolean.parseBoolean(response.getEntity().toString()) : Boolean.parseBoolean(EntityUtils.toString(response.getEntity(), "UTF-8"));
                logger.info("#### Sample name : "+sampleName+" and orgName : "+orgName);
                logger.info("Reserve value being returned: "+reserve);
                return reserve;

            } catch (Exception e) {

                String msg = "";
                if (e.getMessage() != null)
                    msg = e.getMessage();
                logger.info("Retrying[" + retry + "]  IR WebService access on data/sampleExists " + msg);
                // Exceptions are retried, and the last one is rethrown to the caller.
                if (retry >= ctrlSignalsRetryCount) {
                    throw e;
                }

            } finally {
                if (response != null) response.close();
                httpClient.close();
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException x) {
            }
        }
        return reserve;

    }

    private String fetchLatestServerVersion(String versionListString) throws Exception {
        // An empty argument triggers a fresh getVersion call, which also refreshes the cached
        // list.
        if (StringUtils.isEmpty(versionListString)) {
            versionListString = getVersion();
        }
        JsonObject jsonResponseObject = new JsonParser().parse(versionListString).getAsJsonObject();
        JsonArray versionListArray = jsonResponseObject.get("Version List").getAsJsonArray();
        // getAsString drops the JSON quotes, so "IR58" gives "58" directly.
        return versionListArray.get(versionListArray.size() - 1).getAsString().replace("IR", "");
    }

    /**
     * get the organization name of the user
     *
     * @param auth : user token
     * @return
     * @throws Exception
     */
    public String getUserOrg(String auth) throws Exception {
        ObjectMapper jsonMapper = new ObjectMapper();
        ResponseStatus responseStatus = new ResponseStatus();
        String userDetailsJson = getUserDetailsWithAuth(auth, responseStatus);
        // getUserDetailsWithAuth sets the response code for a 400 or 401 reply.
        if (responseStatus.getResponseCode() == Response.Status.BAD_REQUEST.getStatusCode() || responseStatus.getResponseCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            throw new RuntimeException(responseStatus.getResponseMessage());
        }
        // The reply must be a JSON object.
        HashMap<String, Object> userDetailsJsonMap = (HashMap) jsonMapper.readValue(userDetailsJson, Map.class);
        // Empty unless the reply carries a non-null "orgname".
        String orgName = "";
        if (userDetailsJsonMap.containsKey("orgname") && userDetailsJsonMap.get("orgname") != null) {
            orgName = userDetailsJsonMap.get("orgname").toString();
            logger.info("orgname is:::" + orgName);
        }
        return orgName;
    }

    /**
     * get the organization name and the user name of the user
     *
     * @param auth : user token
     * @return map with the keys userOrg and userName
     * @throws Exception
     */
    public Map<String, String> getUserInfo(String auth) throws Exception {
        Map<String, String> userInfoMap = new HashMap<>();
        ObjectMapper jsonMapper = new ObjectMapper();
        ResponseStatus responseStatus = new ResponseStatus();
        String userDetailsJson = getUserDetailsWithAuth(auth, responseStatus);
        if (responseStatus.getResponseCode() == Response.Status.BAD_REQUEST.getStatusCode() || responseStatus.getResponseCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            throw new RuntimeException(responseStatus.getResponseMessage());
        }
        // The reply must parse as a JSON object; a plain-text body throws to the caller.
        HashMap<String, Object> userDetailsJsonMap = (HashMap) jsonMapper.readValue(userDetailsJson, Map.class);
        String orgName = "";
        if (userDetailsJsonMap.containsKey("orgname") && userDetailsJsonMap.get("orgname") != null) {
            orgName = userDetailsJsonMap.get("orgname").toString();
            logger.info("orgName is:::" + orgName);
        }
        userInfoMap.put("userOrg", orgName);
        String userName = "";
        if (userDetailsJsonMap.containsKey("firstname") && userDetailsJsonMap.get("firstname") != null) {
            // First and last names are joined without a separator, so "first" and "last" give
            // "firstlast". The last name is read only when a first name is present.
            userName = userDetailsJsonMap.get("firstname").toString() + userDetailsJsonMap.get("lastname").toString();
            logger.info("userName is:::" + userName);
        }
        userInfoMap.put("userName", userName);
        return userInfoMap;
    }

    /**
     * Notify the server that an upload session has started
     *
     * @param sessionTrackingID
     * @return
     * @throws IOException
     */
    public boolean uploadSessionStart(String sessionTrackingID) throws IOException {
        // Stays false unless a 200 arrives. Exceptions are logged and do not reach the caller,
        // even on the last attempt.
        boolean r = false;
        CloseableHttpResponse response = null;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sessionTrackingID",sessionTrackingID));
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
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                request.addHeader("Authorization", authToken);
                response = httpClient.execute(request);
                response.setHeader("Accept", "text/html");

                String error = EntityUtils.toString(response.getEntity(), "UTF-8");

                // 200 ends with true, and 401 or 400 ends with false at once; other statuses are
                // retried after the pause.
                if (response.getStatusLine().getStatusCode() == 200) {
                    r = true;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access : data/uploadSessionStart : " + error);
                    return r;
                }
                logger.info("IR WebService access : data/uploadSessionStart : " + error);

                logger.info("Retrying[" + retry + "]  IR WebService access : data/uploadSessionStart " + error);
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null)
                msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionStart " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info("", e);
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return r;
    }

    /**
     *
     * @param sessionTrackingID
     * @param status
     * @return
     */
    public boolean uploadSessionUpdate(String sessionTrackingID, String status) {
        // Same result rules as uploadSessionStart, with the status value added to the request.
        boolean r = false;
        CloseableHttpResponse response = null;

        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new BasicNameValuePair("sessionTrackingID",sessionTrackingID));
        nameValuePairList.add(new BasicNameValuePair("status",status));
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
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                String error = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) {
                    r = true;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info("IR WebService access on data/uploadSessionUpdate : " + error);
                    return r;
                }
                logger.info("IR WebService access on data/uploadSessionUpdate : " + error);

                logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionUpdate " + error);
            } catch (Exception e) {
                String msg = "";
                if (e.getMessage() != null)
                msg = e.getMessage();
                logger.info("Retrying[" + retry + "]  IR WebService access on data/uploadSessionUpdate " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                }
            }
            finally{
                // Close failures are logged instead of thrown, so this method declares no checked
                // exceptions.
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing connection:" + e.getMessage());
                }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return r;
    }

    /**
     *
     * @return
     */
    public String checkS3UploadRequirement() {
        // Returns the body of a 200 or 205 reply. A 400 or 401 returns whatever r already holds:
        // "" or an earlier attempt's exception message.
        String r = "";
        CloseableHttpResponse response = null;


        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();

            try {
                URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/checkS3UploadRequirement")
                    .build();


                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");

                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) {
                    r = msg;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    return r;
                } else if (response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    logger.info("Error : IR WebService access on data : " + msg);
                    return r;
                }
                logger.info("Error : IR WebService access on data : " + msg);
                logger.info("Retrying[" + retry + "]  IR WebService access on data/checkS3UploadRequirement " + msg);

            } catch (Exception e) {
                // Exceptions are swallowed, so after the last attempt the method returns the last
                // exception message or "".
                r = "";
                if (e.getMessage() != null)
                r = e.getMessage();
                logger.info("Retrying[" + retry + "]  IR WebService access on data/checkS3UploadRequirement " + r);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                }
            } finally{
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing connection:" + e.getMessage());
                }
            }

            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return r;
    }

    /**
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public String initiateS3Upload(String filePath) throws IOException {
        // 200, 205, 401 and 400 return the body; other statuses are kept in r and retried.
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
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) {
                    r = msg;
                    return r;
                }

                else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    logger.info(msg);
                    return r;
                }

                else if (response.getStatusLine().getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || response.getStatusLine().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    logger.info(msg);
                    r = msg;
                    return r;
                }

                logger.info(msg);
                r = msg;
                logger.info("Retrying[" + retry + "]  IR WebService access on data/initateS3Upload "+msg);
            } catch (Exception e) {
                r = "";
                if (e.getMessage() != null)
                r = e.getMessage();
                logger.info("Retrying[" + retry + "]  IR WebService access on data/initiateS3Upload "  + r);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                }
            } finally{
                httpClient.close();
                if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        // Holds the last body or exception message when no attempt returned early.
        return r;
    }

    /**
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public String getS3UploadStatus(String filePath) throws IOException {
        // Only 200 and 205 return early. After the last attempt r holds the last exception
        // message, or "" when only unhandled statuses came back.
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
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) {
                    r = msg;
                    return r;
                }

                else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    return r;
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3UploadStatus " + msg);
            } catch (Exception e) {
                r = "";

                if (e.getMessage() != null)
                r = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3UploadStatus " + r);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                }
            } finally{
               httpClient.close();
               if (response != null) response.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return r;
    }

    /**
     * Check if this IR system is enabled with, direct upload to the AWS S3.
     *
     * @return
     */
    public boolean isS3Direct() {
        // True only when a 200 carries exactly "true"; all failures are silent and give false.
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

                if (response.getStatusLine().getStatusCode() == 200) {
                    // r collects the reply or exception text, but the method returns only the
                    // boolean.
                    r = msg;
                    if (msg.equals("true"))
                        b = true;
                    break;
                }

                logger.info("Error occured due to::" + msg);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    r = e.getMessage();
                }

                if (retry >= ctrlSignalsRetryCount) {
                }
            } finally{
                try {
                    if (response != null) response.close();
                    httpClient.close();
                } catch (IOException e) {
                    logger.error("Error closing connection:"+e.getMessage());
                }
            }

            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }
        return b;
    }

    /**
     * To check if the user has access to a workflow record.
     *
     * @param workflowName
     * @param responseStatus
     * @return true or false
     * @throws IOException
     */
    public boolean isUserHasWorkflowAccess(String workflowName,ResponseStatus responseStatus) throws IOException {
        // A single attempt with no retry; the version and organization headers accompany the
        // token.
        logger.info("WSStubConnections :: isUserHasWorkflowAccess is called , workflowName " + workflowName);
        logger.info("WSStubConnections :: isUserHasWorkflowAccess :: version "+version);
        CloseableHttpResponse response = null;
        boolean gotAccess = false;
        CloseableHttpClient httpClient = clientBuilder.build();
        String msg = "";
        try {
            URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/isUserHasWorkflowAccess")
                    .setParameter("workflowName", workflowName)
                    .build();
            HttpPost request = buildHttpPost(uri, authToken, orgName);
            request.addHeader("Version", version);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            response = httpClient.execute(request);
            response.setHeader("Accept", "application/json");
            msg = EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            logger.info("WSStubConnections :: isUserHasWorkflowAccess msg : " + msg + " status : " + status);
            if (msg == null || msg.isEmpty()) {
                msg = "";
            }
            responseStatus.setResponseCode(status);
            responseStatus.setResponseMessage(msg);
            // Access is granted only for a 200 whose body is exactly "true". The status and body
            // are also copied to responseStatus.
            if (status == 200 && msg.equals("true")) {
                gotAccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                msg = e.getMessage();
            } else {
                msg = "Error while accessing grws_1_2/data/isUserHasWorkflowAccess end point";
            }
            logger.error("Exception while IR WebService access on data/isUserHasWorkflowAccess : " + msg);
            // Failures record 500 in responseStatus and are rethrown unchecked with the message.
            responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            responseStatus.setResponseMessage(msg);
            throw new RuntimeException(msg);
        } finally{
            httpClient.close();
            if (response != null) response.close();
        }
        return gotAccess;
    }

    /**
     *
     * @return
     */
    public HashMap<String, Object> getS3ClientToken() {
        CloseableHttpResponse response = null;

        String r = "";
        // Starts at 1, so that running out of attempts without a 200 or 205 reports failure.
        int statusCode = 1;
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
                response.setHeader("Accept", MEDIATYPE_TEXT_HTML_VALUE_UTF8);
                String msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                // 200 and 205 both end the loop, but only 200 leads to the JSON parse below.
                if (response.getStatusLine().getStatusCode() == 200) {
                    r = msg;
                    statusCode = 0;
                    break;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    r = msg;
                    statusCode = 1;
                    break;
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3ClientToken " + msg);
            } catch (Exception e) {

                if (e.getMessage() != null) {
                    r = e.getMessage();
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/getS3ClientToken " + e.getMessage());
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info(e.getMessage(), e);
                }
            } finally{
               try {
                   if (response != null) response.close();
                   httpClient.close();
               } catch (IOException e) {
                   logger.error("Error on closing CloseableHttpResponse");
               }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) { }
        }

        // On failure the raw text is kept under returnJson and a readable message under
        // errorMessage.
        if (statusCode==1) {
            returnHash.put("statusCode", 1);
            returnHash.put("errorMessage", "ERROR  :  could not get S3 tokens for upload  " + r);
            returnHash.put("returnJson", r);
        } else {
            // Normal return
            try {
                // On success the reply's JSON fields become the map itself, with statusCode 0
                // added beside them; a reply that is not a JSON object falls into the error
                // branch.
                returnHash = (HashMap) jsonObjectMapper.readValue(r, Map.class);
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
     * Gets the cost of running a workflow.
     *
     * @param workflowName
     * @param IRVersionFormattedForApi
     * @return double value of cost, 0.0 for unlimited, -1.0 for error
     * @throws IOException
     */
    public double getWorkflowCost(String workflowName,String IRVersionFormattedForApi) throws IOException {
        double r =  -1.0;

        CloseableHttpResponse response= null;

        // Servers below 4.0 get no request; 0 is returned, which the method's documentation
        // describes as unlimited.
        if(IRVersionFormattedDouble<4.0)  return 0;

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
                // The version header comes from the argument here, not from the version field.
                request.addHeader("Version", IRVersionFormattedForApi);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == 200) {
                    try {
                        // A 200 body must be a plain number such as "12.5"; anything else returns
                        // -1.0 without retry.
                        r = Double.parseDouble(msg);
                    } catch (Exception x) {
                        logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost number conversion " + x.getMessage());
                        return -1.0;
                    }
                    break;
                }

                else if (response.getStatusLine().getStatusCode() == 205
                        || response.getStatusLine().getStatusCode() == 206
                        || response.getStatusLine().getStatusCode() == 207) {

                        // Statuses 205, 206 and 207 are final errors, returned as -1.0 without
                        // retry.
                        logger.info("ERROR  :  IR WebService access on usr/getWorkflowCost " + msg);
                        return -1.0;
                }


                // Any other status is retried, and -1.0 is the result if that keeps happening.
                r = -1.0;
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/getWorkflowCost " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on usr/getWorkflowCost " + msg);

                if (retry >= ctrlSignalsRetryCount)
                {
                    logger.info(e.getMessage(), e);
                    // The last exception is logged and turned into -1 instead of being thrown.
                    return -1;
                }
            } finally{
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for getWorkflowCost retries got Interrupted");
            }
        }
        return r;
    }

    /**
     * Gets the available storage space on the IR for data uploads
     *
     * @param responseStatus
     * @return total storage space
     */
    public long getAvailableStorageSpace(ResponseStatus responseStatus) {
        CloseableHttpResponse response = null;

        long r = 0;
        // Servers below 4.0 get no request, and this fixed value is returned.
        if(IRVersionFormattedDouble<4.0)  return 64424509440L;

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

                if (response.getStatusLine().getStatusCode() == 200) {
                   try {
                      // A 200 body must be an integer. A parse failure builds a message from the
                      // message properties and throws.
                      r = Long.parseLong(msg);
                   } catch (Exception x) {
                       msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.space.number.conversion.error"), x.getMessage());
                       responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                       responseStatus.setResponseMessage(msg);
                       logger.info("ERROR  :  " + msg);
                       // These throws happen inside the try, so the catch below takes them like
                       // network failures: they are retried, and only the last attempt rethrows.
                       throw new RuntimeException(msg);
                   }
                   break;
                }

                else if (response.getStatusLine().getStatusCode() == 205) {

                        // 205 goes the same way: thrown, caught below and retried.
                        msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), msg);
                        responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                        responseStatus.setResponseMessage(msg);
                        logger.info("ERROR  :  " + msg);
                        throw new RuntimeException(msg);

                }

                // Other statuses are recorded in responseStatus and retried after the pause.
                msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), msg);
                responseStatus.setResponseCode(response.getStatusLine().getStatusCode());
                responseStatus.setResponseMessage(msg);
                logger.info("ERROR  :  " + msg);
                logger.info("Retrying[" + retry + "]  IR WebService access on usr/getavailablestoragespace " + msg);
            } catch (Exception e) {
                // An empty exception message is replaced by the formatted access error with an
                // empty argument.
                msg = (e.getMessage().isEmpty() ? MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.access.error"), "") : e.getMessage());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(msg);
                logger.info("Retrying[" + retry + "]  : " + msg);

                if (retry >= ctrlSignalsRetryCount)
                {
                    logger.info(e.getMessage(), e);
                    // Only the final attempt's failure reaches the caller, as an unchecked
                    // exception carrying the message.
                    throw new RuntimeException(msg);
                }
            } finally{
                    try {
                        if (response != null) response.close();
                        httpClient.close();
                    } catch (IOException e) {
                        logger.error("Error on closing CloseableHttpResponse connection: " + e.getMessage());
                    }
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                // An interrupted pause records 500 and a message in responseStatus before
                // aborting.
                msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.retries.inturrupter.error"), msg);
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(msg);
                throw new RuntimeException();
            }
        }
        return r;
    }

    /**
     * Checks if IoR is deployed on cloud or on-premise
     *
     * @return true if on cloud, else false
     */
    public boolean isCloudIRServerDeployment() {
        CloseableHttpResponse response= null;

        // Defaults to true, which is also the result when every attempt fails.
        boolean r = true;
        if(IRVersionFormattedDouble<4.0)  return true;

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

                if (response.getStatusLine().getStatusCode() == 200) {
                    // Only the exact strings "true" and "false" change the result. Any other 200
                    // body leaves true and still ends the loop.
                    if (msg.equals("true"))
                    {
                        r = true;
                    }
                    else if (msg.equals("false"))
                    {
                      r = false;
                    }
                    break;
                }

                // call failed
                else if (response.getStatusLine().getStatusCode() == 205) {
                    // 205 is logged as an error but still retried.
                    logger.info("ERROR  :  IR WebService access on data/isCloudIRServerDeployment " + msg);
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/isCloudIRServerDeployment " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/isCloudIRServerDeployment " + msg);

                if (retry >= ctrlSignalsRetryCount)
                {
                    logger.info(e.getMessage(), e);
                }
            } finally{
                try {
                  if (response != null) response.close();
                  httpClient.close();
                } catch (IOException e) {
                    logger.error("Error on closing CloseableHttpResponse connection: " + e.getMessage());
                }
            }

            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for isCloudIRServerDeployment retries got Interrupted");
            }
        }
        return r;
     }


    /**
     * Gets proxying settings from operating system environment variable.
     * The URL syntax in http_proxy variable is expected to be in the form of
     *     http://[username:password@]host:port
     *
     *
     * @param getPasswordInteractivelyIfNotProvided
     * @return
     */
    public int getProxySettingsFromEnvironmentVariableIfAvailable(boolean getPasswordInteractivelyIfNotProvided) {
       // Get the noproxy list. This will be used when setting up each network connection to check
       // if the IR server is in the list; if it is, no proxy will be used for that request.

        String no_proxy = System.getenv("no_proxy");
        // The lower-case variable wins; the upper-case one is read only when the lower-case one is
        // absent.
        if(no_proxy == null)
        {
            no_proxy = System.getenv("NO_PROXY");
        }

        // if there IS a no_proxy environment variable, break it down into a hash comparison list for later use.
        if(no_proxy != null && !no_proxy.isEmpty())
        {
            // List is comma separated.
            String[] npList = no_proxy.split(",");
            // Each comma-separated entry is trimmed and added. Entries accumulate across calls,
            // because the set is not cleared here.
            for(String s : npList)
            {
                s = s.trim();
                noProxyList.add(s);
            }
        }

        // Explicit environment variable settings are not additive.
        // They are prioritized by this order of search for existence: (a)https_proxy (b)HTTPS_PROXY (c)http_proxy (d)HTTP_PROXY
        String src = "https_proxy";
        // The first variable present is used alone. A set but empty https_proxy hides all the
        // others, and then no proxy is configured.
        String http_proxy = System.getenv("https_proxy");
        if(http_proxy == null) {
            http_proxy = System.getenv("HTTPS_PROXY");
            src = "HTTPS_PROXY";
        }

        if(http_proxy == null) {
            http_proxy = System.getenv("http_proxy");
            src = "http_proxy";
        }

        if(http_proxy == null) {
            http_proxy = System.getenv("HTTP_PROXY");
            src = "HTTP_PROXY";
        }

        // Parse the proxy string.
        if(http_proxy != null && !http_proxy.isEmpty())
        {
            // Both lower- and upper-case scheme prefixes are removed, leaving
            // "user:password@host:port" or "host:port".
            String s = http_proxy.replace("https://", "");
            s = s.replace("http://", "");
            s = s.replace("HTTPS://", "");
            s = s.replace("HTTP://", "");

            // the remaining credential information is in the form :  user:password@host:port
            String userPassSection = "";
            String serverPortSection = "";

            if(s.contains("@"))
            {
                // Exactly one "@" is expected. With more, such as a password containing "@", only
                // a log line is written and serverPortSection stays empty, so the host check below
                // returns 1.
                String[] sections = s.split("@");
                if(sections.length != 2)
                {
                    logger.info("checkProxySettings()  unrecognized syntax on environment variable " + src);

                }
                else
                {
                    if(sections[0].isEmpty())
                    {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy user and password section of the environment variable " + src);
                        return 1;
                    }
                    else userPassSection = sections[0];

                    if(sections[1].isEmpty())
                    {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy host and port section of the environment variable " + src);
                        return 1;
                    }
                    else serverPortSection = sections[1];
                }
            }
            else
            {
                userPassSection = "";
                serverPortSection = s;
            }

            // True up the proxy server and its port.
            String http_proxy_host = "";
            String http_proxy_port = "";
            int port = 0;

            // A host without ":port" is rejected; for example "host" returns 1.
            if(serverPortSection.isEmpty() || !serverPortSection.contains(":"))
            {
                logger.info("checkProxySettings()  unrecognized syntax error near proxy server and port section of the environment variable " + src);
                return 1;
            }
            else
            {
                // Exactly one colon is allowed, so a trailing slash survives into the port text.
                // "host:3128/" gives the port text "3128/", which fails to parse and returns 1.
                String[] serverPort = serverPortSection.split(":");
                if(serverPort.length != 2)
                {
                    logger.info("checkProxySettings()  unrecognized syntax near proxy server and port section of the environment variable " + src);
                    return 1;
                }
                else
                {
                    if(serverPort[0].isEmpty())
                    {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy server host section of the environment variable " + src);
                        return 1;
                    }
                    else
                    {
                        http_proxy_host = serverPort[0];
                    }

                    if(serverPort[1].isEmpty())
                    {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy server and port parts of the environment variable " + src);
                        return 1;
                    }
                    else
                    {
                        http_proxy_port = serverPort[1];
                    }
                }

            }

            try
            {
                // For "host:3128" this yields 3128; any non-numeric text returns 1 before anything
                // is stored.
                port = Integer.parseInt(http_proxy_port);
            }
            catch (Exception x)
            {
                logger.info("checkProxySettings()  unrecognized syntax near proxy port section of the environment variable " + src);
                return 1;
            }

            // Host and port are stored before the credentials are checked, so a malformed user
            // section returns 1 with the proxy server already set.
            setHttpProxyServer(http_proxy_host);
            setHttpProxyPort(port);

            logger.info("checkProxySettings() proxy is " + http_proxy_host + "   proxy port is " + http_proxy_port + " " + "port " + port );
            if(userPassSection.isEmpty())
            {
                // Results: 3 when a proxy without credentials was stored, 0 when credentials were
                // stored too or no variable applied, and 1 on any syntax error.
                return 3;
            }
            else
            {
                // True up the proxy user and password, if they have been provided.
                String http_proxy_user     = "";
                String http_proxy_password = "";

                if(userPassSection.isEmpty() || !userPassSection.contains(":"))
                {
                    logger.info("checkProxySettings()  unrecognized syntax error near proxy username and password section of the environment variable " + src);
                    return 1;
                }
                else
                {
                    // Exactly one colon is expected: "user:pw" splits into user and password,
                    // while a password containing ":" gives three parts and returns 1.
                    String[] userPass = userPassSection.split(":");
                    if(userPass.length != 2)
                    {
                        logger.info("checkProxySettings()  unrecognized syntax near proxy user and password section of the environment variable " + src);
                        return 1;
                    }
                    else
                    {
                        if(userPass[0].isEmpty())
                        {
                            logger.info("checkProxySettings()  unrecognized syntax near proxy user section of the environment variable " + src);
                            return 1;
                        }
                        else
                        {
                            http_proxy_user = userPass[0];
                        }

                        if(userPass[1].isEmpty())
                        {
                            logger.info("checkProxySettings()  unrecognized syntax near proxy password section of the environment variable " + src);
                            return 1;
                        }
                        else
                        {
                            http_proxy_password = userPass[1];
                        }
                    }

                }

                // Credentials are stored only after both parts pass, and they take effect at the
                // next getClientBuilder call.
                setHttpProxyUser(http_proxy_user);
                setHttpProxyPassword(http_proxy_password);
            }
        }
        return 0;
    }

    /**
     * Save the meta information for batch analysis.
     * @param metaRequest : meta information request
     */
    public void saveBatchAnalysisMeta(String metaRequest) throws IOException {
        logger.info("WSStubConnections :: saveBatchAnalysisMeta is called , request: "+ metaRequest);
        // A single attempt. The whole request travels as the metaRequest query parameter, and the
        // reply's status is only logged.
        CloseableHttpClient httpClient = clientBuilder.build();

        CloseableHttpResponse response = null;
        try {
            URI uri = new URIBuilder()
                    .setScheme(getServerDetails().get("schema"))
                    .setHost(getServerDetails().get("host"))
                    .setPath("data/saveBatchAnalysisMeta")
                    .setParameter("metaRequest", metaRequest)
                    .build();

            HttpPost request = new HttpPost(uri);
            request.addHeader("Authorization", authToken);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            response = httpClient.execute(request);

            response.setHeader("Accept", "application/json");
            String msg = EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            logger.info("WSStubConnections :: saveBatchAnalysisMeta msg : " + msg + " status : " + status);

        } catch (Exception e) {
            e.printStackTrace();
            String msg;
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                msg = e.getMessage();
            } else {
                msg = "Error while accessing grws_1_2/data/saveBatchAnalysisMeta end point";
            }
            logger.error("Exception while IR WebService access on data/saveBatchAnalysisMeta : " + msg);
            // Any failure is rethrown unchecked with its message, or with a fixed text when the
            // message is empty.
            throw new RuntimeException(msg);
        } finally{
            if (response != null) response.close();
            httpClient.close();
        }
    }

    /**
     *
     * @return serverdetails map that holds schema and host details
     */
    public Map<String, String> getServerDetails() {
        if (serverDetailsMap.isEmpty()) {
            String[] serverURLDetail = serverURL.split("://");
            serverDetailsMap.put("schema", serverURLDetail[0]);
            serverDetailsMap.put("host", serverURLDetail[1]);
        }
        return serverDetailsMap;
    }

    /**
     *  Searches for the next available (not in use on the IR) sample name suffix
     *  in the pattern sampleName"_v"n
     *
     * @param sampleName    The sample name this plugin has determined as the name the user intended.
     * @return              A suffix found on this IR, such that it will not attempt to truncate an existing sample.
     */
    public String getNextNonExistingSampleNameSuffix(String sampleName
                                                    , String auth
                                                    , String restPoint
                                                    , ArrayList<Map<String, Object> > userInfoMaps
                                                    , HashMap<String,HashMap<String, String> > userInfoMapsForCli
                                                    , String IRVersionFormattedForApi
                                                    , String accountType) throws Exception {
        String returnString = "";
        // Reloads the properties file, which ends the process when the file is missing.
        iruProperties = getIRUProperties();
        // At most 100 suffixes are tried, from _v1 up to _v100.
        int maxSampleTryCount = 100;
        boolean isNameAlreadyPresent = false;
        WSStubConnections wsconn = WSStubConnections.getInstance();
        boolean foundAGoodNumber = false;
        // Version list for which long names are cut to 50 characters.
        String legacyVersionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
        for(int i = 1; i <= maxSampleTryCount; i++)
        {
            String checkThisSampleName = sampleName + "_v" + Integer.toString(i);
            // Truncation applies only when the rest point is "grws", the candidate is longer than
            // 50 characters, the version is non-empty and the version appears in the legacy list.
            if ( ("grws".equalsIgnoreCase(restPoint)) && (checkThisSampleName.length() > 50) && (!StringUtils.isEmpty(IRVersionFormattedForApi)) && legacyVersionsList.contains(IRVersionFormattedForApi)) {
                if (sampleName.endsWith("_RNA")) {
                    // Keeps 50 minus (digits of i plus 6) leading characters, so "_RNA_v" and the
                    // number fit in 50. For i = 7, 43 characters plus "_RNA_v7" give exactly 50.
                    checkThisSampleName = sampleName.substring(0, 50 - (String.valueOf(i).length() + 6)) + "_RNA_v" + Integer.toString(i);
                    isNameAlreadyPresent = checkNameExistsWithinList(userInfoMaps, userInfoMapsForCli, checkThisSampleName);
                } else {
                    // Same cut without "_RNA": for i = 7, 43 characters plus "_v7" give 46.
                    checkThisSampleName = sampleName.substring(0, 50 - (String.valueOf(i).length() + 6)) + "_v" + Integer.toString(i);
                    isNameAlreadyPresent = checkNameExistsWithinList(userInfoMaps, userInfoMapsForCli, checkThisSampleName);
                }
            }
            // If user name check comes negative, then execute the sampleExist call to check this name exist already or not
            if (!isNameAlreadyPresent) {
                // Existence is asked first. The organization is then taken from the field, or else
                // from the token, and the name is passed to reserveSample. A name is accepted only
                // when sampleExists does not answer "true" and reserveSample returns false.
                String result = wsconn.sampleExists(checkThisSampleName);
                String orgName = wsconn.getOrgName();
                if(StringUtils.isEmpty(orgName)) {
                    orgName = wsconn.getUserOrg(auth);
                }
                boolean reserved = wsconn.reserveSample(checkThisSampleName, orgName, accountType,versionListString);
                if (result.equalsIgnoreCase("true") || reserved) {
                    // A rejected name waits 500 ms before the next suffix is tried.
                    Thread.sleep(500);
                } else {
                    foundAGoodNumber = true;
                    // Only the suffix number is returned, for example "3" for sampleName_v3.
                    returnString = Integer.toString(i);
                    break;
                }
            }
        }
        if(!foundAGoodNumber)
        {
            // After 100 rejected names the search gives up with an exception.
            final String message = "   Too many(" + maxSampleTryCount +  ") samples by that name on the db \"" + sampleName + "\"  Search for the next definable sample name is getting slower.. Please change sample name. ";
            logger.info(message);
            throw new Exception(message);
        }
        return returnString;
    }

    /**
     * This method will check for accepted eula for iru cli uploader plugin
     * @param version
     * @return true if accepted otherwise false
     */
    public boolean isEulaAcceptedForIRUCLI(String version) {
        // A single attempt. The reply body is read and discarded, and the result depends only on a
        // 200 status.
        CloseableHttpClient httpClient = clientBuilder.build();
        try {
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
            return response.getStatusLine().getStatusCode() == HttpStatus.OK.value();
        } catch (Exception e) {
            logger.error("Error due to::"+e.getMessage());
            // Any failure is rethrown unchecked.
            throw new RuntimeException(e);
        }

    }

    /**
     * Initiate a multipart upload on the server
     * @param numberOfChunks
     * @param fileName
     * @param type
     * @return
     * @throws IOException
     */
    public PresignedURLDto initiateUpload(Long numberOfChunks, String fileName, String type) throws IOException {

        CloseableHttpResponse response = null;
        String msg = "";
        // Starts empty and is returned unchanged when no attempt gets a 200.
        PresignedURLDto presignedURLDto = new PresignedURLDto();
        Map<String, Object> inputData = null;
        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                // The JSON body holds the part count and file name, in insertion order.
                inputData = new LinkedHashMap<>();
                inputData.put(Constants.PreSignedURLParameters.NUM_OF_PARTS.getValue(), numberOfChunks);
                inputData.put(Constants.PreSignedURLParameters.FILE_NAME.getValue(), fileName);
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/initiateUploadBatch")
                        .build();

                HttpPost request = new HttpPost(uri);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/json");
                HttpEntity en = new StringEntity(jsonObjectMapper.writeValueAsString(inputData));
                request.setEntity(en);

                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info("initiateUploadBatch msg:"+msg);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // A 200 body is deserialised into the DTO; 205 and other statuses are logged
                    // and retried after the pause.
                    presignedURLDto = jsonObjectMapper.readValue(msg, PresignedURLDto.class);
                    return presignedURLDto;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    logger.info("ERROR  :  IR WebService access on data/initiateUploadBatch " + msg);
                }

                logger.info("Retrying[" + retry + "]  IR WebService access on data/initiateUploadBatch " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/initiateUploadBatch " + msg);
                if (retry >= ctrlSignalsRetryCount) {
                    logger.info("", e);
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for initiateUploadBatch retries got Interrupted");
            }
        }
        return presignedURLDto;
    }

    /**
     * Asks for presigned URLs for a range of parts. When every attempt fails, the DTO passed in is
     * returned unchanged.
     */
    public PresignedURLDto getPreSignedURLs(Long numberOfChunks, String fileName, String type, int startChunk, PresignedURLDto presignedURLDto, long totalParts) throws IOException {
        CloseableHttpResponse response = null;
        String msg = "";
        Map<String, Object> inputData = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/generatePresignedURLsBatch")
                        .build();

                inputData = new LinkedHashMap<>();
                inputData.put(Constants.PreSignedURLParameters.NUM_OF_PARTS.getValue(),numberOfChunks);
                inputData.put(Constants.PreSignedURLParameters.FILE_NAME.getValue(), fileName);
                inputData.put(Constants.PreSignedURLParameters.FILE_TYPE.getValue(), type);
                inputData.put(Constants.PreSignedURLParameters.START_CHUNK_NO.getValue(), startChunk);
                inputData.put(Constants.PreSignedURLParameters.TOTAL_PARTS.getValue(), totalParts);

                // The existing DTO is embedded as a JSON string inside the request JSON, so the
                // server receives it encoded twice.
                inputData.put(Constants.PreSignedURLParameters.PRESIGNED_DTO.getValue(), jsonObjectMapper.writeValueAsString(presignedURLDto));
                HttpEntity en = new StringEntity(jsonObjectMapper.writeValueAsString(inputData));

                HttpPost request = new HttpPost(uri);
                request.setEntity(en);
                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/json");
                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");
                msg = EntityUtils.toString(response.getEntity(), "UTF-8");

                if (response.getStatusLine().getStatusCode() == 200) {
                    presignedURLDto = jsonObjectMapper.readValue(msg, PresignedURLDto.class);
                    return presignedURLDto;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    logger.info("ERROR  :  IR WebService access on data/generatePresignedURLsBatch " + msg);
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/generatePresignedURLsBatch " + msg);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/generatePresignedURLsBatch " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info("", e);
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try {  Thread.sleep(1000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for generatePresignedURLsBatch retries got Interrupted");
            }
        }
        return presignedURLDto;
    }

    /**
     * Asks the server to finish a multipart upload. It returns true only on a 200, false after all
     * attempts fail, and pauses 3 s between attempts.
     */
    public boolean completeUpload(String filepath, String uploadId, String md5Checksum, String tags) throws IOException {
        String msg = "";
        Map<String, Object> inputData = null;
        CloseableHttpResponse response = null;

        for (int retry = 1; retry <= ctrlSignalsRetryCount; retry++) {
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                URI uri = new URIBuilder()
                        .setScheme(getServerDetails().get("schema"))
                        .setHost(getServerDetails().get("host"))
                        .setPath("data/completeMultipartUpload")
                        .build();

                HttpPost request = new HttpPost(uri);
                inputData = new LinkedHashMap<>();
                inputData.put(Constants.PreSignedURLParameters.FILE_PATH.getValue(), filepath);
                inputData.put(Constants.PreSignedURLParameters.UPLOAD_ID.getValue(), uploadId);
                inputData.put(Constants.PreSignedURLParameters.MD5SUM.getValue(), md5Checksum);
                inputData.put(Constants.PreSignedURLParameters.TAGS.getValue(), tags);

                HttpEntity en = new StringEntity(jsonObjectMapper.writeValueAsString(inputData));
                request.setEntity(en);

                request.addHeader("Authorization", authToken);
                request.addHeader("Content-Type", "application/json");

                response = httpClient.execute(request);

                response.setHeader("Accept", "text/html");

                msg = EntityUtils.toString(response.getEntity(), "UTF-8");
                logger.info("completeMultipartUpload msg:"+msg);

                if (response.getStatusLine().getStatusCode() == 200) {
                    return true;
                } else if (response.getStatusLine().getStatusCode() == 205) {
                    logger.info("ERROR  :  IR WebService access on data/completeMultipartUpload " + msg);
                }
                logger.info("Retrying[" + retry + "]  IR WebService access on data/completeMultipartUpload " + msg);
            } catch (Exception e) {
                logger.error("here ",e);
                if (e.getMessage() != null)
                    msg = e.getMessage();

                logger.info("Retrying[" + retry + "]  IR WebService access on data/completeMultipartUpload " + msg);

                if (retry >= ctrlSignalsRetryCount) {
                    logger.info("", e);
                }
            } finally {
                if (response != null) response.close();
                httpClient.close();
            }
            try { Thread.sleep(3000L); } catch (InterruptedException x) {
                throw new RuntimeException("Wait for completeMultipartUpload retries got Interrupted");
            }
        }
        return false;
    }

    /**
     * Loads the legacy version list from the properties file. With no list configured the answer
     * is false, without contacting the server.
     */
    public boolean isPreSignedUrlSupportAllowed() throws Exception {
        iruProperties = getIRUProperties();
        String presignedUrlLegacyVersionListStr = "";
        if (null != iruProperties && iruProperties.containsKey("presignedUrlLegacyVersionsList") && !iruProperties.getProperty("presignedUrlLegacyVersionsList").isEmpty()) {
            presignedUrlLegacyVersionListStr=iruProperties.getProperty("presignedUrlLegacyVersionsList");
            logger.info("presignedUrlLegacyVersionListStr:"+presignedUrlLegacyVersionListStr);
        }
        if(null!=presignedUrlLegacyVersionListStr && presignedUrlLegacyVersionListStr.isEmpty()==false) {
            // Uses the cached version list when present; otherwise it is fetched.
            if(null==versionListString || "".equalsIgnoreCase(versionListString)) {
                versionListString = getVersion();
            }
            JsonObject jsonResponseObject =   new JsonParser().parse(versionListString).getAsJsonObject();
            JsonArray versionListArray = jsonResponseObject.get("Version List").getAsJsonArray();

            for (JsonElement versionStr : versionListArray) {
                String version=versionStr.getAsString();
                version=version.replace("IR", "");
                // a version missing from the legacy versions list supports presigned urls
                if(!presignedUrlLegacyVersionListStr.contains(version)) {
                    // Reached as soon as any server version's text is absent from the legacy list.
                    // The test is a substring test on the raw property text, so with the list
                    // "58,60" a version "5" counts as legacy because "5" occurs in "58".
                    logger.info("greater than 68 version:"+version);
                    return true;
                }
            }
        }
        // Also reached when every listed version appears in the legacy list.
        return false;
    }

    /**
     * Builds a fresh Properties object on each call from the file that ClientUtils locates.
     */
    private Properties getIRUProperties() throws IOException {
        Properties iruProperties = new Properties();
        File iruPropertiesFile = ClientUtils.getFile("IonReporterUploader.properties");

        if(!iruPropertiesFile.exists()){
            String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.ionreporteruploader.notfound"), iruPropertiesFile.getAbsolutePath());
            logger.error("ERROR :" + logPrintMessage);
            System.err.println("ERROR :"+logPrintMessage);
            // A missing file ends the whole process with status 1 instead of throwing.
            System.exit(1);
        }
        try(FileInputStream iruPropertiesFileIS = new FileInputStream(iruPropertiesFile)) {
            iruProperties.load(iruPropertiesFileIS);
        }
        catch(IOException e) {
            // A read error is logged, and whatever was loaded so far is returned.
            logger.error("ERROR :"+e.getMessage());
        }
        return iruProperties;
    }

    /**
     * orgName is URL-encoded with UTF-8 so it fits in a header; for example "My Org" becomes
     * "My+Org".
     */
    private static HttpPost buildHttpPost(URI uri, String authToken, String orgName) {
        HttpPost request = new HttpPost(uri);
        request.addHeader("Authorization", authToken);
        String encodedOrgName = URLEncoder.encode(orgName, StandardCharsets.UTF_8);
        request.addHeader("OrgName", encodedOrgName);
        return request;
    }

    /**
     * Same headers as buildHttpPost, for GET requests.
     */
    private static HttpGet buildHttpGet(URI uri, String authToken, String orgName) {
        HttpGet request = new HttpGet(uri);
        request.addHeader("Authorization", authToken);
        String encodedOrgName = URLEncoder.encode(orgName, StandardCharsets.UTF_8);
        request.addHeader("OrgName", encodedOrgName);
        return request;
    }

    /**
     * The list wins when it is non-empty; the nested map is consulted only when the list is null
     * or empty.
     */
    private static boolean checkNameExistsWithinList(ArrayList<Map<String, Object>> userInfoMaps, HashMap<String, HashMap<String, String>> userInfoMapsForCli, String checkThisSampleName) {
        if (!CollectionUtils.isEmpty(userInfoMaps)) {
            return nameExistsCheckForUserInfoMap(userInfoMaps, checkThisSampleName);
        }
        if (!CollectionUtils.isEmpty(userInfoMapsForCli)) {
            return nameExistsCheckForIruCliNameMap(userInfoMapsForCli, checkThisSampleName);
        }
        return false;
    }

    private static boolean nameExistsCheckForUserInfoMap(ArrayList<Map<String, Object>> userInfoMaps, String checkThisSampleName) {
        for (Map<String, Object> userInfo : userInfoMaps) {
            // Compares, ignoring case, against each entry's "sample" value.
            if (checkThisSampleName.equalsIgnoreCase(userInfo.get("sample").toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean nameExistsCheckForIruCliNameMap(HashMap<String, HashMap<String, String>> userInfoMapsForCli, String checkThisSampleName) {
        for (Map.Entry<String, HashMap<String, String>> userInfos : userInfoMapsForCli.entrySet()) {
            for (Map.Entry<String, String> userInfo : userInfos.getValue().entrySet()) {
                // Looks in every inner map for a "sample" key, matched ignoring case, whose value
                // equals the name ignoring case.
                if (userInfo.getKey().equalsIgnoreCase("sample") && checkThisSampleName.equalsIgnoreCase(userInfo.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getProtocol() {
        return protocol;
    }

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

    public void setServerURL(String s) {
        // getServerDetails caches the split from the first URL it sees, so a change here does not
        // reach the request methods that use that cache.
        serverURL = s;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String s) {
        // Replaces the token used by every later request.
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

    public void setS3UploadIsDirect(boolean b) {
        // Writes the static flag, so the change is seen through every instance.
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

    public void setIRVersionFormattedDouble(double s) {
        IRVersionFormattedDouble = s;
    }

    public int getDeployedIRVersion() {
        return deployedIRVersion;
    }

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

    public void setCtrlSignalsRetryCount(int n) {
        // Applies to the next call of any retried method.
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

    public void setHttpProxyServer(String b) {
        // Proxy settings take effect the next time getClientBuilder runs, and for Jersey in the
        // next authCheck.
        httpProxyServer = b;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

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

    public void setNoProxyList(HashSet<String> h) {
        // Replaces the set instead of merging; the environment parser adds to whichever set is
        // current.
        noProxyList = h;
    }

    public boolean getDoNotUseProxyForIRConnection() {
        return doNotUseProxyForIRConnection;
    }

    public void setDoNotUseProxyForIRConnection(boolean b) {
        doNotUseProxyForIRConnection = b;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        // Changes the OrgName header and the organization check of every later request.
        this.orgName = orgName;
    }
}
