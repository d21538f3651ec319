package obverix.media.task;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Cuts a video to [start, end] (microseconds) without re-encoding: the copy starts at the key
 * frame at or before start, so it can be decoded, and holds every sample up to end, with times
 * counted from that key frame. Takes (String path, long startUs, long endUs); the result is the
 * new file's path, or null when the cut failed or was cancelled.
 */
public class TrimVideoTask extends AsyncTask<Object, Object, String> {
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
    private final TaskListener listener;

    public TrimVideoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String path = (String) params[0];
        long startUs = (Long) params[1];
        long endUs = (Long) params[2];
        String name = new File(path).getName();
        File out = new File(new File(path).getParentFile(),
                name.replaceFirst("(\\.[^.]*)?$", "-trimmed.mp4"));
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] outTracks = new int[extractor.getTrackCount()];
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < outTracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                outTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            while (!isCancelled()) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                if (info.size < 0 || timeUs > endUs) {
                    break;
                }
                if (firstUs < 0) {
                    firstUs = timeUs;
                }
                // Samples of other tracks that lie before the first key frame are left out.
                if (timeUs >= firstUs) {
                    info.presentationTimeUs = timeUs - firstUs;
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(outTracks[extractor.getSampleTrackIndex()], buffer, info);
                    publishProgress((int) (100 * (timeUs - firstUs) / Math.max(1, endUs - firstUs)));
                }
                extractor.advance();
            }
            muxer.stop();
            if (isCancelled()) {
                out.delete();
                return null;
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return null;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        listener.onProgress(values);
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
    }

    @Override
    protected void onCancelled(String result) {
        listener.onCancelled(result);
    }
}
