/*
 * Holds an unbounded queue of connection jobs and a fixed set of worker objects created in the
 * constructor. Callers add jobs with schedule, and getWork hands them out in FIFO order, blocking
 * while the queue is empty. stop asks every worker to stop, and this class leaves the queue as it
 * is.
 */
package cz.dorsavik.easymysql.connection.async;

import cz.dorsavik.easymysql.utils.ThrowableConsumer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

public class AsyncConnection {

    private final DataSource dataSource;
    private final BlockingQueue<ThrowableConsumer<Connection, Exception>> work = new LinkedBlockingQueue<>();
    private final List<AsyncThreadWorker> workers = new ArrayList<>();

    public AsyncConnection(DataSource dataSource, int workers) {
        this.dataSource = dataSource;
        // Ids run from 1 to workers, so 2 gives workers 1 and 2; zero or less creates none.
        for (int id = 1; id <= workers; id++) {
            this.workers.add(new AsyncThreadWorker(this, id));
        }
    }

    // Queued work runs on an AsyncThreadWorker thread
    public void schedule(ThrowableConsumer<Connection, Exception> consumer) {
        work.add(consumer);
    }

    public void stop() {
        workers.forEach(AsyncThreadWorker::stop);
    }

    public ThrowableConsumer<Connection, Exception> getWork() throws InterruptedException {
        return work.take();
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
