/*
 * A message that describes the client device and build. Each field is serialized under the
 * single-letter JSON key set by its JsonField. The handler passes it to WsRpcConnection when it is
 * constructed.
 */
package obverix.longdan.net;

import obverix.serialization.JsonAnnotations.JsonField;
import obverix.longdan.LongdanMessages.BaseMessage;

public class ClientVersionInfo extends BaseMessage {
    @JsonField(name = "m")
    public String Manufacturer;
    @JsonField(name = "d")
    public String Model;
    @JsonField(name = "o")
    public String OsVersion;
    @JsonField(name = "y")
    public Integer OmlibVersion;
    @JsonField(name = "z")
    public String PackageVersion;
    @JsonField(name = "l")
    public String Locale;
    @JsonField(name = "p")
    public String PackageId;
}
