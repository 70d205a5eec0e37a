/*
 * Plain holder for the WeLink settings: an enable flag, which has a setter but no getter, a client
 * id and a client secret. The test expects getConfig to trim the client id and to leave a blank
 * secret as null.
 */
package kd.bos.welink.service;

/**
 * description: WeLink 对接信息, the settings that WeLinkServiceHelper reads from the app parameters<br>
 */
public class WeLinkConfig {

    private boolean enable;

    private String clientId;

    private String clientsecret;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }
}
