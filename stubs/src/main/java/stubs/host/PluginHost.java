// Stand-in for the sequencing server that hosts the plugin, for running and testing the plugin here.
// It does the host's part and no more: it lays out a run's report folder (startplugin.json, barcodes,
// BAM files written with picard, variant caller, coverage and QC outputs) and starts the plugin's
// program as the host starts a plugin: a child JVM in the results folder, RUNINFO__PLUGIN_DIR = the
// install folder, -Dlog.home = the results folder, -j startplugin.json -l ... -o <run option> and the
// connection options of its plugin configuration; stdout and stderr go to drmaa_stdout.txt and
// drmaa_stderr.txt there.
package stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/**
 * The stand-in host. Set the public fields, {@link #layOut()}, then {@link #run(String)} a run option:
 *
 * <pre>
 * PluginHost h = new PluginHost(installDir, runDir);
 * h.url = server.url(); h.token = "token-alice-0001"; h.layOut();
 * PluginHost.Result r = h.run("default");   // "block" runs once per block
 * </pre>
 */
public final class PluginHost {

	public static final String LAUNCHER = "com.pelrotra.ionreporter.clients.irutorrentplugin.Launcher";
	public static final String UPLOAD_ONLY = "com.pelrotra.ionreporter.clients.irutorrentplugin.LauncherForUploadOnly";

	/** What a run of the plugin's program gave: its exit code, and what it wrote to stdout and stderr. */
	public record Result(int exitCode, String out, String err) {
		@Override
		public String toString() {
			return "exit " + exitCode + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
		}
	}

	public final File install;
	public final File runDir;
	/** The plugin's program, the analysis server's URL, the user's token and the run's settings. */
	public String mainClass = LAUNCHER;
	public String url = "http://127.0.0.1:8080";
	public String token = "token-alice-0001";
	public String version = "IR70";
	public String accountType = "";
	public String upload = "both";
	public String launch = "upload_and_launch";
	public boolean barcoded = true;
	/** The plugin's execution time stamp (timestamp.txt): it names the run's upload folder on the server. */
	public String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
	/** 0: a whole-chip run; above 0: a block-level run of that many blocks. */
	public int blocks = 0;
	/** A user name and password, passed (-u, -w in base64) when set, as the plugin's configuration page logs in. */
	public String user;
	public String password;

	private final ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	public PluginHost(File install, File runDir) {
		this.install = install.getAbsoluteFile();
		this.runDir = runDir.getAbsoluteFile();
	}

	/**
	 * The plugin's results folder, runinfo.plugin.results_dir: the working folder and runinfo.results_dir of
	 * a whole-chip run and of the pre level; the post level works in its folder post/, a block in
	 * block_&lt;id&gt;/plugin_out/IonReporterUploader_out.3 of the report folder.
	 */
	public File resultsDir() {
		return new File(runDir, "plugin_out/IonReporterUploader_out.3");
	}

	public File startPluginJson() {
		return new File(resultsDir(), "startplugin.json");
	}

	/** Samples of the run: barcode -> sample name. */
	public Map<String, String> samples() {
		Map<String, String> m = new LinkedHashMap<>();
		if (barcoded) {
			m.put("IonXpress_001", "S1");
			m.put("IonXpress_002", "S2");
		} else {
			m.put("", "S1");
		}
		return m;
	}

	/** Lays out the report folder of a finished run, as the host leaves it when it starts the plugin. */
	public void layOut() throws IOException {
		File results = resultsDir();
		results.mkdirs();
		write(new File(runDir, "version.txt"), "Torrent_Suite=5.20.0\nhost=stand-in\n");
		write(new File(runDir, "report.pdf"), "%PDF-1.4\n% run report of the stand-in host\n%%EOF\n");
		write(new File(runDir, "explog_final.txt"), "Chip Type: 540\nSerial Number: SN0001\n");
		write(new File(runDir, "analysis.bfmask.stats"), "[global]\nTotal Wells = 1000\n");
		write(new File(runDir, "targets.bed"), "chr1\t100\t200\tamplicon1\n");
		write(new File(runDir, "basecaller_results/TFStats.json"), "{\"TF_1\":{\"Num\":10}}\n");
		write(new File(runDir, "basecaller_results/ionstats_tf.json"), "{\"full\":{\"num_reads\":10}}\n");
		write(new File(results, "timestamp.txt"), timestamp + "\n");
		write(new File(results, "submissionCount.txt"), "1\n");
		write(new File(results, "serial.txt"), "SN0001\n");
		List<Object> barcodes = new ArrayList<>();
		for (String bc : samples().keySet()) {
			if (!bc.isEmpty()) {
				barcodes.add(Map.of("id_str", bc, "sequence", "CTAAGGTAAC", "index", barcodes.size() + 1));
			}
		}
		json.writeValue(new File(results, "barcodes.json"), barcodes);
		writeAnalysis(runDir, 50);
		for (int b = 0; b < blocks; b++) {
			File block = new File(runDir, "block_" + blockId(b));
			write(new File(block, "version.txt"), "Torrent_Suite=5.20.0\n");
			writeAnalysis(block, 10 + b);
		}
		// variant caller and coverage outputs, one folder per barcode in a barcoded run
		File vc = new File(runDir, "plugin_out/variantCaller_out.1");
		File cov = new File(runDir, "plugin_out/coverageAnalysis_out.2");
		write(new File(cov, "results.json"), "{\"barcodes\":{}}\n");
		for (Map.Entry<String, String> s : samples().entrySet()) {
			write(new File(new File(vc, s.getKey()), "TSVC_variants.vcf"), "##fileformat=VCFv4.1\n"
					+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + s.getValue() + "\nchr1\t150\t.\tA\tG\t50\tPASS\tDP=20\tGT\t0/1\n");
			write(new File(new File(vc, s.getKey()), "local_parameters.json"), "{\"torrent_variant_caller\":{}}\n");
			if (!s.getKey().isEmpty()) {
				write(new File(new File(cov, s.getKey()), s.getKey() + ".coverage.pdf"), "%PDF-1.4\n%%EOF\n");
			}
		}
		json.writeValue(startPluginJson(), startPlugin(vc, cov));
	}

	private static String blockId(int b) {
		return "X" + (b * 100) + "_Y0";
	}

	/** basecaller_results/datasets_basecaller.json with an unmapped BAM per sample, and the mapped BAMs. */
	private void writeAnalysis(File dir, int reads) throws IOException {
		File bc = new File(dir, "basecaller_results");
		bc.mkdirs();
		List<Object> datasets = new ArrayList<>();
		Map<String, Object> groups = new LinkedHashMap<>();
		for (Map.Entry<String, String> s : samples().entrySet()) {
			String prefix = s.getKey().isEmpty() ? "" : s.getKey() + "_";
			String rg = "R1" + (s.getKey().isEmpty() ? "" : "." + s.getKey());
			bam(new File(bc, prefix + "rawlib.basecaller.bam"), rg, s.getValue(), reads);
			bam(new File(dir, prefix + "rawlib.bam"), rg, s.getValue(), reads);
			datasets.add(Map.of("dataset_name", s.getKey().isEmpty() ? "R1" : "R1/" + s.getKey(), "basecaller_bam",
					prefix + "rawlib.basecaller.bam", "read_groups", List.of(rg)));
			groups.put(rg, Map.of("filtered", false, "sample", s.getValue(), "barcode_name", s.getKey()));
		}
		json.writeValue(new File(bc, "datasets_basecaller.json"), Map.of("datasets", datasets, "read_groups", groups));
	}

	/** A small BAM of unmapped 100-base reads in one read group of the sample. */
	private static void bam(File f, String readGroup, String sample, int reads) {
		SAMFileHeader header = new SAMFileHeader();
		SAMReadGroupRecord rg = new SAMReadGroupRecord(readGroup);
		rg.setSample(sample);
		header.addReadGroup(rg);
		Random random = new Random(sample.hashCode() + reads);
		SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(header, true, f);
		for (int i = 0; i < reads; i++) {
			char[] bases = new char[100];
			for (int j = 0; j < bases.length; j++) {
				bases[j] = "ACGT".charAt(random.nextInt(4));
			}
			SAMRecord r = new SAMRecord(header);
			r.setReadName(sample + ":" + i);
			r.setReadUnmappedFlag(true);
			r.setReadString(new String(bases));
			r.setBaseQualityString("I".repeat(bases.length));
			r.setAttribute("RG", readGroup);
			w.addAlignment(r);
		}
		w.close();
	}

	private Map<String, Object> startPlugin(File vc, File cov) {
		URI u = URI.create(url);
		String results = resultsDir().getPath();
		Map<String, Object> pluginconfig = new LinkedHashMap<>();
		pluginconfig.put("server", u.getHost());
		pluginconfig.put("port", String.valueOf(u.getPort()));
		pluginconfig.put("protocol", u.getScheme());
		pluginconfig.put("token", token);
		pluginconfig.put("version", version);
		pluginconfig.put("account_type", accountType);
		pluginconfig.put("upload", upload);
		pluginconfig.put("launchoption", launch);
		pluginconfig.put("iru_qc_option", "no_check");
		pluginconfig.put("userid", "ts-user");
		List<Object> userInputs = new ArrayList<>();
		List<Object> barcodeTable = new ArrayList<>();
		Map<String, Object> barcodedSamples = new LinkedHashMap<>();
		Map<String, Object> sampleinfo = new LinkedHashMap<>();
		for (Map.Entry<String, String> s : samples().entrySet()) {
			Map<String, Object> in = new LinkedHashMap<>();
			in.put("sample", s.getValue());
			in.put("barcodeId", s.getKey());
			in.put("setid", "set-" + s.getValue());
			in.put("Workflow", "Germline single sample");
			in.put("ApplicationType", "Germline");
			in.put("NucleotideType", "DNA");
			in.put("Gender", "Female");
			in.put("Relation", "Self");
			in.put("RelationRole", "Self");
			in.put("reference", "hg19");
			in.put("tag_isFactoryProvidedWorkflow", "true");
			userInputs.add(in);
			sampleinfo.put(s.getValue(), Map.of("attributes", Map.of("origin", "stand-in")));
			if (barcoded) {
				barcodeTable.add(Map.of("barcode_name", s.getKey(), "sample", s.getValue(), "selected", true));
				barcodedSamples.put(s.getValue(), Map.of("barcodes", List.of(s.getKey()), "barcodeSampleInfo",
						Map.of(s.getKey(), Map.of("nucleotideType", "DNA", "reference", "hg19", "description", "", "externalId", "")),
						"sampleResultsDir", new File(runDir, "basecaller_results").getPath()));
			}
		}
		if (barcoded) {
			pluginconfig.put("barcodeTable", barcodeTable);
		}
		String barcodeKit = barcoded ? "IonXpress" : "";

		Map<String, Object> plugin = new LinkedHashMap<>();
		plugin.put("name", "IonReporterUploader");
		plugin.put("version", "5.20.0");
		plugin.put("results_dir", results);
		plugin.put("path", install.getPath());
		plugin.put("userInput", Map.of("userInputInfo", userInputs));
		Map<String, Object> runinfo = new LinkedHashMap<>();
		runinfo.put("analysis_dir", runDir.getPath());
		runinfo.put("basecaller_dir", new File(runDir, "basecaller_results").getPath());
		runinfo.put("results_dir", results);
		runinfo.put("plugin_dir", install.getPath());
		runinfo.put("library", "hg19");
		runinfo.put("barcodeId", barcodeKit);
		runinfo.put("pluginresult", "3");
		runinfo.put("systemType", blocks > 0 ? "Proton" : "PGM");
		runinfo.put("net_location", "http://127.0.0.1");
		runinfo.put("chipType", "540");
		runinfo.put("username", "ts-user");
		runinfo.put("plugin", plugin);

		Map<String, Object> plan = new LinkedHashMap<>();
		plan.put("barcodeId", barcodeKit);
		plan.put("bedfile", new File(runDir, "targets.bed").getPath());
		plan.put("barcodedSamples", barcodedSamples);
		plan.put("planName", "stand-in plan");
		plan.put("librarykitname", "Library Kit");
		plan.put("sequencekitname", "Sequencing Kit");
		plan.put("username", "ts-user");

		Map<String, Object> expmeta = new LinkedHashMap<>();
		expmeta.put("chipBarcode", "CHIP0001");
		expmeta.put("instrument", "SN0001");
		expmeta.put("run_name", "R1");
		expmeta.put("run_date", "2024-01-02");
		expmeta.put("results_name", "R1_results");
		expmeta.put("runid", "R1");

		List<String> blockDirs = new ArrayList<>();
		for (int b = 0; b < blocks; b++) {
			blockDirs.add(new File(runDir, "block_" + blockId(b)).getPath());
		}
		Map<String, Object> runplugin = new LinkedHashMap<>();
		runplugin.put("run_type", blocks > 0 ? "composite" : "wholechip");
		runplugin.put("runlevel", blocks > 0 ? "pre" : "default");
		runplugin.put("numBlocks", String.valueOf(Math.max(blocks, 1)));
		runplugin.put("blockId", "");
		runplugin.put("block_dirs", blockDirs);
		runplugin.put("runMode", "single");

		Map<String, Object> sp = new LinkedHashMap<>();
		sp.put("runinfo", runinfo);
		sp.put("pluginconfig", pluginconfig);
		sp.put("plan", plan);
		sp.put("expmeta", expmeta);
		sp.put("datamanagement", Map.of("Basecalling Input", true, "Intermediate Files", true, "Output Files", true,
				"Signal Processing Input", true));
		sp.put("runplugin", runplugin);
		sp.put("depends", Map.of("variantCaller", Map.of("pluginresult_path", vc.getPath()), "coverageAnalysis",
				Map.of("pluginresult_path", cov.getPath())));
		sp.put("sampleinfo", sampleinfo);
		return sp;
	}

	/**
	 * Runs the plugin with a run option, as the host does: in a block-level run "block" runs once per
	 * block (the first failing run, or the last run, is returned). Each run gets its startplugin.json
	 * and barcodes.json in its results folder, with the runplugin section of its level and, for a block,
	 * runinfo pointing at the block's folder.
	 */
	@SuppressWarnings("unchecked")
	public Result run(String runOption) throws Exception {
		Map<String, Object> sp = json.readValue(startPluginJson(), Map.class);
		Map<String, Object> runinfo = (Map<String, Object>) sp.get("runinfo");
		Map<String, Object> runplugin = (Map<String, Object>) sp.get("runplugin");
		Result last = null;
		boolean perBlock = blocks > 0 && runOption.equals("block");
		for (int b = 0; b < (perBlock ? blocks : 1); b++) {
			File analysis = perBlock ? new File(runDir, "block_" + blockId(b)) : runDir;
			File results = perBlock ? new File(analysis, "plugin_out/IonReporterUploader_out.3")
					: blocks > 0 && runOption.equals("post") ? new File(resultsDir(), "post") : resultsDir();
			results.mkdirs();
			runinfo.put("analysis_dir", analysis.getPath());
			runinfo.put("basecaller_dir", new File(analysis, "basecaller_results").getPath());
			runinfo.put("results_dir", results.getPath());
			runplugin.put("runlevel", blocks > 0 ? runOption : "default");
			runplugin.put("blockId", perBlock ? blockId(b) : "");
			if (!results.equals(resultsDir())) {
				json.writeValue(new File(results, "startplugin.json"), sp);
				Files.copy(new File(resultsDir(), "barcodes.json").toPath(), new File(results, "barcodes.json").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} else if (blocks > 0) {
				json.writeValue(startPluginJson(), sp);
			}
			List<String> args = new ArrayList<>(List.of("-j", "startplugin.json", "-l",
					new File(results, "IonReporterUploader.log").getPath(), "-o", runOption));
			Map<String, Object> pc = (Map<String, Object>) sp.get("pluginconfig");
			String[][] options = { { "-a", "server" }, { "-x", "port" }, { "-p", "protocol" }, { "-t", "token" }, { "-v", "version" } };
			for (String[] o : pc == null ? new String[0][] : options) {
				if (pc.get(o[1]) != null && !pc.get(o[1]).toString().isEmpty()) {
					args.addAll(List.of(o[0], pc.get(o[1]).toString()));
				}
			}
			if (user != null) {
				args.addAll(List.of("-u", user, "-w", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8))));
			}
			Result r = start(results, args.toArray(new String[0]));
			if (last == null || last.exitCode() == 0) {
				last = r;
			}
		}
		return last;
	}

	/** Starts the plugin's program with these arguments in the results folder, as the host starts a plugin. */
	public Result start(String... args) throws Exception {
		return start(resultsDir(), args);
	}

	private Result start(File results, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dlog.home=" + results.getPath(), "-cp", new File(install, "lib/java/shared").getPath() + File.separator + "*",
				mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(results);
		for (String proxy : new String[] { "http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY", "all_proxy", "ALL_PROXY" }) {
			pb.environment().remove(proxy);
		}
		pb.environment().put("RUNINFO__PLUGIN_DIR", install.getPath());
		File out = new File(results, "drmaa_stdout.txt");
		File err = new File(results, "drmaa_stderr.txt");
		long outFrom = out.length();
		long errFrom = err.length();
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(out)).redirectError(ProcessBuilder.Redirect.appendTo(err));
		Process p = pb.start();
		p.getOutputStream().close();
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new IOException("timed out: " + command);
		}
		return new Result(p.exitValue(), tail(out, outFrom), tail(err, errFrom));
	}

	private static String tail(File f, long from) throws IOException {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) (r.length() - from)];
			r.seek(from);
			r.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * Lays out a run folder and runs the plugin on it, e.g.
	 * {@code --url http://127.0.0.1:8080 --token token-alice-0001 --run /tmp/run1 --option default}.
	 * Options (two dashes each): install (install), run (run folder), main (Launcher or
	 * LauncherForUploadOnly), url, token, version (IR70), account-type, upload (bam_only, vcf_only, both),
	 * launch (upload_and_launch, upload_only), barcoded (true/false), blocks (0 = whole chip), user and
	 * password (for -o userDetails), timestamp, option
	 * (run options, comma separated, e.g. pre,block,post). The exit code is the last run's.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> o = new LinkedHashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		PluginHost h = new PluginHost(new File(o.getOrDefault("install", "install")), new File(o.getOrDefault("run", "run")));
		h.mainClass = o.getOrDefault("main", "Launcher").contains(".") ? o.get("main")
				: "com.pelrotra.ionreporter.clients.irutorrentplugin." + o.getOrDefault("main", "Launcher");
		h.url = o.getOrDefault("url", h.url);
		h.token = o.getOrDefault("token", h.token);
		h.version = o.getOrDefault("version", h.version);
		h.accountType = o.getOrDefault("account-type", h.accountType);
		h.upload = o.getOrDefault("upload", h.upload);
		h.launch = o.getOrDefault("launch", h.launch);
		h.barcoded = Boolean.parseBoolean(o.getOrDefault("barcoded", "true"));
		h.blocks = Integer.parseInt(o.getOrDefault("blocks", "0"));
		h.timestamp = o.getOrDefault("timestamp", h.timestamp);
		h.user = o.get("user");
		h.password = o.get("password");
		h.layOut();
		int exit = 0;
		for (String option : o.getOrDefault("option", "default").split(",")) {
			Result r = h.run(option);
			System.out.println("--- " + option + ": " + r);
			exit = r.exitCode();
		}
		System.out.println("results folder: " + h.resultsDir());
		System.exit(exit);
	}
}
