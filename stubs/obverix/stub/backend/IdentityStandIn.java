// Stand-in for the IdP's identity linking (not the real service): see the class comment.
package obverix.stub.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.ConnectIdentityRequest;
import obverix.longdan.LongdanMessages.ConnectIdentityResponse;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.PinConfirmRequest;
import obverix.longdan.LongdanMessages.UnlinkIdentityRequest;

/**
 * Identity linking for the LongdanStandIn's IdP (own code, written from ClientAuthUtils). A
 * ConnectIdentityRequest issues a 4-digit PIN for an e-mail address or phone number. No e-mail or
 * SMS leaves this machine: the PIN is kept here, where a test reads it as from a mailbox (pin). A
 * PinConfirmRequest with that PIN links the identity to the device's account, or signs the device
 * in to the account that holds the identity (a new one if none does). UnlinkIdentityRequest takes
 * an identity off the caller's account.
 */
public class IdentityStandIn {
    private final LongdanStandIn standIn;
    /** The last PIN sent, by identity (type:value). */
    private final Map<String, String> pins = new ConcurrentHashMap<>();

    IdentityStandIn(LongdanStandIn standIn) {
        this.standIn = standIn;
        standIn.on(ConnectIdentityRequest.class, this::connect);
        standIn.on(PinConfirmRequest.class, this::confirm);
        standIn.on(UnlinkIdentityRequest.class, this::unlink);
    }

    /** The PIN the identity's mailbox or phone would show, or null if none was sent. */
    public String pin(String type, String value) {
        return pins.get(type + ":" + value);
    }

    private static String key(IdentityProvider identity) throws LongdanStandIn.RpcError {
        if (identity == null || identity.type == null || identity.value == null) throw new LongdanStandIn.RpcError("BadRequest", "No identity");
        return identity.type + ":" + identity.value;
    }

    private BaseMessage connect(RpcSocket.Session session, ConnectIdentityRequest request) throws LongdanStandIn.RpcError {
        pins.put(key(request.identity), String.format("%04d", standIn.random.nextInt(10000)));
        return new ConnectIdentityResponse();
    }

    private BaseMessage confirm(RpcSocket.Session session, PinConfirmRequest request) throws LongdanStandIn.RpcError {
        String key = key(request.identity);
        if (request.pin == null || !request.pin.equals(pins.get(key))) throw new LongdanStandIn.RpcError("InvalidPin", "Wrong or expired PIN");
        pins.remove(key);
        LongdanStandIn.Account owner = null;
        for (LongdanStandIn.Account account : standIn.accounts()) {
            for (IdentityProvider linked : account.linked) if (key(linked).equals(key)) owner = account;
        }
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null) account = owner != null ? owner : standIn.newAccount(null, session.route.cluster);
        if (owner != null && owner != account) throw new LongdanStandIn.RpcError("IdentityInUse", "Linked to another account");
        if (owner == null) account.linked.add(request.identity);
        standIn.bind(session, account);
        return standIn.authResponse(session, account);
    }

    private BaseMessage unlink(RpcSocket.Session session, UnlinkIdentityRequest request) throws LongdanStandIn.RpcError {
        LongdanStandIn.Account account = standIn.accountOf(session.deviceKey());
        if (account == null || !account.id.equals(request.account)) throw new LongdanStandIn.RpcError("NotAuthorized", "Not this device's account");
        String key = key(request.identity);
        if (!account.linked.removeIf(linked -> key.equals(linked.type + ":" + linked.value))) throw new LongdanStandIn.RpcError("NotLinked", key);
        return standIn.authResponse(session, account);
    }
}
