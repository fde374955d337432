/*
 * Checks that irucli refuses bad input. Each test makes one mistake, and assertRefused checks the
 * message, exit code 1, exitCode=1 in irucli_progress.txt, and that the server has no samples. A
 * fresh BAM for S1 and a log folder are made before every test.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/** Mistakes irucli checks for: each gives its message, exit 1 and exitCode=1 in the progress file, and defines nothing. */
class IrucliMistakesTest extends StandInServerTest {

	File bam;
	File logs;

	@BeforeEach
	void makeInputs() throws Exception {
		bam = Bams.write(new File(work, "a.bam"), "S1", 20);
		logs = new File(work, "logs");
	}

	/**
	 * The last check relies on the server having no samples before the test starts.
	 */
	void assertRefused(Programs.Result r, String message) throws Exception {
		assertEquals(1, r.exitCode, r.toString());
		assertTrue(r.out.contains(message), r.toString());
		assertTrue(Programs.read(new File(logs, "irucli_progress.txt")).contains("exitCode=1"));
		assertEquals(0, server.samples().size(), server.samples().toString());
	}

	@Test
	void missingInstallationDir() throws Exception {
		// Every other option is valid, so the missing --cliInstallationDir alone causes the
		// refusal.
		assertRefused(Programs.irucli(work, null, "--IRVersion", "IR70", "--url", server.url(), "--authToken", "token-alice-0001",
				"--sn", "S1", "--sp", bam.getPath(), "--sg", "Male", "-l", logs.getPath()),
				"iru-cli installation directory missing in options");
	}

	@Test
	void wrongToken() throws Exception {
		// The server knows no user with this token, so login fails before anything is uploaded.
		assertRefused(Programs.irucli(work, null, "--cliInstallationDir", Programs.INSTALL.getPath(), "--IRVersion", "IR70",
				"--url", server.url(), "--authToken", "not-a-token", "--sn", "S1", "--sp", bam.getPath(), "--sg", "Male", "-l",
				logs.getPath()), "Authentication Failed");
	}

	@Test
	void csvLineWithoutThreeFields() throws Exception {
		// The second line has only a name and a path, with no gender. The whole upload is refused,
		// so the valid first line is not defined either.
		File csv = IrucliRuns.write(new File(work, "list.csv"), "S1," + bam.getPath() + ",Male\nS2," + bam.getPath() + "\n");
		assertRefused(IrucliRuns.upload(work, server, "alice", logs, "-s", csv.getPath()),
				"exactly 3 values expected for the line");
	}

	@Test
	void genexusSampleWithoutDiseaseCategory() throws Exception {
		// No --customParametersFile is given, so the Genexus sample has no DiseaseCategory.
		assertRefused(IrucliRuns.upload(work, server, "alice", logs, "-x", "Genexus", "--sn", "S1", "--sp", bam.getPath(),
				"--sg", "Male"), "DiseaseCategory is a mandatory field");
	}
}
