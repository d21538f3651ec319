package obverix.omlet.postactions;

import obverix.longdan.LongdanMessages;

/**
 * The callback after loading profile completed.
 */
public interface ProfileLoadListener {
    /**
     * Called once the profile has loaded, with it as a UserRef.
     */
    void onProfileLoaded(LongdanMessages.UserRef profile);
}
