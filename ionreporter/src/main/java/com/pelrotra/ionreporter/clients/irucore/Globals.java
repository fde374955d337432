/*
 * Holds one mutable integer, quickMode, starting at 0, with a getter and setter; each instance
 * keeps its own value.
 */
package com.pelrotra.ionreporter.clients.irucore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Globals {

  private static Logger logger = LoggerFactory.getLogger(WSStubConnections.class);
  
  private int quickMode = 0;

  public int getQuickMode() {
    return quickMode;
  }

  public void setQuickMode(int quickMode) {
    this.quickMode = quickMode;
  }
}
