package obverix.chatsettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.entity.OMFeed;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

/**
 * Base for overlays that each show as their own window through the WindowManager. Subclasses build
 * their views and add or remove them in show2() and hide().
 */
abstract public class Overlay {
    public interface OverlayHost {
        public void onNotify(int text, Uri imageUri);
        public void onNavigate(Screen path, Overlay source);
        public void onNavigateWithArgs(Screen path, Overlay source, Bundle args);
        public Uri getFeedUri();
    }

    public static enum Screen {
        Cancel, Close, Back, ChatScreen, QuickReplyScreen, StickerScreen, ContactListScreen,
        ProfileScreen, ChatSettingsScreen, ChatMembersScreen, SetMembersScreen, InviteContactScreen,
        SideswipeGallery, Notification;
    }

    protected WindowManager windowManager;
    public Context context;
    protected SpringSystem session;
    public OmlibApiManager api;
    protected OverlayHost host;
    protected DisplayMetrics metrics;
    protected boolean destroyed;
    protected int windowFlags;
    protected int layoutType;
    protected OMFeed feed;
    protected Handler handler;
    protected LayoutInflater inflater;
    public final int animDuration;

    public Overlay(WindowManager wm, Context context, SpringSystem session,
            OverlayHost host, int layoutType, int windowFlags) {
        this.windowFlags = windowFlags;
        this.layoutType = layoutType;
        // new Handler() binds to the calling thread's Looper, so overlays must be built on a
        // thread that has one, such as the main thread.
        this.handler = new Handler();
        this.session = session;
        windowManager = wm;
        this.context = context;
        api = OmlibApiManager.getInstance(this.context);
        this.host = host;
        metrics = new DisplayMetrics();
        // Filled once here and refilled in onConfigurationChanged, so subclasses that clamp or
        // centre against metrics see the current screen size.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        inflater = LayoutInflater.from(this.context);
        animDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    public void setFeed(OMFeed feed) {
        this.feed = feed;
    }

    public abstract void show2();

    public abstract void hide();

    protected void navigate(Screen destination) {
    	host.onNavigate(destination, this);
    }
    
    protected void navigateWithArgs(Screen destination, Bundle args) {
    	host.onNavigateWithArgs(destination, this, args);
    }
    
    protected void fadeIn(final View v) {
        // Stops any running fade so it does not keep going against this one.
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.animate()
            .alpha(1f)
            .setDuration(animDuration)
            .setListener(null);
    }

    /**
     * If the view is not attached, the change is dropped silently. The params object still holds
     * it and applies on the next addView.
     */
    protected void updateView(View view, WindowManager.LayoutParams params) {
        try {
            windowManager.updateViewLayout(view, params);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // The view may not be attached to the window manager.
        }
    }

    /**
     * If the view is already attached, the new params are not applied here. Use updateView for
     * that.
     */
    protected void addView(View view, WindowManager.LayoutParams params) {
        view.animate().cancel();
        try {
            windowManager.addView(view, params);
        }
        catch (IllegalStateException e) {
            // The view may already be attached.
        }
    }


    /**
     * The view leaves the window only after the fade ends. A view that is not VISIBLE skips the
     * fade and is removed at once.
     */
    protected void fadeOutAndRemove(final View v)
    {
        v.animate().cancel();
        animateFadeOut(v, new AnimatorListenerAdapter() {
           public void onAnimationEnd(Animator animation) {
                try {
                    v.setVisibility(View.GONE);
                    windowManager.removeView(v);
                }
                catch (IllegalStateException | IllegalArgumentException e) {
                    // If it's been removed, that's fine.
                }
           }
        });
    }

    protected void fadeOut(final View v)
    {
        v.animate().cancel();
        animateFadeOut(v, new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
               v.setVisibility(View.GONE);
            }
        });
    }

    private void animateFadeOut(final View v, Animator.AnimatorListener listener) {
        v.animate().cancel();
        // With nothing to fade, the listener runs right away with a null Animator. Listeners
        // passed here must not use their argument.
        if (v == null || (v.getVisibility() != View.VISIBLE)) {
            if(listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }
        
        v.animate()
        .alpha(0f)
        .setDuration(animDuration)
        .setListener(listener);
    }

    /**
     * Read by callbacks that can arrive late, such as ChatButtonAccountListener, so they do
     * nothing after teardown.
     */
    public void onDestroy() {
        destroyed = true;
    }

    public void onConfigurationChanged(int lastOrientation) {
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * No-op SpringListener, so users override only the events they need.
     */
    static class EmptyFeedListener implements SpringListener {
        @Override
        public void onSpringAtRest(Spring event) {
        }

        @Override
        public void onSpringEndStateChange(Spring event) {
        }

        @Override
        public void onSpringUpdate(Spring event) {
        }

        @Override
        public void onSpringActivate(Spring event) {
        }
    }
}
