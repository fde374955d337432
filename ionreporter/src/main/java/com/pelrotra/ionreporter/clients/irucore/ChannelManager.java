/*
 * Runs a background scheduler that uploads keyed byte buffers through a bounded pool of
 * ChannelWorker threads and tracks each key from READY through INPROGRESS to COMPLETE or ERROR,
 * and then to CLOSED or RETRIED. Callers queue data with putData or putDataFromFile, which store
 * the bytes in activeData and a READY entry in status. Every two seconds, run starts workers for
 * READY keys, and workers report back through notifyEndOfRun. The same pass closes finished keys,
 * records each part's ETag by segment id, and re-queues failed keys after a growing wait.
 * activeData, status and workers each have their own lock object, and the loop ends on stop() or,
 * after setNoMoreWork(true), once nothing is left.
 */
package com.pelrotra.ionreporter.clients.irucore;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelManager implements Runnable, IChannelManagerNotify {
	/**
	 * Maps each key to the bytes still to upload. A key stays here from queuing until run closes
	 * it or gives up on it, so the size counts both queued and in-flight segments.
	 */
	private HashMap<String, Object> activeData = new HashMap<String, Object>();
	/**
	 * Maps each key to its own map holding statusCode and the counters retryCount, retryWaitCount
	 * and deadThreadCountOut. Entries are never removed, so CLOSED and RETRIED keys stay readable
	 * through getStatus.
	 */
	private HashMap<String, Object> status = new HashMap<String, Object>();
	/**
	 * Maps each key to its running ChannelWorker. run compares this map's size with
	 * numberOfParallelStreams before starting another worker.
	 */
	private HashMap<String, Object> workers = new HashMap<String, Object>();

	private int numberOfParallelStreams = 5; // default value

	/**
	 * putDataFromFile allocates a buffer of this full size for every call before it reads.
	 */
	private int fileSegmentSize = 268435456; // default value in bytes (256 MB)

	private static ChannelManager cm = null;

	private static Thread cmThread = null;

	private boolean mainStop = false;

	private boolean noMoreWork = false;

	private Object activeDataLock = new Object();

	private Object statusLock = new Object();

	private Object workersLock = new Object();

	public enum statusCodes {
		READY, INPROGRESS, COMPLETE, ERROR, RETRIED, CLOSED
	}

	private int segmentRetryCount = 3;

	/**
	 * The number of scan passes (about 2 s each) that an INPROGRESS key may show a dead worker
	 * before it is marked ERROR.
	 */
	private int deadThreadCountOutMax = 20;

	/**
	 * Maps part number to ETag and is filled as segments complete, so iteration follows completion
	 * order, not part order.
	 */
	private HashMap<Integer, String> etags = new LinkedHashMap<Integer, String>();

	/**
	 * Maps key to the segment id given to putDataFromFile. That id selects the presigned URL and,
	 * parsed as an integer, the ETag part number.
	 */
	private HashMap<String, String> keysWithseg = new LinkedHashMap<String, String>();

	private Map<String, String> presignedURLs = new LinkedHashMap<String, String>();

	private int segmentRetryWaitTimeInBasicLoopCountMin = 30; // with mainstop

																// sleeps of

																// 2 seconds

	private int segmentRetryWaitTimeInBasicLoopCountMax = 60; // with mainstop

																// sleeps of

																// 2 seconds

	private static Logger logger = LoggerFactory.getLogger(ChannelManager.class);

	boolean debugMaps = false;

	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static ChannelManager getInstance() {
		if (cm == null) {
			cm = new ChannelManager();
		}
		return cm;
	}

	public void start() {

		java.lang.System.gc();
		java.lang.System.runFinalization();
		java.lang.System.gc();

		// Each call makes a new thread, and resetting mainStop lets a stopped manager be started
		// again.
		cmThread = new Thread(this, "ChannelManager");
		mainStop = false;
		cmThread.start();
		logger.info("ChannelManager : started");
	}

	public void stop() {
		// The loop checks the flag only between passes, so run may finish up to one 2 s sleep plus
		// one pass later.
		this.mainStop = true;
	}

	@SuppressWarnings("unchecked")
	public void run() {

		// Each pass dispatches READY keys, optionally dumps the maps, scans every status, checks
		// the stop condition and sleeps 2 s.
		while (!mainStop) {
			try {
				synchronized (activeDataLock) {
					if (!activeData.isEmpty()) {
						for (String k : activeData.keySet()) {
							synchronized (statusLock) {
								if (status.containsKey(k)) {
									HashMap<String, Object> s = (HashMap<String, Object>) status.get(k);
									statusCodes c = (statusCodes) s.get("statusCode");
									if (c == statusCodes.READY) {
										// sanity reset dead thread count
										s.put("deadThreadCountOut", new Integer(0));
										status.put(k, s);
										synchronized (workersLock) {
											// With the defaults, at most 5 workers run while
											// activeData may hold 7 keys (putData allows streams +
											// 2), so up to two segments wait READY with their
											// bytes in memory.
											if (workers.size() < getNumberOfParallelStreams()) {
												// kick off a new work
												java.lang.System.gc();
												java.lang.System.runFinalization();
												java.lang.System.gc();
												String furtherDir = null;
												String dstFileName = null;
												try {
													// The key splits at its last '/': "runs/a/seg1"
													// gives furtherDir "runs/a" and dstFileName "seg1".
													// A key with no '/' or only a leading one gives
													// furtherDir "".
													furtherDir = k.substring(0,
															k.lastIndexOf("/") > 0 ? k.lastIndexOf("/") : 0);
													dstFileName = k.substring(k.lastIndexOf("/") + 1);
												} catch (Exception x) {
													logger.info("ERROR  :  unknown error splitting the key \"" + k
															+ "\"  for the split character " + File.separatorChar, x);
													// Returning here ends run itself, so no further keys
													// are processed.
													return;
												}

												s.put("statusCode", statusCodes.INPROGRESS);
												logger.info("### Channel worker creating....");
												logger.info("### furtherDir :: " + furtherDir);
												logger.info("### dstFileName :: " + dstFileName);
												ChannelWorker w = new ChannelWorker();
												w.setData((byte[]) activeData.get(k));
												w.setFurtherDir(furtherDir);
												w.setDstFileName(dstFileName);
												w.setManager(this);
												// If no URL is found for the key's segment id, the
												// worker uploads through the web service instead.
												w.setPreSignedURL(presignedURLs.get(keysWithseg.get(k)));
												w.start();
												workers.put(k, w);
											}
										}
									}

								}
							}
						}
					}
				}
				if (debugMaps) {
					logger.info("==========================================");
					logger.info("ChannelManager : total memory : " + java.lang.Runtime.getRuntime().totalMemory());
					logger.info("ChannelManager : max memory : " + java.lang.Runtime.getRuntime().maxMemory());
					logger.info("ChannelManager : free memory : " + java.lang.Runtime.getRuntime().freeMemory());
					synchronized (activeDataLock) {
						for (String k : activeData.keySet()) {
							logger.info("active data : " + k);
						}
					}

					synchronized (statusLock) {
						for (String k : status.keySet()) {
							HashMap<String, Object> s = (HashMap<String, Object>) status.get(k);
							statusCodes c = (statusCodes) s.get("statusCode");
							logger.info("status " + k + " " + c);
						}
					}

					synchronized (workersLock) {
						for (String k : workers.keySet()) {
							logger.info("workers : " + k);
						}
					}
					logger.info("==========================================");
				}

				synchronized (statusLock) {
					for (String k : status.keySet()) {
						if (status.containsKey(k)) {
							HashMap<String, Object> s = (HashMap<String, Object>) status.get(k);
							statusCodes c = (statusCodes) s.get("statusCode");
							if (c == statusCodes.COMPLETE) {
								synchronized (workersLock) {
									ChannelWorker w = (ChannelWorker) workers.get(k);
									// The part number is the segment id kept in keysWithseg; a key
									// not put through putDataFromFile has no entry here and no
									// etag is recorded for it.
									if (keysWithseg.get(k) != null) {
										// A segment id that is not an integer throws here, and the
										// outer catch then ends run.
										etags.put(Integer.parseInt(keysWithseg.get(k)), w.geteTag());
									}
									w.waitForThisToDie();
									w = null;
									workers.put(k, null);
									workers.remove(k);
									s.put("statusCode", statusCodes.CLOSED);
									status.put(k, s);
									// clean up close files objects
									java.lang.System.gc();
									java.lang.System.runFinalization();
									java.lang.System.gc();
								}
								synchronized (activeDataLock) {
									// Removing the key only from activeData frees a capacity slot
									// and lets putData accept the same key again; its status entry
									// stays CLOSED.
									activeData.put(k, null);
									activeData.remove(k);
								}
							} else if (c == statusCodes.ERROR) {
								// The retry count starts at 1. With segmentRetryCount 3, failures
								// re-queue the key with counts 2, 3 and 4; the fourth failure sees
								// 4 > 3 and the key is marked RETRIED, giving at most 4 attempts.
								Integer retryValue = 1; // default retry value
														// of 1.
								if (s.containsKey("retryCount")) {
									retryValue = (Integer) s.get("retryCount");
								}
								if (retryValue <= segmentRetryCount) {
									synchronized (workersLock) {
										ChannelWorker w = (ChannelWorker) workers.get(k);
										if (w != null) {
											w.waitForThisToDie();
											workers.put(k, null);
											workers.remove(k);
											w = null;
										}
										// we need to restart this thread if the
										// wait count is 0
										Integer nextRetryStartWaitCount = retryValue * 10;
										if (s.containsKey("retryWaitCount")) {
											nextRetryStartWaitCount = (Integer) s.get("retryWaitCount");
											if (nextRetryStartWaitCount > segmentRetryWaitTimeInBasicLoopCountMax) {
												nextRetryStartWaitCount = segmentRetryWaitTimeInBasicLoopCountMax;
											}
										}
										if (nextRetryStartWaitCount == 0) {
											// change status to "READY"
											s.put("statusCode", statusCodes.READY);
											logger.info("        uploading [segment retry " + retryValue + "] " + k);
											// increment retry count and
											// re-queue
											retryValue++;
											s.put("retryCount", new Integer(retryValue));
											s.put("retryWaitCount", new Integer(retryValue * 10));
										} else {
											s.put("retryWaitCount", new Integer(nextRetryStartWaitCount - 1));
										}
										status.put(k, s);
										// clean up close files objects
										java.lang.System.gc();
										java.lang.System.runFinalization();
										java.lang.System.gc();
									}
								} else {
									synchronized (workersLock) {
										ChannelWorker w = (ChannelWorker) workers.get(k);
										w.waitForThisToDie();
										workers.put(k, null);
										workers.remove(k);
										w = null;
										// Once retries are used up, the bytes are dropped and the
										// status is left as RETRIED for callers to detect.
										s.put("statusCode", statusCodes.RETRIED);
										status.put(k, s);
										java.lang.System.gc();
										java.lang.System.runFinalization();
										java.lang.System.gc();
									}
									synchronized (activeDataLock) {
										activeData.put(k, null);
										activeData.remove(k);
										java.lang.System.gc();
										java.lang.System.runFinalization();
										java.lang.System.gc();
									}
								}

							} else if (c == statusCodes.INPROGRESS) {
								// The counter is set to 0 at dispatch. A pass that finds the
								// worker dead while the status is still INPROGRESS adds 1, and the
								// pass that reads 21 (> 20) marks ERROR, about 22 passes or 44 s
								// of grace.
								Integer deadThreadScanWaitCount = 1;
								if (s.containsKey("deadThreadCountOut")) {
									deadThreadScanWaitCount = (Integer) s.get("deadThreadCountOut");
								}
								synchronized (workersLock) {
									ChannelWorker w = (ChannelWorker) workers.get(k);
									if (!w.isAlive()) {
										if (deadThreadScanWaitCount > deadThreadCountOutMax) {
											// report the worker thread as a HARD
											// ERROR
											s.put("statusCode", statusCodes.ERROR);
											s.put("deadThreadCountOut", new Integer(0));
										} else {
											s.put("deadThreadCountOut",
													new Integer(deadThreadScanWaitCount.intValue() + 1));
										}
										status.put(k, s);
										// clean up close files objects
										java.lang.System.gc();
										java.lang.System.runFinalization();
										java.lang.System.gc();
									}
								}
							} else if (c == statusCodes.CLOSED) {
								// nothing to do for closed segments
							}
						}
					}
				}

				// The loop stops by itself only after setNoMoreWork(true) and once every key has
				// left activeData and every worker has been removed.
				if (noMoreWork) {
					synchronized (activeData) {
						synchronized (workers) {
							if (activeData.isEmpty() && workers.isEmpty()) {
								mainStop = true;
							}
						}
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ep) {
					logger.info("Channel Manager Interrupted While scanning the status of uploads ", ep);
					return;
				}
			} catch (Exception ex) {
				// Any exception during a pass ends the manager thread; queued keys are then no
				// longer processed.
				logger.info("Channel Manager Interrupted : Not processing any more uploads", ex);
				return;
			}
		}
		logger.info("ChannelManager : finished");
	}

	@SuppressWarnings("unchecked")
	public void notifyEndOfRun(String k, statusCodes statusCode) {
		synchronized (statusLock) {
			if (status.containsKey(k)) {
				HashMap<String, Object> s = (HashMap<String, Object>) status.get(k);
				s.put("statusCode", statusCode);
				status.put(k, s);
				if (debugMaps) {
					logger.info("Notification received from file upload thread : " + k + "  " + statusCode.toString());
				}
			} else {
				logger.info("ERROR : Notification received from an unknown file upload thread : \"" + k + "\", code = "
						+ statusCode + " Ignored ...");
			}
		}
	}

	@SuppressWarnings("unchecked")
	public int putData(String key, byte[] b) {
		synchronized (activeDataLock) {
			if (activeData.containsKey(key)) {
				return 2;
			}

			if (activeData.size() >= getNumberOfParallelStreams() + 2) {
				return 1;
			}

			activeData.put(key, b);
		}
		synchronized (statusLock) {
			HashMap<String, Object> s = new HashMap<String, Object>();
			s.put("statusCode", statusCodes.READY);
			status.put(key, s);
		}
		return 0;
	}

	/**
	 * With wait set, retries every 2 s while the manager is full. It returns 1 if the sleep is
	 * interrupted, or the first result other than 1.
	 */
	public int putData(String key, byte[] b, boolean wait) {
		int returnValue = 0;
		if (wait) {
			while ((returnValue = putData(key, b)) == 1) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return 1;
				}
			}
			return returnValue;
		} else {
			return putData(key, b);
		}
	}

	@SuppressWarnings("unchecked")
	public int putDataFromFile(String furtherDir, String key, FileInputStream fis, boolean wait, String seg) {

		key = furtherDir + "/" + key;
		int returnValue = 0;
		boolean tryAgain = false;
		do {
			// An interrupted sleep is logged and the attempt goes ahead anyway.
			if (tryAgain) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					logger.info("ChannelManager::putDataFromFile() interrupted   key=" + furtherDir + File.separator
							+ key);
				}
				tryAgain = false;
			}
			synchronized (activeDataLock) {
				if (activeData.containsKey(key)) {
					return 2;
				}
				if (activeData.size() >= getNumberOfParallelStreams() + 2) {
					if (wait) {
						tryAgain = true;
						// In a do-while(true), continue jumps back to the top and releases the
						// lock, so the next attempt sleeps 2 s before checking capacity again.
						continue;
					}
					return 1;
				}

				byte[] b = new byte[fileSegmentSize];
				int length = 0;
				try {
					length = fis.read(b, 0, fileSegmentSize);
				} catch (Exception ex) {
					logger.info("ChannelManager::putDataFromFile()    found 0 bytes while reading segment " + furtherDir
							+ File.separator + key, ex);
					// A failed read is not the end of the data: the caller's upload fails.
					throw new RuntimeException("unable to read segment " + key, ex);
				}
				// A read of 0 or -1 bytes means the stream is at its end; nothing is queued and no
				// status is created.
				if (length <= 0)
					return 3;

				if (length < fileSegmentSize) {
					/* Java does not release the memory of the array even though the size is reduced. */
					byte[] bytesToSend = Arrays.copyOf(b, length);
					activeData.put(key, bytesToSend);
					keysWithseg.put(key, seg);
				} else {
					activeData.put(key, b);
					keysWithseg.put(key, seg);
				}
			}
			synchronized (statusLock) {
				HashMap<String, Object> s = new HashMap<String, Object>();
				s.put("statusCode", statusCodes.READY);
				status.put(key, s);
			}
			return returnValue;
		} while (true);
	}

	/**
	 * Waits on the manager thread's monitor, which the JVM notifies when that thread ends. start
	 * must have been called first.
	 */
	public void waitForThisToDie() {
		synchronized (cmThread) {
			if (cmThread.isAlive()) {
				try {
					cmThread.wait();
				} catch (InterruptedException e) {
					logger.info("ChannelManager.waitForThisToDie() interrupted" + e.getMessage());
					return;
				}
			}
			return;
		}
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getStatus(String key) {
		synchronized (statusLock) {
			if (status.containsKey(key)) {
				return (HashMap<String, Object>) status.get(key);
			}
		}
		return null;
	}

	/**
	 * Counts queued and in-flight keys together, since both stay in activeData until closed.
	 */
	public int getChannelUsage() {
		synchronized (activeDataLock) {
			return activeData.size();
		}
	}

	public void setNoMoreWork(boolean b) {
		this.noMoreWork = b;
	}

	public void setNumberOfParallelStreams(int n) {
		this.numberOfParallelStreams = n;
	}

	public int getNumberOfParallelStreams() {
		return this.numberOfParallelStreams;
	}

	public void setFileSegmentSize(int n) {
		this.fileSegmentSize = n;
	}

	public int getFileSegmentSize() {
		return this.fileSegmentSize;
	}

	public void setSegmentRetryCount(int n) {
		this.segmentRetryCount = n;
	}

	public int getSegmentRetryCount() {
		return this.segmentRetryCount;
	}

	public Map<String, String> getPresignedURLs() {
		return presignedURLs;
	}

	public void setPresignedURLs(Map<String, String> presignedURLs) {
		this.presignedURLs = presignedURLs;
	}

	public HashMap<Integer, String> getEtags() {
		return etags;
	}

	public void setEtags(HashMap<Integer, String> etags) {
		this.etags = etags;
	}

	public HashMap<String, String> getKeysWithseg() {
		return keysWithseg;
	}

	public void setKeysWithseg(HashMap<String, String> keysWithseg) {
		this.keysWithseg = keysWithseg;
	}

}
