/*
 * Runs irucli in its two simplest modes and checks that the server's copy of each uploaded file is
 * identical to the local one. In single-sample mode one BAM becomes the only readset of a named
 * sample with a gender. In folder mode every file of a folder becomes a readset of one sample.
 * Both runs go through IrucliRuns.upload and assertFinished, then the sample's metadata and
 * readsets are compared.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/**
 * irucli, single sample (--sn --sp --sg): one BAM uploaded to the stand-in server and its sample defined; and flat
 * folder (--fn --fp --fg): every file of a folder a readset of one sample.
 */
class IrucliSingleSampleTest extends StandInServerTest {

	@Test
	void uploadsTheBamAndDefinesTheSample() throws Exception {
		File bam = Bams.write(new File(work, "a.bam"), "S1", 20);
		File logs = new File(work, "logs");
		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "--sn", "S1", "--sp", bam.getPath(), "--sg", "Male");
		IrucliRuns.assertFinished(r, logs, server);

		// the sample is defined, with the BAM as its readset
		AnalysisServer.Sample s = server.sample("S1").orElseThrow(() -> new AssertionError("S1 not defined\n" + r));
		assertEquals("Male", s.metadata().get("Gender"));
		assertEquals(1, s.readsets().size(), s.toString());
		AnalysisServer.Readset rs = s.readsets().get(0);
		assertEquals("bam", rs.format());
		// The stored path is expected under a folder named after the sample, with "1_" prefixed to
		// the file's name.
		assertTrue(rs.filePath().endsWith("/S1/1_a.bam"), rs.filePath());

		// the stand-in holds the BAM's bytes where the readset says
		Path stored = server.localPath(rs.filePath());
		// server.localPath maps the readset's path to the file on disk, so comparing digests
		// proves that the bytes arrived unchanged.
		assertEquals(md5(bam.toPath()), md5(stored), stored.toString());
	}

	@Test
	void uploadsEveryFileOfTheFolderToOneSample() throws Exception {
		File folder = new File(work, "flat");
		folder.mkdirs();
		Bams.write(new File(folder, "x.bam"), "F1", 20);
		Bams.write(new File(folder, "y.bam"), "F1", 30);
		File logs = new File(work, "logs");

		// --fp is given as a relative "flat", which resolves because irucli runs with work as its
		// working directory.
		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "--fn", "F1", "--fp", "flat", "--fg", "Female");
		IrucliRuns.assertFinished(r, logs, server);

		AnalysisServer.Sample s = server.sample("F1").orElseThrow(() -> new AssertionError("F1 not defined\n" + r));
		assertEquals("Female", s.metadata().get("Gender"));
		// File names are cut after the last '/' and sorted, so the check does not depend on the
		// order the server lists readsets in.
		assertEquals(List.of("1_x.bam", "1_y.bam"),
				s.readsets().stream().map(rs -> rs.filePath().substring(rs.filePath().lastIndexOf('/') + 1)).sorted().toList());
		for (AnalysisServer.Readset rs : s.readsets()) {
			// Each readset is traced back to its source file by its stored name's suffix, so the
			// two files' contents can't pass for each other.
			String name = rs.filePath().endsWith("1_x.bam") ? "x.bam" : "y.bam";
			assertEquals(md5(new File(folder, name).toPath()), md5(server.localPath(rs.filePath())));
		}
	}

	/**
	 * Reads the whole file into memory and returns its MD5 as lowercase hex; PluginLauncherTest
	 * reuses it.
	 */
	static String md5(Path p) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)));
	}
}
