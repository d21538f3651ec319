/*
 * Links an Omlet ID to the signed-in account through the Longdan client's Auth API and turns every
 * outcome into a result holding a success flag and a user-facing string. Failures are told apart
 * by exception type and then by a reason string: format reasons come from OmletIdFormatException
 * and server reasons from LongdanApiException, with anything unrecognized falling back to the
 * generic error string.
 */
package obverix.omlib.helper;

import android.content.Context;

import obverix.longdan.exception.LongdanApiException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.OmletIdFormatException;

import omlet.game.sdk.R;

public class OmletIdHelper {
    public static OmletIdResult linkOmletId(final OmletApi api, final Context context,
                                     final String omletId) {
        try {
            // The api must be an OmlibApiManager; any other implementation fails this cast with a
            // ClassCastException, which none of the catch clauses below handle.
            OmlibApiManager manager = (OmlibApiManager)api;
            manager.getLdClient().Auth.linkOmletId(omletId);
            // Success carries an empty message, so callers should check isSuccess rather than msg.
            return new OmletIdResult(true, "");
        } catch (OmletIdFormatException exception) {
            // The message is one of the reason constants; it is compared with equals on the
            // constant, so a null message reaches the final generic branch.
            final String reason = exception.getMessage();
            if (OmletIdFormatException.FirstWordInvalid.equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_first_word_invalid));
            } else if (OmletIdFormatException.AllNumberInvalid.equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_all_number_invalid));
            } else if (OmletIdFormatException.FormatInvalid.equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_invalid));
            } else {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_something_wrong));
            }
        } catch (IllegalArgumentException exception) {
            return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_something_wrong));
        } catch (AuthenticationException authenticationException) {
            return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_something_wrong));
        } catch (LongdanApiException exception) {
            // Each known server reason maps to its own string; an unknown or null reason falls
            // through to the generic message.
            final String reason = exception.getReason();
            if ("UserAlreadyHasOmletId".equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_already_have));
            }

            if ("OmletIdHasBeenTaken".equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_exist));
            }

            if ("MustSpecifyValidIdentity".equals(reason)) {
                return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_invalid));
            }

            return new OmletIdResult(false, context.getResources().getString(R.string.oml_msg_something_wrong));
        }
    }

    public static class OmletIdResult {
        public boolean isSuccess = false;
        public String msg = "";

        public OmletIdResult(boolean isSuccess, String msg) {
            this.isSuccess = isSuccess;
            this.msg = msg;
        }
    }
}
