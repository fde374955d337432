/*
 * Checks that irucli makes a Genexus upload, whether the account type comes from the -x option or
 * from account_type in a -c connection file. Each test uses a fresh BAM for sample G1 and a
 * parameters file with its DiseaseCategory. Both tests then use assertDefinedOnGenexus, which
 * checks the sample's metadata and that the log shows calls to the grws root only.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;

/**
 * irucli with a Genexus account: given as -x on the command line, or as account_type in a -c properties file with the
 * other options in -c and -m files. Either way the calls go to the grws root and the sample is defined as a Genexus
 * sample with its DiseaseCategory.
 */
class IrucliAccountTypeTest extends StandInServerTest {

	/**
	 * These fields are rebuilt by makeInputs before every test, so each test starts with its own
	 * files in work.
	 */
	File bam;
	File params;
	File logs;

	@BeforeEach
	void makeInputs() throws Exception {
		bam = Bams.write(new File(work, "g.bam"), "G1", 20);
		// A Genexus sample must have a DiseaseCategory; IrucliMistakesTest shows the refusal when
		// it is missing. This line supplies it for G1.
		params = IrucliRuns.write(new File(work, "params.txt"), "G1=DiseaseCategory:Oncology\n");
		logs = new File(work, "logs");
	}

	@Test
	void accountTypeOption() throws Exception {
		Programs.Result r = IrucliRuns.upload(work, server, "alice", logs, "-x", "Genexus", "--sn", "G1", "--sp", bam.getPath(),
				"--sg", "Male", "--customParametersFile", params.getPath());
		assertDefinedOnGenexus(r);
	}

	@Test
	void optionsFromPropertiesFiles() throws Exception {
		// The connection file holds the server URL, alice's token from the server settings, the
		// version, the install folder, the org and account_type=Genexus. It stands in for -x and
		// the usual command-line options.
		File conn = IrucliRuns.write(new File(work, "conn.properties"), "url=" + server.url() + "\nauthToken="
				+ server.settings().userByName("alice").token() + "\nIRVersion=IR70\ncliInstallationDir="
				+ Programs.INSTALL.getPath() + "\norgName=org1\naccount_type=Genexus\n");
		File meta = IrucliRuns.write(new File(work, "meta.properties"), "sn=G1\nsp=" + bam.getPath() + "\nsg=Male\nchipType=530\n"
				+ "chipId=CHIP42\ninstrumentSerial=SN123\ncustomParametersFile=" + params.getPath() + "\n");

		// The null input means nothing is typed into irucli. All options come from the -c and -m
		// files, with only the log folder given as -l.
		Programs.Result r = Programs.irucli(work, null, "-c", conn.getPath(), "-m", meta.getPath(), "-l", logs.getPath());
		// The chip ID, chip type and instrument serial from the metadata file must reach the first
		// readset as Chip.ID, Chip.Type and Device.ID.
		Map<String, String> readset = assertDefinedOnGenexus(r).readsets().get(0).metadata();
		assertEquals("CHIP42", readset.get("Chip.ID"), readset.toString());
		assertEquals("530", readset.get("Chip.Type"), readset.toString());
		assertEquals("SN123", readset.get("Device.ID"), readset.toString());
	}

	/**
	 * Returns the sample so that a caller can check more of its data. It fails if the run did not
	 * finish, if G1 is missing, or if the AccountType or DiseaseCategory is wrong.
	 */
	AnalysisServer.Sample assertDefinedOnGenexus(Programs.Result r) throws Exception {
		IrucliRuns.assertFinished(r, logs, server);
		AnalysisServer.Sample s = server.sample("G1").orElseThrow(() -> new AssertionError("G1 not defined\n" + r));
		assertEquals("Genexus", s.metadata().get("AccountType"), s.toString());
		assertEquals("Oncology", s.metadata().get("DiseaseCategory"), s.toString());
		String log = Programs.read(new File(logs, "log.txt"));
		// The doubled slash in the path is matched exactly as it appears in the log.
		assertTrue(log.contains("/grws//data/uploadpath"), "calls to the grws root");
		assertFalse(log.contains("grws_1_2"), "no calls to the grws_1_2 root");
		return s;
	}
}
