/*
 * Round-trips Longdan request and response containers through Json and checks the wire form:
 * fields are written under short keys such as # for the id, unset fields are left out instead of
 * written as null, and byte arrays and nested objects come back equal.
 */
package obverix.longdan;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import obverix.longdan.LongdanMessages.AccountDetails;
import obverix.longdan.LongdanMessages.AuthResponse;
import obverix.longdan.LongdanMessages.ChallengeRequest;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.serialization.Json;

public class LongdanMessagesJsonTest {
    @Test
    public void requestKeepsKeysAndBytesAndLeavesOutNulls() {
        MsgRequestContainer request = new MsgRequestContainer();
        request.requestId = 7;
        request.keys = new ChallengeRequest();
        request.keys.keyHash = new byte[] {1, 2, 3};
        // Negative and boundary byte values check that encoding keeps every byte, not only small
        // positive ones.
        request.keys.nonce = new byte[] {-1, 0, 127};

        String json = Json.toJson(request);
        assertTrue(json, json.contains("\"#\":7"));
        assertTrue(json, json.contains("\"*\":{"));
        assertTrue(json, json.contains("\"k\":"));
        // An unset field under key a is omitted entirely, and reading back leaves it null.
        assertFalse(json, json.contains("\"a\":"));
        assertFalse(json, json.contains("null"));

        MsgRequestContainer back = Json.fromJson(json, MsgRequestContainer.class);
        assertEquals(7, back.requestId);
        assertArrayEquals(request.keys.keyHash, back.keys.keyHash);
        assertArrayEquals(request.keys.nonce, back.keys.nonce);
        assertNull(back.keys.seed);
        assertNull(back.messaging);
    }

    @Test
    public void responseKeepsNestedKeysAndBytes() {
        IdpResponseContainer response = new IdpResponseContainer();
        response.replyToId = 3;
        response.identity = new LongdanMessages.IdentityRecord();
        AuthResponse auth = new AuthResponse();
        auth.accountDetails = new AccountDetails();
        auth.accountDetails.account = "acct1";
        auth.accountDetails.cluster = "ONE";
        auth.appId = new byte[] {9, 8, 7};
        auth.scopes = Arrays.asList("PublicProfile", "OmletChat");
        response.identity.result = auth;

        String json = Json.toJson(response);
        // The reply id is written first, then the identity record under a and its result under a
        // again, so the same short key repeats at each level.
        assertTrue(json, json.startsWith("{\"#\":3,\"a\":{\"a\":{"));
        assertTrue(json, json.contains("\"a\":{\"a\":\"acct1\",\"c\":\"ONE\""));
        // appId is written as a string under key i rather than as an array of numbers.
        assertTrue(json, json.contains("\"i\":\"CQgH\""));
        assertTrue(json, json.contains("\"S\":[\"PublicProfile\",\"OmletChat\"]"));

        IdpResponseContainer back = Json.fromJson(json, IdpResponseContainer.class);
        assertEquals(3, back.replyToId);
        assertEquals("ONE", back.identity.result.accountDetails.cluster);
        assertArrayEquals(auth.appId, back.identity.result.appId);
        assertEquals(auth.scopes, back.identity.result.scopes);
        // Whole-object equality after the round trip also covers fields not checked one by one.
        assertEquals(response, back);
    }
}
