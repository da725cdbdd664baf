/*
 * Collects the failures of one dump. Each exception added marks the dump unsuccessful and appends
 * its stack trace to a single message, with a dashed separator between traces. Every method is
 * synchronized, so the adding thread and the caller can share one report.
 */
package pl.edu.agh.x2r;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DumpReport {

    private boolean isDumpSuccessful;
    private String errorMessage;

    {
	// A report starts out successful, and only addToErrorMessage can change that.
	isDumpSuccessful = true;
    }

    public synchronized boolean isDumpSuccessful() {
	return isDumpSuccessful;
    }

    public synchronized String getErrorMessage() {
	return errorMessage;
    }

    public synchronized void addToErrorMessage(Exception throwable) {
	// A null exception leaves the report unchanged, including its success flag.
	if (throwable == null) {
	    return;
	}
	if (errorMessage == null) {
	    errorMessage = "";
	} else
	    errorMessage += "\n ---------- \n ";
	isDumpSuccessful = false;
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	throwable.printStackTrace(pw);

	errorMessage += (sw.toString());
    }

    public synchronized boolean errorFound() {
	return errorMessage != null;
    }

}
