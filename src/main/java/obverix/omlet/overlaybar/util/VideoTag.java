package obverix.omlet.overlaybar.util;

import obverix.longdan.LongdanMessages;

/**
 * A post's tag as the post screens show it: the type ("Game" or "String") and its text, which
 * getName and getText both return.
 */
public class VideoTag {
    private final String type;
    private final String text;

    public VideoTag(LongdanMessages.GameTag tag) {
        type = tag.tagType;
        text = tag.tagValue;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return text;
    }

    public String getText() {
        return text;
    }
}
