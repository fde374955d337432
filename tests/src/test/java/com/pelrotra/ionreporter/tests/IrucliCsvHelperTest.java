/*
 * Checks irucli's CSV helper, which writes one name,path,gender line for each dataset found in a
 * Torrent analysis folder. Each test builds a small analysis folder with explog_final.txt and
 * datasets_basecaller.json files and runs the helper through generate. It then compares the CSV
 * lines exactly. No server is used.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** irucli's CSV helper (--generateCSVFile --generateCSVFromTSAnalysisDir): a sample list made from an analysis folder. */
class IrucliCsvHelperTest {

	/**
	 * JUnit gives each test a new temporary folder here, so the CSV and logs from one test never
	 * reach another.
	 */
	@TempDir
	File work;

	/**
	 * Runs irucli with no input typed in, the install folder, the CSV to write, the analysis
	 * folder and a log folder inside work.
	 */
	Programs.Result generate(File csv, File analysisDir) throws Exception {
		return Programs.irucli(work, null, "--cliInstallationDir", Programs.INSTALL.getPath(), "--generateCSVFile", csv.getPath(),
				"--generateCSVFromTSAnalysisDir", analysisDir.getPath(), "-l", new File(work, "logs").getPath());
	}

	@Test
	void pgmFolderGivesALinePerBarcode() throws Exception {
		File dir = new File(work, "pgm");
		IrucliRuns.write(new File(dir, "explog_final.txt"), "Experiment Name: R_1\nSample: tumour\n");
		IrucliRuns.write(new File(dir, "basecaller_results/datasets_basecaller.json"),
				"{\"datasets\":[{\"dataset_name\":\"tumour/IonXpress_001\",\"basecaller_bam\":\"IonXpress_001_rawlib.basecaller.bam\"},"
						+ "{\"dataset_name\":\"tumour/No_barcode_match\",\"basecaller_bam\":\"nomatch_rawlib.basecaller.bam\"}]}");
		File csv = new File(work, "list.csv");

		Programs.Result r = generate(csv, dir);
		assertEquals(0, r.exitCode, r.toString());
		assertEquals(List.of("tumour_IonXpress_001," + dir.getPath()
				+ "/basecaller_results/IonXpress_001_rawlib.basecaller.bam,REPLACE_GENDER_FOR_tumour_IonXpress_001"),
				Files.readAllLines(csv.toPath()));
		// A log file is written even though nothing is uploaded.
		assertTrue(new File(work, "logs/log.txt").isFile());
	}

	@Test
	void blockFoldersGiveALineEach() throws Exception {
		File dir = new File(work, "proton");
		IrucliRuns.write(new File(dir, "explog_final.txt"), "Experiment Name: R_2\n");
		for (String block : new String[] { "block_X0_Y0", "block_X1_Y0" }) {
			IrucliRuns.write(new File(dir, block + "/basecaller_results/datasets_basecaller.json"),
					"{\"datasets\":[{\"dataset_name\":\"R_2\",\"basecaller_bam\":\"rawlib.basecaller.bam\"}]}");
		}
		File csv = new File(work, "list.csv");

		Programs.Result r = generate(csv, dir);
		assertEquals(0, r.exitCode, r.toString());
		assertEquals(List.of("R_2," + dir.getPath() + "/block_X0_Y0/basecaller_results/rawlib.basecaller.bam,REPLACE_GENDER_FOR_R_2",
				"R_2," + dir.getPath() + "/block_X1_Y0/basecaller_results/rawlib.basecaller.bam,REPLACE_GENDER_FOR_R_2"),
				Files.readAllLines(csv.toPath()).stream().sorted().toList());
	}
}
