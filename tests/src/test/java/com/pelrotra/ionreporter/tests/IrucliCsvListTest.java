/*
 * Checks a CSV list upload with -s and -d. File paths in the list are relative to the -d folder.
 * Comment lines and blank lines are skipped, and spaces in names become underscores. A sample
 * already on the server is left unchanged, and the new one is defined with a _v1 suffix.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/** irucli -s list.csv -d root: the listed samples uploaded and defined; a name the server has already gets _vN. */
class IrucliCsvListTest extends StandInServerTest {

	@Test
	void definesTheListedSamples() throws Exception {
		// Defining A before the upload is what makes irucli use A_v1 for the listed A.
		server.defineSampleForTest("org1", "A");
		File data = new File(work, "data");
		data.mkdirs();
		Bams.write(new File(data, "a.bam"), "A", 20);
		Bams.write(new File(data, "b.bam"), "B", 25);
		new File(data, "sub").mkdirs();
		Bams.write(new File(data, "sub/c.bam"), "C", 30);
		// The list has a comment line and a blank line, which must be skipped. C sample must
		// become C_sample, and sub/c.bam is found under data.
		File csv = IrucliRuns.write(new File(work, "list.csv"),
				"# name,file,gender\n\nA,a.bam,Female\nB,b.bam,Male\nC sample,sub/c.bam,Unknown\n");
		File logs = new File(work, "logs");

		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "-s", csv.getPath(), "-d", data.getPath());
		IrucliRuns.assertFinished(r, logs, server);

		// Each row gives the expected sample name, its gender, and its file relative to data.
		String[][] expected = { { "A_v1", "Female", "a.bam" }, { "B", "Male", "b.bam" }, { "C_sample", "Unknown", "sub/c.bam" } };
		for (String[] e : expected) {
			AnalysisServer.Sample s = server.sample(e[0]).orElseThrow(() -> new AssertionError(e[0] + " not defined\n" + r));
			assertEquals(e[1], s.metadata().get("Gender"), s.toString());
			assertEquals(1, s.readsets().size(), s.toString());
			assertTrue(s.readsets().get(0).filePath().endsWith("/" + e[0] + "/1_" + new File(e[2]).getName()), s.toString());
			// Equal MD5 sums show the server stored the same bytes as the local file.
			assertEquals(IrucliSingleSampleTest.md5(new File(data, e[2]).toPath()),
					IrucliSingleSampleTest.md5(server.localPath(s.readsets().get(0).filePath())));
		}
		assertEquals(0, server.sample("A").orElseThrow().readsets().size(), "the existing A is left as it was");
	}
}
