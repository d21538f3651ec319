/*
 * Holds a typed identity value such as an email, phone number, Facebook id, Omlet id, Longdan
 * account or hashed form, and converts it to wire form, a prefixed display string, an MD5-based
 * hashed form and key bytes. Instances come only from the static create methods. The wire-type
 * overload maps a label to a type without checking the value. The IdentityType overload validates
 * the value and, for Unknown, infers the type by trying email, then phone, then Omlet id.
 * validateOmletIdFormat is a separate, stricter check that builds nothing.
 */
package obverix.omlib.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obverix.imaging.OmlibUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlib.exception.OmletIdFormatException;
import obverix.serialization.Json;

public class RawIdentity {
    /**
     * Never null once create returns, since create(String, IdentityType) throws on a null type
     * rather than building an instance.
     */
    public final IdentityType type;
    /**
     * create(String, IdentityType) drops the given value for Server identities, so value is null
     * there.
     */
    public final String value;
    // If `type` is set to `Unknown`, this can be set to represent an unknown wire type.
    public final String unknownType;


    /**
     * Attempt to convert {@code typeStringOrNull} into a known {@link IdentityType} or {@code null} if none.
     */
    public static IdentityType typeForString(String typeStringOrNull) {
        // Matches against each type's label, not its enum name: "fb" gives Facebook, "Facebook"
        // gives null, and "ld:system" gives Server.
        if (typeStringOrNull == null) {
          return null;
        } else if (IdentityType.Unknown.toString().equals(typeStringOrNull)) {
          return IdentityType.Unknown;
        } else if (IdentityType.Server.toString().equals(typeStringOrNull)) {
          return IdentityType.Server;
        } else if (IdentityType.Email.toString().equals(typeStringOrNull)) {
          return IdentityType.Email;
        } else if (IdentityType.Facebook.toString().equals(typeStringOrNull)) {
          return IdentityType.Facebook;
        } else if (IdentityType.PhoneNumber.toString().equals(typeStringOrNull)) {
          return IdentityType.PhoneNumber;
        } else if (IdentityType.Subscription.toString().equals(typeStringOrNull)) {
          return IdentityType.Subscription;
        } else if (IdentityType.OmletId.toString().equals(typeStringOrNull)) {
          return IdentityType.OmletId;
        } else if (IdentityType.Longdan.toString().equals(typeStringOrNull)) {
          return IdentityType.Longdan;
        } else if (IdentityType.Hashed.toString().equals(typeStringOrNull)) {
          return IdentityType.Hashed;
        }

        return null;
    }

    private RawIdentity(IdentityType type, String value) {
        this.type = type;
        this.value = value;
        this.unknownType = null;
    }

    /**
     * Used for wire types that typeForString does not recognise, or that name Unknown itself; the
     * raw wire string is kept so getWireType can send it back unchanged.
     */
    private RawIdentity(String unknownType, String value) {
        this.unknownType = unknownType;
        this.value = value;
        this.type = IdentityType.Unknown;
    }

    public LongdanMessages.IdentityProvider asLdIdentity() {
        LongdanMessages.IdentityProvider lip = new LongdanMessages.IdentityProvider();
        lip.value = this.value;
        lip.type = getWireType();
        return lip;
    }

    // Return the wire compatible type string for this IdentityProvider
    public String getWireType() {
        // For Unknown this returns the stored wire string, which is null when create was given a
        // null wire type.
        return (this.type == IdentityType.Unknown) 
            ? this.unknownType
            : this.type.toString();
    }

    public LongdanMessages.HashedIdentity toHashedIdentity() {
        // A Hashed identity already holds the JSON of its HashedIdentity in value, so it is
        // decoded rather than hashed a second time.
        if (type == IdentityType.Hashed) {
            return Json.fromJson(value, LongdanMessages.HashedIdentity.class);
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
          // A missing MD5 provider is reported as an unchecked state error rather than passed on
          // to callers.
          throw new IllegalStateException(e);
        }
        byte[] b = value.getBytes();
        messageDigest.update(b, 0, b.length);
        LongdanMessages.HashedIdentity hashedIdentity = new LongdanMessages.HashedIdentity();
        hashedIdentity.hash = messageDigest.digest();
        // The label is stored here, not unknownType, so every Unknown identity hashes under the
        // type "unknown".
        hashedIdentity.type = this.type.toString();
        return hashedIdentity;
    }

    public byte[] asKey() {
        // Goes through toHashedIdentity, so apart from Hashed identities the raw value reaches the
        // key only through its MD5 digest.
        return toHashedIdentity().toString().getBytes();
    }

    @Override
    public String toString() {
        switch (type) {
            case OmletId:
                return "omlet:" + value;
            case PhoneNumber:
                return "phone:" + value;
            case Email:
                return "email:" + value;
            case Facebook:
                return "fb:" + value;
            case Subscription:
                return "sub:" + value;
            case Hashed:
                return "hashed:" + value;
            case Longdan:
                return "ld:" + value;
            case Server:
                return "ld:system";
        }
        // Only Unknown reaches here, because every other constant returns inside the switch.
        return unknownType + ":" + value;
    }

    public static RawIdentity create(LongdanMessages.IdentityProvider ld) {
        return create(ld.value, ld.type);
    }

    public static RawIdentity create(String value) {
        // Calls the IdentityType overload, so a bare string has its type inferred and throws if no
        // type fits.
        return create(value, IdentityType.Unknown);
    }

    public static RawIdentity create(String value, String wireType) {
        IdentityType type = typeForString(wireType);
        // No value checks or inference happen here: a known label is taken as given, and anything
        // else becomes Unknown with the wire string kept.
        if (type == null || type == IdentityType.Unknown) {
            return new RawIdentity(wireType, value);
        } else {
            return new RawIdentity(type, value);
        }
    }

    /**
     * Longdan, Hashed, Subscription, Server and Facebook are taken as given. Other values are tried in a fixed
     * order: email, then phone, then Omlet id. If none fits, an IllegalArgumentException is
     * thrown.
     */
    public static RawIdentity create(String value, IdentityType type) {
        if (type == IdentityType.Longdan) {
            // The reserved Longdan account "system" becomes the Server identity, and its value is
            // dropped.
            if ("system".equals(value)) {
                return new RawIdentity(IdentityType.Server, null);
            }
            return new RawIdentity(IdentityType.Longdan, value);
        } else if(type == IdentityType.Hashed || type == IdentityType.Subscription) {
            return new RawIdentity(type, value);
        } else if(type == IdentityType.Server) {
            return new RawIdentity(IdentityType.Server, null);
        } else if (type == IdentityType.Facebook) {
            // Do some extra validation.
            Long.parseLong(value);
            // Reached only when parseLong succeeded; a non-numeric id throws
            // NumberFormatException, which is an IllegalArgumentException like the final failure
            // below.
            return new RawIdentity(IdentityType.Facebook, value);
        }

        int dot, at;
        // For Unknown, a value counts as an email when it has an "@" and its first "." is not the
        // last character: "a.b@c" passes and "ab@c." does not. An explicit Email type skips these
        // checks.
        if (type == IdentityType.Email
                || (type == IdentityType.Unknown
                && (at = value.indexOf("@")) != -1
                && (dot = value.indexOf(".")) != -1
                && dot < value.length() - 1
                )) {
            value = normalizeEmail(value);
            return new RawIdentity(IdentityType.Email, value);
        } else if (type == IdentityType.PhoneNumber || type == IdentityType.Unknown) {
            try {
                String phoneNumber = formatPhoneNumber(value);
                if (phoneNumber != null) {
                    return new RawIdentity(IdentityType.PhoneNumber, phoneNumber);
                }
            } catch (Exception ex) {
                // Not a phone number.
            }
        }

        // Only letters, digits, "." and "_" pass the Unknown test, and the stored id is
        // lowercased.
        if (type == IdentityType.OmletId || (type == IdentityType.Unknown && matchesOmletId(value))) {
            return new RawIdentity(IdentityType.OmletId, value.toLowerCase());
        }

        throw new IllegalArgumentException("Could not deduce identity type for " + value);
    }

    public static String validateOmletIdFormat(String omletId) throws OmletIdFormatException {
        // Checks run in this order and the first failure names the reason: "_abc" fails the
        // first-character test, "123456" the all-digit test, and "abc12" the length test, since
        // the full pattern needs 6 to 20 characters.
        final String omletIdPattern = "^[A-Z0-9][A-Z0-9._]{5,19}$";
        final String firstWordPattern = "^[A-Z0-9]";
        final String allNumberPattern = "^[0-9]{6,20}$";

        Pattern p = Pattern.compile(firstWordPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(omletId);
        if (!m.find()) {
            throw new OmletIdFormatException("FirstWordInvalid");
        }

        p = Pattern.compile(allNumberPattern, Pattern.CASE_INSENSITIVE);
        m = p.matcher(omletId);
        if (m.find()) {
            throw new OmletIdFormatException("AllNumberInvalid");
        }

        p = Pattern.compile(omletIdPattern, Pattern.CASE_INSENSITIVE);
        m = p.matcher(omletId);
        if (!m.find()) {
            throw new OmletIdFormatException("FormatInvalid");
        }
        // Matching ignores case, and the id is returned lowercased, the same way create stores
        // Omlet ids.
        return omletId.toLowerCase();
    }

    /**
     * The labels are the wire strings read by typeForString and written by getWireType and the
     * hashed type field; Server's label "ld:system" is also its display string.
     */
    public static enum IdentityType {
        Unknown("unknown"),
        Server("ld:system"),
        Email("email"),
        Facebook("fb"),
        PhoneNumber("phone"),
        Subscription("sub"),
        OmletId("omlet"),
        Longdan("ld"),
        Hashed("hashed");
        private final String label;

        IdentityType(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * matchesOmletId applies this with matches(), so the whole value must fit, and the "*" lets an
     * empty value through.
     */
    static String identityCharsPattern = "[A-Za-z0-9._]*";

    static String normalizeEmail(String v) {
        return v.toLowerCase();
    }

    static String formatPhoneNumber(String v) {
        // The region handed to the normaliser is the country of the JVM default locale, read anew
        // on each call.
        return OmlibUtils.normalizePhoneNumber(v, Locale.getDefault().getCountry());
    }

    static boolean matchesOmletId(String v) {

        Pattern pattern = Pattern.compile(identityCharsPattern);
        if (pattern == null) {
            return false;
        }

        return pattern.matcher(v).matches();
    }
}
