/*
 * Drives the upload-only launcher through a PluginHost against the analysis server from
 * StandInServerTest, checking that it uploads BAM and VCF files and defines samples but never
 * starts an analysis. Each test first lays out the host's run folder. It then either runs a named
 * option through host.run or passes raw flags through host.start. Finally it checks the server's
 * recorded samples, calls and analyses, and the files written to the results folder.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.host.PluginHost;
import stubs.server.AnalysisServer;

/** The plugin's second program, LauncherForUploadOnly, started by the stand-in host: uploads and defines, starts no analysis. */
class LauncherForUploadOnlyTest extends StandInServerTest {

	PluginHost host;

	@BeforeEach
	void prepareHost() throws Exception {
		// Each test gets a fresh host under the work folder's "run" directory. mainClass and url
		// are set before layOut and run, so the program launched is the upload-only one and it
		// talks to this test's server.
		host = new PluginHost(Programs.INSTALL, new File(work, "run"));
		host.mainClass = PluginHost.UPLOAD_ONLY;
		host.url = server.url();
	}

	@Test
	void quickModes() throws Exception {
		host.layOut();
		PluginHost.Result w = host.run("workflow");
		assertTrue(w.exitCode() == 0 && w.out().contains("Germline single sample"), w.toString());
		// -v IR70 reaches the version the quick modes send
		assertTrue(server.rootedCalls().contains("GET grws_1_2/data/workflowList 70"), server.rootedCalls().toString());
		PluginHost.Result v = host.run("version");
		assertTrue(v.exitCode() == 0 && v.out().contains("IR70"), v.toString());
		// host.start passes raw flags, so protocol, address, port, version, user and the
		// Base64-encoded -w password are all given on the command line.
		String pass = Base64.getEncoder().encodeToString("alice-pass".getBytes());
		PluginHost.Result u = host.start("-p", "http", "-a", "127.0.0.1", "-x", String.valueOf(server.port()), "-v", "IR70",
				"-u", "alice", "-w", pass, "-o", "userDetails");
		assertTrue(u.exitCode() == 0 && u.out().contains("\"orgname\":\"org1\""), u.toString());
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void wholeChipRun(boolean barcoded) throws Exception {
		// Runs once barcoded and once not. Each name in host.samples() must come back as two
		// server samples: name + "_v1" holding a bam readset, and name + "_VCF_v1" holding a vcf
		// readset.
		host.barcoded = barcoded;
		host.layOut();
		PluginHost.Result r = host.run("default");
		assertEquals(0, r.exitCode(), r.toString());

		for (String s : host.samples().values()) {
			AnalysisServer.Sample bam = server.sample(s + "_v1").orElseThrow(() -> new AssertionError(s + " not defined\n" + r));
			assertEquals("bam", bam.readsets().get(0).format());
			AnalysisServer.Sample vcf = server.sample(s + "_VCF_v1").orElseThrow(() -> new AssertionError(s + " VCF not defined"));
			assertEquals("vcf", vcf.readsets().get(0).format());
		}
		// An empty analyses list is the upload-only rule: defining samples must not lead to any
		// analysis.
		assertEquals(List.of(), server.analyses());

		File results = host.resultsDir();
		String summary = Programs.read(new File(results, "summary.html"));
		// The summary pads the label with eight &nbsp; entities before the sample name, so the
		// match has to include that exact run.
		assertTrue(summary.contains("Valid&nbsp;Samples&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;S1_v1"), summary);
		assertTrue(summary.contains("href=status.html") && new File(results, "status.html").isFile(), summary);
		assertTrue(Programs.read(new File(results, "sampleStatus.json")).contains("\"operationStatus\":\"Completed\""));
		assertTrue(Programs.read(new File(results, "samplesUploadedAndDefined.csv")).contains("S1_VCF_v1"));
	}

	@Test
	void blockLevelRun() throws Exception {
		// Two blocks are used, and the levels run in the order pre, block, post; each level must
		// exit 0 before the next one runs.
		host.blocks = 2;
		host.layOut();
		for (String level : new String[] { "pre", "block", "post" }) {
			PluginHost.Result r = host.run(level);
			assertEquals(0, r.exitCode(), level + ": " + r);
		}
		// The count of 1 fails if the second barcode's BAM from block X100_Y0 is stored twice or
		// not at all.
		assertEquals(1, server.findStored("X100_Y0_IonXpress_002_rawlib.bam").size());
		assertTrue(server.sample("S2_v1").isPresent() && server.sample("S2_VCF_v1").isPresent(), server.samples().toString());
		assertEquals(List.of(), server.analyses());
		// The first upload session must pass through exactly Started and then Completed.
		assertEquals(List.of("Started", "Completed"), server.sessions().get(0).statuses());

		File results = host.resultsDir();
		assertTrue(Programs.read(new File(results, "summary.html")).contains("IonReporterUploader&nbsp;finished."));
		String status = Programs.read(new File(results, "status.html"));
		assertTrue(status.contains("block_X100_Y0") && status.contains("post/log.txt"), status);
	}

	@Test
	void anOptionErrorEndsWithExitOneAndIsLogged() throws Exception {
		host.layOut();
		// -z is not an option the launcher accepts. It must exit 1, keep exception text off
		// stderr, and write the parser's message to log.txt in the results folder.
		PluginHost.Result r = host.start("-j", "startplugin.json", "-z", "1", "-o", "default");
		assertEquals(1, r.exitCode(), r.toString());
		assertFalse(r.err().contains("Exception"), r.toString());
		assertTrue(Programs.read(new File(host.resultsDir(), "log.txt")).contains("Unrecognized option: -z"));
	}
}
