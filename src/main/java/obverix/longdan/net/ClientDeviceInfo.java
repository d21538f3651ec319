package obverix.longdan.net;

/**
 * The device's stored sign-in state, read from the OMDevice row and handed to LongdanClient next
 * to ClientVersionInfo. A plain holder, not a wire message.
 */
public class ClientDeviceInfo {
    public byte[] devicePrivateKey;
    public String account;
    public String cluster;
    public long initialInstallTime;
    public byte[] appId;
    public String[] scopes;
}
