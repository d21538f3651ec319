package obverix.omlib.client;

/**
 * Where the client keeps its files on this device.
 */
public class PlatformConfiguration {
    public String dataPath;
}
