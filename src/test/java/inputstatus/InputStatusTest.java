/*
 * Exercises InputStatus end to end. Once per class it builds two MPEG-TS files with ffmpeg, serves
 * their temp directory over HTTP on a free port and starts the secondary server script. Each test
 * then seeds input, channels or server_detail rows, runs one InputStatus entry point and checks
 * what was stored. Tables are emptied around every test, while the servers and files live for the
 * whole class.
 */
package inputstatus;

import static entityDB.Rows.exec;
import static entityDB.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entityDB.Rows;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of InputStatus against MPEG-TS files that ffmpeg makes and python3's static file server
 * serves on 127.0.0.1, with the secondary server stand-in on port 8000. The script check needs the
 * README's setup (schema, RStream and analyse_input installed).
 */
public class InputStatusTest {

    /**
     * Temp directory holding one.ts, two.ts and the pid folder; it is removed after all tests.
     */
    static Path dir;
    /**
     * Host:port of the file server, used to build stream URLs and as a channel's server_ip.
     */
    static String base;
    static Process files;
    static Process secondary;

    @BeforeAll
    public static void serveFiles() throws Exception {
        dir = Files.createTempDirectory("inputstatus");
        Files.createDirectory(dir.resolve("pid"));
        // one.ts holds two seconds of test video and a sine tone as a single program named Chan1
        // from Prov1.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine",
                "-t", "2", "-c:v", "mpeg2video", "-c:a", "mp2", "-metadata", "service_name=Chan1",
                "-metadata", "service_provider=Prov1", dir.resolve("one.ts").toString());
        // two.ts maps every stream of one.ts twice and splits them into two programs, streams 0
        // and 1 and streams 2 and 3, giving a multi-program file.
        run("ffmpeg", "-v", "error", "-i", dir.resolve("one.ts").toString(), "-map", "0", "-map", "0", "-c", "copy",
                "-program", "st=0:st=1", "-program", "st=2:st=3", dir.resolve("two.ts").toString());
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before python binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "127.0.0.1:" + port;
        files = start(port, "python3", "-m", "http.server", "--bind", "127.0.0.1", String.valueOf(port), "--directory", dir.toString());
        // Started on the fixed port 8000; start waits until something accepts connections there.
        secondary = start(8000, "python3", "stubs/secondary_server.py");
    }

    @AfterAll
    public static void stopServers() throws Exception {
        files.destroy();
        secondary.destroy();
        run("rm", "-rf", dir.toString());
    }

    @BeforeEach
    @AfterEach
    public void clearTables() throws Exception {
        Rows.clear();
    }

    static void run(String... command) throws Exception {
        // Fails the setup unless the command exits 0; inherited IO lets ffmpeg's errors show in
        // the test output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static Process start(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 connects 100 ms apart, about ten seconds, and returns as soon as the
        // port accepts; output is discarded so an unread pipe cannot fill.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    static String status(int id) throws Exception {
        return value("select i_status from input where id=?", id);
    }

    @Test
    public void mainChecksEachInputLocallyOrThroughItsSecondaryServer() throws Exception {
        // Starts at true, points at a served file with a query string, and must end at 1.
        int live = exec("insert into input(udp, i_status) values(?, true)", "http://" + base + "/one.ts?a=1");
        // Nothing listens on port 1 and server_ip is empty, so the local check must find it down.
        int dead = exec("insert into input(udp, server_ip) values(?, '')", "http://127.0.0.1:1/one.ts?a=1");
        int secondaryLive = exec("insert into input(udp, server_ip) values(?, ?)", "http://" + base + "/one.ts", "127.0.0.1");
        int secondaryDown = exec("insert into input(udp, server_ip) values(?, ?)", "http://" + base + "/one.ts", "127.0.0.2");
        exec("insert into server_detail(server_ip, remark) values(?, ?), (?, null), (?, ?)", "127.0.0.1", "Secondary", "127.0.0.2",
                "127.0.0.2", "Secondary");

        InputStatus.main(new String[0]);

        assertEquals("1", status(live));
        assertEquals("0", status(dead));
        assertEquals("1", status(secondaryLive));
        assertEquals("0", status(secondaryDown));
    }

    @Test
    public void ffprobeStoresProgramsChannelsAndTracks() throws Exception {
        // Three inputs start at stream_count 0; probed starts at 1 with an audio row that must
        // survive, so already-counted inputs are left alone.
        int live = exec("insert into input(udp, stream_count) values(?, 0)", "http://" + base + "/one.ts");
        int dead = exec("insert into input(udp, stream_count) values(?, 0)", "http://127.0.0.1:1/one.ts");
        int secondaryLive = exec("insert into input(udp, stream_count, server_ip) values(?, 0, ?)", "http://" + base + "/one.ts", "127.0.0.1");
        int probed = exec("insert into input(udp, stream_count) values(?, 1)", "http://" + base + "/one.ts");
        exec("insert into server_detail(server_ip, remark) values(?, ?)", "127.0.0.1", "Secondary");
        exec("insert into audio_track_details(input_id, codec) values(?, 'kept')", probed);
        // Stale rows: live's old channel must be replaced and dead's old track removed.
        exec("insert into input_channels(input_id, stream_name, program_no, v_codec) values(?, 'Chan1', 9, 'old')", live);
        exec("insert into audio_track_details(input_id, codec) values(?, 'old')", dead);

        InputStatus.inputMethod("ffprobe");

        for (int id : new int[]{live, secondaryLive}) {
            assertEquals("1", status(id));
            assertEquals("1", value("select stream_count from input where id=?", id));
            assertEquals("1", value("select count(*) from input_channels where input_id=?", id));
            // The values come from the metadata and codecs given to ffmpeg when one.ts was made;
            // 384000 is the expected mp2 bitrate.
            assertEquals("Chan1,1,mpeg2video,Prov1",
                    value("select concat_ws(',', stream_name, program_no, v_codec, provider) from input_channels where input_id=?", id));
            assertEquals("mp2,384000", value("select concat_ws(',', codec, bitrate) from audio_track_details where input_id=?", id));
        }
        assertEquals("0", status(dead));
        assertEquals("0", value("select stream_count from input where id=?", dead));
        assertEquals("0", value("select count(*) from input_channels where input_id=?", dead));
        assertEquals("0", value("select count(*) from audio_track_details where input_id=?", dead));
        assertEquals("1", status(probed));
        assertEquals("kept", value("select codec from audio_track_details where input_id=?", probed));
    }

    @Test
    public void streamStatusMarksChannelsByTheirPidFile() throws Exception {
        int served = exec("insert into channels(channel_name, server_ip) values(?, ?)", "served", base);
        // missing starts true and has no pid file, so it must drop to 0.
        int missing = exec("insert into channels(channel_name, server_ip, s_status) values(?, ?, true)", "missing", base);
        // The pid file sits under the served directory as pid/stream<id>-pid, reachable through
        // the channel's server_ip.
        Files.writeString(dir.resolve("pid/stream" + served + "-pid"), "1234\n");

        InputStatus.streamStatus();

        assertEquals("1", value("select s_status from channels where id=?", served));
        assertEquals("0", value("select s_status from channels where id=?", missing));
    }

    @Test
    public void isSptsOnlyFalseForMoreThanOneProgram() {
        assertTrue(InputStatus.isSPTS("http://" + base + "/one.ts"));
        assertFalse(InputStatus.isSPTS("http://" + base + "/two.ts"));
    }
}
