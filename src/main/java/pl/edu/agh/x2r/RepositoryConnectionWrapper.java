/*
 * Moves statements into a repository connection through a bounded queue that a background thread
 * drains, and finishes with either commit or rollback. The constructor turns autocommit off and
 * starts the thread. Callers then add statements and finally call commit or rollback. The volatile
 * state byte is shared between the two sides: the caller sets INPUT_FINISHED or ERRORS_FOUND, and
 * the thread sets DUMP_FINISHED or ERRORS_FOUND. Failures go into the shared DumpReport.
 * Subclasses override getStatement to convert other queued object types.
 */
package pl.edu.agh.x2r;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

/**
 * Class wrapping a {@link RepositoryConnection} into a multithreading database
 * dumping class. Objects are put into a bounded queue and a separate thread
 * adds them to the target connection.
 */

public class RepositoryConnectionWrapper {

    /**
     * The queue capacity is read once in the constructor, so changing this value afterwards has no
     * effect.
     */
    private int queueSize = 1000;

    /**
     * Restored by returnAutoCommit after commit or rollback.
     */
    private boolean oldAutoCommit = true;
    /** stores all the exceptions arising from database operation */
    private DumpReport report;

    private Thread addingThread;
    /**
     * Volatile so that each thread's polling loop sees state changes made by the other thread.
     */
    private volatile byte state;

    protected RepositoryConnection targetConnection;
    protected ValueFactory vFac;
    protected DumpListener dumpListener;

    protected BlockingQueue<Object> statementQueue;

    /**
     * Only the adding thread writes this count, and it resets it to 0 when it starts.
     */
    protected int counter;

    private static final byte DUMP_OK = 0;
    private static final byte ERRORS_FOUND = 1;
    private static final byte INPUT_FINISHED = 2;
    private static final byte DUMP_FINISHED = 3;

    public RepositoryConnectionWrapper(RepositoryConnection connection, DumpListener dumpListener, DumpReport report) {
	this.targetConnection = connection;
	this.dumpListener = dumpListener;
	this.statementQueue = new ArrayBlockingQueue<>(queueSize);
	this.vFac = this.targetConnection.getValueFactory();
	this.report = report;
	init();
    }

    private void init() {
	try {
	    // Autocommit is switched off so that all added statements form one transaction, which is
	    // committed or rolled back at the end.
	    this.oldAutoCommit = this.targetConnection.isAutoCommit();
	    this.targetConnection.setAutoCommit(false);
	} catch (RepositoryException e) {
	    // The adding thread is not started when this is thrown, and the cause is not attached.
	    throw new DumpParameterException(
		    "Something's wrong with the targetConnection, can't determine the autoCommit status");
	}
	this.state = DUMP_OK;
	this.addingThread = new Thread(new AddingThread());
	addingThread.start();
    }

    public ValueFactory getValueFactory() {
	return this.vFac;
    }

    public void add(Resource subject, URI predicate, Value object, Resource context) throws RepositoryException {
	addToQueue(new ContextStatementImpl(subject, predicate, object, context));
    }

    public final void addToQueue(Object obj) throws RepositoryException {
	boolean hasAddedStatement = false;

	// Offers time out after one second rather than blocking, so a producer facing a full queue
	// notices within about a second that the adding thread has failed.
	while (!hasAddedStatement && state != ERRORS_FOUND) {
	    try {
		hasAddedStatement = statementQueue.offer(obj, 1, TimeUnit.SECONDS);
	    } catch (InterruptedException e) {
		// simply retry putting
	    }
	}
	// This throws whenever the error state is seen, even if the object was queued.
	if (state == ERRORS_FOUND) {
	    throw new RepositoryException("error found: \n" + report.getErrorMessage());
	}
    }

    /**
     * The base version expects the queued object to already be a Sesame Statement.
     */
    public org.openrdf.model.Statement getStatement(Object obj) {
	return (Statement) obj;
    }

    public void handleQueueObject(Object obj) throws RepositoryException {
	org.openrdf.model.Statement st = getStatement(obj);
	this.targetConnection.add(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
	// The count rises only after the target connection has accepted the statement.
	counter++;
	if (this.dumpListener != null) {
	    dumpListener.triplesAdded(counter, statementQueue.size());
	}
    }

    public void rollback() throws RepositoryException {
	// State is set first so that both the producer loop and the adding thread stop. The interrupt
	// then wakes a waiting poll, and the thread is force-stopped only if it has not ended within
	// 10 s. The rollback runs only after that, so no further adds can reach the connection.
	state = ERRORS_FOUND;
	this.addingThread.interrupt();
	safelyJoin(addingThread, 10000);
	this.addingThread.stop();
	safelyJoin(addingThread, 10000);
	this.targetConnection.rollback();
	returnAutoCommit();
    }

    public void commit() {
	// An error already in the report means the thread is told to stop, given up to 10 s, and then
	// stopped.
	if (report.errorFound()) {
	    state = ERRORS_FOUND;
	    safelyJoin(addingThread, 10000);
	    addingThread.stop();
	} else {
	    // INPUT_FINISHED tells the thread to drain what is left in the queue and then set
	    // DUMP_FINISHED. This loop waits in 10 s steps until that happens, an error appears, or
	    // the thread dies.
	    state = INPUT_FINISHED;
	    // an error found just before may have been overwritten, but then the adding thread has ended
	    while (state != ERRORS_FOUND && state != DUMP_FINISHED && addingThread.isAlive()) {
		safelyJoin(addingThread, 10000);
	    }
	}
	try {
	    // This is checked again because the thread may have recorded errors while draining the
	    // queue.
	    if (report.errorFound()) {
		this.targetConnection.rollback();
	    } else {
		this.targetConnection.commit();
	    }
	} catch (RepositoryException e) {
	    // A commit or rollback failure is recorded in the report instead of being thrown.
	    report.addToErrorMessage(e);
	}
	returnAutoCommit();

    }

    /**
     * Runs on the background thread and handles queued objects in FIFO order until input has
     * finished and the queue is empty, or until an error occurs.
     */
    private class AddingThread implements Runnable {

	@Override
	public void run() {
	    if (dumpListener != null) {
		dumpListener.dumpStarted();
	    }
	    counter = 0;
	    try {
		while (state != ERRORS_FOUND) {
		    // The thread only finishes normally once input is finished and the queue is empty, so
		    // every queued statement is handled before DUMP_FINISHED is set.
		    if (state == INPUT_FINISHED && statementQueue.isEmpty()) {
			state = DUMP_FINISHED;
			return;
		    }
		    Object obj = null;
		    try {
			// The one-second timeout lets the loop recheck state regularly.
			obj = statementQueue.poll(1, TimeUnit.SECONDS);
		    } catch (InterruptedException e) {
			// if poll throws exception, simply retry
		    }
		    if (obj != null) {
			handleQueueObject(obj);
		    }
		}
	    } catch (Exception e) {
		// Any failure, including a failed cast or conversion in handleQueueObject, is recorded
		// here. Setting ERRORS_FOUND then stops both the producers and commit from waiting.
		report.addToErrorMessage(e);
		state = ERRORS_FOUND;
	    } finally {
		// Runs on every exit path, including errors, and passes the number of statements handled
		// so far.
		if (dumpListener != null) {
		    dumpListener.dumpFinished(counter);
		}
	    }

	}
    }

    /**
     * Returns autocommit to value, set before modification
     */
    private void returnAutoCommit() {
	try {
	    this.targetConnection.setAutoCommit(oldAutoCommit);
	} catch (RepositoryException e) {
	    report.addToErrorMessage(e);
	}
    }

    /**
     * Waits up to the timeout in total and resumes after an interrupt with only the remaining
     * time; for example, with a 10000 ms timeout and an interrupt after 3000 ms, it joins for
     * about 7000 ms more. It returns whether or not the thread has ended.
     */
    private void safelyJoin(Thread thread, long timeout) {
	long start = System.currentTimeMillis();
	long current = start;
	while (current - start < timeout) {
	    try {
		thread.join(timeout - (current - start));
		return;
	    } catch (InterruptedException e) {
	    }
	    current = System.currentTimeMillis();
	}
    }

}
