/*
 * Checks login with --userName instead of a token. The password is fed to irucli's prompt through
 * standard input, and the test checks that it never appears in the output or the log.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/** irucli --userName: the password typed at the prompt logs the user in (the other tests log in with --authToken). */
class IrucliLoginTest extends StandInServerTest {

	@Test
	void passwordTypedAtThePrompt() throws Exception {
		File bam = Bams.write(new File(work, "a.bam"), "L1", 20);
		File logs = new File(work, "logs");

		// The second argument is the text typed into irucli: carol's password and a newline. No
		// --authToken is given.
		Programs.Result r = Programs.irucli(work, "carol-pass\n", "--cliInstallationDir", Programs.INSTALL.getPath(),
				"--IRVersion", "IR70", "--url", server.url(), "--userName", "carol", "--sn", "L1", "--sp", bam.getPath(), "--sg",
				"Female", "-l", logs.getPath());
		IrucliRuns.assertFinished(r, logs, server);
		assertTrue(r.out.contains("Enter the password for the user carol : "), r.toString());
		// The password must appear in neither the console output nor log.txt.
		assertFalse(r.out.contains("carol-pass") || Programs.read(new File(logs, "log.txt")).contains("carol-pass"),
				"the password is not shown");

		AnalysisServer.Sample s = server.sample("L1").orElseThrow(() -> new AssertionError("L1 not defined\n" + r));
		assertEquals("carol", s.user());
		// In the server settings, org1 is the default org for a user, so org2 shows that the
		// sample took the org stored with carol's entry.
		assertEquals("org2", s.org());
	}
}
