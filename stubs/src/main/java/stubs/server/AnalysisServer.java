// Stand-in for the analysis server, for running and testing the uploader here. It serves the REST
// calls the uploader's clients make (irucli and the plugin, through WSStubConnections) on
// 127.0.0.1, under both roots /grws_1_2/ and /grws/, and does the work behind them for real: it
// checks tokens, stores uploaded parts after checking their md5, assembles them, reads the
// metadata files it is given to define samples, and records analyses, sessions and mails. What
// it recorded can be read back through the methods below and from <data>/state.json.
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stand-in analysis server. Start it from the command line (see {@link #main}) or in a test:
 *
 * <pre>
 * AnalysisServer s = AnalysisServer.start(0, dataDir, Settings.defaults());  // 0 = a free port
 * ... run a program against "http://127.0.0.1:" + s.port() ...
 * s.sample("S1"), s.findStored("1_a.bam"), s.analyses(), ...
 * s.stop();
 * </pre>
 */
public final class AnalysisServer {

	// ------------------------------------------------------------------ what it records

	/** A readset of a defined sample: its metadata file, the data file it names, its format. */
	public record Readset(String metadataPath, String filePath, String format, Map<String, String> metadata) {
	}

	/** A defined sample (importSample), in the organisation of the user who defined it. */
	public record Sample(String name, String org, String user, String setId, String workflow, String metadataPath,
			Map<String, String> metadata, List<Readset> readsets, String status) {
	}

	/** A started analysis (startAnalysis). */
	public record Analysis(String id, String setId, String containerName, String workflow, List<String> samples,
			String user, String org) {
	}

	/** An upload session (uploadSessionStart / uploadSessionUpdate): its statuses in order. */
	public record Session(String id, String user, List<String> statuses) {
	}

	/** A mail (email/send40). */
	public record Mail(String user, String from, String to, String subject, String body, String cc, String bcc) {
	}

	/** A sample status update (updateSampleStatus), in the order received. */
	public record StatusUpdate(String org, String sampleName, String status) {
	}

	/** A background assembly (assembleSegmentsBg): INPROGRESS, COMPLETE or ERROR. */
	public record Assembly(String path, int segments, String status, String message) {
	}

	static {
		// Parameters travel in the query string, some long (an HTML mail body): allow long request
		// lines. The JDK server reads this once, when it is first used.
		if (System.getProperty("sun.net.httpserver.maxReqHeaderSize") == null) {
			System.setProperty("sun.net.httpserver.maxReqHeaderSize", Integer.toString(16 * 1024 * 1024));
		}
	}

	/** Default cost of a workflow (usr/getworkflowcost): unpaid, so the plugin starts nothing. */
	public static final double DEFAULT_WORKFLOW_COST = 25.0;

	private static final String JSON = "application/json;charset=UTF-8";
	private static final String TEXT = "text/plain;charset=UTF-8";
	private static final String EULA_ERROR = "EULA_NOT_ACCEPPTED_EXCEPTION"; // spelled as the clients expect

	private final Settings settings;
	private final Path dataDir;
	private final HttpServer http;
	private final S3Store s3; // the cloud deployment's S3, else null
	private final ExecutorService requests = Executors.newFixedThreadPool(32);
	private final ExecutorService assembler = Executors.newFixedThreadPool(2);
	private final ObjectMapper json = new ObjectMapper();
	private final ObjectMapper pretty = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	private volatile boolean verbose = false;
	private volatile double workflowCost = DEFAULT_WORKFLOW_COST;

	// state, guarded by this
	private final Map<String, Sample> samples = new LinkedHashMap<>(); // org \n name
	private final Map<String, String> reserved = new LinkedHashMap<>(); // org \n name -> user
	private final Map<String, Set<String>> setMembers = new LinkedHashMap<>(); // org \n setId -> sample names
	private final Map<String, String> sampleFolders = new LinkedHashMap<>(); // org \n name -> server folder
	private final Map<String, String> pendingStatus = new LinkedHashMap<>(); // org \n name -> status
	private final List<StatusUpdate> statusUpdates = new ArrayList<>();
	private final List<Analysis> analyses = new ArrayList<>();
	private final List<Map<String, Object>> batchMeta = new ArrayList<>();
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final List<Mail> mails = new ArrayList<>();
	private final Map<String, Assembly> assemblies = new LinkedHashMap<>(); // server path of the whole file
	private final List<String> calls = new ArrayList<>();
	private final List<String> rootedCalls = new ArrayList<>();

	private AnalysisServer(int port, Path dataDir, Settings settings) throws IOException {
		this.settings = settings;
		this.dataDir = dataDir.toAbsolutePath().normalize();
		Files.createDirectories(this.dataDir.resolve("data"));
		Files.createDirectories(this.dataDir.resolve("tmp"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", this::handle);
		http.setExecutor(requests);
		s3 = settings.deployment == Settings.Deployment.CLOUD ? new S3Store() : null;
		if (s3 != null) {
			http.createContext(S3Store.PARTS, s3::putPart);
		}
	}

	// ------------------------------------------------------------------ start, stop

	/** Starts a server on 127.0.0.1:port (0 = a free port) keeping its files in dataDir. */
	public static AnalysisServer start(int port, Path dataDir, Settings settings) throws IOException {
		AnalysisServer s = new AnalysisServer(port, dataDir, settings);
		s.http.start();
		s.saveState();
		return s;
	}

	/** As {@link #start(int, Path, Settings)}, with the settings read from a properties file. */
	public static AnalysisServer start(int port, Path dataDir, Path settingsFile) throws IOException {
		return start(port, dataDir, Settings.load(settingsFile));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base URL the clients take as --url (they add /grws_1_2/ or /grws/ themselves). */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		requests.shutdownNow();
		assembler.shutdownNow();
		if (s3 != null) {
			s3.stop();
		}
		try {
			assembler.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Prints one line per call to stdout (the command line start turns this on). */
	public AnalysisServer verbose(boolean v) {
		verbose = v;
		return this;
	}

	/**
	 * Test-only: the cost usr/getworkflowcost answers for every workflow (0 = free, so the plugin
	 * starts analyses). Only a test's own call changes it; it starts at {@link #DEFAULT_WORKFLOW_COST}.
	 */
	public void setWorkflowCostForTest(double cost) {
		workflowCost = cost;
	}

	/** Test-only: a sample of that name already defined in the organisation, as an earlier upload leaves it. */
	public void defineSampleForTest(String org, String name) {
		synchronized (this) {
			samples.put(key(org, name), new Sample(name, org, "", "", "", "", Map.of(), List.of(), "DEFINED"));
		}
		saveState();
	}

	/**
	 * Command line: [--port N (8080; 0 = free)] [--data DIR (./irdata)] [--settings FILE (the
	 * shipped stubs/server.properties)].
	 */
	public static void main(String[] args) throws Exception {
		int port = 8080;
		Path data = Paths.get("irdata");
		Settings settings = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if ((a.equals("--port") || a.equals("-port")) && v != null) {
				port = Integer.parseInt(v);
				i++;
			} else if ((a.equals("--data") || a.equals("-data")) && v != null) {
				data = Paths.get(v);
				i++;
			} else if ((a.equals("--settings") || a.equals("-settings")) && v != null) {
				settings = Settings.load(Paths.get(v));
				i++;
			} else {
				System.err.println("usage: AnalysisServer [--port N] [--data DIR] [--settings FILE]");
				System.exit(2);
			}
		}
		AnalysisServer s = start(port, data, settings != null ? settings : Settings.defaults()).verbose(true);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Analysis server stand-in on " + s.url() + "  (roots /grws_1_2/ and /grws/)  data in "
				+ s.dataDir + "  state in " + s.dataDir.resolve("state.json")
				+ (s.s3 != null ? "  S3 on " + s.s3.endpoint() + " bucket " + S3Store.BUCKET : ""));
	}

	// ------------------------------------------------------------------ read-back

	public Settings settings() {
		return settings;
	}

	public Path dataDir() {
		return dataDir;
	}

	/** The S3 storage of a cloud deployment (null for a local one). */
	public S3Store s3() {
		return s3;
	}

	/** The file in the data folder that holds a server path such as /data/org1/x/y.bam. */
	public Path localPath(String serverPath) {
		return dataDir.resolve(serverPath.replaceFirst("^/+", "")).normalize();
	}

	/** The server path (as data/uploadpath answers it) of an organisation's upload folder. */
	public static String uploadPath(String org) {
		return "/data/" + org;
	}

	/** Every stored file (in the organisations' folders) with this name, e.g. "1_a.bam". */
	public List<Path> findStored(String fileName) throws IOException {
		try (Stream<Path> s = Files.walk(dataDir.resolve("data"))) {
			return s.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().equals(fileName))
					.sorted().collect(Collectors.toList());
		}
	}

	public synchronized List<Sample> samples() {
		return List.copyOf(samples.values());
	}

	/** The defined sample of that name (in any organisation). */
	public synchronized Optional<Sample> sample(String name) {
		return samples.values().stream().filter(s -> s.name().equals(name)).findFirst();
	}

	public synchronized Set<String> reservedSampleNames() {
		return reserved.keySet().stream().map(k -> k.substring(k.indexOf('\n') + 1))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public synchronized List<StatusUpdate> sampleStatusUpdates() {
		return List.copyOf(statusUpdates);
	}

	public synchronized List<Analysis> analyses() {
		return List.copyOf(analyses);
	}

	/** The saveBatchAnalysisMeta requests, parsed ({"setIds":[..],"noOfAnalysisInBatch":n}). */
	public synchronized List<Map<String, Object>> batchAnalysisMeta() {
		return List.copyOf(batchMeta);
	}

	public synchronized List<Session> sessions() {
		return List.copyOf(sessions.values());
	}

	public synchronized List<Mail> mails() {
		return List.copyOf(mails);
	}

	public synchronized List<Assembly> assemblies() {
		return List.copyOf(assemblies.values());
	}

	/** Every call received, in order, as "METHOD route" (e.g. "POST data/importSample"). */
	public synchronized List<String> calls() {
		return List.copyOf(calls);
	}

	/** Every call, in order, with its root and its Version header (e.g. "GET grws/data/workflowList 70"). */
	public synchronized List<String> rootedCalls() {
		return List.copyOf(rootedCalls);
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private record Reply(int status, String type, String body) {
	}

	private static Reply text(int status, String body) {
		return new Reply(status, TEXT, body);
	}

	private static Reply ok(String body) {
		return text(200, body);
	}

	private Reply okJson(Object o) throws IOException {
		return new Reply(200, JSON, json.writeValueAsString(o));
	}

	private Reply jsonReply(int status, Object o) throws IOException {
		return new Reply(status, JSON, json.writeValueAsString(o));
	}

	private void handle(HttpExchange ex) {
		Reply r;
		try {
			// collapse "//" (the clients build .../grws_1_2//data/x) and drop the root
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replaceFirst("^/", "");
			String route = null;
			for (String root : new String[] { "grws_1_2/", "grws/" }) {
				if (path.startsWith(root)) {
					route = path.substring(root.length()).replaceFirst("/$", "");
				}
			}
			if (route == null) {
				r = text(404, "Not Found: " + path);
			} else {
				String method = ex.getRequestMethod();
				synchronized (this) {
					calls.add(method + " " + route);
					rootedCalls.add(method + " " + path.replaceFirst("/$", "") + " " + ex.getRequestHeaders().getFirst("Version"));
				}
				Map<String, String> q = params(ex.getRequestURI().getRawQuery());
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
					q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				try {
					r = route(method, route, q, ex);
				} catch (BadRequest e) {
					r = text(400, e.getMessage());
				}
				if (verbose) {
					System.out.println(method + " " + route + " " + q.keySet() + " -> " + r.status());
				}
			}
		} catch (Exception e) {
			r = text(500, "ERROR " + e);
			if (verbose) {
				e.printStackTrace();
			}
		}
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(OutputStream.nullOutputStream()); // what a route left unread
		} catch (IOException e) {
			// already read and closed
		}
		try {
			byte[] b = (r.body().isEmpty() ? " " : r.body()).getBytes(StandardCharsets.UTF_8); // never an empty 2xx
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.status(), b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) {
				continue;
			}
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	// ------------------------------------------------------------------ routes

	private Reply route(String method, String route, Map<String, String> q, HttpExchange ex) throws Exception {
		// calls that need no token
		switch (route) {
		case "test/logme":
			return ok("logme: the analysis server is up");
		case "data/getUserDetails":
			return post(method, () -> getUserDetails(q));
		case "data/getUserDetailsWithAuth":
			return post(method, () -> getUserDetailsWithAuth(q.get("auth")));
		default:
			break;
		}
		Settings.User u = settings.userByToken(ex.getRequestHeaders().getFirst("Authorization"));
		if (u == null) {
			return text(401, "Unauthorized: unknown or missing token");
		}
		switch (route) {
		case "usr/authcheck":
			return ok("SUCCESS");
		case "data/versionList":
			return okJson(Map.of("Version List", settings.versions));
		case "data/workflowList":
			return okJson(settings.workflows.values().stream().filter(w -> u.mayUse(w.name()))
					.map(w -> Map.of("Workflow", w.name(), "ApplicationType", w.applicationType())).toList());
		case "data/isUserHasWorkflowAccess":
			return post(method, () -> ok(String.valueOf(
					settings.workflows.containsKey(q.getOrDefault("workflowName", "")) && u.mayUse(q.get("workflowName")))));
		case "data/getAvailableCancerType":
			return post(method, () -> okJson(settings.cancerTypes));
		case "data/uploadpath":
			Files.createDirectories(orgRoot(u.org()));
			return ok(uploadPath(u.org()));
		case "data/sampleExists":
			return post(method, () -> ok(String.valueOf(defined(u.org(), need(q, "sampleName")))));
		case "data/reserveSample":
			return post(method, () -> reserveSample(u, need(q, "sampleName")));
		case "data/isCloudIRServerDeployment":
			return post(method, () -> ok(String.valueOf(cloudDeployment())));
		case "data/checkS3UploadRequirement":
			return post(method, () -> ok(s3Required() ? "REQUIRED" : "NOTREQUIRED"));
		case "data/isS3Direct":
			return post(method, () -> ok(String.valueOf(s3Direct())));
		case "data/getS3ClientToken":
			return post(method, () -> okJson(requireS3().token(u.org())));
		case "data/initiateUploadBatch":
			return post(method, () -> okJson(requireS3().initiate(u.org(), body(ex))));
		case "data/generatePresignedURLsBatch":
			return post(method, () -> okJson(requireS3().presignedUrls(url(), body(ex))));
		case "data/completeMultipartUpload":
			return post(method, () -> ok(requireS3().complete(body(ex))));
		case "data/initiateS3Upload":
			return post(method, () -> ok(requireS3().copyIn(u.org(), need(q, "filePath"), ownFile(u, need(q, "filePath")))));
		case "data/getS3UploadStatus":
			return post(method, () -> ok(requireS3().copyStatus(u.org(), need(q, "filePath"))));
		case "data/deleteFilesFromFolder":
			return post(method, () -> deleteFiles(u, need(q, "parentDirPath"), need(q, "fileNameEndsWith")));
		case "usr/getavailablestoragespace":
			return post(method, () -> ok(Long.toString(Math.max(0, settings.storageQuotaBytes - used(u.org())))));
		case "data/uploadSegment":
			return post(method, () -> uploadSegment(u, q, ex));
		case "data/assembleSegmentsBg":
			return post(method, () -> assemble(u, q));
		case "data/assembleSegmentsBgStatus":
			return post(method, () -> assembleStatus(u, q));
		case "data/importSample":
			return post(method, () -> importSample(u, q));
		case "data/updateSampleStatus":
			return post(method, () -> updateSampleStatus(u, need(q, "sampleName"), need(q, "status")));
		case "usr/getworkflowcost":
			return post(method, () -> settings.workflows.containsKey(q.getOrDefault("workflowName", ""))
					? ok(Double.toString(workflowCost))
					: text(400, "Unknown workflow: " + q.get("workflowName")));
		case "data/canStartAnalysis":
			return post(method, () -> ok(String.valueOf(canStart(u.org(), need(q, "setId")))));
		case "data/saveBatchAnalysisMeta":
			return post(method, () -> saveBatchAnalysisMeta(need(q, "metaRequest")));
		case "data/startAnalysis":
			return post(method, () -> startAnalysis(u, need(q, "setId"), q.getOrDefault("containerName", "")));
		case "data/uploadSessionStart":
			return post(method, () -> session(u, need(q, "sessionTrackingID"), "Started"));
		case "data/uploadSessionUpdate":
			return post(method, () -> session(u, need(q, "sessionTrackingID"), need(q, "status")));
		case "email/send40":
			return post(method, () -> {
				synchronized (this) {
					mails.add(new Mail(u.name(), q.get("from"), q.get("to"), q.get("subject"), q.get("body"), q.get("cc"),
							q.get("bcc")));
				}
				saveState();
				return ok("sent");
			});
		default:
			return text(404, "Not Found: " + route);
		}
	}

	private interface Call {
		Reply run() throws Exception;
	}

	private static Reply post(String method, Call c) throws Exception {
		if (!method.equals("POST")) {
			return text(405, "Method Not Allowed: " + method);
		}
		try {
			return c.run();
		} catch (BadRequest e) {
			return text(400, e.getMessage());
		}
	}

	static final class BadRequest extends Exception {
		BadRequest(String m) {
			super(m);
		}
	}

	private static String need(Map<String, String> q, String k) throws BadRequest {
		String v = q.get(k);
		if (v == null || v.isEmpty()) {
			throw new BadRequest("missing parameter " + k);
		}
		return v;
	}

	// ------------------------------------------------------------------ deployment kind

	/** Whether readsets must go to S3 (REQUIRED). */
	private boolean s3Required() {
		return switch (settings.deployment) {
		case LOCAL -> false;
		case CLOUD -> true;
		};
	}

	private boolean s3Direct() {
		return switch (settings.deployment) {
		case LOCAL -> false;
		case CLOUD -> true;
		};
	}

	private boolean cloudDeployment() {
		return switch (settings.deployment) {
		case LOCAL -> false;
		case CLOUD -> true;
		};
	}

	private S3Store requireS3() throws BadRequest {
		if (s3 == null) {
			throw new BadRequest("no S3 storage: the server's deployment is " + settings.deployment);
		}
		return s3;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** data/deleteFilesFromFolder: removes the stored files of the folder whose names end so. */
	private Reply deleteFiles(Settings.User u, String parentDirPath, String ending) throws Exception {
		Path dir = ownFile(u, parentDirPath);
		if (!Files.isDirectory(dir)) {
			throw new BadRequest("not a folder: " + parentDirPath);
		}
		try (Stream<Path> files = Files.list(dir)) {
			for (Path p : files.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().endsWith(ending))
					.toList()) {
				Files.delete(p);
			}
		}
		return ok("true");
	}

	// ------------------------------------------------------------------ log-in

	private Reply getUserDetails(Map<String, String> q) throws IOException {
		String name = q.get("userName");
		String password = q.get("password");
		if (name == null || password == null) {
			return jsonReply(400, Map.of("status", "false", "message", "userName and password are required"));
		}
		Settings.User u = settings.userByName(name);
		if (u == null || !u.password().equals(password)) {
			return jsonReply(401, Map.of("status", "false", "message", "Invalid user name or password"));
		}
		if (!u.eulaAccepted()) {
			return okJson(Map.of("status", "false", "error", EULA_ERROR));
		}
		Map<String, Object> m = userJson(u);
		m.put("token", u.token());
		m.put("userStatus", "ENABLED");
		return okJson(m);
	}

	private Reply getUserDetailsWithAuth(String auth) throws IOException {
		Settings.User u = settings.userByToken(auth);
		if (u == null) {
			return jsonReply(401, Map.of("status", "false", "error", "Invalid authorization token"));
		}
		Map<String, Object> m = userJson(u);
		if (!u.eulaAccepted()) {
			m.put("status", "false");
			m.put("error", EULA_ERROR);
		}
		return okJson(m);
	}

	private static Map<String, Object> userJson(Settings.User u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("userName", u.name());
		m.put("firstname", u.firstName());
		m.put("lastname", u.lastName());
		m.put("orgname", u.org());
		m.put("orgs", List.of(u.org()));
		return m;
	}

	// ------------------------------------------------------------------ storage and uploads

	private Path orgRoot(String org) {
		return localPath(uploadPath(org));
	}

	private String serverPath(Path local) {
		return "/" + dataDir.relativize(local).toString().replace('\\', '/');
	}

	/** Bytes stored in an organisation's folder. */
	private long used(String org) throws IOException {
		Path root = orgRoot(org);
		if (!Files.isDirectory(root)) {
			return 0;
		}
		long[] sum = { 0 };
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
				sum[0] += a.isRegularFile() ? a.size() : 0;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path f, IOException e) {
				return FileVisitResult.CONTINUE; // a part removed while counting
			}
		});
		return sum[0];
	}

	/** uploadpath / folderName / furtherDir / fileName, refused if it leaves the organisation's folder. */
	private Path target(Settings.User u, String folderName, String furtherDir, String fileName) throws BadRequest {
		if (fileName.contains("/") || fileName.contains("\\") || fileName.equals("..") || fileName.equals(".")) {
			throw new BadRequest("bad fileName " + fileName);
		}
		Path root = orgRoot(u.org());
		Path p = root.resolve(folderName.replaceFirst("^/+", "")).resolve(furtherDir.replaceFirst("^/+", ""))
				.resolve(fileName).normalize();
		if (!p.startsWith(root) || p.equals(root)) {
			throw new BadRequest("path outside the upload folder: " + folderName + "/" + furtherDir + "/" + fileName);
		}
		return p;
	}

	/** A server path named in a request (importSample), which must lie in the user's folder. */
	private Path ownFile(Settings.User u, String serverPath) throws BadRequest {
		Path p = localPath(serverPath.trim());
		if (!serverPath.trim().startsWith("/") || !p.startsWith(orgRoot(u.org()))) {
			throw new BadRequest("not a path in the upload folder of " + u.org() + ": " + serverPath);
		}
		return p;
	}

	private Reply uploadSegment(Settings.User u, Map<String, String> q, HttpExchange ex) throws Exception {
		String md5 = need(q, "md5Checksum");
		Path dst = target(u, q.getOrDefault("folderName", ""), q.getOrDefault("furtherDir", ""), need(q, "fileName"));
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = ct == null ? null : boundary(ct);
		if (boundary == null) {
			throw new BadRequest("multipart/form-data with a boundary expected");
		}
		Path body = Files.createTempFile(dataDir.resolve("tmp"), "body", ".part");
		Path part = Files.createTempFile(dataDir.resolve("tmp"), "file", ".part");
		try {
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, body, StandardCopyOption.REPLACE_EXISTING);
			}
			String got = extractFilePart(body, boundary, part);
			if (!got.equalsIgnoreCase(md5)) {
				throw new BadRequest("md5 mismatch for " + dst.getFileName() + ": sent " + md5 + ", received " + got);
			}
			long size = Files.size(part);
			if (used(u.org()) + size > settings.storageQuotaBytes) {
				throw new BadRequest("Not enough storage space for " + u.org());
			}
			Files.createDirectories(dst.getParent());
			Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(body);
			Files.deleteIfExists(part);
		}
		noteUploaded(u, dst);
		return ok(serverPath(dst));
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				return p.substring("boundary=".length()).replace("\"", "");
			}
		}
		return null;
	}

	/**
	 * Copies the bytes of the multipart part named "file" of the body to out and answers their md5
	 * (hex). The body holds that one part: --b CRLF headers CRLF CRLF bytes CRLF --b-- CRLF.
	 */
	private static String extractFilePart(Path body, String boundary, Path out) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(body.toFile(), "r")) {
			long len = f.length();
			byte[] head = new byte[(int) Math.min(len, 16384)];
			f.readFully(head);
			String h = new String(head, StandardCharsets.ISO_8859_1);
			if (!h.startsWith("--" + boundary + "\r\n")) {
				throw new BadRequest("multipart body does not start with its boundary");
			}
			int headersEnd = h.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				throw new BadRequest("multipart part headers not closed");
			}
			String headers = h.substring(0, headersEnd);
			if (!headers.contains("name=\"file\"")) {
				throw new BadRequest("multipart part \"file\" expected");
			}
			long start = headersEnd + 4;
			int tailLen = (int) Math.min(len - start, 4096);
			byte[] tail = new byte[tailLen];
			f.seek(len - tailLen);
			f.readFully(tail);
			int close = new String(tail, StandardCharsets.ISO_8859_1).lastIndexOf("\r\n--" + boundary + "--");
			if (close < 0) {
				throw new BadRequest("multipart body not closed");
			}
			long end = len - tailLen + close;
			MessageDigest md = MessageDigest.getInstance("MD5");
			try (FileChannel src = f.getChannel();
					FileChannel dst = FileChannel.open(out, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				src.transferTo(start, end - start, dst);
			}
			try (InputStream in = new DigestInputStream(Files.newInputStream(out), md)) {
				in.transferTo(OutputStream.nullOutputStream());
			}
			return HexFormat.of().formatHex(md.digest());
		}
	}

	private static String md5(Path p) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new DigestInputStream(Files.newInputStream(p), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(md.digest());
	}

	/** A sample metadata file that arrives makes its sample a member of its set. */
	private void noteUploaded(Settings.User u, Path dst) throws IOException {
		String n = dst.getFileName().toString();
		if (!(n.startsWith("s.") && n.endsWith(".metadata.properties"))) {
			return;
		}
		Map<String, String> m = readMetadata(dst);
		String sample = m.getOrDefault("Sample.Name", n.substring(2, n.length() - ".metadata.properties".length()));
		synchronized (this) {
			sampleFolders.put(u.org() + "\n" + sample, serverPath(dst.getParent()));
			String setId = m.getOrDefault("setId", "");
			if (!setId.isEmpty()) {
				setMembers.computeIfAbsent(u.org() + "\n" + setId, k -> new LinkedHashSet<>()).add(sample);
			}
		}
		saveState();
	}

	private Reply assemble(Settings.User u, Map<String, String> q) throws Exception {
		String folder = q.getOrDefault("folderName", "");
		String further = q.getOrDefault("furtherDir", "");
		Path dst = target(u, folder, further, need(q, "newFileName"));
		int n;
		try {
			n = Integer.parseInt(need(q, "segmentsCount"));
		} catch (NumberFormatException e) {
			throw new BadRequest("segmentsCount is not a number");
		}
		String md5 = need(q, "fileMd5Sum");
		String key = serverPath(dst);
		synchronized (this) {
			assemblies.put(key, new Assembly(key, n, "INPROGRESS", ""));
		}
		assembler.submit(() -> {
			Assembly a;
			try {
				a = new Assembly(key, n, "COMPLETE", join(dst, n, md5));
			} catch (Exception e) {
				a = new Assembly(key, n, "ERROR", String.valueOf(e.getMessage()));
			}
			synchronized (this) {
				assemblies.put(key, a);
			}
			saveState();
		});
		saveState();
		return ok(key);
	}

	/** Joins dst.1 .. dst.n into dst, checks the whole file's md5, removes the parts. */
	private String join(Path dst, int n, String md5) throws Exception {
		List<Path> parts = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			parts.add(dst.resolveSibling(dst.getFileName() + "." + i));
		}
		Path tmp = Files.createTempFile(dataDir.resolve("tmp"), "join", ".part");
		try {
			for (Path p : parts) {
				if (!Files.isRegularFile(p)) {
					throw new IOException("missing part " + p.getFileName());
				}
			}
			try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.TRUNCATE_EXISTING)) {
				for (Path p : parts) {
					Files.copy(p, out);
				}
			}
			String got = md5(tmp);
			if (!got.equalsIgnoreCase(md5)) {
				throw new IOException("md5 mismatch for " + dst.getFileName() + ": expected " + md5 + ", assembled " + got);
			}
			Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return "assembled " + n + " parts, md5 " + got;
		} finally {
			Files.deleteIfExists(tmp);
			for (Path p : parts) {
				Files.deleteIfExists(p);
			}
		}
	}

	private Reply assembleStatus(Settings.User u, Map<String, String> q) throws Exception {
		Path dst = target(u, q.getOrDefault("folderName", ""), q.getOrDefault("furtherDir", ""), need(q, "fileName"));
		Assembly a;
		synchronized (this) {
			a = assemblies.get(serverPath(dst));
		}
		if (a == null) {
			return text(404, "Not Found: no assembly of " + serverPath(dst));
		}
		return ok(a.status());
	}

	// ------------------------------------------------------------------ samples

	private static String key(String org, String name) {
		return org + "\n" + name;
	}

	private synchronized boolean defined(String org, String name) {
		return samples.containsKey(key(org, name));
	}

	/**
	 * Answers false when this call reserved a free name for the caller, true when the name is
	 * already defined or reserved (as the clients read it: true = taken).
	 */
	private Reply reserveSample(Settings.User u, String name) {
		boolean taken;
		synchronized (this) {
			String k = key(u.org(), name);
			taken = samples.containsKey(k) || reserved.containsKey(k);
			if (!taken) {
				reserved.put(k, u.name());
			}
		}
		saveState();
		return ok(String.valueOf(taken));
	}

	/** Simple key=value lines (split at the first '='), as the clients write metadata files. */
	private static Map<String, String> readMetadata(Path p) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
			int i = line.indexOf('=');
			if (i > 0 && !line.startsWith("#")) {
				m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return m;
	}

	private Reply importSample(Settings.User u, Map<String, String> q) throws Exception {
		String name = need(q, "sampleName");
		if (defined(u.org(), name)) {
			throw new BadRequest("Sample " + name + " already exists");
		}
		List<String> sPaths = csv(need(q, "sampleMetaDataFilePaths"));
		if (sPaths.isEmpty()) {
			throw new BadRequest("missing parameter sampleMetaDataFilePaths");
		}
		Map<String, String> meta = new LinkedHashMap<>();
		for (String sp : sPaths) {
			Path f = ownFile(u, sp);
			if (!Files.isRegularFile(f)) {
				throw new BadRequest("sample metadata file not found: " + sp);
			}
			meta.putAll(readMetadata(f));
		}
		List<Readset> readsets = new ArrayList<>();
		for (String rp : csv(q.getOrDefault("readSetMetaDataFilePaths", ""))) {
			readsets.add(readset(u, rp));
		}
		Sample s;
		synchronized (this) {
			String k = key(u.org(), name);
			if (samples.containsKey(k)) {
				throw new BadRequest("Sample " + name + " already exists");
			}
			s = new Sample(name, u.org(), u.name(), meta.getOrDefault("setId", ""), meta.getOrDefault("workflowName", ""),
					sPaths.get(0), meta, readsets, pendingStatus.getOrDefault(k, "DEFINED"));
			samples.put(k, s);
			reserved.remove(k);
			sampleFolders.putIfAbsent(k, sPaths.get(0).substring(0, sPaths.get(0).lastIndexOf('/')));
			if (!s.setId().isEmpty()) {
				setMembers.computeIfAbsent(key(u.org(), s.setId()), x -> new LinkedHashSet<>()).add(name);
			}
		}
		saveState();
		return ok("Sample " + name + " defined with " + readsets.size() + " readset(s)");
	}

	/** A readset metadata file; the data file its File.Path names must be stored already (or in S3). */
	private Readset readset(Settings.User u, String rp) throws Exception {
		Path f = ownFile(u, rp);
		if (!Files.isRegularFile(f)) {
			throw new BadRequest("readset metadata file not found: " + rp);
		}
		Map<String, String> m = readMetadata(f);
		String filePath = m.getOrDefault("File.Path", "");
		if (filePath.isEmpty()) {
			throw new BadRequest("File.Path missing in " + rp);
		}
		if (!Files.isRegularFile(ownFile(u, filePath)) && (s3 == null || !s3.has(u.org(), filePath))) {
			throw new BadRequest("readset data file not found: " + filePath);
		}
		return new Readset(rp.trim(), filePath, m.getOrDefault("Format", ""), m);
	}

	private static List<String> csv(String s) {
		List<String> l = new ArrayList<>();
		for (String v : s.split(",")) {
			if (!v.trim().isEmpty()) {
				l.add(v.trim());
			}
		}
		return l;
	}

	/**
	 * Records the status. On BULK_UPLOAD_COMPLETE a defined sample also takes the readsets whose
	 * metadata files have arrived in its folder since it was defined (block-level uploads).
	 */
	private Reply updateSampleStatus(Settings.User u, String name, String status) throws Exception {
		String k = key(u.org(), name);
		Sample s;
		String folder;
		synchronized (this) {
			statusUpdates.add(new StatusUpdate(u.org(), name, status));
			s = samples.get(k);
			folder = sampleFolders.get(k);
			if (s == null) {
				pendingStatus.put(k, status);
			}
		}
		if (s != null) {
			List<Readset> rs = new ArrayList<>(s.readsets());
			if (status.equals("BULK_UPLOAD_COMPLETE") && folder != null && Files.isDirectory(localPath(folder))) {
				Set<String> known = rs.stream().map(Readset::metadataPath).collect(Collectors.toSet());
				try (Stream<Path> files = Files.list(localPath(folder))) {
					for (Path p : files.sorted().toList()) {
						String n = p.getFileName().toString();
						if (n.startsWith("r.") && n.endsWith(".metadata.properties") && !known.contains(serverPath(p))) {
							rs.add(readset(u, serverPath(p)));
						}
					}
				}
			}
			synchronized (this) {
				samples.put(k, new Sample(s.name(), s.org(), s.user(), s.setId(), s.workflow(), s.metadataPath(),
						s.metadata(), rs, status));
			}
		}
		saveState();
		return ok("SUCCESS");
	}

	// ------------------------------------------------------------------ analyses

	/** The samples of a set ("VCF_<id>" also finds the set <id>): those whose metadata named it. */
	private synchronized Set<String> members(String org, String setId) {
		Set<String> m = setMembers.get(key(org, setId));
		if ((m == null || m.isEmpty()) && setId.startsWith("VCF_")) {
			m = setMembers.get(key(org, setId.substring(4)));
		}
		return m == null ? Set.of() : m;
	}

	/** True when the set has samples and every one of them is defined. */
	private synchronized boolean canStart(String org, String setId) {
		Set<String> m = members(org, setId);
		return !m.isEmpty() && m.stream().allMatch(n -> samples.containsKey(key(org, n)));
	}

	private Reply saveBatchAnalysisMeta(String metaRequest) throws Exception {
		Map<String, Object> m;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> parsed = json.readValue(metaRequest, Map.class);
			m = parsed;
		} catch (IOException e) {
			throw new BadRequest("metaRequest is not JSON: " + e.getMessage());
		}
		if (!(m.get("setIds") instanceof List) || !(m.get("noOfAnalysisInBatch") instanceof Number)) {
			throw new BadRequest("metaRequest needs setIds (list) and noOfAnalysisInBatch (number)");
		}
		synchronized (this) {
			batchMeta.add(m);
		}
		saveState();
		return ok("SUCCESS");
	}

	private Reply startAnalysis(Settings.User u, String setId, String containerName) throws Exception {
		Analysis a;
		synchronized (this) {
			if (!canStart(u.org(), setId)) {
				throw new BadRequest("Cannot start analysis: the samples of set " + setId + " are not all defined");
			}
			List<String> names = new ArrayList<>(members(u.org(), setId));
			String workflow = names.stream().map(n -> samples.get(key(u.org(), n)).workflow()).filter(w -> !w.isEmpty())
					.findFirst().orElse("");
			if (workflow.isEmpty()) {
				throw new BadRequest("Cannot start analysis: no workflow given for set " + setId);
			}
			if (!settings.workflows.containsKey(workflow)) {
				throw new BadRequest("Cannot start analysis: unknown workflow " + workflow);
			}
			if (!u.mayUse(workflow)) {
				return text(401, "Unauthorized: user " + u.name() + " may not use workflow " + workflow);
			}
			a = new Analysis(String.format("AN%05d", analyses.size() + 1), setId, containerName, workflow, names, u.name(),
					u.org());
			analyses.add(a);
		}
		saveState();
		return ok(a.id());
	}

	// ------------------------------------------------------------------ sessions

	private Reply session(Settings.User u, String id, String status) {
		synchronized (this) {
			Session s = sessions.get(id);
			List<String> st = new ArrayList<>(s == null ? List.of() : s.statuses());
			st.add(status);
			sessions.put(id, new Session(id, u.name(), st));
		}
		saveState();
		return ok("SUCCESS");
	}

	// ------------------------------------------------------------------ state.json

	/** Writes what the server recorded to <data>/state.json. */
	private void saveState() {
		Map<String, Object> m = new LinkedHashMap<>();
		synchronized (this) {
			m.put("samples", List.copyOf(samples.values()));
			m.put("reservedSampleNames", reserved.keySet().stream().map(k -> k.replace('\n', '/')).toList());
			m.put("sampleStatusUpdates", List.copyOf(statusUpdates));
			m.put("sets", setMembers.entrySet().stream()
					.collect(Collectors.toMap(e -> e.getKey().replace('\n', '/'), Map.Entry::getValue, (a, b) -> a,
							LinkedHashMap::new)));
			m.put("analyses", List.copyOf(analyses));
			m.put("batchAnalysisMeta", List.copyOf(batchMeta));
			m.put("sessions", List.copyOf(sessions.values()));
			m.put("mails", List.copyOf(mails));
			m.put("assemblies", List.copyOf(assemblies.values()));
			m.put("s3Objects", s3 == null ? List.of() : s3.keys());
			try {
				Path tmp = dataDir.resolve("tmp").resolve("state-" + UUID.randomUUID() + ".json");
				pretty.writeValue(tmp.toFile(), m);
				Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				System.err.println("analysis server stand-in: unable to write state.json: " + e);
			}
		}
	}
}
