/*
 * Checks InputDB against the live database by inserting rows with Rows.exec, calling InputDB, and
 * reading results back through Rows.value or the returned objects.
 */
package entityDB;

import static entityDB.Rows.exec;
import static entityDB.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import entity.Input;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * InputDB's public calls against the local MariaDB with the shipped schema.
 */
public class InputDBTest {

    /**
     * Runs before and after each test so that rows and counts from one test never leak into
     * another.
     */
    @BeforeEach
    @AfterEach
    public void clearTables() throws Exception {
        Rows.clear();
    }

    @Test
    public void activeInputsOttListsEveryInput() throws Exception {
        // The second input is inactive yet still expected in the result, so the call returns
        // inputs regardless of i_status.
        int up = exec("insert into input(udp, i_status) values(?, true)", "udp://239.1.1.1:1234");
        int down = exec("insert into input(udp, i_status) values(?, false)", "http://127.0.0.1:1/a.ts");
        Map<Integer, String> udps = new HashMap<Integer, String>();
        for (Input input : new InputDB().getActiveInputsOTT()) {
            udps.put(input.getId(), input.getUdp());
        }
        assertEquals(Map.of(up, "udp://239.1.1.1:1234", down, "http://127.0.0.1:1/a.ts"), udps);
    }

    @Test
    public void countsStreamCountAndDeletesTouchOnlyTheirRows() throws Exception {
        InputDB db = new InputDB();
        int a = exec("insert into input(udp) values(?)", "udp://239.1.1.1:1");
        int b = exec("insert into input(udp) values(?)", "udp://239.1.1.2:1");
        // An input_id with no input row, so the by-input deletes can be checked against rows whose
        // input is gone.
        int orphan = b + 1000;
        for (int input : new int[]{a, a, b, orphan}) {
            exec("insert into input_channels(input_id, stream_name) values(?, ?)", input, "ch" + input);
        }
        for (int input : new int[]{a, b, orphan}) {
            exec("insert into audio_track_details(input_id, codec) values(?, ?)", input, "mp2");
        }

        assertEquals(2, db.getCountForInputAndAudio(a, "inputchannel"));
        // The kind name matches regardless of case, and an unknown kind such as video yields 0.
        assertEquals(1, db.getCountForInputAndAudio(a, "AUDIO"));
        assertEquals(0, db.getCountForInputAndAudio(a, "video"));

        db.updateStreamInputStatusAdd(a, true, 5);
        assertEquals("5", value("select stream_count from input where id=?", a));
        // Only the count is expected to change; i_status still reads 0 after passing true.
        assertEquals("0", value("select i_status from input where id=?", a));

        assertEquals(true, db.deleteInputChannelsBYInput());
        assertEquals(true, db.deleteAudioTrackByInput());
        // Four channel rows drop to three and three audio rows drop to two, so only the orphan's
        // rows are removed.
        assertEquals("3", value("select count(*) from input_channels"));
        assertEquals("2", value("select count(*) from audio_track_details"));

        assertEquals(true, db.deleteInputChannels(a));
        assertEquals(true, db.deleteTrackbyInputID(a));
        assertEquals(0, db.getCountForInputAndAudio(a, "inputchannel"));
        assertEquals(0, db.getCountForInputAndAudio(a, "audio"));
        // Deleting by a's id leaves b's rows untouched.
        assertEquals(1, db.getCountForInputAndAudio(b, "inputchannel"));
        assertEquals(1, db.getCountForInputAndAudio(b, "audio"));
    }
}
