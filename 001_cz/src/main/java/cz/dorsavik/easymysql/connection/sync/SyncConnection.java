/*
 * Wraps a data source so that each job borrows one connection, uses it and hands it back.
 */
package cz.dorsavik.easymysql.connection.sync;

import cz.dorsavik.easymysql.utils.ThrowableConsumer;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;

public class SyncConnection {

    private final DataSource dataSource;

    public SyncConnection(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    // Runs the work at once on the caller's thread with a pooled connection
    public void schedule(ThrowableConsumer<Connection, Exception> consumer) {
        // try-with-resources closes the connection after the job, returning it to the pool even
        // when the job throws. A failure, including one from getConnection, is only logged, so the
        // caller never sees it.
        try (Connection connection = dataSource.getConnection()) {
            consumer.accept(connection);
        } catch (Exception e) {
            LoggerFactory.getLogger(SyncConnection.class).warn("An error occurred while performing sync job.", e);
        }
    }
}
