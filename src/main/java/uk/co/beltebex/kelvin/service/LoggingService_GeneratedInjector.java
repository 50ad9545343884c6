/*
 * Declares the single hook through which a LoggingService receives its injected fields.
 */
package uk.co.beltebex.kelvin.service;

public interface LoggingService_GeneratedInjector {
  void injectLoggingService(LoggingService loggingService);
}
