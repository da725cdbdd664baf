/*
 * Checks that commit still ends, and reports failure, when queue handling fails right after commit
 * has first looked at the report. Two latches force that order: the report's first errorFound call
 * blocks until the listener's dumpFinished fires, and handleQueueObject waits for that first call
 * before throwing. The timeout turns a hang in commit into a failed test.
 */
package pl.edu.agh.x2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

public class RepositoryConnectionWrapperTest {

    /**
     * Wraps InterruptedException as unchecked so that it can be called inside overridden methods
     * that declare no such exception.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test(timeout = 10000)
    public void commitEndsWhenTheAddingThreadFailsJustAfterTheReportWasChecked() throws Exception {
        final CountDownLatch reportChecked = new CountDownLatch(1);
        final CountDownLatch addingEnded = new CountDownLatch(1);
        DumpReport report = new DumpReport() {
            @Override
            public boolean errorFound() {
                boolean found = super.errorFound();
                if (reportChecked.getCount() > 0) { // commit's first look: the adding thread fails only now
                    reportChecked.countDown();
                    await(addingEnded);
                }
                // The value was read before the wait, so commit sees no error on this first look
                // even though the failure has happened by the time it returns.
                return found;
            }
        };
        DumpListener listener = new DumpListener() {
            @Override
            public void dumpStarted() {
            }

            @Override
            public void triplesAdded(long triplesCounter, long queueSize) {
            }

            @Override
            public void dumpFinished(long triplesCounter) {
                addingEnded.countDown();
            }
        };
        RepositoryConnection target = Statements.memoryConnection();
        // Every queued object fails, so no statement can reach the target.
        RepositoryConnectionWrapper wrapper = new RepositoryConnectionWrapper(target, listener, report) {
            @Override
            public void handleQueueObject(Object obj) throws RepositoryException {
                await(reportChecked);
                throw new RepositoryException("target failed");
            }
        };
        wrapper.add(target.getValueFactory().createURI("http://example.org/s"), target.getValueFactory()
                .createURI("http://example.org/p"), target.getValueFactory().createLiteral("o"), null);

        // Commit must return despite the failure found after its first check; otherwise the
        // timeout fails the test.
        wrapper.commit();

        assertFalse(report.isDumpSuccessful());
        // The statement never reached the target repository.
        assertEquals(0, target.size());
    }
}
