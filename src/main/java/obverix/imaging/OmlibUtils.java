/*
 * Groups unrelated static helpers. They cover main-thread dispatch through one Handler on the main
 * looper, opening URIs through the content resolver, searching an exception's cause chain for
 * certificate or timeout errors, and phone-number normalisation with libphonenumber. They also
 * hand out numbered wake locks kept in a shared map, and import contacts by turning address-book
 * entries into server lookups and local account records. The wake-lock helpers share the map and
 * counter under the map's lock, and importContacts passes each phone entry through
 * normalizePhoneNumber.
 */
package obverix.imaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.SparseArray;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.util.cancel.BlobListener;

/**
 * Static helpers shared by the client library and the screens.
 */
public class OmlibUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps the ids handed out by acquireWakeLock to their locks; SparseArray is not thread-safe,
     * so every access holds its monitor.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextWakeLockId = 1;

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * On the main thread the runnable runs inline, so its effect is visible before this returns;
     * from any other thread it is only queued and runs later.
     */
    public static void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Opens content:, file: and android.resource: URIs through the content resolver.
     */
    public static InputStream openStream(Context context, URI uri) throws IOException {
        // Goes through the string form because the resolver takes android.net.Uri, not
        // java.net.URI. A null stream from the resolver becomes an IOException, so callers never
        // get null.
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri.toString()));
        if (in == null)
            throw new IOException("Cannot open " + uri);
        return in;
    }

    public static RuntimeException asRuntime(Throwable t) {
        if (t instanceof RuntimeException)
            return (RuntimeException) t;
        // Checked exceptions are wrapped, with the original kept as the cause.
        return new RuntimeException(t);
    }

    public static boolean isCertPathValidationError(Throwable t) {
        // Walks the whole cause chain, so a validator error wrapped inside an SSL or I/O exception
        // still counts.
        for (; t != null; t = t.getCause()) {
            if (t instanceof CertPathValidatorException)
                return true;
        }
        return false;
    }

    /**
     * A certificate path error whose certificate is not yet or no longer valid, which points at a
     * wrong system time.
     */
    public static boolean isExtCertPathError(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof java.security.cert.CertificateExpiredException
                    || t instanceof java.security.cert.CertificateNotYetValidException)
                return true;
            // The validator can report an expired certificate through its reason instead of a
            // nested exception, so both forms are checked.
            if (t instanceof CertPathValidatorException
                    && ((CertPathValidatorException) t).getReason()
                    == CertPathValidatorException.BasicReason.EXPIRED)
                return true;
        }
        return false;
    }

    public static boolean isNetworkTimeout(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException)
                return true;
        }
        return false;
    }

    /**
     * The number in E.164 form, read in the given country; null when it is not a valid number.
     */
    public static String normalizePhoneNumber(String number, String country) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, country);
            // parse accepts strings that are not real numbers, so validity is checked separately.
            // A national-format number parsed with country "US" comes back with a leading +1.
            if (!util.isValidNumber(parsed))
                return null;
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static int acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "omlib:push");
        // The 60-second timeout releases the lock on its own if releaseWakeLock is never called.
        lock.acquire(60 * 1000);
        synchronized (wakeLocks) {
            // Ids start at 1 and are not reused within a process.
            int id = nextWakeLockId++;
            wakeLocks.put(id, lock);
            return id;
        }
    }

    public static void releaseWakeLock(int id) {
        PowerManager.WakeLock lock;
        synchronized (wakeLocks) {
            lock = wakeLocks.get(id);
            wakeLocks.remove(id);
        }
        // A lock whose timeout has already run out is no longer held, and calling release on it
        // would throw, so it is skipped; an unknown id does nothing.
        if (lock != null && lock.isHeld())
            lock.release();
    }

    /**
     * Looks up each e-mail address and phone number of the address book on the server, and keeps
     * the ones that belong to an account as that account's identities, so the account shows up
     * among the contacts. Stops between lookups once the listener is cancelled.
     */
    public static void importContacts(Context context, final LongdanClient client, BlobListener blobListener) {
        List<RawIdentity> identities = new ArrayList<>();
        // All addresses and numbers are read, and the cursors closed, before any network lookup
        // starts; a null cursor simply yields no entries.
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null)
                    identities.add(RawIdentity.create(c.getString(0), RawIdentity.IdentityType.Email));
            }
        }
        String country = Locale.getDefault().getCountry();
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Numbers that don't normalise under the device locale's country are dropped.
                String number = c.getString(0) == null ? null : normalizePhoneNumber(c.getString(0), country);
                if (number != null)
                    identities.add(RawIdentity.create(number, RawIdentity.IdentityType.PhoneNumber));
            }
        }
        // Duplicate entries in the list are each looked up again, one server call apiece.
        for (final RawIdentity identity : identities) {
            if (blobListener != null)
                blobListener.checkCancelled();
            final LongdanMessages.IdentityProfile profile = client.Identity.lookupProfileForIdentity(identity);
            if (profile == null || profile.account == null)
                continue;
            // Each match is stored in its own database transaction, and the call blocks until it
            // finishes before the next lookup. The account row is ensured first so the identity
            // can be tied to it.
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper db, PostCommit postCommit) {
                    OMAccount account = client.Identity.ensureAccountInTransaction(profile.account, db, postCommit,
                            OmletModel.DisplayIdentityType.ImplicitShow);
                    client.Identity.ensureIdentity(db, postCommit, identity, account);
                }
            });
        }
    }
}
