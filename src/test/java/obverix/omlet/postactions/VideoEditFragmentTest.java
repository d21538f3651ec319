/*
 * Tests the video editor's trim page on a 60 s clip, served by the same extractor shadow as the
 * trim task test and by Robolectric's media shadows for duration and playback. openTrimPage
 * registers the clip, caps the length at 30 s, opens the editor, switches to the trim page and
 * brings its player surface up. Each test then moves the range bar's thumbs or taps the video and
 * reads the page.
 */
package obverix.omlet.postactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import obverix.media.task.TrimVideoTaskTest;
import obverix.omlet.obverix.omlib.ui.view.RangeBar;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.AppPrefs;

import omlet.game.sdk.R;

/** The video editor's trim page on a recorded 60 s clip with a key frame each second. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrimVideoTaskTest.SampleExtractor.class)
public class VideoEditFragmentTest {

    /** Opens the trim page on a 60 s clip with a key frame each second, its player prepared; returns its root view. */
    private View openTrimPage() throws Exception {
        // An empty file in the app's cache, whose path is what the shadows registered below are
        // keyed by.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        clip.createNewFile();
        List<long[]> samples = new ArrayList<>();
        // 600 video samples every 100 ms, with a sync on every tenth, so one each second.
        for (long ms = 0; ms < 60_000; ms += 100) {
            samples.add(new long[] { 0, ms * 1000, ms % 1000 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0 });
        }
        TrimVideoTaskTest.SampleExtractor.FILES.put(clip.getPath(), samples);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Duration 60 s and no preparation delay, so the player prepares as soon as the looper is
        // idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Caps the trim length at 30 s, which sets the range's initial end.
        AppPrefs.setMaxVideoLengthMs(RuntimeEnvironment.getApplication(), 30_000);

        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class,
                new Intent().putExtra("extra_video_path", clip.getPath())).setup().get();
        // The cut button swaps in the trim page, and idling runs that transaction.
        editor.findViewById(R.id.linear_layout_cut_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoViewGroup video = (VideoViewGroup) editor.getFragmentManager().findFragmentById(
                R.id.relative_layout_video_editor_overlay_container).getView().findViewById(R.id.video_view_group);
        // The player's surface comes up and the clip prepares.
        TextureView texture = video.getTextureView();
        // Calls the listener as the system would once the surface exists, letting the player
        // attach and prepare.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's root, so the range bar and time labels outside the video group can be
        // found.
        return video.getRootView();
    }

    @Test
    public void theTrimRangeStartsAtTheLongestAllowedLengthAndGrowsToTheShortest() throws Exception {
        View page = openTrimPage();
        RangeBar range = (RangeBar) page.findViewById(R.id.rangeBar);
        TextView start = (TextView) page.findViewById(R.id.textview_start_time);
        TextView end = (TextView) page.findViewById(R.id.textview_end_time);
        assertEquals("0:00", start.getText().toString());
        assertEquals("0:30", end.getText().toString());

        // The end dragged to a 1 s range is pushed out to the 3 s minimum.
        range.setThumbIndices(0, 2);
        assertEquals("0:00", start.getText().toString());
        assertEquals("0:03", end.getText().toString());
    }

    @Test
    public void draggingAThumbMovesItsTrimTime() throws Exception {
        View page = openTrimPage();
        RangeBar range = (RangeBar) page.findViewById(R.id.rangeBar);
        TextView start = (TextView) page.findViewById(R.id.textview_start_time);
        TextView end = (TextView) page.findViewById(R.id.textview_end_time);

        // 100 ticks over 60 s: tick 40 is 0:24 and tick 10 is 0:06.
        range.setThumbIndices(0, 40);
        assertEquals("0:24", end.getText().toString());
        // Moving the start keeps the end, giving an 18 s range inside the 3 to 30 s limits.
        range.setThumbIndices(10, 40);
        assertEquals("0:06", start.getText().toString());
        assertEquals("0:24", end.getText().toString());
    }

    @Test
    public void thePlayingClipStaysFittedInItsPlaceOnThePage() throws Exception {
        VideoViewGroup video = (VideoViewGroup) openTrimPage().findViewById(R.id.video_view_group);
        // Tapping the video starts playback, which the looper idle lets take effect.
        video.getTextureView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        // The layout's own width, not the display's as in full screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
    }
}
