/*
 * Declares a single callback for passing a caught Exception to a reporter.
 */
package com.priratec.app;

public interface IReporter {
    void reportException(Exception e);
}
