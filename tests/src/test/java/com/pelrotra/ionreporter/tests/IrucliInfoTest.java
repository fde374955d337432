/*
 * Checks the --help and --version output of irucli, run from the install folder with no server.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** irucli's help and version, run from the install folder. */
class IrucliInfoTest {

	@TempDir
	File work;

	@Test
	void helpListsTheOptions() throws Exception {
		Programs.Result r = Programs.irucli(work, null, "--help");
		assertEquals(0, r.exitCode, r.toString());
		// The help text is matched exactly as irucli prints it, spelling included.
		assertTrue(r.out.contains("Possibile options are"), r.toString());
		assertTrue(r.out.contains("--cliInstallationDir location of the iru-cli installation dir"), r.toString());
		assertTrue(r.out.contains("-s input csv dataset list file"), r.toString());
	}

	@Test
	void versionComesFromIruVersionFile() throws Exception {
		Programs.Result r = Programs.irucli(work, null, "--version");
		assertEquals(0, r.exitCode, r.toString());
		// The version string must be printed exactly, including the spacing around the colon.
		assertTrue(r.out.contains("IonReporter Uploader Version is : 5.20.0"), r.toString());
	}
}
