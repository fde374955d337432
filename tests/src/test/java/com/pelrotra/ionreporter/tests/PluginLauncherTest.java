/*
 * Runs the plugin Launcher through PluginHost instances against the analysis server from
 * StandInServerTest, covering quick query modes, whole-chip runs, block-level runs, the Genexus
 * transfer and rejected options. host builds a named host with its own folder and a name-suffixed
 * timestamp. runAll lays out and runs several hosts at once on a thread pool. irSampleNames reads
 * a run's iruDetails.json and maps local labels to server sample names; later asserts and
 * assertRunFolder use that map to find samples on the server and in the result CSVs.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.host.PluginHost;
import stubs.server.AnalysisServer;

/** The plugin's Launcher, started by the stand-in sequencing server on its run folders, against the stand-in analysis server. */
class PluginLauncherTest extends StandInServerTest {

	/**
	 * One mapper is shared by the tests and helpers, both for reading result JSON and for
	 * rewriting the start file.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	PluginHost host(String name) {
		PluginHost h = new PluginHost(Programs.INSTALL, new File(work, name));
		h.url = server.url();
		// Because the timestamp ends with the host name, it shows up in the upload destination
		// path (for example "..._launch/v1"). Hosts run side by side therefore upload to different
		// folders.
		h.timestamp = "2024-01-02_" + name;
		return h;
	}

	@Test
	void quickModesPrintWhatTheServerHolds() throws Exception {
		PluginHost h = host("quick");
		h.layOut();
		PluginHost.Result version = h.run("version");
		assertEquals(0, version.exitCode(), version.toString());
		// The version list is whatever the server reports, and both IR68 and IR70 must be in it.
		assertTrue(version.out().contains("\"Version List\":[\"IR68\",\"IR70\"]"), version.toString());

		PluginHost.Result workflows = h.run("workflow");
		assertTrue(workflows.out().contains("\"Workflow\":\"Germline single sample\""), workflows.toString());
		// -v IR70 reaches the version the quick modes send
		assertTrue(server.rootedCalls().contains("GET grws_1_2/data/workflowList 70"), server.rootedCalls().toString());

		// With user and password set, run("userDetails") logs in, and the printed token must be
		// the one the server issues for that user.
		h.user = "alice";
		h.password = "alice-pass";
		PluginHost.Result user = h.run("userDetails");
		assertEquals(0, user.exitCode(), user.toString());
		assertTrue(user.out().contains("\"token\":\"token-alice-0001\""), user.toString());

		// nothing listens on the port: the connection check names the cause
		int closedPort;
		// Binding port 0 takes a free port, and the try block closes the socket at once. Nothing
		// listens on that port afterwards, so the later connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		PluginHost.Result refused = h.start("-p", "http", "-a", "127.0.0.1", "-x", String.valueOf(closedPort), "-t", h.token, "-v",
				"IR70", "-o", "version");
		assertTrue(refused.err().contains("ERROR :   IR server is not running. Check Port information"), refused.toString());
	}

	@Test
	void wholeChipBarcodedRunUploadsDefinesAndStartsWhenPaid_uploadOnlyStartsNothing() throws Exception {
		// A workflow cost of 0 lets the cost gate pass, so the launch run may start analyses. The
		// upload_only host runs in parallel against the same server and must start none.
		server.setWorkflowCostForTest(0);
		PluginHost run = host("launch");
		PluginHost uploadOnly = host("uploadonly");
		uploadOnly.launch = "upload_only";
		List<PluginHost.Result> results = runAll("default", run, uploadOnly);

		assertEquals(0, results.get(0).exitCode(), results.get(0).toString());
		assertTrue(results.get(0).out().contains("Upload Destination Path is /data/org1/2024-01-02_launch/v1"), results.get(0).out());
		File bam = new File(run.runDir, "IonXpress_001_rawlib.bam");
		// 4 is two barcoded samples times one bam and one vcf each.
		Map<String, String> names = irSampleNames(run, 4);
		AnalysisServer.Sample s1 = server.sample(names.get("S1 bam")).orElseThrow();
		assertEquals("Female", s1.metadata().get("Gender"));
		assertEquals("origin:stand-in", s1.metadata().get("customParameters"));
		// Equal MD5 digests show that the file stored on the server is byte-for-byte the local
		// barcoded BAM.
		assertEquals(IrucliSingleSampleTest.md5(bam.toPath()),
				IrucliSingleSampleTest.md5(server.localPath(s1.readsets().get(0).filePath())));
		assertEquals("vcf", server.sample(names.get("S2 vcf")).orElseThrow().readsets().get(0).format());
		assertEquals(1, server.findStored("report.pdf").stream().filter(p -> p.toString().contains("launch")).count());
		// both sets of the launched run started, in one batch; none of the upload_only run
		assertEquals(List.of("set-S1_2024-01-02_launch", "set-S2_2024-01-02_launch"),
				server.analyses().stream().map(AnalysisServer.Analysis::setId).sorted().toList());
		// Both set ids are in the first batch request, so the two sets were started together
		// rather than one call each.
		assertEquals(2, ((List<?>) server.batchAnalysisMeta().get(0).get("setIds")).size());
		assertRunFolder(run, "default.properties", names);

		assertEquals(0, results.get(1).exitCode(), results.get(1).toString());
		// The upload_only run still uploads and defines its samples, even though it starts
		// nothing.
		assertTrue(server.sample(irSampleNames(uploadOnly, 4).get("S2 bam")).isPresent());
	}

	@Test
	void wholeChipRunOptionsStopAtTheUnpaidWorkflow() throws Exception {
		// The workflow cost is not set to 0 here, so every variant reaches the gate unpaid. All
		// three hosts run in parallel.
		PluginHost nonBarcoded = host("nonbarcoded");
		nonBarcoded.barcoded = false;
		PluginHost bamOnly = host("bamonly");
		bamOnly.upload = "bam_only";
		PluginHost vcfOnly = host("vcfonly");
		vcfOnly.upload = "vcf_only";
		List<PluginHost.Result> results = runAll("default", nonBarcoded, bamOnly, vcfOnly);
		for (PluginHost.Result r : results) {
			assertEquals(0, r.exitCode(), r.toString());
		}
		Map<String, String> nb = irSampleNames(nonBarcoded, 2);
		// A non-barcoded run uploads plain rawlib.bam, without a barcode prefix.
		assertTrue(server.sample(nb.get("S1 bam")).orElseThrow().readsets().get(0).filePath().endsWith("/rawlib.bam"));
		assertTrue(server.sample(nb.get("S1 vcf")).isPresent());
		// irSampleNames returns a TreeMap, so its keys come back sorted and the list comparison is
		// stable. bam_only yields only bam keys; vcf_only yields only vcf keys.
		assertEquals(List.of("S1 bam", "S2 bam"), List.copyOf(irSampleNames(bamOnly, 2).keySet()));
		assertEquals(List.of("S1 vcf", "S2 vcf"), List.copyOf(irSampleNames(vcfOnly, 2).keySet()));
		// 6 is 2 from nonBarcoded (S1 bam and vcf) plus 2 from bamOnly plus 2 from vcfOnly.
		assertEquals(6, server.samples().size());
		// the cost gate answered unpaid: asked, nothing started, and the user is told
		assertTrue(server.calls().contains("POST usr/getworkflowcost"));
		assertEquals(List.of(), server.analyses());
		assertTrue(Programs.read(new File(bamOnly.resultsDir(), "iruDetails.json")).contains("due to a cost"));
	}

	@Test
	void blockLevelRunUploadsPerBlockAndDefinesAtPost() throws Exception {
		PluginHost h = host("blocks");
		h.barcoded = false;
		h.blocks = 1;
		// With one block, pre writes uploadSessionTrack.txt and block stores the block BAM while
		// defining no samples. Only post defines S1 and its VCF sample.
		h.layOut();
		PluginHost.Result pre = h.run("pre");
		assertEquals(0, pre.exitCode(), pre.toString());
		assertTrue(new File(h.resultsDir(), "uploadSessionTrack.txt").isFile());
		PluginHost.Result block = h.run("block");
		assertEquals(0, block.exitCode(), block.toString());
		assertEquals(1, server.findStored("X0_Y0_rawlib.bam").size());
		assertEquals(List.of(), server.samples());
		PluginHost.Result post = h.run("post");
		assertEquals(0, post.exitCode(), post.toString());

		assertTrue(server.sample("S1_v1").isPresent() && server.sample("S1_VCF_v1").isPresent(), server.samples().toString());
		assertEquals(List.of("Started", "Completed"), server.sessions().get(0).statuses());
		// Each level leaves its own consolidated status file, and the block's file is named after
		// its X0_Y0 coordinates.
		for (String level : new String[] { "pre", "X0_Y0", "post" }) {
			String status = Programs.read(new File(h.resultsDir(), "consolidatedStatus/" + level + ".properties"));
			assertTrue(status.contains("status=Completed"), level + ": " + status);
		}
		// The block level writes its log inside the block's own folder, not the run's results
		// folder.
		assertTrue(new File(h.runDir, "block_X0_Y0/plugin_out/IonReporterUploader_out.3/log.txt").isFile());
	}

	@Test
	void genexusTransferTalksToTheGrwsRoot() throws Exception {
		PluginHost h = host("genexus");
		h.barcoded = false;
		h.accountType = "Genexus";
		h.layOut();
		PluginHost.Result r = h.run("genexusTransfer");
		assertEquals(0, r.exitCode(), r.toString());
		assertTrue(server.sample(irSampleNames(h, 2).get("S1 bam")).isPresent());
		List<String> calls = server.rootedCalls();
		// In a rootedCalls entry such as "GET grws_1_2/data/workflowList 70", the second
		// space-separated field is the path. Every path must start with "grws/", so no versioned
		// root is used.
		assertTrue(calls.stream().allMatch(c -> c.split(" ")[1].startsWith("grws/")), calls.toString());
	}

	@Test
	void checkedMistakesGiveTheirMessageAndExitCode() throws Exception {
		PluginHost h = host("mistakes");
		h.layOut();
		// Without -j the launcher exits 1, prints the message on stderr, and also records it in
		// iruDetails.json.
		PluginHost.Result noJson = h.start("-o", "default", "-a", "127.0.0.1", "-x", String.valueOf(server.port()), "-p", "http");
		assertEquals(1, noJson.exitCode(), noJson.toString());
		assertTrue(noJson.err().contains("Option -j (the startplugin.json file) is required."), noJson.toString());
		assertTrue(Programs.read(new File(h.resultsDir(), "iruDetails.json")).contains("Option -j"));

		PluginHost.Result unknown = h.run("frobnicate");
		assertEquals(1, unknown.exitCode(), unknown.toString());
		assertTrue(unknown.err().contains("Unknown run option: frobnicate"), unknown.toString());

		// Removing pluginconfig.server from startplugin.json and writing it back leaves the
		// launcher with no address, so run("default") must fail with exit 1.
		ObjectNode sp = (ObjectNode) JSON.readTree(h.startPluginJson());
		((ObjectNode) sp.get("pluginconfig")).remove("server");
		JSON.writeValue(h.startPluginJson(), sp);
		PluginHost.Result noServer = h.run("default");
		assertEquals(1, noServer.exitCode(), noServer.toString());
		assertTrue(noServer.err().contains("Unable to determine the grws server address"), noServer.toString());
	}

	/** Lays out and runs the hosts' runs side by side (each its own run folder and upload folder). */
	static List<PluginHost.Result> runAll(String option, PluginHost... hosts) throws Exception {
		// One thread per host lets all runs proceed at once. Futures are read in submission order,
		// so results.get(i) belongs to hosts[i]. f.get rethrows any host's failure wrapped in
		// ExecutionException, and shutdown in finally releases the pool either way.
		ExecutorService pool = Executors.newFixedThreadPool(hosts.length);
		try {
			List<Future<PluginHost.Result>> futures = new ArrayList<>();
			for (PluginHost h : hosts) {
				futures.add(pool.submit(() -> {
					h.layOut();
					return h.run(option);
				}));
			}
			List<PluginHost.Result> results = new ArrayList<>();
			for (Future<PluginHost.Result> f : futures) {
				results.add(f.get());
			}
			return results;
		} finally {
			pool.shutdown();
		}
	}

	/** The run's samples from its iruDetails.json, "S1 bam" / "S1 vcf" -> the name on the server, all Completed. */
	static Map<String, String> irSampleNames(PluginHost h, int count) throws Exception {
		// The overall status and every sample must be Completed. Each key is tsSampleName plus "
		// vcf" when the server name contains "_VCF", otherwise " bam"; for example, S1 mapped to
		// S1_VCF_v1 gives "S1 vcf". The size check fails if two entries collapse onto the same
		// key.
		JsonNode details = JSON.readTree(new File(h.resultsDir(), "iruDetails.json"));
		assertEquals("Completed", details.get("overallStatus").asText(), details.toString());
		Map<String, String> names = new TreeMap<>();
		details.get("sampleDetails").forEach(d -> {
			assertEquals("Completed", d.get("status").asText(), details.toString());
			String ir = d.get("irSampleName").asText();
			names.put(d.get("tsSampleName").asText() + (ir.contains("_VCF") ? " vcf" : " bam"), ir);
		});
		assertEquals(count, names.size(), details.toString());
		return names;
	}

	/** progress.json, sampleStatus.json, the consolidated status and the CSV summary of a finished run. */
	static void assertRunFolder(PluginHost h, String statusFile, Map<String, String> names) throws Exception {
		// Progress must read "100". Each server name must start a line after the first in the
		// defined CSV, followed by a comma, and must not appear with a comma in the not-defined
		// CSV.
		JsonNode progress = JSON.readTree(new File(h.resultsDir(), "progress.json"));
		assertEquals("Completed", progress.get("status").asText(), progress.toString());
		assertEquals("100", progress.get("progress").asText());
		assertTrue(Programs.read(new File(h.resultsDir(), "sampleStatus.json")).contains("\"operationStatus\":\"Completed\""));
		assertTrue(Programs.read(new File(h.resultsDir(), "consolidatedStatus/" + statusFile)).contains("status=Completed"));
		String defined = Programs.read(new File(h.resultsDir(), "samplesUploadedAndDefined.csv"));
		String notDefined = Programs.read(new File(h.resultsDir(), "samplesUploadedButNotDefined.csv"));
		for (String name : names.values()) {
			assertTrue(defined.contains("\n" + name + ","), name + " in\n" + defined);
			assertFalse(notDefined.contains(name + ","), notDefined);
		}
	}
}
