package cz.dorsavik.easymysql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import cz.dorsavik.easymysql.connection.async.AsyncConnection;
import cz.dorsavik.easymysql.connection.sync.SyncConnection;

/**
 * Owns one Hikari pool, shared by the sync runner and the async workers.
 */
public class MySQL {

    private final HikariDataSource dataSource;
    private final SyncConnection sync;
    private AsyncConnection async;

    public MySQL(HikariConfig config) {
        // Hikari starts the pool here, so building a MySQL connects at once.
        this.dataSource = new HikariDataSource(config);
        this.sync = new SyncConnection(dataSource);
    }

    public SyncConnection sync() {
        return sync;
    }

    // Created on first use, so no worker thread runs while nothing asks for async work
    public synchronized AsyncConnection async() {
        if (async == null) {
            async = new AsyncConnection(dataSource, 2);
        }
        return async;
    }

    // Stops the async workers and closes the pool
    public synchronized void close() {
        // async stays null unless async() was called, so there may be no workers to stop.
        if (async != null) {
            async.stop();
        }
        dataSource.close();
    }
}
