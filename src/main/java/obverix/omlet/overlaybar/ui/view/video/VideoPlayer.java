/*
 * Extends MediaPlayerControl with per-channel volume and a query for the player's state.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.widget.MediaController;

public interface VideoPlayer extends MediaController.MediaPlayerControl{
    public void setStereoVolume(float leftVolume, float rightVolume);
    public StatefulMediaPlayer.PlayerState getCurrentState();
}
