/*
 * Collects connection settings through chained setters and turns them into a pooled MySQL
 * instance. The setters may be called in any order and only store values. build reads whatever is
 * set at that moment, so an unset port is 0 and unset strings are null.
 */
package cz.dorsavik.easymysql;

import com.zaxxer.hikari.HikariConfig;

public class MySQLBuilder {

    private String host;
    private int port;
    private String database;
    private String username;
    private String password;
    private String poolName;

    public MySQLBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public MySQLBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public MySQLBuilder setDatabase(String database) {
        this.database = database;
        return this;
    }

    public MySQLBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public MySQLBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public MySQLBuilder setPoolName(String poolName) {
        this.poolName = poolName;
        return this;
    }

    public MySQL build() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s", host, port, database));
        config.setUsername(username);
        config.setPassword(password);
        config.setPoolName(poolName);
        return new MySQL(config);
    }
}
