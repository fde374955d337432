/*
 * Runs irucli against a server set to cloud deployment and checks each of the three routes a
 * readset can take to the S3 store. Each test picks the route through the install's settings,
 * uploads the same BAM, and confirms that the server saw the route's own call. It then checks that
 * the object in the store holds the file's exact bytes. The ETag must match a multipart ETag
 * computed at that route's part size.
 */
package com.pelrotra.ionreporter.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.server.AnalysisServer;
import stubs.server.S3Store;
import stubs.server.Settings;

/**
 * irucli against a cloud stand-in, where readsets must go to S3: one BAM (two 5 MB parts, six
 * 1 MB segments) through each route, the object in the store and the sample defined.
 */
class IrucliS3RoutesTest extends StandInServerTest {

	@Override
	Settings settings() throws Exception {
		// Starts from the server.properties resource that ships with Settings and changes only
		// deployment, so every other key keeps its shipped value.
		Properties p = new Properties();
		try (InputStream in = Settings.class.getResourceAsStream("server.properties")) {
			p.load(in);
		}
		p.setProperty("deployment", "cloud");
		return Settings.of(p);
	}

	@Test
	void sessionTokenForTheSdk() throws Exception {
		// 5 << 20 is 5,242,880 bytes, so the BAM goes up as two parts, the last one shorter.
		upload(Programs.INSTALL, "POST data/getS3ClientToken", 5 << 20);
	}

	@Test
	void presignedUrls() throws Exception {
		File install = Programs.install(new File(work, "install"),
				Map.of("presignedUrlLegacyVersionsList", "40,42,44,46,48,50,52,54,56,58,510,512,514,516,518,520,60,62,64,66,68"));
		upload(install, "POST data/completeMultipartUpload", 1 << 20); // the parts are the 1 MB segments
		// the client's log, uploaded after, goes to the server and not to the parts' URLs
		assertEquals(1, server.findStored("log.txt").size());
	}

	@Test
	void twoStage() throws Exception {
		File install = Programs.install(new File(work, "install"), Map.of("slower.two.stage.S3.upload", "true"));
		// The setting goes into a private install copy, so INSTALL and the other tests are left
		// unchanged.
		upload(install, "POST data/initiateS3Upload", 5 << 20);
	}

	/**
	 * The route is proved twice: by the call the server logged and by the ETag, whose part count
	 * shows the part size that was actually used.
	 */
	void upload(File install, String routeCall, int partSize) throws Exception {
		File bam = Bams.write(new File(work, "a.bam"), "S1", 50000);
		// irucliFrom runs another install's jars, so the token is given literally instead of being
		// looked up the way IrucliRuns does.
		Programs.Result r = Programs.irucliFrom(install, work, "--cliInstallationDir", install.getPath(), "--IRVersion",
				"IR70", "--url", server.url(), "--authToken", "token-alice-0001", "--sn", "S1", "--sp", bam.getPath(),
				"--sg", "Male", "-l", new File(work, "logs").getPath());
		assertEquals(0, r.exitCode, r.toString());
		assertTrue(server.calls().contains(routeCall), server.calls().toString());

		AnalysisServer.Sample s = server.sample("S1").orElseThrow(() -> new AssertionError("S1 not defined\n" + r));
		AnalysisServer.Readset rs = s.readsets().get(0);
		assertTrue(rs.filePath().endsWith("/S1/1_a.bam"), rs.filePath());
		// The store key is built from the organisation and the readset's path, so the path the
		// server records must be the one the object was written under.
		S3Store.S3Object o = server.s3().object(S3Store.key("org1", rs.filePath()));
		assertNotNull(o, server.s3().keys().toString());
		byte[] b = Files.readAllBytes(bam.toPath());
		assertArrayEquals(b, o.bytes());
		assertEquals(multipartETag(b, partSize), o.eTag());
	}

	/** S3's ETag of an object uploaded in parts: the md5 of the parts' md5s, "-", the count. */
	static String multipartETag(byte[] b, int partSize) throws Exception {
		MessageDigest all = MessageDigest.getInstance("MD5");
		int n = 0;
		for (int i = 0; i < b.length; i += partSize, n++) {
			// Math.min shortens the last slice to what remains, so slices never read past the end.
			all.update(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(b, i, Math.min(b.length, i + partSize))));
		}
		return HexFormat.of().formatHex(all.digest()) + "-" + n;
	}
}
