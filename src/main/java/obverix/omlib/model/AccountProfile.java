package obverix.omlib.model;

/**
 * The public profile of an account, as lookupProfile returns it.
 */
public class AccountProfile {

    /** The display name. */
    public String name;

    /** The longdan link of the profile picture, or null if none. */
    public String profilePictureLink;
}
