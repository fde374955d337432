/*
 * Checks that per-file attributes from a -r text file end up in the metadata of the readset made
 * from that file. A small BAM is written into a data folder, and irucli uploads it as sample R1
 * with the attribute file. The test then reads the first readset of R1 on the server and checks
 * each attribute's value under the key the server stores it by.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/** irucli -r attrs.txt: a file's attributes (filePath=key:value,...) reach its readset's metadata. */
class IrucliReadsetAttributesTest extends StandInServerTest {

	@Test
	void attributesReachTheReadset() throws Exception {
		File data = new File(work, "data");
		data.mkdirs();
		Bams.write(new File(data, "a.bam"), "R1", 20);
		// Each line maps a file name inside the -d folder to comma-separated key:value pairs; the
		// leading # line is a header that holds no file.
		File attrs = IrucliRuns.write(new File(work, "attrs.txt"), "# file=attributes\n"
				+ "a.bam=instrumentType:S5,project:Trial7,BacterialMarkerType:16S,AnalysisApplicationType:Microbiome,sampleID:SID7\n");
		File logs = new File(work, "logs");

		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "-d", data.getPath(), "--sn", "R1", "--sp", "a.bam",
				"--sg", "Male", "-r", attrs.getPath());
		IrucliRuns.assertFinished(r, logs, server);

		AnalysisServer.Sample s = server.sample("R1").orElseThrow(() -> new AssertionError("R1 not defined\n" + r));
		Map<String, String> m = s.readsets().get(0).metadata();
		// instrumentType and sampleID keep their keys, while project is expected under
		// Project.Name and the two camel-case keys are expected split into dotted words;
		// m.toString() shows the whole map on failure.
		assertEquals("S5", m.get("instrumentType"), m.toString());
		assertEquals("Trial7", m.get("Project.Name"), m.toString());
		assertEquals("16S", m.get("Bacterial.Marker.Type"), m.toString());
		assertEquals("Microbiome", m.get("Analysis.Application.Type"), m.toString());
		assertEquals("SID7", m.get("sampleID"), m.toString());
	}
}
