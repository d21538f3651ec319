/*
 * Callbacks for encoded media: start takes the frame size and formats, data takes one track's
 * buffer and timestamp, and end takes an error value.
 */
package eldaro;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface EncoderTap {

	public void start(int width, int height, MediaFormat audioFormat, MediaFormat videoFormat, MediaFormat videoCodecSpecificData, MediaFormat audioCodecSpecificData);
	
	public void data(int track, ByteBuffer encodedData, long presentationTimeUs);
	
	public void end(int error);
}
