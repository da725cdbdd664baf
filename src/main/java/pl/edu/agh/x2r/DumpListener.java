package pl.edu.agh.x2r;

public interface DumpListener {

    /**
     * Invoked when started dumping. Used by listeners to prepare for counting
     * the input.
     */
    public void dumpStarted();

    /**
     * Invoked when certains number of triples are added to the KB. Used by
     * listeners to print statistics.
     * 
     * @param triplesCounter
     *            total number of dumped triples
     * @param queueSize
     *            number of trilples remaining to be added to database
     */
    public void triplesAdded(long triplesCounter, long queueSize);

    /**
     * 
     * @param triplesCounter
     *            total number of dumped triples
     */
    public void dumpFinished(long triplesCounter);

}
