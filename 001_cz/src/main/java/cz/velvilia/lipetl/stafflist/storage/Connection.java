/*
 * Wraps the stafflistplus table, with each method scheduling its SQL as a job on
 * plugin.getConnection().sync(). Write methods touch only the database, while getUserByNickname
 * copies one row into this object's fields for the getters to read. Callers must run
 * getUserByNickname before reading isOnStaffList, isActive, getRank or getLastSeen. The listener
 * builds a new instance for each event, so these fields never carry over between players.
 */
package cz.velvilia.lipetl.stafflist.storage;

import cz.velvilia.lipetl.stafflist.StaffListPlus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Connection {

    private final StaffListPlus plugin;
    /**
     * These fields hold the row last read; a new instance starts at false, null and 0.
     */
    private boolean isOnStaffList;
    private boolean active;
    private boolean isValid;
    private String rank;
    private String nick;
    private long lastSeen;

    public Connection(StaffListPlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Can run at every start, because IF NOT EXISTS leaves an existing table and its rows as they
     * are.
     */
    public void checkDB() {
        plugin.getConnection().sync().schedule(connection ->
                connection.prepareStatement("CREATE TABLE IF NOT EXISTS `stafflistplus` (" +
                        "`nick` varchar(16) NOT NULL, " +
                        "`rank` varchar(16) NOT NULL," +
                        "`last_seen` bigint(20) NOT NULL, " +
                        "`active` tinyint(4) NOT NULL) " +
                        "ENGINE = InnoDB DEFAULT CHARSET = 'utf8mb4';").executeUpdate());
    }

    public void addStaffUser(String nick, String rank, long last_seen, Boolean active) {
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.prepareStatement("INSERT IGNORE INTO stafflistplus (nick, rank, last_seen, active) values (?, ?, ?, ?)");
            ps.setString(1, nick);
            ps.setString(2, rank);
            ps.setLong(3, last_seen);
            // The boolean is bound into the tinyint active column, the same column
            // setActiveByNickname writes as text.
            ps.setBoolean(4, active);
            ps.executeUpdate();
        });
    }

    public void removeStaffUser(String nick) {
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.prepareStatement("DELETE FROM stafflistplus WHERE nick=?");
            ps.setString(1, nick);
            ps.executeUpdate();
        });
    }

    public void setActiveByNickname(String nickname, String online) {
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.prepareStatement("UPDATE stafflistplus SET active = ? WHERE nick = ?;");
            // The flag is bound as a string; the join and quit handlers pass "1" and "0".
            ps.setString(1, online);
            ps.setString(2, nickname);
            ps.executeUpdate();
        });
    }

    public void updateUserbyNickname(String nickname, String group) {
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.
                    prepareStatement("UPDATE stafflistplus SET rank = ? WHERE nick = ?;");
            ps.setString(1, group);
            ps.setString(2, nickname);
            ps.executeUpdate();
        });
    }

    public void getUserByNickname(String nickname) {
        // Cleared before scheduling, so isValid reads false until the job has found a row.
        isValid = false;
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.
                    prepareStatement("SELECT nick, rank, last_seen, active FROM stafflistplus WHERE nick = ?;");
            ps.setString(1, nickname);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                nick = rs.getString(1);
                rank = rs.getString(2);
                lastSeen = rs.getLong(3);
                active = rs.getBoolean(4);
                isOnStaffList = true;
                isValid = true;
            } else {
                isOnStaffList = false;
                isValid = false;
            }
        });
    }

    public String getAllStaffUsers() {
        StringBuilder sb = new StringBuilder();
        plugin.getConnection().sync().schedule(connection -> {
            PreparedStatement ps = connection.prepareStatement("SELECT nick, rank FROM stafflistplus;");
            ResultSet rs = ps.executeQuery();
            sb.append(plugin.getConfig().getString("members-list.header")).append("\n");
            while (rs.next()) {
                // The loop reuses the nick and rank fields, so after this call getNick and getRank
                // return the last listed row rather than a looked-up user.
                nick = rs.getString(1);
                rank = rs.getString(2);
                // With the template "%name% - %group%", the row (Steve, Admin) gives "Steve -
                // Admin".
                String message = plugin.getConfig().getString("members-list.line")
                        .replace("%name%", nick)
                        .replace("%group%", rank);
                sb.append(message).append("\n");
            }

        });
        // Returns only what the scheduled job has appended by this point; every line, the header
        // included, ends with "\n".
        return sb.toString();
    }

    public boolean isOnStaffList() {
        return isOnStaffList;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getRank() {
        return rank;
    }

    public String getNick() {
        return nick;
    }

    public long getLastSeen() {
        return lastSeen;
    }
}
