/*
 * A generic message that pairs a request container under JSON key "q" with a response container
 * under "r", so one serialized object carries both.
 */
package obverix.longdan.net;

import obverix.serialization.JsonAnnotations.JsonField;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.RequestContainer;
import obverix.longdan.LongdanMessages.RpcResponseContainer;

public class RpcWrapper<TRequest extends RequestContainer, TResponse extends RpcResponseContainer> extends BaseMessage {
    @JsonField(name = "q")
    public TRequest request;
    @JsonField(name = "r")
    public TResponse response;
}
