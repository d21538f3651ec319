/*
 * Checks how RawIdentity.create sorts strings and explicit types into identity types and how each
 * prints. It also checks the conversions to the wire IdentityProvider and HashedIdentity and back
 * again.
 */
package obverix.omlib.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages;
import obverix.omlib.model.RawIdentity.IdentityType;

@RunWith(RobolectricTestRunner.class)
public class RawIdentityTest {
    @Test
    public void parsesEachIdentityType() {
        // Email addresses are lowercased.
        RawIdentity email = RawIdentity.create("Someone@Example.COM");
        assertEquals(IdentityType.Email, email.type);
        assertEquals("someone@example.com", email.value);

        // A bare name is taken as an OmletId; it is lowercased and printed with the omlet: prefix.
        RawIdentity omletId = RawIdentity.create("Gamer_One");
        assertEquals(IdentityType.OmletId, omletId.type);
        assertEquals("omlet:gamer_one", omletId.toString());

        RawIdentity phone = RawIdentity.create("+1 650 253 0000");
        assertEquals(IdentityType.PhoneNumber, phone.type);

        assertEquals(IdentityType.Facebook, RawIdentity.create("12345", IdentityType.Facebook).type);
        // A Server identity drops the given value and always prints as ld:system, whereas the ld
        // wire type keeps its value.
        assertEquals("ld:system", RawIdentity.create("x", IdentityType.Server).toString());
        assertEquals("ld:acct", RawIdentity.create("acct", "ld").toString());

        // An unrecognized wire type maps to Unknown but keeps its string, so the wire form and the
        // value survive a round trip.
        RawIdentity unknown = RawIdentity.create("v", "weird");
        assertEquals(IdentityType.Unknown, unknown.type);
        assertEquals("weird", unknown.getWireType());
        LongdanMessages.IdentityProvider wire = unknown.asLdIdentity();
        assertEquals("weird", wire.type);
        assertEquals("v", RawIdentity.create(wire).value);

        // Hashing gives a 16-byte hash; the hashed identity's string form, read back with type
        // hashed, rebuilds an equal one.
        LongdanMessages.HashedIdentity hashed = email.toHashedIdentity();
        assertEquals("email", hashed.type);
        assertEquals(16, hashed.hash.length);
        RawIdentity fromHash = RawIdentity.create(hashed.toString(), "hashed");
        assertEquals(hashed, fromHash.toHashedIdentity());

        try {
            // A space and an exclamation mark fit no identity pattern, so create must throw;
            // fail() flags a missing throw.
            RawIdentity.create("not a name!");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aSubscriptionIsTakenAsGiven() {
        RawIdentity subscription = RawIdentity.create("news", IdentityType.Subscription);
        assertEquals(IdentityType.Subscription, subscription.type);
        assertEquals("sub:news", subscription.toString());
    }
}
