package obverix.chatsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import obverix.asynctasks.BitmapUtils;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.ui.util.Utils;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

/**
 * Floating chat button. It can be dragged, its position persists under the "x" and "y" keys in the
 * default preferences, it opens the chat on tap, and it shows the total unread count.
 */
public class ChatButtonOverlay extends Overlay implements Loader.OnLoadCompleteListener<Cursor> {
	Loader<Cursor> countLoader;
	private View containerView;
	private TextView labelView;
	private ImageView iconView;
	private TextView counterText;
	private SharedPreferences preferences;

	private float touchDownRawX;
	private float touchDownRawY;
	private int dragStartX, dragStartY; 

	private WindowManager.LayoutParams wlp;
	private int systemFlags;
	/**
	 * This listener holds this overlay. It is removed in onDestroy so the auth API stops calling
	 * into a destroyed overlay.
	 */
	private final OnAccountConnectedListener accountListener = new ChatButtonAccountListener(this);

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Raw screen coordinates are used because the window moves under the finger,
					// which would shift view-relative coordinates.
					dragStartX = wlp.x;
					dragStartY = wlp.y;
					touchDownRawX = event.getRawX();
					touchDownRawY = event.getRawY();
					
					break;
				case MotionEvent.ACTION_MOVE:
					// The new position is the start plus the finger's movement, clamped to
					// 0..screen size. Example: start x=100 with a move of -150 gives 0.
					wlp.x = Math.min(Math.max(dragStartX + (int)(event.getRawX()-touchDownRawX), 0), metrics.widthPixels);
					wlp.y = Math.min(Math.max(dragStartY + (int)(event.getRawY()-touchDownRawY), 0), metrics.heightPixels);
					updateView(containerView, wlp);
					break;
				case MotionEvent.ACTION_UP:
					float x = event.getRawX();
					float y = event.getRawY();
					// Same clamp as ACTION_MOVE. The end position is saved even for a tap.
					final int finalx = Math.min(Math.max(dragStartX + (int)(event.getRawX()-touchDownRawX), 0), metrics.widthPixels);
					final int finaly = Math.min(Math.max(dragStartY + (int)(event.getRawY()-touchDownRawY), 0), metrics.heightPixels);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("x", finalx);
					editor.putInt("y", finaly);
					editor.apply();
					// A tap means a move of at most 10 raw pixels on both axes. Example: 8px and
					// 3px is a tap, but 11px on either axis is a drag.
					if (ChatButtonOverlay.this.isTap(touchDownRawX, x, touchDownRawY, y))
						containerView.performClick();
					break;
				default:
					// Other actions are not consumed.
					return false;
			}
			return true;
		}
	};

	private boolean isTap(float downX, float upX, float downY, float upY)
	{
		float xDiff = Math.abs(downX - upX);
		float yDiff = Math.abs(downY - upY);
		float threshold = 10F;
		if (xDiff > threshold || yDiff > threshold)
		{
			return false;
		}
		return true;
	}

	public ChatButtonOverlay(WindowManager wm, Context context, SpringSystem session,
			OverlayHost host, int layoutType, int windowFlags) {
		super(wm, context, session, host, layoutType, windowFlags);

		int margin = Utils.dpToPx(10, this.context);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		containerView = inflater.inflate(R.layout.omp_omplay_button, null);
		labelView = (TextView) containerView.findViewById(R.id.text_view_omplay_button);
		labelView.setText(R.string.omp_button_chat);
		iconView = (ImageView) containerView.findViewById(R.id.image_view_omplay_button);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				BitmapUtils.dpToPx(context, 50), BitmapUtils.dpToPx(context, 50));
		iconView.setLayoutParams(iconParams);
		iconView.setImageResource(R.drawable.oml_btn_chat_minimized);
		counterText = (TextView) containerView.findViewById(R.id.text_view_omplay_button_counter);
		counterText.setVisibility(View.INVISIBLE);

		containerView.setOnTouchListener(touchListener);
		
		containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate(Screen.ChatScreen);
			}
		});

		wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				layoutType, windowFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Centres a notification-width box, then shifts it left by the margin. Example: 1080px
		// wide, 600px width and a 30px margin give 540 - 300 - 30 = 210.
		int defaultX = (int)(metrics.widthPixels / 2f - context.getResources().getDimension(R.dimen.omp_notification_width) / 2f - margin); 
		int defaultY = 0;

		// A saved drag position takes priority over the default.
		int x = preferences.getInt("x", defaultX);
		int y = preferences.getInt("y", defaultY);
		wlp.x = x;
		wlp.y = y;
		wlp.gravity = Gravity.LEFT | Gravity.TOP;

		systemFlags = Utils.getSystemFlags(context);
		// The unread-count loader is created only once an account connects, in
		// ChatButtonAccountListener.
		api.auth().addOnAccountConnectedListener(accountListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is unregistered before reset, so no load result reaches a destroyed
		// overlay.
		if (countLoader != null) {
			countLoader.unregisterListener(this);
			countLoader.stopLoading();
			countLoader.reset();
			countLoader = null;
		}
		api.auth().removeOnAccountConnectedListener(accountListener);
	}

	public void show2() {
		int curSystemFlags = Utils.getSystemFlags(context);
		// Restores the system UI flags captured at construction if they changed. The context must
		// be an Activity here, or the cast throws.
		if (systemFlags != curSystemFlags) {
			((Activity)context).getWindow().getDecorView().setSystemUiVisibility(systemFlags);
		}
		try {
			// Removing first lets a repeated show2 re-add the view with the current wlp. The
			// exception is ignored when the view is not attached.
			windowManager.removeView(containerView);
		} catch(Exception e) {
			// The view may not be attached yet.
		}
		addView(containerView, wlp);
		fadeIn(containerView);
	}

	public void hide() {
		fadeOutAndRemove(containerView);
	}

	@Override
	public void onConfigurationChanged(int lastOrientation) {
		super.onConfigurationChanged(lastOrientation);
		int margin = Utils.dpToPx(10, this.context);
		// On rotation x goes back to the centred default and y is kept. The saved preference is
		// not changed.
		int defaultX = (int)(metrics.widthPixels / 2f - context.getResources().getDimension(R.dimen.omp_notification_width) / 2f - margin);
		wlp.x = defaultX;
		updateView(containerView, wlp);
	}

	@Override
	public void onLoadComplete(Loader loader, Cursor data) {
		int count = 0;
		// Column 0 is numUnread from the loader's projection. The total covers every row.
		while (data.moveToNext()) {
			// Sum the unread counts of all loaded feeds.
			count += data.getInt(0);
		}
		counterText.setText(String.format(Locale.getDefault(),"%d", count));
		// The badge is hidden when there are no unread messages.
		counterText.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void refreshWindowFlags() {
		// Flags are recomputed from current settings, not from the constructor's windowFlags.
		// FLAG_NOT_FOCUSABLE is always kept so the button never takes key focus.
		wlp.flags = Utils.getWindowFlags(context) | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		updateView(containerView, wlp);
	}

	public void onSystemUiChanged(int visibility) {
		containerView.setSystemUiVisibility(Utils.getSystemFlags(context));
		refreshWindowFlags();
	}
}
