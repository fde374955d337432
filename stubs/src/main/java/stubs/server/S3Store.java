// Stand-in for the analysis server, for running and testing the uploader here: the S3 storage of its
// cloud deployment kind. An S3-compatible server (org.gaul s3proxy over an in-memory jclouds blob
// store) runs in-process on 127.0.0.1; the analysis server hands its endpoint, bucket and key out
// as the session token of the direct route, serves presigned part URLs of its own for the presigned
// route, and copies assembled files in for the two-stage route. The session token it hands out is
// not checked: the S3 server knows one access key and secret.
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.MultipartPart;
import org.jclouds.blobstore.domain.MultipartUpload;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.io.Payloads;

/** The S3 storage of the stand-in's cloud deployment: one bucket, object keys "org/server path". */
public final class S3Store {

	/** An object in the bucket: its bytes and its ETag (no quotes), as a HEAD request shows it. */
	public record S3Object(String key, byte[] bytes, String eTag) {
	}

	public static final String BUCKET = "ir-uploads";
	public static final String ACCESS_KEY = "stand-in-access-key";
	public static final String SECRET_KEY = "stand-in-secret-key";
	/** Where the analysis server takes the presigned part PUTs: /s3-presigned/<uploadId>/<part>. */
	public static final String PARTS = "/s3-presigned/";
	/** The multipart threshold and part size handed out with the token (S3's smallest part). */
	static final long PART_SIZE = 5L * 1024 * 1024;

	private final BlobStoreContext context;
	private final BlobStore store;
	private final S3Proxy proxy;
	private final ObjectMapper json = new ObjectMapper();
	private final ExecutorService copier = Executors.newSingleThreadExecutor();
	private final Map<String, MultipartUpload> uploads = new ConcurrentHashMap<>(); // presigned, by upload id
	private final Map<String, String> copies = new ConcurrentHashMap<>(); // two-stage: key -> status

	S3Store() throws IOException {
		try {
			context = ContextBuilder.newBuilder("transient").credentials(ACCESS_KEY, SECRET_KEY)
					.build(BlobStoreContext.class);
			store = context.getBlobStore();
			store.createContainerInLocation(null, BUCKET);
			proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
					.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
			proxy.start();
			while (!proxy.getState().equals("STARTED")) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new IOException("unable to start the S3 server: " + e, e);
		}
	}

	void stop() {
		copier.shutdownNow();
		try {
			proxy.stop();
		} catch (Exception e) {
			// stopping anyway
		}
		context.close();
	}

	/** The S3 server's endpoint: an IPv4 host, so the clients send path-style requests. */
	public String endpoint() {
		return "http://127.0.0.1:" + proxy.getPort();
	}

	/** The key of a server path such as /data/org1/x/1_a.bam: "org1/data/org1/x/1_a.bam". */
	public static String key(String org, String serverPath) {
		return org + "/" + serverPath.replace('\\', '/').replaceAll("/{2,}", "/").replaceFirst("^/", "");
	}

	public boolean has(String org, String serverPath) {
		return store.blobExists(BUCKET, key(org, serverPath));
	}

	/** The object of that key, or null. */
	public S3Object object(String key) throws IOException {
		var blob = store.getBlob(BUCKET, key);
		if (blob == null) {
			return null;
		}
		try (var in = blob.getPayload().openStream()) {
			return new S3Object(key, in.readAllBytes(), unquote(blob.getMetadata().getETag()));
		}
	}

	/** Every key in the bucket. */
	public List<String> keys() {
		return store.list(BUCKET, ListContainerOptions.Builder.recursive()).stream().map(StorageMetadata::getName)
				.sorted().collect(Collectors.toList());
	}

	// ------------------------------------------------------------------ direct route

	/** data/getS3ClientToken: where and how the client puts objects itself. */
	Map<String, Object> token(String org) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("required", "YES");
		m.put("orgName", org);
		m.put("bucketName", BUCKET);
		m.put("accessKeyId", ACCESS_KEY);
		m.put("secretAccessKey", SECRET_KEY);
		m.put("sessionToken", "session-" + UUID.randomUUID());
		m.put("s3EndpointURL", endpoint());
		m.put("multipartThreshold", Long.toString(PART_SIZE));
		m.put("minUploadPartSize", Long.toString(PART_SIZE));
		return m;
	}

	// ------------------------------------------------------------------ presigned route

	/** data/initiateUploadBatch {numOfParts, fileName}: a multipart upload of "org/fileName". */
	Map<String, Object> initiate(String org, String body) throws Exception {
		String path = field(json.readTree(body), "fileName");
		BlobMetadata meta = store.blobBuilder(key(org, path)).payload(new byte[0]).build().getMetadata();
		MultipartUpload mpu = store.initiateMultipartUpload(BUCKET, meta, PutOptions.NONE);
		uploads.put(mpu.id(), mpu);
		return dto(path, mpu.id(), Map.of());
	}

	/** data/generatePresignedURLsBatch: a URL on the analysis server for parts startChunkNo..numOfParts. */
	Map<String, Object> presignedUrls(String serverUrl, String body) throws Exception {
		var req = json.readTree(body);
		var dto = json.readTree(field(req, "presignedURLDto"));
		String id = field(dto, "uploadId");
		if (!uploads.containsKey(id)) {
			throw new AnalysisServer.BadRequest("NoSuchUpload " + id);
		}
		Map<String, String> urls = new LinkedHashMap<>();
		for (int n = req.path("startChunkNo").asInt(1); n <= req.path("numOfParts").asInt(); n++) {
			// These part URLs carry no signature or expiry, unlike S3 presigned URLs, which hold
			// signing query parameters; putPart takes any PUT whose path names a known upload id
			// and a part number.
			urls.put(Integer.toString(n), serverUrl + PARTS + id + "/" + n);
		}
		return dto(field(req, "fileName"), id, urls);
	}

	/** PUT /s3-presigned/<uploadId>/<part>: stores the part's bytes and answers its ETag. */
	void putPart(HttpExchange ex) throws IOException {
		try (ex) {
			String[] p = ex.getRequestURI().getPath().substring(PARTS.length()).split("/");
			MultipartUpload mpu = p.length == 2 ? uploads.get(p[0]) : null;
			if (!ex.getRequestMethod().equals("PUT") || mpu == null) {
				ex.sendResponseHeaders(mpu == null ? 404 : 405, -1);
				return;
			}
			byte[] b = ex.getRequestBody().readAllBytes();
			MultipartPart part = store.uploadMultipartPart(mpu, Integer.parseInt(p[1]), Payloads.newByteArrayPayload(b));
			ex.getResponseHeaders().set("ETag", "\"" + unquote(part.partETag()) + "\"");
			ex.sendResponseHeaders(200, -1);
		} catch (RuntimeException e) {
			ex.sendResponseHeaders(400, -1);
		}
	}

	/**
	 * data/completeMultipartUpload {filepath, uploadId, md5Checksum, tags}: joins the stored parts
	 * in order, after checking the tags against them and the md5 (of the file for one part, else
	 * the md5 of the parts' md5s and "-" and the count).
	 */
	String complete(String body) throws Exception {
		var req = json.readTree(body);
		MultipartUpload mpu = uploads.get(field(req, "uploadId"));
		if (mpu == null) {
			throw new AnalysisServer.BadRequest("NoSuchUpload " + req.path("uploadId").asText());
		}
		List<MultipartPart> parts = new ArrayList<>(store.listMultipartUpload(mpu));
		parts.sort(Comparator.comparingInt(MultipartPart::partNumber));
		List<String> tags = new ArrayList<>();
		json.readTree(field(req, "tags")).forEach(t -> tags.add(unquote(t.asText())));
		List<String> stored = parts.stream().map(x -> unquote(x.partETag())).toList();
		if (parts.isEmpty() || !tags.equals(stored)) {
			throw new AnalysisServer.BadRequest("InvalidPart: tags " + tags + ", stored parts " + stored);
		}
		String md5 = parts.size() == 1 ? stored.get(0) : multipartETag(stored);
		if (!md5.equalsIgnoreCase(field(req, "md5Checksum"))) {
			throw new AnalysisServer.BadRequest("md5 mismatch: sent " + req.path("md5Checksum").asText() + ", joined " + md5);
		}
		store.completeMultipartUpload(mpu, parts);
		uploads.remove(mpu.id());
		return "COMPLETE " + mpu.blobName();
	}

	// ------------------------------------------------------------------ two-stage route

	/** data/initiateS3Upload: copies the stored file in (in the background) as the direct route would. */
	String copyIn(String org, String serverPath, Path local) {
		if (!Files.isRegularFile(local)) {
			return "ERROR: no file " + serverPath;
		}
		String key = key(org, serverPath);
		copies.put(key, "INPROGRESS");
		copier.submit(() -> {
			try {
				put(key, local);
				copies.put(key, "COMPLETE");
			} catch (Exception e) {
				copies.put(key, "ERROR: " + e);
			}
		});
		return "INITIATED";
	}

	/** data/getS3UploadStatus: INPROGRESS, COMPLETE or ERROR... of a copy. */
	String copyStatus(String org, String serverPath) {
		return copies.getOrDefault(key(org, serverPath), "ERROR: no S3 upload of " + serverPath);
	}

	/** A single PUT up to the threshold, else parts of max(PART_SIZE, size/10000+1) bytes. */
	private void put(String key, Path local) throws Exception {
		long size = Files.size(local);
		if (size <= PART_SIZE) {
			store.putBlob(BUCKET, store.blobBuilder(key).payload(local.toFile()).build());
			return;
		}
		long partSize = size / PART_SIZE >= 10000 ? size / 10000 + 1 : PART_SIZE;
		BlobMetadata meta = store.blobBuilder(key).payload(new byte[0]).build().getMetadata();
		MultipartUpload mpu = store.initiateMultipartUpload(BUCKET, meta, PutOptions.NONE);
		List<MultipartPart> parts = new ArrayList<>();
		try (var in = Files.newInputStream(local)) {
			for (int n = 1; n <= (size + partSize - 1) / partSize; n++) {
				parts.add(store.uploadMultipartPart(mpu, n, Payloads.newByteArrayPayload(in.readNBytes((int) partSize))));
			}
		}
		store.completeMultipartUpload(mpu, parts);
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, Object> dto(String path, String uploadId, Map<String, String> urls) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("path", path);
		m.put("uploadId", uploadId);
		m.put("presignedURLsWithPartNum", urls);
		return m;
	}

	private static String field(com.fasterxml.jackson.databind.JsonNode n, String name) throws AnalysisServer.BadRequest {
		String v = n.path(name).asText("");
		if (v.isEmpty()) {
			throw new AnalysisServer.BadRequest("missing field " + name);
		}
		return v;
	}

	private static String unquote(String etag) {
		return etag == null ? "" : etag.replace("\"", "");
	}

	/** S3's ETag of a multipart object: the md5 of the parts' md5s, "-", the count. */
	static String multipartETag(List<String> partMd5s) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (String p : partMd5s) {
			md.update(HexFormat.of().parseHex(p));
		}
		return HexFormat.of().formatHex(md.digest()) + "-" + partMd5s.size();
	}
}
