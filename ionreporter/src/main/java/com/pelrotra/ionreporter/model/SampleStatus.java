/*
 * Serializable bean of plain string fields for an operation, its status, several file paths and a
 * colour style, each with a getter and setter.
 */
package com.pelrotra.ionreporter.model;

import java.io.Serializable;

public class SampleStatus implements Serializable {

	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String operation;
	  private String operationStatus;
	  private String stdOutFilePath;
	  private String logFilePath;
	  private String progressFilePath;
	  
	  private String colorStyle;
	  private String inputFilePath;
	  
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public String getOperationStatus() {
		return operationStatus;
	}
	public void setOperationStatus(String operationStatus) {
		this.operationStatus = operationStatus;
	}
	public String getStdOutFilePath() {
		return stdOutFilePath;
	}
	public void setStdOutFilePath(String stdOutFilePath) {
		this.stdOutFilePath = stdOutFilePath;
	}
	public String getLogFilePath() {
		return logFilePath;
	}
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}
	public String getInputFilePath() {
		return inputFilePath;
	}
	public void setInputFilePath(String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}
	
	public String getProgressFilePath() {
		return progressFilePath;
	}
	public void setProgressFilePath(String progressFilePath) {
		this.progressFilePath = progressFilePath;
	}
	
	public String getColorStyle() {
		return colorStyle;
	}
	public void setColorStyle(String colorStyle) {
		this.colorStyle = colorStyle;
	}
	/**
	 * Static accessor for the serialization id; it is not a property of an instance.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	 
}
