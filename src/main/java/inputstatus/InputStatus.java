/*
 * Checks whether each stream input and output channel is alive and stores the result through
 * InputDB. main calls inputMethod with "file", which for each input picks a protocol from the URL
 * prefix. It then either rewrites a local script's PROTOCOL and INPUT_URL values and runs the
 * script, or, when the input's server is marked Secondary, posts the same data to that server on
 * port 8000; the boolean result becomes i_status. With "ffprobe", each input is probed instead,
 * and for inputs with a stream count of 0 the programs found are saved as channel and audio rows.
 * No state is kept in fields: each database step makes a new InputDB.
 */
package inputstatus;

import LinuxCommandExecutor.LinuxCommandExecutor_2;

import entity.Channels;
import entity.Input;

import entityDB.InputDB;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InputStatus {

    /**
     * Any exception that leaves inputMethod is printed here and ends the run, including one from a
     * udp string shorter than six characters.
     */
    public static void main(String[] args) {

        try {

            // Any name other than "ffprobe" takes the script-based path, so "file" runs the
            // primary or secondary check for every input.
            inputMethod("file");
        } catch (Exception e) {
            System.err.println("Exception in main: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void streamStatus() {

        try {
            List<Channels> channellist = new InputDB().getChannelsAll();
            for (Channels obj : channellist) {
                boolean result = false;
                try {
                    URL url = new URL("http://" + obj.getServerip() + "/pid/stream" + obj.getId() + "-pid");
                    URLConnection c = url.openConnection();

                    // start the connection
                    c.connect();
                    // wrap the stream in a buffered data input stream to read the response
                    c.setReadTimeout(1000);
                    InputStream is = c.getInputStream();
                    DataInputStream dis = new DataInputStream(
                            new BufferedInputStream(is));
                    // read the content while you can
                    String line = "";
                    String output = "";
                    while ((line = dis.readLine()) != null) {
                        output = output + line;

                    }
                    if (output != null) {
                        result = true;
                    }
                    System.out.println(obj.getChannelname());
                    System.out.println(result);


                } catch (Exception e) {

                } finally {

                    // This runs in finally, so every channel gets an s_status written, including
                    // those whose request failed.
                    new InputDB().updateStreamStatus(result, obj.getId());
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Inputs are handled one at a time, in the order getActiveInputsIPTV returns them.
     */
    public static void inputMethod(String methodname) throws InterruptedException, ClassNotFoundException {

        List<Input> inputList = new InputDB().getActiveInputsIPTV(methodname);
        System.out.println(inputList.size());
        if (methodname.equalsIgnoreCase("ffprobe")) {
            for (Input i : inputList) {

                inputReadForffprobe(i.getUdp(), i.getId(), i.getServer_ip(), i.getStreamcount());
                // Waits 2 seconds between probes, and each local probe can take up to the
                // 30-second timeout.
                Thread.sleep(2000);
            }
        } else {
            // Every input in this loop rewrites and runs this same file in turn, so the loop must
            // stay sequential.
            String path = "/home/user/STREAMPKG/riptv/live/INPUTSTATUS/RStream";
            for (Input i : inputList) {
                System.out.println("udp: " + i.getUdp());
                String protocol = "";
                boolean status = false;
                if (i.getUdp().startsWith("udp")) {
                    protocol = "ip";
                } else if (i.getUdp().startsWith("http")) {
                    protocol = "http";
                } else {
                    protocol = "ip";
                }

                System.out.println("protocol: " + protocol);
                // An input with a null or empty server_ip is checked on this host. Otherwise
                // server_detail decides between the remote check and the local one.
                if (i.getServer_ip() != null && !i.getServer_ip().equals("")) {
                    if (new InputDB().isSecondary(i.getServer_ip())) {

                        status = secondaryInputStatus(path, protocol, i.getUdp(), i.getServer_ip());
                    } else {

                        status = primaryInputStatus(path, protocol, i.getUdp());
                    }

                } else {
                    status = primaryInputStatus(path, protocol, i.getUdp());
                }
                // The result overwrites i_status on every run, so a failed check marks the input
                // down.
                new InputDB().updateStreamInputStatus(i.getId(), status);
                System.out.println("----------------------------------------finished------------------------------------" + status);
            }

        }

    }

    /**
     * Edits the script at path so its PROTOCOL and INPUT_URL values match this input, then runs it
     * and returns what scriptExe reports.
     */
    public static boolean primaryInputStatus(String path, String protocol, String udp) {
        System.out.println("reading primary input status");
        boolean status = false;
        String oldprotocol = "";
        String oldurl = "";
        String newurl = "";
        newurl = udp.substring(6, udp.length());

        try {
            File file = new File(path);
            Scanner scanner = new Scanner(file);
            String fileContents = "";
            while (scanner.hasNextLine()) {
                // The whole file becomes one string, with "\n" after each line, so the scan below
                // and the later text replace work on the same content.
                fileContents += scanner.nextLine() + "\n";

            }
            String[] lines = fileContents.split("\n");
            for (String line : lines) {
                if (line.contains("PROTOCOL")) {
                    System.out.println(line);
                    oldprotocol = line;
                    // Keeps the text after the last '=', so the line PROTOCOL="ip" gives "ip" with
                    // its quotes. If several lines contain PROTOCOL, the last one wins.
                    oldprotocol = oldprotocol.substring(oldprotocol.lastIndexOf("=") + 1, oldprotocol.length());
                    System.out.println("oldpro: " + oldprotocol);
                }
                if (line.contains("INPUT_URL")) {
                    System.out.println(line);
                    oldurl = line;
                    // The value after the first '=' is kept, so a URL with '=' in its query is
                    // replaced whole.
                    oldurl = oldurl.substring(oldurl.indexOf("=") + 1, oldurl.length());
                    if (protocol.equals("ip")) {
                        newurl = udp.substring(6, udp.length());
                    } else if (protocol.equals("http")) {
                        newurl = udp;
                    } else {
                        newurl = udp.substring(6, udp.length());
                    }
                    System.out.println("oldurl: " + oldurl);
                }
            }
            scanner.close();
            // replace swaps every occurrence of the old text anywhere in the file, not only on the
            // INPUT_URL line. The new URL goes in single-quoted, so host:5000 becomes 'host:5000'.
            fileContents = fileContents.replace(oldurl, shellQuote(newurl));
            // The protocol is written inside double quotes, so an old value "ip" becomes "http" in
            // the same quoted form that was read above.
            fileContents = fileContents.replace(oldprotocol, "\"" + protocol + "\"");
            System.out.println(fileContents);
            FileWriter writer = new FileWriter(file);
            writer.write(fileContents);
            // The file is written and closed before scriptExe runs, so the script sees the new
            // values.
            writer.close();
            status = new LinuxCommandExecutor_2().scriptExe(path);
        } catch (Exception e) {
            System.out.println("Exception at primary: " + e);
        }
        return status;
    }

    /**
     * Wraps value in single quotes for a POSIX shell and turns each inner quote into '\'' (close,
     * escaped quote, reopen), so a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Asks the secondary server on port 8000 to run the same check. setDoOutput(true) makes
     * HttpURLConnection send a POST, here with a JSON body holding path, protocol and udp. The
     * result is true only for a 200 response whose first line equals "true", ignoring case. Any
     * exception, including the one from an empty body, returns false.
     */
    public static boolean secondaryInputStatus(String path, String protocol, String udp, String server_ip) {
        boolean status = false;
        try {
            URL url = new URL("http://" + server_ip + ":8000/getInputStatus");
            System.out.println("url--" + url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            OutputStream os = httpURLConnection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            JSONObject obj = new JSONObject();
            obj.put("path", path);
            obj.put("protocol", protocol);
            obj.put("udp", udp);
            osw.write(obj.toJSONString());
            osw.flush();
            osw.close();

            // Starting from "false" keeps status false for any response other than 200.
            String line = "false";
            if (httpURLConnection.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                    line = br.readLine();
                    System.out.println("line from server=" + line);
                }
                if (line.equalsIgnoreCase("true")) {
                    status = true;
                }
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Probes one input, either locally or through its secondary server, and sets i_status by
     * whether any output came back. Channel and audio rows are written, and the old audio rows
     * deleted, only when the stored stream count is 0.
     */
    public static boolean inputReadForffprobe(String udp, int id, String server_ip, int streamcount) throws ClassNotFoundException {
        // Clearing old tracks first, and only when stream count is 0, lets the insertAudioTrack
        // calls below replace earlier tracks instead of adding to them.
        if (streamcount == 0) {
            new InputDB().deleteTrackbyInputID(id);
        }
        boolean status = false;
        JSONArray Programs = new JSONArray();
        try {
            String json_string = "";
            // An input whose server_ip matches no Secondary row, including a null server_ip, is
            // probed on this host.
            if (!new InputDB().isSecondary(server_ip)) {
                ProcessBuilder processBuilder = new ProcessBuilder();
                // the input URL is passed as a single argument, not through a shell
                processBuilder.command("timeout", "30s", "ffprobe", "-v", "quiet", "-print_format", "json", "-show_programs",
                        String.valueOf(udp));
                // timeout stops ffprobe after 30 seconds. ffprobe still prints an empty {} when it
                // cannot read the source, so only a clean exit counts: a dead source gives
                // i_status false.
                Process process = processBuilder.start();
                // ffprobe's JSON lines are joined without separators, which the JSON parser
                // accepts; status becomes true at the first line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    json_string += line;
                    status = true;
                }
                if (process.waitFor() != 0) {
                    json_string = "";
                    status = false;
                }
            } else {
                // For the remote probe, only the first response line is read, so the server must
                // send its JSON on one line. A null first line leaves status false.
                URL url = new URL("http://" + server_ip + ":8000/StreamExtracter");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                // The body sent is the raw udp string, not JSON.
                osw.write(udp);
                osw.flush();
                osw.close();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpURLConnection.getInputStream()));
                String line = "";

                line = bufferedReader.readLine();
                json_string = line;
                System.out.println("line from server" + line);
                if (line != null) {
                    status = true;
                }
            }

            System.out.println(json_string);
            // Non-empty output marks the input up, and empty or null output marks it down,
            // whatever the stream count.
            if (json_string != null && !json_string.equals("")) {
                new InputDB().updateStreamInputStatus(id, true);
            } else {
                new InputDB().updateStreamInputStatus(id, false);
            }
            System.out.println(streamcount);
            // Channel and track rows are rebuilt only for inputs not yet counted. Once
            // stream_count is set below, later runs only refresh i_status.
            if (streamcount == 0 && json_string != null && !json_string.equals("")) {
                JSONParser parser = new JSONParser();
                JSONObject json_data = (JSONObject) parser.parse(json_string);
                try {
                    Programs = (JSONArray) json_data.get("programs");
                } catch (Exception e) {
                    System.out.println("No Programs");
                }
                for (int j = 0; j < Programs.size(); j++) {
                    String provider = "";
                    JSONObject program = (JSONObject) Programs.get(j);
                    // program_num goes through toString, so a JSON number 1 parses to the int 1.
                    int program_num = Integer.parseInt(program.get("program_num").toString());
                    JSONObject service_obj = (JSONObject) program.get("tags");
                    String service_name;
                    try {
                        // A missing tags object or service_name gives "Unknown", so every unnamed
                        // program of this input shares that name.
                        service_name = service_obj.get("service_name").toString();
                    } catch (Exception e) {
                        service_name = "Unknown";
                    }
                    JSONArray Streams = (JSONArray) program.get("streams");
                    JSONObject tags = new JSONObject();
                    try {
                        tags = (JSONObject) program.get("tags");
                        // service_provider comes from the same tags object; if it is missing, "No
                        // provider" is stored and the exception is printed.
                        provider = tags.get("service_provider").toString();
                    } catch (Exception e) {
                        System.out.println(e);
                        provider = "No provider";
                    }
                    try {
                        for (int k = 0; k < Streams.size(); k++) {


                            JSONObject stream = (JSONObject) Streams.get(k);

                            String codec_type = "";
                            try {
                                // A stream with no codec_type gets "no codec" and passes both
                                // tests below, so it yields both a channel row and an audio row.
                                codec_type = stream.get("codec_type").toString();
                            } catch (Exception e) {
                                codec_type = "no codec";
                            }


                            if (codec_type.contains("video") || codec_type.contains("no codec")) {
                                String v_codec = null;
                                if (codec_type.contains("video")) {
                                    v_codec = stream.get("codec_name").toString();
                                } else {
                                    v_codec = "no codec";
                                }
                                // Inserts when this input has no channel with this name or program
                                // number. Otherwise it updates the row with this name.
                                if (!new InputDB().getCountByStreamNameProgramNoForUDP(service_name, id, program_num)) {
                                    new InputDB().insertInputChannels(service_name, v_codec, program_num, id, provider);
                                } else {
                                    new InputDB().updateInputStreamDetails(id, service_name, v_codec, program_num, provider);
                                }

                            }
                            if (codec_type.contains("audio") || codec_type.contains("no codec")) {
                                String a_codec = null;
                                String bitrate = null;
                                String language = null;
                                try {
                                    if (codec_type.contains("audio")) {
                                        a_codec = stream.get("codec_name").toString();
                                        // If bit_rate is missing, the exception also skips the
                                        // language lookup, so such a track is stored with language
                                        // "Default" and bitrate "0".
                                        bitrate = stream.get("bit_rate").toString();
                                    } else {
                                        a_codec = "no codec";
                                    }
                                    JSONObject stream_obj = (JSONObject) stream.get("tags");
                                    language = stream_obj.get("language").toString();
                                } catch (Exception e) {
                                    language = "Default";
                                    System.out.println("Exception at streams tag:" + e.getMessage());
                                }
                                // Covers "no codec" streams and audio streams that had no
                                // bit_rate.
                                if (bitrate == null || bitrate.equals("")) {
                                    bitrate = "0";
                                }
                                new InputDB().insertAudioTrack(language, a_codec, id, program_num, bitrate);
                            }

                        }
                    } catch (Exception e) {
                        System.out.println("Exception at streams:" + e.getMessage());
                    }
                    // Runs once per program, each time writing the same status and the total
                    // program count; three programs give stream_count 3. An empty programs array
                    // skips the loop, so stream_count stays 0 and the next run probes and rebuilds
                    // again.
                    new InputDB().updateStreamInputStatuswithStreamCount(id, status, Programs.size());
                }
            }

        } catch (Exception e) {
            // Any failure in the probe, the parse or a database step returns false. An i_status
            // already written earlier in the try stays as written.
            status = false;
            System.out.println("Exception at trackextractor :" + e.getMessage());
        }
        return status;
    }


    /**
     * Probes with a larger analyzeduration and probesize (100M), passing the URL as a single
     * argument. It reports false only when ffprobe lists more than one program: two programs give
     * false, and one or none give true. Any exception leaves the initial true.
     */
    public static boolean isSPTS(String udp) {
        boolean status = true;
        JSONArray Programs = new JSONArray();
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            // the input URL is passed as a single argument, not through a shell
            processBuilder.command("timeout", "30s", "ffprobe", "-v", "quiet", "-print_format", "json", "-show_programs",
                    "-analyzeduration", "100M", "-probesize", "100M", String.valueOf(udp));
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String json_string = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                json_string += line;
                status = true;
            }

            JSONParser parser = new JSONParser();
            JSONObject json_data = (JSONObject) parser.parse(json_string);
            try {
                Programs = (JSONArray) json_data.get("programs");
            } catch (Exception e) {
                System.out.println("No Programs");
            }
            if (Programs.size() > 1) {
                status = false;
            } else {
                status = true;
            }
        } catch (Exception e) {
        }
        return status;
    }

}
