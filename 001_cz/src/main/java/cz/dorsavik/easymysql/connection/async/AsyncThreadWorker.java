/*
 * Runs one named background thread that repeatedly takes a job from its AsyncConnection master,
 * borrows a connection from the master's data source for that job, and closes the connection
 * afterwards. An InterruptedException ends the loop, while any other exception is logged and the
 * loop carries on with the next job.
 */
package cz.dorsavik.easymysql.connection.async;

import cz.dorsavik.easymysql.utils.ThrowableConsumer;

import java.sql.Connection;

import org.slf4j.LoggerFactory;

public class AsyncThreadWorker {

    private final AsyncConnection master;
    private final Thread thread;

    public AsyncThreadWorker(AsyncConnection master, int id) {
        this.master = master;
        thread = new Thread(this::run, String.format("EasyMySQL Worker #%d", id));
        thread.start();
    }

    public void run() {
        while (true) {
            try {
                ThrowableConsumer<Connection, Exception> consumer = master.getWork();
                try (Connection connection = master.getDataSource().getConnection()) {
                    consumer.accept(connection);
                }
            } catch (InterruptedException exception) {
                break;
            } catch (Exception e) {
                LoggerFactory.getLogger(AsyncThreadWorker.class).warn("An error occurred while performing async job.", e);
            }
        }
    }

    public void stop() {
        // The loop stops only if the interrupt comes out of the try block as an
        // InterruptedException.
        thread.interrupt();
    }

}
