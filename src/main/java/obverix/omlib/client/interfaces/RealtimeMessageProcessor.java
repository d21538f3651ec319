/*
 * Contract for handling one incoming realtime envelope, given the client instance.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;

public interface RealtimeMessageProcessor {
    public abstract void processMessage(LongdanClient client, LongdanMessages.RealtimeEnvelope incomingEnvelope);
}
