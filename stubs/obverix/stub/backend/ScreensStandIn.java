// Stand-in for the message cluster's invitation links (not the real service).
package obverix.stub.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.GetFeedLinkRequest;
import obverix.longdan.LongdanMessages.PostResponse;
import obverix.longdan.LongdanMessages.VideoInfo;
import obverix.serialization.Json;

/**
 * RPCs of the messaging screens for the LongdanStandIn (own code, written from the client's
 * callers): a feed's invitation link, https://LINK_HOST/join?f=&lt;feed JSON, Base64&gt;&amp;p=&lt;secret&gt;,
 * which AcceptInvitationActivity opens and AcceptInvitationRequest checks.
 */
class ScreensStandIn {
    /** The link host the app registers for its invitation links: its package name. */
    static final String LINK_HOST = "omlet.game.sdk";

    private final MessagingStandIn messaging;

    ScreensStandIn(LongdanStandIn standIn, MessagingStandIn messaging) {
        this.messaging = messaging;
        standIn.on(GetFeedLinkRequest.class, this::feedLink);
    }

    private BaseMessage feedLink(RpcSocket.Session session, GetFeedLinkRequest request) throws LongdanStandIn.RpcError {
        String secret = messaging.secretFor(request.feed);
        String feed = Base64.getEncoder().encodeToString(Json.toJson(request.feed).getBytes(StandardCharsets.UTF_8));
        PostResponse response = new PostResponse();
        response.link = new VideoInfo();
        response.link.url = "https://" + LINK_HOST + "/join?f=" + java.net.URLEncoder.encode(feed, StandardCharsets.UTF_8) + "&p=" + secret;
        return response;
    }
}
