package entityDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test helper: reads and writes rows through InputDB's own connection.
 */
public class Rows {

    /** Runs one statement with its values as parameters and returns the generated id, if any. */
    public static int exec(String sql, Object... params) throws Exception {
        try (Connection conn = new InputDB().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getInt(1) : 0;
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static String value(String sql, Object... params) throws Exception {
        try (Connection conn = new InputDB().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void clear() throws Exception {
        for (String table : new String[]{"input", "input_channels", "audio_track_details", "channels", "server_detail"}) {
            exec("delete from " + table);
        }
    }
}
