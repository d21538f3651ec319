/*
 * Measures media files with MediaMetadataRetriever, BitmapFactory and MediaExtractor. It also
 * copies a file into a folder under the public Pictures or Movies directory, named by the app's
 * label, and then asks the media scanner to index it. The save methods first resolve and create
 * that folder, then copy the file through file channels.
 */
package obverix.media.task;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

import obverix.util.model.MediaInfo;

/**
 * Reads sizes, durations and key frames of captured media, and copies captures to the public
 * Pictures and Movies folders, in a sub-folder named after the game.
 */
public class MediaUtil {

    /**
     * A missing width or height makes parseInt throw NumberFormatException, which reaches the
     * caller; the retriever is released either way.
     */
    public static MediaInfo.Size getVideoDimensions(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return new MediaInfo.Size(width, height);
        } finally {
            retriever.release();
        }
    }

    public static MediaInfo.Size getImageDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are decoded; an unreadable file leaves outWidth and outHeight at -1, as
        // BitmapFactory documents.
        BitmapFactory.decodeFile(path, options);
        return new MediaInfo.Size(options.outWidth, options.outHeight);
    }

    /**
     * Duration in milliseconds, 0 when the file gives none.
     */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Any runtime failure, such as a bad data source or a non-numeric value, also yields
            // 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Release failures are swallowed so they cannot replace the returned duration.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Times in microseconds of the video track's sync samples; empty when the file can't be read.
     */
    public static TreeSet<Long> getKeyFrameTimes(String path) {
        TreeSet<Long> times = new TreeSet<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first video track is selected, so the loop below sees its samples alone.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            // The sample track index turns negative once the samples run out, which ends the loop;
            // the TreeSet keeps the times sorted and drops repeats.
            while (extractor.getSampleTrackIndex() >= 0) {
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    times.add(extractor.getSampleTime());
                }
                extractor.advance();
            }
        } catch (IOException e) {
        } finally {
            extractor.release();
        }
        return times;
    }

    public static String getMoviesGameFolder(Activity activity) {
        return getGameFolder(activity, Environment.DIRECTORY_MOVIES);
    }

    public static String getPicturesGameFolder(Activity activity) {
        return getGameFolder(activity, Environment.DIRECTORY_PICTURES);
    }

    public static void saveToPictures(Activity activity, String path) throws IOException {
        copyToFolder(activity, path, getPicturesGameFolder(activity));
    }

    public static void saveToMovies(Activity activity, String path) throws IOException {
        copyToFolder(activity, path, getMoviesGameFolder(activity));
    }

    private static String getGameFolder(Activity activity, String type) {
        String game = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        File folder = new File(Environment.getExternalStoragePublicDirectory(type), game);
        // The result of mkdirs is not checked, so an existing folder is fine.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    private static void copyToFolder(Activity activity, String path, String folder) throws IOException {
        // Keeps the source file name; an existing file with that name is overwritten.
        File out = new File(folder, new File(path).getName());
        try (FileChannel in = new FileInputStream(path).getChannel();
             FileChannel to = new FileOutputStream(out).getChannel()) {
            // transferTo may move fewer bytes than asked, so this loops until the whole size is
            // copied, advancing the position by what each call reports.
            for (long done = 0; done < in.size(); ) {
                done += in.transferTo(done, in.size() - done, to);
            }
        }
        // The scan runs asynchronously and no callback is passed, so it may finish after this
        // method returns.
        MediaScannerConnection.scanFile(activity, new String[]{out.getAbsolutePath()}, null, null);
    }
}
