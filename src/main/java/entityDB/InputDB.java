/*
 * Reads and writes the SQL tables that describe stream inputs (input), the channels and audio
 * tracks found in them (input_channels, audio_track_details), server roles (server_detail) and
 * output channels (channels). Each method gets a new connection from the inherited getConnection,
 * runs one statement and closes that connection, so calls share no state and can run in any order.
 * Every exception is caught and printed, and the caller gets an empty or partial list, 0, false or
 * the unchanged default instead of an error. InputStatus uses these methods to record whether each
 * input is alive and what programs and tracks it carries.
 */
package entityDB;

import database.DBConnection;

import entity.Channels;
import entity.Input;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InputDB extends DBConnection {


    /**
     * Returns every row of input, with no filter on status; methodname only chooses the column
     * list. Rows come in ascending i_status, so rows stored as false (0) come before true (1), and
     * each group lists the newest created_date first.
     */
    public List<Input> getActiveInputsIPTV(String methodname) {
        List<Input> content = new ArrayList<Input>();
        try {
            Connection conn = getConnection();
            String sql = "";
            if (methodname.equalsIgnoreCase("ffprobe")) {
                // The if() turns a null stream_count into 0 in the result itself; the comparison
                // on methodname ignores case, so "FFPROBE" also takes this branch.
                sql = "select if(stream_count is null,0,stream_count) stream_count,id,udp,i_status,server_ip from input " +
                        " order by i_status,created_date desc ";
            } else {
                // This branch selects every column, and the reads below still need stream_count,
                // udp and server_ip to exist in input.
                sql = "select*from input order by i_status,created_date desc";
            }
            System.out.println("sql list:" + sql);
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Input object = new Input();
                object.setId(rs.getInt("id"));
                // getInt returns 0 for an SQL NULL, so an input that has never been counted gets
                // streamcount 0 in either branch.
                object.setStreamcount(rs.getInt("stream_count"));
                object.setUdp(rs.getString("udp"));
                object.setI_status(rs.getBoolean("i_status"));
                object.setServer_ip(rs.getString("server_ip"));
                content.add(object);
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // After a failure part way through, the rows mapped so far are still returned, so the list
        // may be partial or empty.
        return content;
    }

    /**
     * Also reads every input row, but sets only id, udp and i_status on each Input; streamcount
     * and server_ip are not set here.
     */
    public List<Input> getActiveInputsOTT() {
        List<Input> content = new ArrayList<Input>();
        try {
            Connection conn = getConnection();
            String sql = "select*from input";
            System.out.println("sql list:" + sql);
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Input object = new Input();
                object.setId(rs.getInt("id"));
                object.setUdp(rs.getString("udp"));
                object.setI_status(rs.getBoolean("i_status"));
                content.add(object);
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return content;
    }

    /**
     * Writes i_status and stamps updated_date. The values are joined into the SQL text, and a Java
     * boolean prints as true or false, so id 7 and false give "update input set
     * i_status=false,updated_date=now()  where id=7".
     */
    public boolean updateStreamInputStatus(int id, boolean status) {
        boolean result = false;
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "update input set i_status=" + status + ",updated_date=now()  where id=" + id;
            System.out.println("sql:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.execute();
            conn.close();
            // true only means the statement ran without an exception; an id that matches no row
            // still gives true.
            result = true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
        }
        return result;
    }

    /**
     * True when the server_detail row for server_ip has a remark containing "Secondary", compared
     * with case: "Secondary encoder" gives true, "secondary" gives false. With several matching
     * rows the last one read decides, and with none the result stays false.
     */
    public boolean isSecondary(String server_ip) {
        boolean status = false;
        try {
            Connection conn = getConnection();
            String sql = "select remark from server_detail where server_ip=?";
            System.out.println("sql list:" + sql);
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, server_ip);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                System.out.println(rs.getString("remark"));
                // A null remark counts as not Secondary.
                if (rs.getString("remark") != null && rs.getString("remark").contains("Secondary")) {
                    status = true;
                } else {
                    status = false;
                }
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return status;
    }

    /**
     * Removes every channel row of one input; it returns true even when no row matched.
     */
    public boolean deleteInputChannels(int input_id) {
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "delete from input_channels where input_id=?";
            System.out.println("sql del:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, input_id);
            stmt.executeUpdate();
            conn.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Counts rows for input_id in input_channels when type is "inputchannel", or in
     * audio_track_details when it is "audio", compared without case. The count query returns a
     * single row, and any failure leaves the result at 0.
     */
    public int getCountForInputAndAudio(int input_id, String type) {
        int count = 0;
        try {
            Connection conn = getConnection();
            String sql = "";
            if (type.equalsIgnoreCase("inputchannel")) {
                // input_id is an int, so the joined text is a plain number, e.g. "... where
                // input_id=12".
                sql = "select count(id) as count from input_channels where  input_id=" + input_id;
            } else if (type.equalsIgnoreCase("audio")) {
                sql = "select count(id) as count from audio_track_details where input_id=" + input_id;
            }
            System.out.println("sql count:" + sql);
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                count = rs.getInt("count");
            }
            System.out.println("count----" + count);
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return count;
    }

    /**
     * inputReadForffprobe calls this before probing an input whose stream count is 0.
     */
    public boolean deleteTrackbyInputID(int id) {
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "delete from audio_track_details where input_id=?";
            System.out.println("sql del:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, id);
            stmt.executeUpdate();
            conn.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Writes stream_count alone and leaves updated_date as it was; id 4 with count 3 gives "update
     * input set stream_count=3 where id=4".
     */
    public boolean updateStreamInputStatusAdd(int id, boolean status, int stream_count) {
        boolean result = false;
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "update input set stream_count=" + stream_count + " where id=" + id;
            stmt = conn.prepareStatement(sql);
            stmt.execute();
            conn.close();
            result = true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
        }
        return result;
    }

    /**
     * A failed insert is printed and gives false.
     */
    public boolean insertInputChannels(String stream_name, String v_codec, int program_no, int input_id, String provider) {
        // New rows start with isactive true and created_date now(). Placeholders follow the column
        // list, not the parameter list, so input_id is bound first and provider last.
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "insert into input_channels(input_id,stream_name,program_no,v_codec,isactive,created_date,provider)" +
                    " values(?,?,?,?,true,now(),?)";
            System.out.println("sql input channesl---" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, input_id);
            stmt.setString(2, stream_name);
            stmt.setInt(3, program_no);
            stmt.setString(4, v_codec);
            stmt.setString(5, provider);
            stmt.execute();
            conn.close();
            return true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
            return false;
        }
    }

    /**
     * program_no is stored in the channel_id column, and stream_index and track_type are fixed at
     * 1 and 2. All errors are caught, so a failed insert gives false and the declared exceptions
     * never leave this method.
     */
    public boolean insertAudioTrack(String language, String codec, int input_id, int program_no, String bitrate) throws ClassNotFoundException, SQLException {
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            // bitrate is stored as text; the caller passes "0" when ffprobe reported none.
            String sql = "insert into audio_track_details(channel_id,input_id,stream_index,track_type,codec,language,isactive,created_date,bitrate)" +
                    "values(?,?,1,2,?,?,true,now(),?)";
            System.out.println("sql insert codec:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, program_no);
            stmt.setInt(2, input_id);
            stmt.setString(3, codec);
            stmt.setString(4, language);
            stmt.setString(5, bitrate);
            stmt.execute();
            conn.close();
            return true;
        } catch (Exception e) {
            System.out.println("Insert Codec:" + e.getMessage());
            return false;
        }
    }

    /**
     * Removes channel rows whose input_id no longer has a row in input, which clears channels left
     * behind by deleted inputs.
     */
    public boolean deleteInputChannelsBYInput() {
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "delete from input_channels where input_id not in(select id from input)";
            System.out.println("sql del:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
            conn.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Same orphan cleanup for audio_track_details, keyed on the same input ids.
     */
    public boolean deleteAudioTrackByInput() {

        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "delete from audio_track_details where input_id not in(select id from input)";
            System.out.println("sql del:" + sql);
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
            conn.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Rows are matched by stream_name and input_id only, so program_no here is a value to store,
     * not part of the match.
     */
    public boolean updateInputStreamDetails(int input_id, String stream_name, String v_codec, int program_no, String provider) {
        boolean result = false;
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "update input_channels set v_codec=?,program_no=?,updated_date=now(),provider=? where stream_name=?" +
                    " and input_id=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, v_codec);
            stmt.setInt(2, program_no);
            stmt.setString(3, provider);
            stmt.setString(4, stream_name);
            stmt.setInt(5, input_id);
            stmt.execute();
            conn.close();
            result = true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
        }
        return result;
    }

    /**
     * Reports whether input_id already has a channel with the same stream_name or the same
     * program_no. With a stored row (name "A", program 2), both ("A", 5) and ("B", 2) give true.
     * Any failure gives false.
     */
    public boolean getCountByStreamNameProgramNoForUDP(String stream_name, int input_id, int program_no) throws ClassNotFoundException {
        boolean count = false;
        try {
            Connection conn = getConnection();
            String sql = "select count(id) as count from input_channels where (stream_name=?" +
                    " or program_no=?) and input_id=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, stream_name);
            ps.setInt(2, program_no);
            ps.setInt(3, input_id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {

                // The count query returns one row, so this test runs once; a count of 0 gives
                // false.
                if (rs.getInt("count") > 0) {


                    count = true;
                } else {
                    count = false;
                }
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return count;
    }

    /**
     * Sets i_status, stream_count and updated_date in one statement; id 9, true and 3 give "update
     * input set i_status=true,stream_count=3,updated_date=now() where id=9". Once stream_count is
     * nonzero, later ffprobe runs skip the channel and track rebuild for that input.
     */
    public boolean updateStreamInputStatuswithStreamCount(int id, boolean status, int stream_count) {
        boolean result = false;
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "update input set i_status=" + status + ",stream_count=" + stream_count + ",updated_date=now() where id=" + id;
            stmt = conn.prepareStatement(sql);
            stmt.execute();
            conn.close();
            result = true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
        }
        return result;
    }

    /**
     * Loads every channels row with id, channel_name, s_status and server_ip for the channel
     * poller; after a failure it returns the rows read so far.
     */
    public List<Channels> getChannelsAll() {
        List<Channels> content = new ArrayList<Channels>();
        try {
            Connection conn = getConnection();
            String sql = "select*from channels";
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Channels object = new Channels();
                object.setId(rs.getInt("id"));
                object.setChannelname(rs.getString("channel_name"));
                object.setStatus(rs.getBoolean("s_status"));
                object.setServerip(rs.getString("server_ip"));
                content.add(object);
            }
            rs.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return content;
    }

    /**
     * Writes s_status for one channels row, joined into the SQL text like the input updates; true
     * once the statement ran without an exception.
     */
    public boolean updateStreamStatus(boolean status, int id) {
        boolean result = false;
        try {
            PreparedStatement stmt = null;
            Connection conn = getConnection();
            String sql = "update channels set s_status=" + status + " where id=" + id;
            stmt = conn.prepareStatement(sql);
            stmt.execute();
            conn.close();
            result = true;
        } catch (Exception sqle) {
            System.out.println(sqle.getMessage());
        }
        return result;
    }

}
