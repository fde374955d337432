/*
 * Test helper that writes small unmapped BAM files. Each read group is an {id, sample} pair, and
 * the reads are spread over the groups in turn. A fixed seed makes each file the same on every
 * run, so tests can compare it with what reaches the server.
 */
package com.pelrotra.ionreporter.tests;

import java.io.File;
import java.util.Random;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/** Small unmapped BAM files for the tests: a header with read groups (SM = sample) and a few reads. */
public final class Bams {

	private Bams() {
	}

	/** A BAM with one read group "rg1" of the sample and that many 100-base reads. */
	public static File write(File bam, String sample, int reads) {
		return write(bam, reads, new String[] { "rg1", sample });
	}

	/**
	 * A BAM with the given read groups, each given as {id, sample}, and that many 100-base reads
	 * spread over them. The bases and qualities come from a fixed seed, so a file is the same each time.
	 */
	public static File write(File bam, int reads, String[]... readGroups) {
		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
		for (String[] rg : readGroups) {
			SAMReadGroupRecord r = new SAMReadGroupRecord(rg[0]);
			r.setSample(rg[1]);
			header.addReadGroup(r);
		}
		// The seed is the read count, so two files with the same number of reads get the same
		// bases and qualities, even when their samples differ.
		Random random = new Random(reads);
		// The true argument tells the writer that the records are already in order, so it does not
		// sort them. That holds because the header declares unsorted.
		SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(header, true, bam);
		for (int i = 0; i < reads; i++) {
			StringBuilder bases = new StringBuilder();
			StringBuilder quals = new StringBuilder();
			for (int j = 0; j < 100; j++) {
				bases.append("ACGT".charAt(random.nextInt(4)));
				// Quality characters run from '!'+10 to '!'+39, which are Phred scores 10 to 39.
				quals.append((char) ('!' + 10 + random.nextInt(30)));
			}
			SAMRecord rec = new SAMRecord(header);
			rec.setReadName("read" + i);
			rec.setReadUnmappedFlag(true);
			rec.setReadString(bases.toString());
			rec.setBaseQualityString(quals.toString());
			// Read i goes to group i % n. With three groups, read 4 goes to the second group. At
			// least one group is needed when reads > 0; with none, i % 0 throws
			// ArithmeticException.
			rec.setAttribute("RG", readGroups[i % readGroups.length][0]);
			w.addAlignment(rec);
		}
		// Closing flushes the writer and finishes the BAM file. Without it the file is incomplete.
		w.close();
		return bam;
	}
}
