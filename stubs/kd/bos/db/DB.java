/*
 * Stand-in for the platform's SQL access: runs the given SQL on an embedded in-memory H2 database
 * (one for every route). On first use it creates the platform tables the code reads:
 * t_bas_filepathmapping(ffileid, fpath) and t_svc_attachment(fnumber, fpath).
 * Statements run outside the in-memory store's transactions (each one commits by itself).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static volatile boolean initialised;

    private DB() {
    }

    private static Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!initialised) {
            synchronized (DB.class) {
                if (!initialised) {
                    try (Statement st = c.createStatement()) {
                        st.execute("CREATE TABLE IF NOT EXISTS t_bas_filepathmapping "
                                + "(ffileid VARCHAR(512), fpath VARCHAR(4000))");
                        st.execute("CREATE TABLE IF NOT EXISTS t_svc_attachment "
                                + "(fnumber VARCHAR(512), fpath VARCHAR(4000))");
                    }
                    initialised = true;
                }
            }
        }
        return c;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    /** Runs a query and hands its result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a statement (DDL, insert, update, delete); true when it gave a result set. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
