/*
 * Builds the common irucli command line for upload tests and checks what a finished upload leaves
 * behind. Callers run upload and then pass its Result, the same logs folder and the same server to
 * assertFinished. write prepares input files beforehand.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AnalysisServer;

/** What the irucli job tests share: the options of an upload run and the marks a finished run leaves. */
final class IrucliRuns {

	private IrucliRuns() {
	}

	/** irucli in work with --cliInstallationDir, --IRVersion IR70, --url, the user's --authToken, -l logs, then more. */
	static Programs.Result upload(File work, AnalysisServer server, String user, File logs, String... more) throws Exception {
		// The token is taken from the server's settings by user name, so the user must exist
		// there; the fixed options come first and the caller's options follow.
		List<String> args = new ArrayList<>(List.of("--cliInstallationDir", Programs.INSTALL.getPath(), "--IRVersion", "IR70",
				"--url", server.url(), "--authToken", server.settings().userByName(user).token(), "-l", logs.getPath()));
		args.addAll(Arrays.asList(more));
		// A null stdin means nothing is written to the child before its input is closed.
		return Programs.irucli(work, null, args.toArray(new String[0]));
	}

	/** Exit 0, log.txt and a 100% progress file in logs, the session completed, the log stored under clientLogs_cli. */
	static void assertFinished(Programs.Result r, File logs, AnalysisServer server) throws IOException {
		assertEquals(0, r.exitCode, r.toString());
		assertTrue(new File(logs, "log.txt").isFile(), r.toString());
		String progress = Programs.read(new File(logs, "irucli_progress.txt"));
		assertTrue(progress.contains("pogressPercentage=100") && progress.contains("exitCode=0"), progress);
		// Only the first session is read, so this assumes the run opened exactly one upload
		// session and it went from Started to Completed.
		assertEquals(List.of("Started", "Completed"), server.sessions().get(0).statuses());
		// The match is on the parent folder's name, so the log may sit at any depth as long as its
		// folder ends with clientLogs_cli.
		assertTrue(server.findStored("log.txt").stream().anyMatch(p -> p.getParent().endsWith("clientLogs_cli")),
				server.findStored("log.txt").toString());
	}

	/**
	 * Creates missing parent folders, overwrites any existing file, and returns f so a call can be
	 * used inline.
	 */
	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
		return f;
	}
}
