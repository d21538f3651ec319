/*
 * Unrelated static helpers: decoding a user reference from a length-prefixed buffer, testing
 * connectivity for one network type, estimating whether external storage has room for a recording,
 * and deleting a directory's entries except for listed paths. They share no state.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import obverix.longdan.LongdanMessages;

public class NetworkFileUtil {
    /**
     * Reads three fields in order, alias, id and type, each preceded by a signed 16-bit length in
     * the buffer's byte order. A length of 0 or less skips the alias bytes and leaves alias unset.
     * The id and type lengths are used directly, so a negative value there throws. Strings are
     * decoded with the platform default charset.
     */
    public static LongdanMessages.UserRef readPacket(ByteBuffer header) {
        int pktLen;
        byte[] contactId = null, pictureInfo = null, picture = null;
        LongdanMessages.UserRef userRef = new LongdanMessages.UserRef();
        pktLen = header.getShort();
        if (pktLen > 0) {
            contactId = new byte[pktLen];
            header.get(contactId);
        }

        pktLen = header.getShort();
        picture = new byte[pktLen];
        header.get(picture);

        pktLen = header.getShort();
        pictureInfo = new byte[pktLen];
        header.get(pictureInfo);

        if (contactId != null) {
            userRef.alias = new String(contactId);
        }
        userRef.id = picture;
        userRef.type = new String(pictureInfo);

        return userRef;
    }

    /**
     * Returns true for a connected or connecting network of the given type; a missing
     * ConnectivityManager or NetworkInfo gives false.
     */
    public static boolean isNetworkConnected(Context context, int networkType) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * This is 62,914,560 bytes, added to the directory's current size as the space a new recording
     * is assumed to need.
     */
    private static final long ASSUMED_VIDEO_SIZE = 60L * 1024 * 1024;

    /**
     * Sums file lengths recursively. A directory whose listing fails (listFiles returns null)
     * counts as 0 bytes.
     */
    private static long sizeOf(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Usable space is checked on the external storage root, not on dir's own volume. Example: for
     * a 10 MiB dir, more than 70 MiB must be free, or more than 68 MiB when hasVideoPreviewTrack
     * subtracts 2 MiB.
     */
    public static boolean hasFreeSpace(File dir, boolean hasVideoPreviewTrack) {
        if (hasVideoPreviewTrack) {
            return ASSUMED_VIDEO_SIZE + sizeOf(dir) - (2 * 1024 * 1024) < Environment.getExternalStorageDirectory().getUsableSpace();
        } else {
            return ASSUMED_VIDEO_SIZE + sizeOf(dir) < Environment.getExternalStorageDirectory().getUsableSpace();
        }
    }

    /**
     * Does nothing when f is not a directory, and deletes every entry when exceptions is null.
     * Entries are matched on new File(f, name).toString(), so exceptions must be paths built the
     * same way, not bare names. File.delete does not recurse, so non-empty subdirectories remain.
     */
    public static void deleteExcept(File f, String[] exceptions) {
        if(f.isDirectory()) {
            String[] listOfFiles = f.list();
            for (int i = 0; i < listOfFiles.length; i++) {
                File fileToDelete = new File(f, listOfFiles[i]);
                // delete the entry unless it is in the exception list
                if (exceptions == null || !Arrays.asList(exceptions).contains(fileToDelete.toString())) {
                    fileToDelete.delete();
                }
            }
        }
    }
}
