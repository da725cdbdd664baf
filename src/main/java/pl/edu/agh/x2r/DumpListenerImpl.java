/*
 * Prints dump progress to standard output: the statement count, the average rate since the start,
 * the rate over the last interval and the queue size. dumpStarted must run first, because it sets
 * the start and last timestamps that every printed rate divides by.
 */
package pl.edu.agh.x2r;

public class DumpListenerImpl implements DumpListener {

    private int interval = 100000;

    private long start;
    private long last;

    @Override
    public void dumpStarted() {

	start = System.currentTimeMillis();
	last = start;
    }

    @Override
    public void dumpFinished(long triplesCounter) {
	log(triplesCounter, 0);

    }

    @Override
    public void triplesAdded(long triplesCounter, long queueSize) {
	// With an interval of 100000, this prints at counts 100000, 200000 and so on.
	if (triplesCounter % this.interval == 0) {
	    log(triplesCounter, queueSize);
	}
    }

    private void log(long triplesCounter, long queueSize) {
	long current = System.currentTimeMillis();
	// The second rate assumes that one interval passed since the last print; for example, 100000
	// statements in 2.5 s gives 40000 st/s.
	System.out.println(triplesCounter + " " + triplesCounter / ((current - start) / 1000.) + " st/s " + this.interval
		/ ((current - last) / 1000.) + " st/s " + queueSize + " st");
	last = current;
    }
}
