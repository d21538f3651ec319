/*
 * Signs this client in to an account through the identity-provider RPC connection, saves the
 * resulting account details to the local database and tells listeners once an account is
 * connected. The blocking confirm and connect methods loop while the shared account field is null.
 * Each pass asks the server whether this connection already has an account, and if not, sends a
 * code, email or pin request and waits on a latch. The latch is released by an account-connected
 * push or by the RPC callback. AuthenticationCompletionHandler and acceptAuthDetails write the
 * details on the database thread, and applyAccount then runs after the commit. applyAccount clears
 * the pending-listener list and hands each queued listener to the callback executor.
 */
package obverix.omlib.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obverix.longdan.LongdanMessages.AccountConnectedPush;
import obverix.longdan.LongdanMessages.AccountDetails;
import obverix.longdan.LongdanMessages.AuthCodeRequest;
import obverix.longdan.LongdanMessages.AuthPageRequest;
import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.AuthResponse;
import obverix.longdan.LongdanMessages.AuthenticationRequest;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.ConnectIdentityRequest;
import obverix.longdan.LongdanMessages.ConnectIdentityResponse;
import obverix.longdan.LongdanMessages.GetAccountRequest;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.LegacyAuthCodeRequest;
import obverix.longdan.LongdanMessages.LegacyAuthPageRequest;
import obverix.longdan.LongdanMessages.LinkOmletIdRequest;
import obverix.longdan.LongdanMessages.LinkScopeState;
import obverix.longdan.LongdanMessages.PinConfirmRequest;
import obverix.longdan.LongdanMessages.UnlinkIdentityRequest;
import obverix.longdan.exception.LongdanApiException;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.OmletIdFormatException;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.imaging.Logger;

public class ClientAuthUtils {

    /**
     * Source of the identity-provider RPC client, the database helper, the database thread and the
     * callback executor used throughout.
     */
    final LongdanClient client;
    /**
     * Null until an account is connected; the blocking methods re-check it on every loop pass to
     * decide whether to keep waiting.
     */
    String account;
    /**
     * Non-null only before any account is connected; applyAccount sets it to null after taking the
     * queued listeners, and that null is how the add and remove methods know a connection already
     * happened.
     */
    private LinkedList<OnAccountConnectedListener> accountConnectedListeners;
    /**
     * Broadcast action registered by connectPhoneBlocking so that PinReceiver sees incoming SMS
     * messages.
     */
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    ClientAuthUtils(LongdanClient client, String account) {
        this.client = client;
        if(Logger.level <= 3)Logger.debug("Omlib", "Initializing client for " + account);
        this.account = account;
        if (this.account == null) {
            // don't bother with the linkedlist if we already are authed
            accountConnectedListeners = new LinkedList<OnAccountConnectedListener>();
        }
    }

    /**
     * Add a listener that is notified when an account is connected to this client.
     * If this listener is added after an account is already connected, it will
     * be posted on the thread pool as soon as possible.
     * @param listener The listener to be notified
     */
    public synchronized void addAccountConnectedListener(final OnAccountConnectedListener listener) {
        // Before connection the listener is queued for applyAccount to fire; afterwards it is run
        // right away on the callback executor with the current account.
        if (accountConnectedListeners != null) {
            accountConnectedListeners.add(listener);
        } else {
            client.getCallbackExecutor().execute(new Runnable() {
                public void run() {
                    listener.onAccountConnected(account);
                }
            });
        }
    }

    /**
     * Returns the live field, not a copy, and returns null once an account has been connected.
     */
    public List<OnAccountConnectedListener> getAccountConnectedListeners() {
        return accountConnectedListeners;
    }

    /**
     * Removes a listener from being notified when an account is connected to this client.
     * @param listener The listener to be removed
     */
    public synchronized void removeAccountConnectedListener(OnAccountConnectedListener listener) {
        // After connection the list is null, so removal does nothing; the listener has already
        // been called or scheduled.
        if (accountConnectedListeners != null) {
            accountConnectedListeners.remove(listener);
        }
    }

    /**
     * @return The connected account, or null if this client has not yet connected to an account.
     */
    public String getAccount() {
        return account;
    }

    /**
     * Get all raw identities linked to this client's account.
     * @return A list of linked identities. This list may be empty, but will never
     * be null.
     */
    public List<RawIdentity> getLinkedIdentities() {
        // An account with no OMAccount row yields an empty list, so the result is never null.
        List<OMIdentity> queryIdentities = queryAccountIdentities();
        List<RawIdentity> linkedIdentities = new ArrayList<RawIdentity>(queryIdentities.size());
        for (OMIdentity ident : queryIdentities) {
            linkedIdentities.add(RawIdentity.create(ident.value, ident.type));
        }
        return linkedIdentities;
    }

    private List<OMIdentity> queryAccountIdentities() {
        // The account row is looked up by the account string; its numeric id is what the identity
        // rows reference.
        OMAccount acct = client.getDbHelper().getObjectByKey(OMAccount.class, getAccount());
        if (acct == null) {
            return Collections.emptyList();
        }
        // Identity rows point to their account through the accountid column, e.g. an account row
        // with id 7 gives the query "accountid=7".
        return client.getDbHelper().getObjectsByQuery(
                OMIdentity.class, "accountid=" + acct.id);
    }

    public void unlinkIdentity(final RawIdentity identity) throws LongdanException {
        UnlinkIdentityRequest req = new UnlinkIdentityRequest();
        req.identity = identity.asLdIdentity();
        req.account = getAccount();
        // Blocks on the server; a failure throws here, before any local row is touched.
        final AuthResponse response = client.idpClient().callSynchronous(req, AuthResponse.class);
        // The database update is only queued, so this method can return before the local identity
        // rows reflect the unlink.
        client.runOnDbThread(new DatabaseRunnable() {
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                if (Logger.level <= 3) Logger.debug("Omlib", "Unlinking identity " + identity + ", account details " + response);
                // Rewrites the device row and replaces this account's identity rows with the list
                // the server sent back.
                applyAccountDetails(helper, postCommit, response);
            }
        });
    }
    /**
     * Blocking call for the legacy auth page; the server's LinkScopeState is returned as is.
     */
    public LinkScopeState getLegacyAuthPageBlocking(String serviceName,
            List<String> scopes, String driverName, String clientId, String redirectUri, String flowType)
            throws LongdanException {
        final LegacyAuthPageRequest request = new LegacyAuthPageRequest();
        request.service = serviceName;
        request.redirectUri = redirectUri;
        request.clientId = clientId;
        // A null flow type falls back to Flow.DEFAULT.
        request.flow = flowType == null ? Flow.DEFAULT : flowType;
        request.scopes = scopes;
        // The driverName argument is sent in the request's locale field.
        request.locale = driverName;

        return client.idpClient().callSynchronous(request, LinkScopeState.class);
    }

    public AuthPageResponse getAuthPageBlocking(String serviceName,
            List<String> scopes, String driverName, String clientId, String redirectUri, String flowType)
            throws LongdanException {
        // Blocking call; the request carries the service name and scopes, and the server's
        // AuthPageResponse is returned as is.
        final AuthPageRequest request = new AuthPageRequest();
        request.service = serviceName;
        request.scopes = scopes;

        return client.idpClient().callSynchronous(request, AuthPageResponse.class);
    }

    /**
     * Returns at once if already connected; otherwise blocks until the legacy code has connected
     * an account or a failure is thrown.
     */
    public void confirmLegacyAuthCodeBlocking(Context ctx, String serviceName, String code, String driverName) throws LongdanException {
        if (account != null) {
            return;
        }
        // Each pass makes a fresh latch and push receiver, and the loop ends only when some path
        // has set account.
        while (account == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            // An account-connected push also releases the wait, so the thread wakes whether the
            // push or the RPC callback arrives first.
            client.idpClient().addPushReceiver(AccountConnectedPush.class, new WsRpcConnectionHandler.OnPushListener() {

                public void onPushReceived(BaseMessage response) {
                    latch.countDown();
                }
            });
            GetAccountRequest getAcctReq = new GetAccountRequest();
            try {
                // Asks whether the server already ties this connection to an account, so the code
                // is sent only when no account exists yet.
                AuthResponse response = client.idpClient().callSynchronous(getAcctReq, AuthResponse.class);
                if (response == null || response.accountDetails == null) {
                    LegacyAuthCodeRequest req = new LegacyAuthCodeRequest();
                    req.service = serviceName;
                    req.code = code;
                    req.locale = driverName;
                    // A one-slot array lets the callback hand a server error back to the waiting
                    // thread.
                    final LongdanException[] err = new LongdanException[1];
                    // The handler writes the details on the database thread and calls
                    // onAccountConnected after the commit, which releases the latch.
                    client.idpClient().call(req, AuthResponse.class,
                            new AuthenticationCompletionHandler(new OnAuthenticationCompleteListener() {
                        public void onAccountConnected(String account) {
                            latch.countDown();
                        }

                        public void onException(LongdanException ex) {
                            err[0] = ex;
                            latch.countDown();
                        }
                    }));
                    try {
                        // Waits with no timeout, until success, failure or the push.
                        latch.await();
                        // A server error seen by the callback is rethrown here on the caller's
                        // thread.
                        if (err[0] != null) {
                            throw err[0];
                        }
                    } catch (InterruptedException e) {
                        // Interruption is turned into a client exception.
                        throw new LongdanClientException(e, false);
                    }
                } else {
                    // The server already has an account: the handler sets account synchronously
                    // when it differs from the current one, so returning here leaves account
                    // non-null while the database write is still queued.
                    new AuthenticationCompletionHandler(null).onResponse(response);
                    return;
                }
            } catch (LongdanException ex) {
                throw ex;
            }
        }
    }

    /**
     * Same loop as confirmLegacyAuthCodeBlocking, but the code is sent in an AuthCodeRequest.
     */
    public void confirmAuthCodeBlocking(Context ctx, String serviceName, String code, String driverName) throws LongdanException {
        if (account != null) {
            return;
        }
        while (account == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            client.idpClient().addPushReceiver(AccountConnectedPush.class, new WsRpcConnectionHandler.OnPushListener() {

                public void onPushReceived(BaseMessage response) {
                    latch.countDown();
                }
            });
            GetAccountRequest getAcctReq = new GetAccountRequest();
            try {
                AuthResponse response = client.idpClient().callSynchronous(getAcctReq, AuthResponse.class);
                if (response == null || response.accountDetails == null) {
                    // Sent only when GetAccountRequest reports no account details; service, code
                    // and locale fill the request.
                    AuthCodeRequest req = new AuthCodeRequest();
                    req.service = serviceName;
                    req.code = code;
                    req.locale = driverName;
                    final LongdanException[] err = new LongdanException[1];
                    client.idpClient().call(req, AuthResponse.class,
                            new AuthenticationCompletionHandler(new OnAuthenticationCompleteListener() {
                        public void onAccountConnected(String account) {
                            latch.countDown();
                        }

                        public void onException(LongdanException ex) {
                            err[0] = ex;
                            latch.countDown();
                        }
                    }));
                    try {
                        // Released by the push, by the handler after commit, or by the error path.
                        latch.await();
                        if (err[0] != null) {
                            throw err[0];
                        }
                    } catch (InterruptedException e) {
                        throw new LongdanClientException(e, false);
                    }
                } else {
                    // Existing account details are applied directly with no listener, ending the
                    // loop.
                    new AuthenticationCompletionHandler(null).onResponse(response);
                    return;
                }
            } catch (LongdanException ex) {
                throw ex;
            }
        }
    }

    /**
     * Fire-and-forget: the result is only logged, and nothing is stored locally or reported to the
     * caller.
     */
    public void connectIdentity(IdentityProvider identity) {
        ConnectIdentityRequest req = new ConnectIdentityRequest();
        req.identity = identity;
        client.idpClient().call(req, ConnectIdentityResponse.class, new WsRpcConnection.OnRpcResponse<ConnectIdentityResponse>() {
            public void onResponse(ConnectIdentityResponse response) {
                Logger.debug("Omlib", "Successfully posted identity!");
            }

            public void onException(LongdanException ex) {
                Logger.error("Omlib", "Identity registration failed", ex);
            }
        });
    }

    /**
     * Links an id to the current account and returns the server's answer; unlike unlinkIdentity,
     * nothing is written to the local database here.
     */
    public AuthResponse linkOmletId(String omletId) throws AuthenticationException, OmletIdFormatException, LongdanApiException {
        try {
            // The format check runs first and can throw OmletIdFormatException before any network
            // call.
            IdentityProvider ident = RawIdentity.create(
                    RawIdentity.validateOmletIdFormat(omletId),
                    RawIdentity.IdentityType.OmletId).asLdIdentity();
            LinkOmletIdRequest request = new LinkOmletIdRequest();
            request.account = getAccount();
            request.identity = ident;
            // Blocks until the server answers.
            return client.idpClient().callSynchronous(request, AuthResponse.class);
        } catch (LongdanApiException e) {
            // The server's reason (id taken, already linked) reaches the caller as is.
            throw e;
        } catch (LongdanException e) {
            // Any other Longdan failure, such as a transport error, is wrapped as an
            // AuthenticationException.
            throw new AuthenticationException(e);
        }
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first: "1aF0" has length 4, giving
     * 2 bytes, (1<<4)+10 = 26 and (15<<4)+0 = 240, which casts to -16.
     */
    public byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns at once if connected; otherwise starts email verification and keeps polling until
     * the server reports an account.
     */
    public void connectEmailBlocking(Context ctx, String email)
            throws AuthenticationException {
        if (account != null) {
            return;
        }
        while (account == null) {
            // A new latch each pass; only the account-connected push counts it down in this
            // method.
            final CountDownLatch latch = new CountDownLatch(1);

            client.idpClient().addPushReceiver(AccountConnectedPush.class, new WsRpcConnectionHandler.OnPushListener() {
                public void onPushReceived(BaseMessage response) {
                    latch.countDown();
                }
            });
            GetAccountRequest getAcctReq = new GetAccountRequest();
            try {
                AuthResponse response = client.idpClient().callSynchronous(getAcctReq, AuthResponse.class);
                // When no account exists yet, an email identity is sent so the server can begin
                // verification; the account is expected to appear on a later GetAccountRequest.
                if (response == null || response.accountDetails == null) {
                    ConnectIdentityRequest faker = new ConnectIdentityRequest();
                    IdentityProvider ip = new IdentityProvider();
                    ip.type = "email";
                    ip.value = email;
                    faker.identity = ip;
                    // The default locale string, such as "en_US", goes with the request.
                    faker.locale = Locale.getDefault().toString();
                    // No response type is given, so the reply is not read.
                    client.idpClient().callSynchronous(faker);

                    try {
                        // Waits at most 45 seconds; on push or timeout the loop asks for the
                        // account again and, if there is still none, sends the email request
                        // again.
                        latch.await(45, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AuthenticationException(e);
                    }
                } else {
                    // Account details are present, so they are applied and the method returns.
                    new AuthenticationCompletionHandler(null).onResponse(response);
                    return;
                }
            } catch (LongdanException ex) {
                // Both RPC failures and server errors reach the caller as AuthenticationException.
                throw new AuthenticationException(ex);
            }
        }
    }


    /**
     * Executes the steps to complete identity verification using a pin sent by SMS
     * to the device's phone number.
     * This method blocks until the pin arrives or the wait times out, and then until
     * the server has answered the pin confirmation.
     */
    public void connectPhoneBlocking(Context ctx) throws AuthenticationException {
        if (account != null) {
            return;
        }

        // Pull the phone number out of the SIM card
        ConnectIdentityRequest faker = new ConnectIdentityRequest();
        // The device's line number from TelephonyManager becomes the identity whose pin the server
        // will send.
        IdentityProvider ip = RawIdentity.create(
                ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number()
                ).asLdIdentity();
        // Without a number there is nothing to verify, so the method fails before registering any
        // receiver.
        if (ip.value == null || ip.value.isEmpty()) {
            throw new AuthenticationException("No phone number phone, do you have a valid sim card inserted?");
        }
        faker.identity = ip;

        // wait for the pin to arrive by SMS
        final CountDownLatch latch = new CountDownLatch(1);
        // The receiver is registered before the request is sent, so an SMS that arrives quickly is
        // not missed.
        PinReceiver pinReceiver = new PinReceiver(latch);
        ctx.registerReceiver(pinReceiver, new IntentFilter(SMS_RECEIVED_ACTION));
        faker.identity = ip;
        faker.locale = Locale.getDefault().toString();
        try {
            // Sending the request asks the server to text a pin to this number.
            client.idpClient().callSynchronous(faker);
        } catch (LongdanException ex) {
            // The finally block below is not yet in effect, so the receiver must be unregistered
            // here on failure.
            ctx.unregisterReceiver(pinReceiver);
            throw new AuthenticationException(ex);
        }

        try {
            // Fails either when 45 seconds pass with no matching SMS or when the latch was
            // released without a pin being found.
            if (!latch.await(45, TimeUnit.SECONDS) || pinReceiver.getPin() == null) {
                throw new AuthenticationException("No pin received");
            }
            // Blocks until the server answers the pin confirmation.
            completePinAuthentication(ip, pinReceiver.getPin());
            // completePinAuthentication releases its latch on success and on error alike, so a
            // still-null account is how a failed confirmation shows up.
            if (account == null) {
                throw new AuthenticationException("Pin confirmation failed");
            }
        } catch (InterruptedException e) {
            // Interruption during either wait is reported as an AuthenticationException.
            throw new AuthenticationException("Fragment Paused");
        } finally {
            // Runs on every path after the request was sent, including both waits and their
            // failures.
            ctx.unregisterReceiver(pinReceiver);
        }
    }

    /**
     * Blocks with no timeout until the handler calls back; success means the post-commit step has
     * run applyAccount, and an error only releases the wait without passing the exception on.
     */
    private void completePinAuthentication(IdentityProvider identity, String pin) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        PinConfirmRequest req = new PinConfirmRequest();
        req.identity = identity;
        req.pin = pin;
        client.idpClient().call(req, AuthResponse.class,
                new AuthenticationCompletionHandler(new OnAuthenticationCompleteListener() {
            public void onAccountConnected(String account) {
                latch.countDown();
            }

            public void onException(LongdanException ex) {
                latch.countDown();
            }
        }));
        latch.await();
    }

    /**
     * Pulls a four-digit pin from incoming SMS bodies and releases the latch once a broadcast has
     * been read.
     */
    class PinReceiver extends BroadcastReceiver {
        CountDownLatch latch;
        /**
         * Written on the broadcast thread; countDown before await returns makes the value visible
         * to the waiting thread.
         */
        String pin;

        /**
         * Captures the first four consecutive digits, e.g. "code 1234" gives "1234" and "98765"
         * gives "9876".
         */
        public static final String PIN_REGEX = "(\\d{4})";

        public PinReceiver(CountDownLatch latch) {
            this.latch = latch;
        }

        public void onReceive(Context context, Intent intent) {
            Logger.debug("Omlib", "got broadcast");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Logger.debug("Omlib", "bundle not null");
                // An SMS broadcast carries its raw PDUs, one per message part, under the "pdus"
                // extra.
                Object[] pdus = (Object[]) bundle.get("pdus");
                Pattern p = Pattern.compile(PIN_REGEX);
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String body = msg.getDisplayMessageBody();
                    if (Logger.level <= 4) Logger.info("Omlib", "message received");
                    // Only parts that contain the marker text and no "http" are searched; any
                    // other part ends onReceive without releasing the latch, so the caller keeps
                    // waiting for another broadcast or the timeout.
                    if (body.contains("Omlet") && !body.contains("http")) {
                        Matcher matcher = p.matcher(body);
                        if (matcher.find()) {
                            // Later matching parts overwrite earlier ones, so the last match wins.
                            pin = matcher.group(1);
                        }
                    } else {
                        return;
                    }
                }
                // Released after every part was read, even when none matched, which is why the
                // caller also checks getPin for null.
                latch.countDown();
            }
        }

        public String getPin() {
            return pin;
        }
    }

    /**
     * Asynchronous; driverName travels in the request's code field, and the listener is called
     * through AuthenticationCompletionHandler.
     */
    public void confirmAuthentication(final String serviceName, final String driverName, OnAuthenticationCompleteListener listener) {
        AuthenticationRequest request = new AuthenticationRequest();
        request.service = serviceName;
        request.code = driverName;
        if(Logger.level <= 3) Logger.debug("Omlib", "Authenticating with service " + serviceName);
        client.idpClient().call(request, AuthResponse.class, new AuthenticationCompletionHandler(listener));
    }

    /**
     * Confirms a pin for the given identity. If successful, the client
     * is connected to the account of this identity.
     * @param identity The identity that was used to request the pin
     * @param pin The pin received by the user
     */
    public void confirmPinForIdentity(IdentityProvider identity, String pin, OnAuthenticationCompleteListener listener) {
        // Asynchronous; on success the handler saves the account details and then calls the
        // listener after the database commit.
        PinConfirmRequest req = new PinConfirmRequest();
        req.identity = identity;
        req.pin = pin;
        client.idpClient().call(req, AuthResponse.class,
                new AuthenticationCompletionHandler(listener));
    }

    /**
     * Asks the server for the current account; a new account in the answer is applied, with no
     * listener to notify.
     */
    void fetchAccountDetails() {
        final GetAccountRequest req = new GetAccountRequest();
        client.idpClient().call(req, AuthResponse.class, new AuthenticationCompletionHandler(null));
    }

    /**
     * Applies the given response and blocks until the database write and the post-commit account
     * update have both finished, or until a details-free response releases the wait at once.
     */
    public void acceptAuthDetails(final AuthResponse response) {
        final CountDownLatch[] done = new CountDownLatch[1];
        done[0] = new CountDownLatch(1);
        // A separate thread runs runOnDbThreadAndWait while the calling thread waits on the latch
        // below.
        new Thread() {
            public void run() {
                client.runOnDbThreadAndWait(new DatabaseRunnable() {
                    public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                        final OMDevice deviceInfo = applyAccountDetails(helper, postCommit, response);
                        // With no account in the details nothing was written, so the caller is
                        // released at once.
                        if (deviceInfo == null) {
                            done[0].countDown();
                            return;
                        }
                        // Account and device info are applied only after the transaction commits,
                        // and the latch is released only after that.
                        postCommit.add(new Runnable() {
                            public void run() {
                                applyAccount(response.accountDetails.account);
                                client.applyDeviceInfo(deviceInfo);
                                done[0].countDown();
                            }
                        });
                    }
                });
            }
        }.start();
        try {
            // Waits with no timeout.
            done[0].await();
        } catch (InterruptedException e) {
            Logger.error("Omlib", "Interrupted while authenticating", e);
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void applyAccount(String account) {
        // Locks the same monitor as the add and remove listener methods, so a listener is either
        // queued before the swap or runs at once after it.
        synchronized(this) {
            // locks on this object, like the listener methods
            this.account = account;
            // A null account leaves the pending list in place for a later connection.
            if (this.account == null) {
                return;
            }
            final LinkedList<OnAccountConnectedListener> listeners = accountConnectedListeners;
            // Detaching the list means each queued listener is fired once, and a later call with
            // an account finds null and returns.
            accountConnectedListeners = null;
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            final String accountName = account;
            // Listeners run on the callback executor, not on the thread that applied the account.
            client.getCallbackExecutor().execute(new Runnable() {
                public void run() {
                    for (OnAccountConnectedListener listener : listeners) {
                        listener.onAccountConnected(accountName);
                    }
                }
            });
        }
    }

    /**
     * Turns an AuthResponse into local state and listener callbacks, and is shared by the blocking
     * and asynchronous sign-in paths.
     */
    class AuthenticationCompletionHandler
            implements WsRpcConnection.OnRpcResponse<AuthResponse> {
        final OnAuthenticationCompleteListener listener;
        public AuthenticationCompletionHandler(OnAuthenticationCompleteListener listener) {
            this.listener = listener;
        }
        public void onResponse(final AuthResponse response) {
            final AccountDetails details = response.accountDetails;
            Logger.debug("Omlib", "Setting account details " + details);
            // Success needs both account details and an account name; anything else is reported as
            // a failed verification.
            if (details != null && details.account != null) {
                // For the same account again, the database is not rewritten and the listener is
                // told at once on the response thread.
                if (details.account.equals(account)) {
                    // already connected to this account
                    Logger.warn("Omlib", "Duplicate account info received");
                    if (listener != null) {
                        listener.onAccountConnected(details.account);
                    }
                    return;
                }
                // Set synchronously before the database work so that blocking loops checking
                // account see the connection right away.
                account = details.account;
                client.runOnDbThread(new DatabaseRunnable() {
                    public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                        final OMDevice deviceInfo = applyAccountDetails(helper, postCommit, response);
                        // After the commit: applyAccount fires the queued listeners, device info
                        // is pushed to the client, and then this handler's own listener is called.
                        postCommit.add(new Runnable() {
                            public void run() {
                                applyAccount(details.account);
                                client.applyDeviceInfo(deviceInfo);
                                if (listener != null) {
                                    listener.onAccountConnected(details.account);
                                }
                            }
                        });
                    }
                });
            } else {
                Logger.debug("Omlib", "Authentication verification failed.");
                if (listener != null) {
                    // A response without an account becomes a wrapped AuthenticationException for
                    // the listener.
                    listener.onException(new LongdanClientException(new AuthenticationException("Verification failed"), true));
                }
            }
        }

        /**
         * RPC errors are passed to the listener unchanged, and are dropped when it is null.
         */
        public void onException(LongdanException ex) {
            if (listener != null) {
                listener.onException(ex);
            }
        }
    }

    /**
     * Runs inside a database transaction: it returns the updated device row, or null when the
     * details lack an account.
     */
    private OMDevice applyAccountDetails(OMSQLiteHelper helper, PostCommit postCommit,
            AuthResponse response) {
        AccountDetails details = response.accountDetails;
        if(Logger.level <= 3) Logger.debug("Omlib", "Applying account details " + details);
        if (details == null || details.account == null) {
            return null;
        }
        // Set the account before updating OMDevice.
        account = details.account;

        // Set device info.
        final long now = client.idpClient().getLastServerTimestamp();
        // The device credentials live in the row with id 1; without it an IllegalStateException is
        // thrown out of the database runnable.
        OMDevice deviceInfo = helper.getObjectById(OMDevice.class, 1L);
        if (deviceInfo == null) {
            throw new IllegalStateException("Device credentials not found");
        }
        deviceInfo.appId = response.appId;
        if (response.scopes != null) {
            // Scopes are stored comma-joined, e.g. ["read","write"] gives "read,write"; null
            // scopes keep the stored value.
            deviceInfo.scopes = joinWithSeparator(response.scopes, ",");
        }
        deviceInfo.account = details.account;
        deviceInfo.cluster = details.cluster;
        // A server timestamp of 0 means none is known, so the local clock is used instead.
        deviceInfo.initialInstallTime = now != 0 ? now : System.currentTimeMillis(); // clock correction
        helper.updateObject(deviceInfo);

        // Ensures an account row exists and marks it owned, writing only when the flag changes.
        OMAccount omaccount = client.Identity.ensureAccountInTransaction(details.account, helper,
                postCommit, OmletModel.DisplayIdentityType.ExplicitShow);
        if (!omaccount.owned) {
            omaccount.owned = true;
            helper.updateObject(omaccount);
        }
        // Identities are replaced as a whole; null identities leave the stored ones untouched.
        if (details.identities != null) {
            // Delete existing identities, then add new ones
            List<OMIdentity> existingIdents = queryAccountIdentities();
            for (OMIdentity id : existingIdents) {
                helper.deleteObject(id);
            }
            for (IdentityProvider ip : details.identities) {
                RawIdentity ident = RawIdentity.create(ip);
                client.Identity.ensureIdentity(helper, postCommit,
                        ident, omaccount);
            }
        } else {
            Logger.warn("Omlib", "Missing identities from account details update");
        }
        return deviceInfo;
    }

    /**
     * Puts the separator between items and not after the last: ["x","y","z"] with "," gives
     * "x,y,z", and an empty list gives "".
     */
    private String joinWithSeparator(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int ii = 0, size = items.size(); ii < size; ++ii) {
            sb.append(items.get(ii));
            if (ii != size - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Flow names for getLegacyAuthPageBlocking; DEFAULT is sent when no flow type is given.
     */
    public static class Flow {
        public final static String DEFAULT = "Default";
        public final static String AUTO_CREATE = "AutoCreate";
        public final static String USER_LOGIN = "UserLogin";
    }

    public static class Partner {
        public final static String BAIDU = "BAIDU";
        public final static String ASUS = "ASUS";
    }
}
