/*
 * Checks irucli's --customParametersFile. The _all_samples_ line gives defaults to every sample,
 * and each sample's own line adds its setid and other values. Each sample is uploaded from two CSV
 * lines, so it has two readsets, and both must carry the sample's values. Only the sets whose
 * samples name a Workflow are analysed, and two analyses are saved together as one batch.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/**
 * irucli --customParametersFile: _all_samples_ defaults and per-sample values define the samples, and the sets named
 * by setid with a Workflow are analysed (two sets: the batch is saved first). Each sample has two files, so every file
 * of a sample must carry the sample's values.
 */
class IrucliCustomParametersTest extends StandInServerTest {

	@Test
	void definesTheSamplesAndStartsTheirAnalyses() throws Exception {
		File data = new File(work, "data");
		data.mkdirs();
		// The sample name is the first two letters in upper case, so p1a and p1b both belong to
		// P1.
		for (String f : new String[] { "p1a", "p1b", "p2a", "p2b" }) {
			Bams.write(new File(data, f + ".bam"), f.substring(0, 2).toUpperCase(), 20);
		}
		File csv = IrucliRuns.write(new File(work, "list.csv"),
				"P1,p1a.bam,Male\nP1,p1b.bam,Male\nP2,p2a.bam,Female\nP2,p2b.bam,Female\n");
		// The values end up in different places. Workflow goes to the sample's workflow,
		// Project.Name to every readset, and cancerType to the sample metadata. lab:north, which
		// is neither of these, is kept as the customParameters text.
		File params = IrucliRuns.write(new File(work, "params.txt"),
				"_all_samples_=Workflow:Germline single sample,Project.Name:Trial9,lab:north\n"
						+ "P1=setid:1,cancerType:Lung Cancer\nP2=setid:2\n");
		File logs = new File(work, "logs");

		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "-s", csv.getPath(), "-d", data.getPath(),
				"--customParametersFile", params.getPath());
		IrucliRuns.assertFinished(r, logs, server);

		AnalysisServer.Sample p1 = server.sample("P1").orElseThrow(() -> new AssertionError("P1 not defined\n" + r));
		AnalysisServer.Sample p2 = server.sample("P2").orElseThrow(() -> new AssertionError("P2 not defined\n" + r));
		// The server's set ID begins with the setid from the file and an underscore, for example
		// 1_...
		assertTrue(p1.setId().startsWith("1_") && p2.setId().startsWith("2_"), p1 + "\n" + p2);
		assertEquals("Lung Cancer", p1.metadata().get("cancerType"));
		for (AnalysisServer.Sample s : List.of(p1, p2)) {
			assertEquals("Germline single sample", s.workflow(), s.toString());
			assertEquals("lab:north", s.metadata().get("customParameters"), s.toString());
			assertEquals(2, s.readsets().size(), s.toString());
			for (AnalysisServer.Readset rs : s.readsets()) {
				assertEquals("Trial9", rs.metadata().get("Project.Name"), rs.toString());
			}
		}

		List<AnalysisServer.Analysis> analyses = server.analyses();
		// Analyses are compared as sets, so the order in which they start does not matter. Each
		// set must be analysed exactly once.
		assertEquals(Set.of(p1.setId(), p2.setId()), Set.copyOf(analyses.stream().map(AnalysisServer.Analysis::setId).toList()),
				r.toString());
		assertTrue(analyses.stream().allMatch(a -> a.workflow().equals("Germline single sample")), analyses.toString());
		// With two analyses there is one batch record, which counts them and lists both set IDs.
		Map<String, Object> batch = server.batchAnalysisMeta().get(0);
		assertEquals(2, batch.get("noOfAnalysisInBatch"));
		assertEquals(Set.of(p1.setId(), p2.setId()), Set.copyOf((List<?>) batch.get("setIds")));
	}

	@Test
	void startsOnlyTheSetsWithAWorkflow() throws Exception {
		File data = new File(work, "data");
		data.mkdirs();
		Bams.write(new File(data, "w.bam"), "W1", 20);
		Bams.write(new File(data, "n.bam"), "N1", 20);
		File csv = IrucliRuns.write(new File(work, "list.csv"), "W1,w.bam,Male\nN1,n.bam,Female\n");
		File params = IrucliRuns.write(new File(work, "params.txt"),
				"W1=setid:1,Workflow:Germline single sample\nN1=setid:2\n");
		File logs = new File(work, "logs");

		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "-s", csv.getPath(), "-d", data.getPath(),
				"--customParametersFile", params.getPath());
		IrucliRuns.assertFinished(r, logs, server);

		String withWorkflow = server.sample("W1").orElseThrow(() -> new AssertionError("W1 not defined\n" + r)).setId();
		assertEquals(List.of(withWorkflow), server.analyses().stream().map(AnalysisServer.Analysis::setId).toList(), r.toString());
		assertEquals(List.of(), server.batchAnalysisMeta(), "one analysis is no batch");
	}
}
