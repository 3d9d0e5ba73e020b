/*
 * Plain mutable holder for one channel: a numeric id, a channel name, a status flag and a server
 * IP string, each filled through its setter; status has a setter and no getter here.
 */
package entity;

public class Channels {

    private int id;
    private String channelname;
    private boolean status;
    private String serverip;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getServerip() {
        return serverip;
    }

    public void setServerip(String serverip) {
        this.serverip = serverip;
    }
}
