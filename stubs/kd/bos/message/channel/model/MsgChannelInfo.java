// Stand-in for the platform: a channel's API credentials (client id and secret) as stored with the channel.
package kd.bos.message.channel.model;

public class MsgChannelInfo {

    private final String clientid;
    private final String clientsecret;

    public MsgChannelInfo(String clientid, String clientsecret) {
        this.clientid = clientid;
        this.clientsecret = clientsecret;
    }

    public String getClientid() {
        return clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }
}
