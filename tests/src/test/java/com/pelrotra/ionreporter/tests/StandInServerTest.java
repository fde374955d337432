/*
 * Gives each job test a fresh temporary work folder and its own AnalysisServer, started before the
 * test and stopped after it. Subclasses override settings to change how the server is configured.
 */
package com.pelrotra.ionreporter.tests;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.AnalysisServer;
import stubs.server.Settings;

/** What the job tests share: a work folder and the stand-in analysis server, started on a free port for each test. */
abstract class StandInServerTest {

	@TempDir
	File work;

	AnalysisServer server;

	/** The stand-in's settings; the shipped ones unless a test class needs others. */
	Settings settings() throws Exception {
		return Settings.defaults();
	}

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the server take any free port; its files live under work/server, so each
		// test starts empty.
		server = AnalysisServer.start(0, new File(work, "server").toPath(), settings());
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}
}
