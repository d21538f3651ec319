/*
 * Message types serialized to JSON by Json through JsonField annotations, mostly under one- or
 * two-letter keys. Nested ...Values classes hold string constants for the Type or Features field
 * beside them. Some types nest others from here or from LongdanMessages; for example,
 * ProfilePublicStateObj wraps ProfilePublicState.
 */
package obverix.longdan;

import java.util.List;
import java.util.Map;

import obverix.serialization.JsonAnnotations.JsonField;

public final class LDObjects {
	/**
	 * Keys are case-sensitive: here "d" holds the decrypted hash, while ContactDetails puts that
	 * under "D" and uses "d" for Display, so the two key maps differ.
	 */
	public static class ProfileDetails extends LongdanMessages.BaseMessage {
        @JsonField(name = "n")
        public String Name;
        @JsonField(name = "p")
        public String ProfilePictureLink;
        @JsonField(name = "d")
        public byte[] ProfileDecryptedHash;
        /**
         * Version is a primitive long and cannot be null, unlike the boxed HasAppTime, which can.
         */
        @JsonField(name = "v")
        public long Version;
        @JsonField(name = "i")
        public List<ProfileIdentitySetting> IdentitySettings;
        @JsonField(name = "t")
        public Long HasAppTime;
    }
	
	public static class ProfileIdentitySetting extends LongdanMessages.BaseMessage {
        @JsonField(name = "i")
        public LongdanMessages.IdentityProvider Identity;
    }
	public static class Identity extends LongdanMessages.BaseMessage {
        /**
         * Strings for Identity.Type; for example, a Facebook identity has Type "fb".
         */
        public static class IdentityTypeValues {
            public static final String VALUE_Unknown = "unknown";
            public static final String VALUE_Email = "email";
            public static final String VALUE_Facebook = "fb";
            public static final String VALUE_Phone = "phone";
            public static final String VALUE_Subscription = "sub";
            public static final String VALUE_OmletId = "omlet";
            public static final String VALUE_Huawei = "huawei";
            public static final String VALUE_Htc = "htc";
            public static final String VALUE_Account = "account";
            public static final String VALUE_Baidu = "baidu";
        }
        @JsonField(name = "t")
        public String Type;
        @JsonField(name = "p")
        public String Principal;
    }
	public static class ContactDetails extends LongdanMessages.BaseMessage {
        @JsonField(name = "a")
        public String Account;
        @JsonField(name = "n")
        public String Name;
        @JsonField(name = "p")
        public String ProfilePictureLink;
        @JsonField(name = "D")
        public byte[] ProfileDecryptedHash;
        @JsonField(name = "v")
        public long Version;
        @JsonField(name = "d")
        public String Display;
        /**
         * Blocked is a primitive boolean, while WasContact and HasAppTime are boxed and so can be
         * null.
         */
        @JsonField(name = "b")
        public boolean Blocked;
        @JsonField(name = "wc")
        public Boolean WasContact;
        @JsonField(name = "t")
        public Long HasAppTime;
        /**
         * Each Hashidentities entry pairs a Type with a hash, while each Identities entry carries
         * a Type with a readable Principal.
         */
        @JsonField(name = "h")
        public List<IdentityHash> Hashidentities;
        @JsonField(name = "i")
        public List<Identity> Identities;
    }
	public static class ProfilePublicState extends LongdanMessages.BaseMessage {
        /**
         * Strings that may appear in the Features list.
         */
        public static class FeatureValues {
            public static final String VALUE_GameChallenge = "GameChallenge";
            public static final String VALUE_HuaweiTheme = "HuaweiTheme";
            public static final String VALUE_SMSReplacement = "SMSReplacement";
            public static final String VALUE_Arcade = "Arcade";
            public static final String VALUE_OmletChat = "OmletChat";
        }
        /**
         * Maps string keys to LongdanMessages.SettingValue entries.
         */
        @JsonField(name = "p")
        public Map<String, LongdanMessages.SettingValue> Settings;
        @JsonField(name = "f")
        public List<String> Features;
    }
	public static class IdentityHash extends LongdanMessages.BaseMessage {
        @JsonField(name = "t")
        public String Type;
        @JsonField(name = "h")
        public byte[] Hash;
    }

    /**
     * LastReadObj and AckObj each carry a single time under a full-word key instead of a short
     * code.
     */
    public static class LastReadObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "lastReadTime")
        public long LastReadTime;
    }

    public static class AckObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "ackTime")
        public long AckTime;
    }

    public static class ContactObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "c")
        public LongdanMessages.ContactInfo Details;
    }

    public static class FeedDetailsObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "name")
        public String Name;
        @JsonField(name = "thumbnailLink")
        public String ThumbnailLink;
        @JsonField(name = "deHash")
        public byte[] DeHash;
    }

    public static class ProfilePublicStateObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "ps")
        public LDObjects.ProfilePublicState ProfilePublicState;
    }

    /**
     * The keys here are the field names themselves; every field except Hash and the strings is
     * boxed, so an absent value stays null.
     */
    public static class BlobReferenceObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "Hash")
        public byte[] Hash;
        @JsonField(name = "Source")
        public String Source;
        @JsonField(name = "Length")
        public Long Length;
        @JsonField(name = "Encrypted")
        public Boolean Encrypted;
        @JsonField(name = "Timestamp")
        public Long Timestamp;
        @JsonField(name = "PushType")
        public String PushType;
        @JsonField(name = "MimeType")
        public String MimeType;
        @JsonField(name = "Category")
        public String Category;
        @JsonField(name = "NoBackup")
        public Boolean NoBackup;
        @JsonField(name = "SpecifiedName")
        public String SpecifiedName;
    }

    /**
     * Tally and Aggregate are boxed Integers, so either can be null.
     */
    public static class LikeObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "Tally")
        public Integer Tally;
        @JsonField(name = "Aggregate")
        public Integer Aggregate;
    }

    /**
     * "a" holds the poster, "id" the post id bytes and "t" the post type.
     */
    public static class PostId extends LongdanMessages.BaseMessage {
        @JsonField(name = "a")
        public String Poster;
        @JsonField(name = "id")
        public byte[] PostId;
        @JsonField(name = "t")
        public String PostType;
    }
	public static class User extends LongdanMessages.BaseMessage {

        @JsonField(name = "a")
        public String Account;
        @JsonField(name = "n")
        public String DisplayName;
        @JsonField(name = "p")
        public String ProfilePictureLink;
    }
	/**
	 * Wraps LongdanMessages.ProfileDetails, not the ProfileDetails class declared in this file.
	 */
	public static class ProfileObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "p")
        public LongdanMessages.ProfileDetails ProfileDetails;
    }
	
	
	/**
	 * Enum has no fields of its own, and Feature extends it without adding any.
	 */
	public static class Enum extends LongdanMessages.BaseMessage {
    }

    public static class Acl extends LongdanMessages.BaseMessage {
        /**
         * Strings for Acl.Type; AppId holds raw bytes.
         */
        public static class AclTypeValues {
            public static final String VALUE_OmletScope = "OmletScope";
            public static final String VALUE_App = "App";
            public static final String VALUE_Sms = "Sms";
            public static final String VALUE_Arcade = "Arcade";
        }

        @JsonField(name = "t")
        public String Type;

        @JsonField(name = "a")
        public byte[] AppId;
    }
	
	public static class Feature extends LDObjects.Enum {
    }
	public static class PublicChatMessageMetadata extends LongdanMessages.BaseMessage {
        @JsonField(name = "n")
        public String DisplayName;
    }
	public static class NotifyFollowerObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "a")
        public LongdanMessages.FollowedAccount User;
    }

    public static class NotifyPostLikeObj extends LongdanMessages.BaseMessage {

        @JsonField(name = "a")
        public LongdanMessages.FollowedAccount User;
        @JsonField(name = "t")
        public String ThumbnailBlobLink;
        @JsonField(name = "i")
        public LongdanMessages.UserRef PostId;
    }

    /**
     * Aggregate is a primitive int under "c", kept apart from the User list under "A", so the
     * count is not taken from the list size.
     */
    public static class NotifyPostLikeSummaryObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "c")
        public int Aggregate;
        @JsonField(name = "A")
        public List<User> PartialLikers;
        @JsonField(name = "t")
        public String ThumbnailBlobLink;
        @JsonField(name = "i")
        public LongdanMessages.UserRef PostId;
    }
	/**
	 * Same shape as the like summary: an int count under "c" and a User list under "A".
	 */
	public static class NotifyFollowerSummaryObj extends LongdanMessages.BaseMessage {
        @JsonField(name = "c")
        public int Aggregate;
        @JsonField(name = "A")
        public List<User> PartialFollowers;
    }
}
