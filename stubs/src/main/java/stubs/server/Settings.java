// Stand-in for the analysis server, for running and testing the uploader here: its settings
// (users, versions, cancer types, workflows, storage quota, deployment kind), read from a plain
// properties file such as stubs/server.properties.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Settings {

	/**
	 * How the server is deployed. LOCAL: uploads by segments + assemble. CLOUD: readsets go to S3
	 * (checkS3UploadRequirement REQUIRED, S3Store), by the session token, presigned URLs or two
	 * stages as the client's settings choose; see AnalysisServer.s3Required and cloudDeployment.
	 */
	public enum Deployment {
		LOCAL, CLOUD
	}

	public record Workflow(String name, String applicationType) {
	}

	public record User(String name, String password, String token, String firstName, String lastName, String org,
			boolean eulaAccepted, List<String> workflows) {

		/** Whether this user may use the named workflow ("*" in the settings means every one). */
		public boolean mayUse(String workflow) {
			return workflows.contains("*") || workflows.contains(workflow);
		}
	}

	public final Deployment deployment;
	public final long storageQuotaBytes;
	public final List<String> versions;
	public final List<String> cancerTypes;
	public final Map<String, Workflow> workflows;
	public final List<User> users;

	private Settings(Properties p) {
		deployment = Deployment.valueOf(p.getProperty("deployment", "local").trim().toUpperCase());
		storageQuotaBytes = Long.parseLong(p.getProperty("storage.quota.bytes", "53687091200").trim());
		versions = list(p.getProperty("versions", "IR70"));
		cancerTypes = list(p.getProperty("cancer.types", ""));
		workflows = new LinkedHashMap<>();
		for (int i = 1; p.containsKey("workflow." + i + ".name"); i++) {
			String name = p.getProperty("workflow." + i + ".name").trim();
			workflows.put(name, new Workflow(name, p.getProperty("workflow." + i + ".applicationType", "").trim()));
		}
		users = new ArrayList<>();
		for (int i = 1; p.containsKey("user." + i + ".name"); i++) {
			String k = "user." + i + ".";
			users.add(new User(p.getProperty(k + "name").trim(), p.getProperty(k + "password", ""),
					p.getProperty(k + "token", "").trim(), p.getProperty(k + "firstName", "").trim(),
					p.getProperty(k + "lastName", "").trim(), p.getProperty(k + "org", "org1").trim(),
					Boolean.parseBoolean(p.getProperty(k + "eulaAccepted", "true").trim()),
					list(p.getProperty(k + "workflows", "*"))));
		}
		if (versions.isEmpty()) {
			throw new IllegalArgumentException("settings: versions is empty");
		}
	}

	/** Settings from a properties file. */
	public static Settings load(Path file) throws IOException {
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			Properties p = new Properties();
			p.load(r);
			return new Settings(p);
		}
	}

	/** Settings from properties already read. */
	public static Settings of(Properties p) {
		return new Settings(p);
	}

	/** The settings shipped as stubs/server.properties (packed into the jar). */
	public static Settings defaults() throws IOException {
		try (InputStream in = Settings.class.getResourceAsStream("server.properties")) {
			if (in == null) {
				throw new IOException("server.properties is not on the class path");
			}
			Properties p = new Properties();
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			return new Settings(p);
		}
	}

	public User userByToken(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		return users.stream().filter(u -> u.token().equals(token)).findFirst().orElse(null);
	}

	public User userByName(String name) {
		return users.stream().filter(u -> u.name().equals(name)).findFirst().orElse(null);
	}

	private static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		for (String v : Arrays.asList(s.split(","))) {
			if (!v.trim().isEmpty()) {
				l.add(v.trim());
			}
		}
		return l;
	}
}
