/*
 * Plain mutable holder for one input: a numeric id, a stream count, a stream address, a status
 * flag and a server IP. The address field is named udp but, as InputDBTest shows, it also carries
 * http URLs.
 */
package entity;

public class Input {

    private int id;
    private int streamcount;
    private String udp;
    private boolean i_status;
    private String server_ip;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStreamcount() {
        return streamcount;
    }

    public void setStreamcount(int streamcount) {
        this.streamcount = streamcount;
    }

    public String getUdp() {
        return udp;
    }

    public void setUdp(String udp) {
        this.udp = udp;
    }

    public void setI_status(boolean i_status) {
        this.i_status = i_status;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }
}
