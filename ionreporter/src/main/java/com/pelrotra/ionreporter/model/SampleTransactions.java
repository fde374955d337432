/*
 * Serializable holder for a map from string keys to SampleStatus entries.
 */
package com.pelrotra.ionreporter.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SampleTransactions  implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty; the getter returns this live map and the setter stores the given map as is, so
	 * callers share it.
	 */
	private Map<String, SampleStatus> sampleStatuses = new HashMap<String, SampleStatus>();

	public Map<String, SampleStatus> getSampleStatuses() {
		return sampleStatuses;
	}

	public void setSampleStatuses(Map<String, SampleStatus> sampleStatuses) {
		this.sampleStatuses = sampleStatuses;
	}
	
}
