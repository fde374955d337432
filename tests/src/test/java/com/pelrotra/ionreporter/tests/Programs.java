/*
 * Starts the installed programs in a child JVM, as a user would, and collects the exit code and
 * output. All entry points lead to the private java method. That method builds the java command
 * from the chosen install's jar folder and clears proxy variables from the environment. It sends
 * output and errors to temporary files in the work folder, waits at most five minutes, then reads
 * and deletes those files. install makes a separate install folder with extra settings for tests
 * that must not change the shared one.
 */
package com.pelrotra.ionreporter.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the installed programs as their users do: a child JVM on install/lib/java/shared, proxies unset. */
public final class Programs {

	/**
	 * Comes from the install.dir system property or else ../install, made absolute against the
	 * test JVM's working directory at class load.
	 */
	public static final File INSTALL = new File(System.getProperty("install.dir", "../install")).getAbsoluteFile();

	public static final class Result {
		public final int exitCode;
		public final String out;
		public final String err;

		Result(int exitCode, String out, String err) {
			this.exitCode = exitCode;
			this.out = out;
			this.err = err;
		}

		@Override
		public String toString() {
			// Tests pass this as the assertion message, so a failure shows both output streams.
			return "exit " + exitCode + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
		}
	}

	private Programs() {
	}

	/** irucli with these arguments, in workDir, stdin fed from the given text (or nothing). */
	public static Result irucli(File workDir, String stdin, String... args) throws Exception {
		return java(workDir, stdin, Map.of(), List.of(), "com.pelrotra.ionreporter.clients.irucli.irucli", args);
	}

	/** irucli from another install folder (see {@link #install}), in workDir. */
	public static Result irucliFrom(File install, File workDir, String... args) throws Exception {
		return java(install, workDir, null, Map.of(), List.of(), "com.pelrotra.ionreporter.clients.irucli.irucli", args);
	}

	/**
	 * An install folder of its own in dir: the install's jars (copies: the JVM follows links to the
	 * real folder, where ClientUtils.getFile would look) and IRU.version, and its settings with
	 * these added (a later key wins).
	 */
	public static File install(File dir, Map<String, String> settings) throws IOException {
		// Files.copy does not overwrite, so dir must not already hold these files; a missing jar
		// folder in INSTALL makes listFiles return null and the loop throw.
		File lib = new File(dir, "lib/java/shared");
		Files.createDirectories(lib.toPath());
		for (File jar : new File(INSTALL, "lib/java/shared").listFiles()) {
			Files.copy(jar.toPath(), new File(lib, jar.getName()).toPath());
		}
		Files.copy(new File(INSTALL, "IRU.version").toPath(), new File(dir, "IRU.version").toPath());
		StringBuilder props = new StringBuilder(read(new File(INSTALL, "IonReporterUploader.properties")));
		// The extra settings are appended after the shipped text, so a key given here follows the
		// shipped one and, as documented above, takes its place.
		settings.forEach((k, v) -> props.append(k).append('=').append(v).append('\n'));
		Files.writeString(new File(dir, "IonReporterUploader.properties").toPath(), props);
		return dir;
	}

	/** A main class from the install's jars, in workDir, with extra environment variables and JVM options. */
	public static Result java(File workDir, String stdin, Map<String, String> env, List<String> jvmOptions, String mainClass,
			String... args) throws Exception {
		return java(INSTALL, workDir, stdin, env, jvmOptions, mainClass, args);
	}

	private static Result java(File install, File workDir, String stdin, Map<String, String> env, List<String> jvmOptions,
			String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		// Uses the same Java that runs the tests.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(jvmOptions);
		command.add("-cp");
		// The trailing "*" is the JVM's classpath wildcard, which takes in every jar of the
		// folder.
		command.add(new File(install, "lib/java/shared").getPath() + File.separator + "*");
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(workDir);
		// Proxy variables are removed so that requests to the local test server are not sent
		// through a proxy.
		for (String proxy : new String[] { "http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY", "all_proxy", "ALL_PROXY" }) {
			pb.environment().remove(proxy);
		}
		// Added after the removals, so a caller can still set a proxy variable on purpose.
		pb.environment().putAll(env);
		// Output goes to files, not pipes, so a child that writes a lot never blocks while this
		// thread waits.
		File out = File.createTempFile("out", ".txt", workDir);
		File err = File.createTempFile("err", ".txt", workDir);
		pb.redirectOutput(out).redirectError(err);
		Process p = pb.start();
		if (stdin != null) {
			p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// Input is always closed, so a child that reads it gets end of input instead of waiting.
		p.getOutputStream().close();
		// After five minutes the child is killed and the call fails with the command in its
		// message.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new IOException("timed out: " + command);
		}
		Result r = new Result(p.exitValue(), read(out), read(err));
		out.delete();
		err.delete();
		return r;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
