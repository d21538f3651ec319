package obverix.omlib.model;

/**
 * A convenience class holding a member's
 * account and name.
 */
public class ChatMember {

    /** The account. */
    public String account;

    /** The name, or null if unknown. */
    public String name;
}
