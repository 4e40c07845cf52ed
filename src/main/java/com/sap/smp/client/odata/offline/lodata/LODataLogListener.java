package com.sap.smp.client.odata.offline.lodata;

import com.sap.smp.client.supportability.ClientLogLevel;

/**
 * Listener for log messages.
 * 
 * The implementing class must provide the log level that the listener is
 * interested in.
 * 
 */
public interface LODataLogListener {
  /**
   * 
   * @param level
   *          log level.
   * @param message
   *          to be logged.
   */
  void log(ClientLogLevel level, String message);

  /**
   * Get Log level.
   * 
   * @return log level.
   */
  ClientLogLevel getClientLogLevel();

}
