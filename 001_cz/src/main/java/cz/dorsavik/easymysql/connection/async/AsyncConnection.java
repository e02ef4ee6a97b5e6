package cz.dorsavik.easymysql.connection.async;

import cz.dorsavik.easymysql.utils.ThrowableConsumer;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

public class AsyncConnection {

    private final DataSource dataSource;
    private final BlockingQueue<ThrowableConsumer<Connection, Exception>> work = new LinkedBlockingQueue<>();

    public AsyncConnection(DataSource dataSource, int workers) {
        this.dataSource = dataSource;
        for (int id = 1; id <= workers; id++) {
            new AsyncThreadWorker(this, id);
        }
    }

    // Queued work runs on an AsyncThreadWorker thread
    public void schedule(ThrowableConsumer<Connection, Exception> consumer) {
        work.add(consumer);
    }

    public ThrowableConsumer<Connection, Exception> getWork() throws InterruptedException {
        return work.take();
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
