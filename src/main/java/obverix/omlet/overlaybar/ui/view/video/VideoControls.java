package obverix.omlet.overlaybar.ui.view.video;

public interface VideoControls {
    /**
     * Chooses which controls are shown and where zoom clicks go; the style is fixed when the view
     * is built.
     */
    enum ControllerStyle {
        Simple, CustomSimple, CustomFull
    }

    /** Set the media player controlled by these controls.
     */
    public void setMediaPlayer(VideoPlayer player);

    /** Enable the seek bar so that users can interact with it.
     */
    public void enableSeekBar();

    /** Disable the seek bar so that users cannot interact with it.
     */
    public void disableSeekBar();

    /** This is used to show the controls.
     */
    public void show();

    /** This is used to figure out whether the control are being shown or not.
     */
    public boolean isShowing();

    /** This is used to hide the controls
     */
    public void hide();

    public void setEnabled(boolean flag);

    /** Set the zoom state of the video.
     */
    public void setVideoState(ZoomMode state);

    /**
     * Returns the last state given to setVideoState, or null if none was set.
     */
    public ZoomMode getVideoState();

    /** Set OnRequestChangeVideoZoomlistener for any zoom event triggered cause of zoom button
     */
    public void setOnRequestChangeVideoZoomlistener(ZoomRequestListener p);

    /** This method is used to reset the progress of the seek bar.
     */
    public void resetProgress();

    /** This method is used to set the volume level
     */
    public void setVolumeLevel(int percentage);

    /** This method is used to set likes count for the view
     */
    public void setLikeCount(long likes);

    /** This method is used to displkay whether the current viewer already liked
     */
    public void setYouLiked(boolean likeStatus);

    /** This method is used to set media title
     */
    public void setMediaTitle(String mediaTitle);

    /**
     * Drives only the zoom button's icon; the controls never resize the video themselves.
     */
    enum ZoomMode {
        FullScreen,
        FitToContainer
    }

    /**
     * Called on zoom clicks only when the style is CustomSimple.
     */
    interface ZoomRequestListener {
        void onZoomRequested();
    }
}
