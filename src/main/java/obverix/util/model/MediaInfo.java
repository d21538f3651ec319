package obverix.util.model;

/**
 * Facts about a media file as read by MediaUtil.
 */
public class MediaInfo {

    /**
     * Pixel dimensions of an image or a video.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
