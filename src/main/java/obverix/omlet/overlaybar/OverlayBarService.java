/*
 * Shows a draggable floating button in its own window and turns taps on it into video recording or
 * screenshot requests, sent as broadcasts restricted to this app's package. Broadcasts coming back
 * (recording started, cancelled, video or screenshot ready) update the button and open the
 * matching editor activity. setup() must run first: it creates the handler, the button window and
 * its params, registers the receivers and connects to the Omlet API. teardown() undoes this and
 * persists position, action and elapsed recording time. The touch listener, shortcut bar,
 * background window and tutorial share the recording flags, the current action and a static saved
 * orientation.
 */
package obverix.omlet.overlaybar;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eldaro.Initializer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class OverlayBarService {

	/**
	 * Action names for the broadcasts exchanged with the recorder; every receiver below drops an
	 * intent whose explicit package is missing or differs from this app's package.
	 */
	public static final String VIDEO_START_RECORDING = "omlet.eldaro.VIDEO_START_RECORDING";
	public static final String VIDEO_CANCELLED_BROADCAST = "omlet.eldaro.VIDEO_CANCELLED";
	public static final String VIDEO_AVAILABLE_BROADCAST = "omlet.eldaro.VIDEO_AVAILABLE";
	public static final String SCREENSHOT_AVAILABLE_BROADCAST = "omlet.eldaro.SCREENSHOT_AVAILABLE";

	public static final String TAG = "OverlayBarService";

	/**
	 * Presentation mode of the button; setup and dismissPopup set BUTTON_FULL, showPopup sets
	 * MENU_OPTIONS.
	 */
	private enum PopupState {
		BUTTON_FULL,
		BUTTON_HALF,
		MENU_OPTIONS,
		FRAME_POPUP
	}

	/**
	 * Keys of the private SharedPreferences file read and written by the load and save methods
	 * near the end of the class.
	 */
	public static class Prefs {
		public static final String OVERLAY_BAR_PREFS = "overlay_bar_preferences";
		public static final String OVERLAY_BUTTON_CONTAINER_X = "overlay_button_container_x";
		public static final String OVERLAY_BUTTON_CONTAINER_Y = "overlay_button_container_y";
		public static final String OVERLAY_BUTTON_ACTION = "overlay_button_action";
	}

	/**
	 * What a tap on the button does. VIDEO and SCREENSHOT are persisted by name; loading maps any
	 * other stored text to VIDEO, so NOTHING is never restored from preferences.
	 */
	private enum ActionState {
		NOTHING,
		VIDEO,
		SCREENSHOT
	}

	private final Context context;
	/**
	 * Null when the phone overlay is used, so every branch guarded by activity != null
	 * (orientation lock, fullscreen flags, redraw) is skipped in that mode.
	 */
	private final Activity activity;
	private final boolean usePhoneOverlay;

	private final IBinder mBinder = new LocalBinder();

	private Handler handler;
	PopupState _PopupState;
	/**
	 * Current tap action; stays null until setup resumes a recording or loadLocalData sets it, and
	 * null matches none of the checks in modifyButtonGraphic or updateCounterVisibility.
	 */
	ActionState _ActionState;
	/**
	 * Action remembered when controls are disabled and restored when they are enabled again.
	 */
	ActionState _PreviousActionState;
	/**
	 * Scale applied to the shortcut under the finger; it is static, so setup overwrites it for
	 * every instance, with 1.0 for the baidu flavor and 1.2 otherwise.
	 */
	private static float _SHORTCUT_SCALE_FACTOR = 1.2f;

	//views
	private View _OmplayButtonContainer;
	private TextView _OmplayButtonTextView;
	private ImageView _OmplayButtonImageView;
	private TextView _OmplayButtonCounterTextView;
	
	private View _OverlayBackgroundContainer;
	private View _OverlayBackground;
	
	private View _OverlayShortcutBarContainer;
	private View _OverlayShortcutBar;
	private View _ShortcutRecord;
	private View _ShortcutCamera;
	private View _ShortcutTrash;
	private View _ShortcutRecordBackground;
	private View _ShortcutCameraBackground;
	private View _ShortcutTrashBackground;
	
	/**
	 * True from fadeInBackground until fadeOutBackground; ACTION_UP only tests the shortcuts while
	 * it is set, and the delayed show callback skips when it is already set.
	 */
	private boolean _OverlayBackgroundVisible;

	/**
	 * Layout params of the button window, changed in place by dragging, edge snapping and
	 * loadOverlayButtonPosition, and written to preferences by saveOverlayButtonPosition.
	 */
	private WindowManager.LayoutParams params;
	
	/**
	 * Every addView, updateViewLayout and removeView call goes through this, so windows are added
	 * and removed on the same manager: the activity's own manager when one is held, otherwise the
	 * system service.
	 */
	private WindowManager getWindowManager() {
		if (activity != null) return activity.getWindowManager();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		return wm;
	}
	
	/**
	 * The activity is kept only when the phone overlay is off; with usingPhoneOverlay true it is
	 * stored as null even if one is passed.
	 */
	public OverlayBarService(Context applicationContext, Activity a, boolean usingPhoneOverlay) {
		this.context = applicationContext;
		this.usePhoneOverlay = usingPhoneOverlay;
		
		if (!usePhoneOverlay) {
			this.activity = a;
		} else {
			this.activity = null;
		}
	}

	/**
	 * Binder whose getService hands back the enclosing instance.
	 */
	public class LocalBinder extends Binder {
		public OverlayBarService getService() {
			return OverlayBarService.this;
		}
	}

	private boolean _Recording = false;
	/**
	 * Path from the start broadcast; the file built from it is what the timer task checks for free
	 * disk space.
	 */
	private String _VideoPath;
	private File _VideoFile;
	private boolean _RecordingControlsEnabled;
	/**
	 * Set only by ACTION_UP and cleared by DOWN and MOVE; a finished fade-out shrinks the
	 * background window only while it is true, so a new press that already enlarged it is not
	 * undone.
	 */
	private boolean _TouchActionUp;

	Timer fadeTimer = null;
	/**
	 * A press shorter than this (ms) with under 15 px movement is a tap; it is also the delay
	 * before the shortcut bar fades in and before a move starts dragging.
	 */
	final long TAP_DURATION = 200;
	/**
	 * Delay in ms before scheduleFadeTimer snaps the button to an edge.
	 */
	private int activeDuration = 1000;
	/**
	 * Position captured on each ACTION_DOWN so moveButtonToLocationBeforeDrag can put the button
	 * back.
	 */
	private int buttonXbeforeDrag;
	private int buttonYbeforeDrag;
	private Timer _RecordTimer;
	/**
	 * Wall-clock ms when startTimer ran; getEstimatedVideoLengthMs subtracts it from the current
	 * time.
	 */
	private long _RecordStartTime;
	/**
	 * True when setup found a recording already running; setup then starts the timer itself and
	 * the start receiver skips startTimer.
	 */
	private boolean _ResumeRecording = false;
	/**
	 * Recording time in ms carried over from an earlier session and added to the elapsed time, so
	 * the displayed length continues instead of restarting at zero.
	 */
	private long _ToResumeVideoLength = 0;
	/**
	 * True from stopRecording until the cancel or video-available broadcast clears it; it selects
	 * the saving label and stops teardown from persisting a resume length.
	 */
	private boolean _StoppedRecording = false;
	/**
	 * Limit used only for the once-per-recording long-video hint; recording goes on past it. The
	 * server value fetched in setup can replace it.
	 */
	private long _MaxVideoLengthMs;
	private static final int MIN_VIDEO_RECORD_LENGTH_MS = 3000;

	private OmletApiManager _OmletHelper;

	/**
	 * Window type chosen once in setup and reused for the background, shortcut bar, tutorial and,
	 * without an activity, the unuploaded-video dialog.
	 */
	private int _LayoutParamsTYPE;

	/**
	 * Baidu flavor flag; in that flavor the button text is hidden while idle and shown only while
	 * recording or saving.
	 */
	private boolean _IsBaidu;
	/**
	 * Kept so a new status toast can cancel the previous one instead of queueing behind it.
	 */
	private Toast _ShowingToast;

	/**
	 * Ticks every 1000 ms starting at once; each tick shows now minus start plus the carried-over
	 * length, e.g. 4500 + 2000 = 6500 ms.
	 */
	void startTimer() {
		_RecordStartTime = System.currentTimeMillis();
	    _RecordTimer = new Timer();
	    _RecordTimer.schedule(new RecordTimerTask(), 0, 1000); 
	}
	  
	private final BroadcastReceiver _OnRecordStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents aimed explicitly at this package pass; an implicit broadcast has a null
			// package and is ignored.
			String pkg = intent.getPackage();
			if (pkg == null || !context.getPackageName().equals(pkg)) {
				return;
			}
			_VideoPath = intent.getStringExtra("path");
	        _VideoFile = new File(_VideoPath);
	        
	        // When resuming, setup has already started the timer; starting it again here would
	        // leave a second timer running.
	        if (!_ResumeRecording) startTimer();

	    	if (_OmplayButtonContainer != null) {
	        	// Re-enables the button that startRecording greyed out, so a stop tap is possible
	        	// only once recording has begun.
	        	_OmplayButtonContainer.setEnabled(true);
	        }
		}
	};

	/**
	 * Orientation saved before locking the screen. Static so any instance can restore it; null
	 * means nothing is pending, and whichever path restores it first resets it to null.
	 */
	private static Integer _SavedRequestedOrientation;

	/**
	 * Handles a failed recording start: stops the timer, puts the record icon and label back,
	 * re-enables the button, restores orientation and shows a failure toast.
	 */
	private final BroadcastReceiver _OnRecordingCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pkg = intent.getPackage();
			if (pkg == null || !context.getPackageName().equals(pkg)) {
				return;
			}
	        
			if (_RecordTimer != null) {
				_RecordTimer.cancel();
				_RecordTimer.purge();
			}
			_Recording = false;
			_OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_record"));
			_OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_record_video"));
			if (_IsBaidu) _OmplayButtonTextView.setVisibility(View.GONE);
			// Clearing this makes modifyButtonGraphicVideo show the record label instead of
			// saving.
			_StoppedRecording = false;
			 
	    	if (_OmplayButtonContainer != null) {
	    		_OmplayButtonContainer.setEnabled(true);
	        }
	    	
	    	if (_SavedRequestedOrientation != null) {
	    		activity.setRequestedOrientation(_SavedRequestedOrientation);
	    		_SavedRequestedOrientation = null;
	    	}

	    	Toast.makeText(context, context.getString(ResUtil.getString(context, 
					"omp_overlayBarService_recording_failed")), Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Handles finished captures. A screenshot path opens the screenshot editor; a video path
	 * resets the recording state and either deletes the file (if it was marked cancelled) or opens
	 * the video editor.
	 */
	private final BroadcastReceiver _ScreenshotVideoBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pkg = intent.getPackage();
			if (pkg == null || !context.getPackageName().equals(pkg)) {
				return;
			}
			if (intent.getAction().equals(SCREENSHOT_AVAILABLE_BROADCAST)) {
		        String picture = intent.getStringExtra("path");
                Log.d( TAG,"Picture: " + picture);
                Intent concentrateIntent = new Intent(context, ScreenshotEditActivity.class);
                // NEW_TASK is needed because the context used here need not be an activity.
                concentrateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                concentrateIntent.putExtra("extra_screenshot_path", picture);
                context.startActivity(concentrateIntent);
		    } else if (intent.getAction().equals(VIDEO_AVAILABLE_BROADCAST)) {
		    	if (_SavedRequestedOrientation != null) {
		    		activity.setRequestedOrientation(_SavedRequestedOrientation);
		    		_SavedRequestedOrientation = null;
		    	}
		        String videoPath = intent.getStringExtra("path");
		        
		        Log.d(TAG, "Video: " + videoPath);
	
				if (_RecordTimer != null) {
					_RecordTimer.cancel();
					_RecordTimer.purge();
				}

				_Recording = false;
				_OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_record"));
				_StoppedRecording = false;

				// Reads and then clears the cancel mark left by stopRecording, so the next
				// recording does not inherit it.
				boolean videoCancelled = OmpPreferences.getVideoRecordingWasCancelled(context);
				OmpPreferences.setPrefVideoRecordingWasCancelled(context, false);
				
				if (videoCancelled) {
					File file = new File(videoPath);
					if (file.exists()) {
						file.delete();
					}
					
					_OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_record_video"));
					if (_IsBaidu) _OmplayButtonTextView.setVisibility(View.GONE);
					if (_OmplayButtonContainer != null) {
						_OmplayButtonContainer.setEnabled(true);
					}
					
					// An empty recovery path makes hasVideoToRecover return false, so the counter
					// badge and recovery dialog stay away for a deleted video.
					OmpPreferences.setVideoPathToRecover(context, "");
				} else {
					if (_OmplayButtonContainer != null) {
						// The button stays disabled while the editor is opened; this branch does
						// not re-enable it.
						_OmplayButtonContainer.setEnabled(false);
					}
					Intent multiuseIntent = new Intent(context, VideoEditorActivity.class);
					multiuseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					multiuseIntent.putExtra("extra_video_path", videoPath);
					context.startActivity(multiuseIntent);
				}
		    } else {
		        Log.e(TAG, "unknown broadcast: " + intent.getAction());
		    }
		}
	};

	// Not exported: the recorder's broadcasts come from this app, and from API 34 on a receiver
	// for them must be registered so.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Copies the host activity's fullscreen state into window flags for the overlays: a no-title
	 * window or SYSTEM_UI_FLAG_FULLSCREEN gives FLAG_FULLSCREEN, and hidden navigation gives
	 * FLAG_TRANSLUCENT_NAVIGATION. Example: decor with only HIDE_NAVIGATION and no title feature
	 * returns FLAG_TRANSLUCENT_NAVIGATION. Returns 0 with no activity.
	 */
	private int getFullscreen() {
		if (activity == null) return 0; 
		Window w = activity.getWindow();
		int f = 0;
		f |= w.hasFeature(Window.FEATURE_NO_TITLE) ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
	
		View d = w.getDecorView();
		if (d != null) {
			int v = d.getSystemUiVisibility();
			if ((v & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) f |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if ((v & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) f |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		return f;
	}
	
	/**
	 * Must be called once before any other method. Order matters: the handler exists before a
	 * timer can post to it, the resume check runs before startTimer, views are inflated before the
	 * counter is updated, and params exist before loadLocalData writes to them.
	 */
	public void setup() {
		String currentFlavor = context.getString(ResUtil.getString(context,"omp_config_flavor"));
		if (currentFlavor.equals("baidu")) {
			_IsBaidu = true;
			_SHORTCUT_SCALE_FACTOR = 1.0f;
		} else {
			_IsBaidu = false;
			_SHORTCUT_SCALE_FACTOR = 1.2f;
		}
		_OmletHelper = OmletApiManager.getInstance();
		_MaxVideoLengthMs = RecorderConfigUtil.getVideoMaxLengthMs(context);
		
		handler = new Handler();
		
	    // Asks the recorder to resume and then whether it is recording; a running recording forces
	    // the VIDEO action and the resume path, otherwise the stored resume length is zeroed so
	    // stale time is not added.
	    Initializer.resumeRecording();
	    _Recording = Initializer.isRecording();
	    if (_Recording) {
	    	_ActionState = ActionState.VIDEO;
	    	_ResumeRecording = true;
	    } else {
	    	OmpPreferences.setVideoToResumeLength(context, 0);
	    }
	    _ToResumeVideoLength = OmpPreferences.getVideoToResumeLength(context);

		// Phone overlay uses TYPE_PHONE, an attached activity uses TYPE_APPLICATION, and with
		// neither the overlays fall back to TYPE_TOAST.
		if (usePhoneOverlay) {
			_LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_PHONE;
		} else if (activity != null) {
			_LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_APPLICATION;
		} else {
			_LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_TOAST;
		}

	    //omp_omplay_button layout view
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_OmplayButtonContainer = inflater.inflate(ResUtil.getLayout(context,"omp_omplay_button"), null);
		_OmplayButtonTextView = (TextView)_OmplayButtonContainer.findViewById(ResUtil.getId(context,"text_view_omplay_button"));
		_OmplayButtonImageView = (ImageView)_OmplayButtonContainer.findViewById(ResUtil.getId(context,"image_view_omplay_button"));
		_OmplayButtonCounterTextView = (TextView)_OmplayButtonContainer.findViewById(ResUtil.getId(context,"text_view_omplay_button_counter"));
		// During a fresh start _ActionState is still null here, so the counter stays hidden until
		// loadLocalData sets the action and refreshes it.
		updateCounterVisibility();
	    
		if (_ResumeRecording) startTimer();

		//overlay window manager params
		params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                _LayoutParamsTYPE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                		getFullscreen()),
                PixelFormat.TRANSLUCENT);
	    _OmplayButtonContainer.setOnTouchListener(_OnTouchListener);

	    // The top-left gravity makes params.x and params.y absolute screen offsets; these starting
	    // values are replaced by loadLocalData with the saved position or (0, 200).
	    params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

		addOverlayBackground();
		
	    //show the window
        getWindowManager().addView(_OmplayButtonContainer, params);
	    _PopupState = PopupState.BUTTON_FULL;
	    // Hidden until setRecordingControlsEnabled(true) sets the flag and posts
	    // _UpdateUiRunnable.
	    _OmplayButtonContainer.setVisibility(_RecordingControlsEnabled ? View.VISIBLE : View.GONE);

	    //load saved data
		loadLocalData();

		//Listen to recording start broadcast originating from the gl process.
		IntentFilter filter = new IntentFilter();
		// Three receivers are registered here and each is unregistered in teardown, so teardown
		// needs setup to have run first.
		filter.addAction(VIDEO_START_RECORDING);
		registerAppReceiver(_OnRecordStartReceiver, filter);

	    filter = new IntentFilter();
	    filter.addAction(VIDEO_CANCELLED_BROADCAST);
	    registerAppReceiver(_OnRecordingCancelReceiver, filter);
	    
	    filter = new IntentFilter();
	    filter.addAction(VIDEO_AVAILABLE_BROADCAST);
	    filter.addAction(SCREENSHOT_AVAILABLE_BROADCAST);
	    registerAppReceiver(_ScreenshotVideoBroadcastReceiver, filter);

		// After connecting, refreshes the maximum video length from the server only when
		// preferences ask for it; a LongdanException leaves the response null and keeps the
		// earlier value.
		_OmletHelper.connect(context);
		_OmletHelper.run(new ServiceRunnable<OmletApi>() {
			public void run(OmletApi omletApi) {
				if (OmpPreferences.needsVideoMaxLengthMsUpdate(context)) {
					LDProtocols.LDGetStandardPostTagsResponse o = null;
					try {
						o = 
								((OmlibService)omletApi)
						        .getLdClient().Games
							       .getStandardPostTags();
					} catch (LongdanException e) {
						e.printStackTrace();
					} 
					
					if (o != null && o.MaxVideoLength != null) {
						//server value is in minutes
						long maxVideoLengthMs = (long)(o.MaxVideoLength * 60.0 * 1000.0);
					    OmpPreferences.setPrefVideoMaxLengthMs(context, maxVideoLengthMs);
					    _MaxVideoLengthMs = maxVideoLengthMs;
					}
				}
			}
		});
	}

	//overlay button onTouchListener
	View.OnTouchListener _OnTouchListener = new View.OnTouchListener() {
		// Button position and finger position at ACTION_DOWN; moves and the tap test are measured
		// against these.
		private int initialX;
		private int initialY;
		private float initialTouchX;
		private float initialTouchY;
		private long initialTime;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        Point size = new Point();
	        boolean changingShortcut = false;
	        // Display size, needed only for snapping the button to the nearest edge on release.
	        getWindowManager().getDefaultDisplay().getSize(size);
	        long time = System.currentTimeMillis();
			 
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					// Locks orientation during the press unless recording, since startRecording
					// already locked it and saved the earlier value.
					if (activity != null && !_Recording) {
						_SavedRequestedOrientation = activity.getRequestedOrientation();
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					}
					_TouchActionUp = false;
					// Enlarges the background window and re-adds the invisible shortcut bar at
					// once, so shortcut hit-testing works during the move; both stay invisible
					// until the delayed callback fades them in.
					maxOverlayBackground();
					addShortcutControls();
					//remember the initial position.
					saveButtonLocationBeforeDrag(params.x, params.y);
					// The press start position, used for drag offsets and for putting the button
					// back after a tap or shortcut choice.
					initialX = params.x;
					initialY = params.y;
					
					//get the touch location
					initialTouchX = event.getRawX();
					// Raw coordinates are screen-based, so they keep working while the window
					// itself is being moved.
					initialTouchY = event.getRawY();

					initialTime = time;
					
					// The callback carries this press's touchId. If ACTION_UP bumps the id first,
					// it does nothing; e.g. down posts callback(4), up at 150 ms makes touchId 5,
					// and at 200 ms 4 != 5 so the bar never appears.
					_OmplayButtonContainer.postDelayed(new ShowRecordingControlsCallback(touchId), TAP_DURATION);
					return true;
				case MotionEvent.ACTION_UP:
					// The lock taken on ACTION_DOWN is released here unless a recording has
					// started and still needs it.
					if (_SavedRequestedOrientation != null && !_Recording) {
						activity.setRequestedOrientation(_SavedRequestedOrientation);
						_SavedRequestedOrientation = null;
					}
					
					_TouchActionUp = true;
					
					// Invalidates any pending ShowRecordingControlsCallback from this press.
					touchId++;
					//check if shortcut icon is pressed 
					if (_OverlayBackgroundVisible) {
						// Releasing over a visible shortcut picks it: record sets VIDEO; camera
						// sets SCREENSHOT unless an unuploaded video exists, in which case the
						// recovery dialog opens instead; trash disables the controls and hides the
						// button. Any choice sends the button back to its start position.
						if (checkCoordinatesContains(_ShortcutRecord, event.getRawX(), event.getRawY())) { //record
							setActionState(ActionState.VIDEO);
							changingShortcut = true;
						} else if (checkCoordinatesContains(_ShortcutCamera, event.getRawX(), event.getRawY())) {//screenshot
							if (hasVideoToRecover()) {
								showUnuploadedVideoDialog();
							} else
							{
								setActionState(ActionState.SCREENSHOT);
								changingShortcut = true;
							}
						} else if (checkCoordinatesContains(_ShortcutTrash, event.getRawX(), event.getRawY())) { //disable(close)
							OmletGameSDK.setRecordingControlsEnabled(context, false);
							changingShortcut = true;
							_OmplayButtonContainer.setVisibility(View.INVISIBLE);
						}
							
						// With _TouchActionUp now true, the background window shrinks back to 1×1
						// once this fade ends.
						fadeOutBackground();
					}
				
					//check if it is tap
					if ((time - initialTime < TAP_DURATION) && (Math.abs(event.getRawX() - initialTouchX) < 15) && (Math.abs(event.getRawY() - initialTouchY) < 15)) {
						params.x = initialX;
						params.y = initialY;
						updateViewLayoutSafe(_OmplayButtonContainer, params);
						if(_Recording) {
                            stopRecording(false);
                        } else {
							performActionState();
						}
					} else {
						if (changingShortcut) {
							params.x = initialX;
							params.y = initialY;
						} else {
							// Snaps to the nearer side edge using half the free width; e.g. on a
							// 1080 px screen with a 120 px button the split is 480, so x = 300
							// goes to 0 and x = 600 goes to 960.
							if (params.x < (size.x - _OmplayButtonContainer.getWidth()) / 2) {
								params.x = 0;
							} else {
								params.x = size.x - _OmplayButtonContainer.getWidth();
							}
							if (!_Recording) {
							}
						}
					}
					updateViewLayoutSafe(_OmplayButtonContainer, params);
					if (!_Recording) {
						// Refreshes icon and label, which a shortcut choice may have changed;
						// while recording the stop icon is left as is.
						modifyButtonGraphic();
					}
					
					return true;
				case MotionEvent.ACTION_MOVE: 
					_TouchActionUp = false;
					// The button follows the finger only after the tap delay; earlier moves only
					// update the highlighting, so a quick tap does not shift the button.
					if (time - initialTime > TAP_DURATION) {
						//calculate the X and Y coordinates of the view.
						params.x = initialX + (int) (event.getRawX() - initialTouchX);
						params.y = initialY + (int) (event.getRawY() - initialTouchY);
					}
					// Highlights whichever shortcut is under the finger; a GONE shortcut never
					// matches, so the current action's own shortcut cannot be picked.
					if (checkCoordinatesContains(_ShortcutRecord, event.getRawX(), event.getRawY())) { //record
						highlightShortcutRecord();
					} else if (checkCoordinatesContains(_ShortcutCamera, event.getRawX(), event.getRawY())) {//screenshot
						highlightShortcutCamera();
					} else if (checkCoordinatesContains(_ShortcutTrash, event.getRawX(), event.getRawY())) { //disable(close)
						highlightShortcutTrash();
					} else {
						highlightShortcutNone();
					}
	                //Update the layout with new X & Y coordinate
					updateViewLayoutSafe(_OmplayButtonContainer, params);
					return true;
			}
			return false;
		}
	};
	
	/**
	 * Ignores the argument and copies the activity decor's current system UI visibility onto the
	 * button; with no activity getSystemFlags returns 0.
	 */
	public void onSystemUiVisibilityChanged(int v) {
		if (_OmplayButtonContainer != null) {
			_OmplayButtonContainer.setSystemUiVisibility(getSystemFlags(activity));
		}
	}

	private int getSystemFlags(Context c) {
		if (c instanceof android.app.Activity) {
			return ((Activity)c).getWindow().getDecorView().getSystemUiVisibility();
		} else {
			return 0;
		}
	}
	
	/**
	 * Counter bumped on every ACTION_UP; it tells a delayed callback whether its press is still in
	 * progress.
	 */
	long touchId;
	class ShowRecordingControlsCallback implements Runnable {
		final long touchId;
		public ShowRecordingControlsCallback(long touchId) {
			this.touchId = touchId;
		}

		@Override
		public void run() {
			// Fades in only for the same press, when the bar is not already shown and no recording
			// is running, so a press while recording shows no shortcuts.
			if (!_OverlayBackgroundVisible && !_Recording && touchId == OverlayBarService.this.touchId) {
				fadeInBackground();
			}
		}
	}
	
	/**
	 * Creates the background window, first removing any earlier one. It starts as a 1×1,
	 * non-touchable window with a zero-alpha animation kept after it ends, so it neither blocks
	 * touches nor shows until fadeInBackground; the background is made transparent for any window
	 * type other than TYPE_APPLICATION.
	 */
	private void addOverlayBackground() {
		if (_OverlayBackgroundContainer != null) {
			getWindowManager().removeView(_OverlayBackgroundContainer);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_OverlayBackgroundContainer = inflater.inflate(ResUtil.getLayout(context,"omp_overlay_background"), null);
		_OverlayBackground = (View)_OverlayBackgroundContainer.findViewById(ResUtil.getId(context,"background"));
		if (_LayoutParamsTYPE != WindowManager.LayoutParams.TYPE_APPLICATION) {
			_OverlayBackground.setBackgroundColor(0x00000000);
		}
		
		_OverlayBackgroundVisible = false;
		
		WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                1,
                1,
                _LayoutParamsTYPE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                getFullscreen()),
                PixelFormat.TRANSLUCENT);
		getWindowManager().addView(_OverlayBackgroundContainer, backgroundParams);
		AlphaAnimation alpha = new AlphaAnimation(0, 0);
		alpha.setDuration(0);
		alpha.setFillAfter ( true );
		_OverlayBackground.startAnimation(alpha);
	}
	
	/**
	 * Stretches the background to full screen but keeps it non-touchable so the button still gets
	 * the gesture; it is set GONE, and fadeInBackground makes it visible again when its fade
	 * starts.
	 */
	private void maxOverlayBackground() {
		WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                _LayoutParamsTYPE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                getFullscreen()),
                PixelFormat.TRANSLUCENT);
		_OverlayBackground.setVisibility(View.GONE);
		updateViewLayoutSafe(_OverlayBackgroundContainer, backgroundParams);
	}
	
	/**
	 * Shrinks the background back to 1×1 so it takes up no screen area when hidden.
	 */
	private void minOverlayBackground() {
		WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                1,
                1,
                _LayoutParamsTYPE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                getFullscreen()),
                PixelFormat.TRANSLUCENT);
		updateViewLayoutSafe(_OverlayBackgroundContainer, backgroundParams);
	}
	
	/**
	 * Views are inflated once and cached; later calls remove the attached container before adding
	 * it again, so it is never attached twice. The bar is placed 100 px above the display height
	 * and starts at zero alpha.
	 */
	private void addShortcutControls() {
		if (_OverlayShortcutBarContainer == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_OverlayShortcutBarContainer = inflater.inflate(ResUtil.getLayout(context,"omp_overlay_shortcut_bar"), null);
			_OverlayShortcutBar = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_bar"));
			_ShortcutRecord = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_record"));
			_ShortcutCamera = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_camera"));
			_ShortcutTrash = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_trash"));
			_ShortcutRecordBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_record_background"));
			_ShortcutCameraBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_camera_background"));
			_ShortcutTrashBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context,"shortcut_trash_background"));
		} else {
			removeViewSafe(_OverlayShortcutBarContainer);
		}
		
		WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                _LayoutParamsTYPE,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                getFullscreen()),
                PixelFormat.TRANSLUCENT);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        backgroundParams.y = size.y - 100;

		getWindowManager().addView(_OverlayShortcutBarContainer, backgroundParams);
		AlphaAnimation alpha = new AlphaAnimation(0, 0);
		alpha.setDuration(0);
		alpha.setFillAfter ( true );
		_OverlayShortcutBar.startAnimation(alpha);
	}
	
	/**
	 * Hit test on the view's screen rectangle, stretched by its current scale, and false for GONE
	 * views. Example: a view at (100, 1800), 80 px wide with scaleX 1.2, matches x from 100 to
	 * 196.
	 */
	private boolean checkCoordinatesContains(View view, float x, float y) {
		if (view.getVisibility() == View.GONE) return false;
		int location[] = new int[2];
		view.getLocationOnScreen(location);
	    if (x < location[0] ||
	            x > location[0]+view.getWidth()*view.getScaleX() ||
	            y < location[1] ||
	            y > location[1]+view.getHeight()*view.getScaleY()) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Marks the record shortcut selected and enlarges it; highlightShortcutNone is what resets all
	 * the scales to 1.
	 */
	private void highlightShortcutRecord() {
		_ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_selected_bg"));
		_ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_normal_bg"));
		_ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_close_normal_bg"));
		
		_ShortcutRecord.setScaleX(_SHORTCUT_SCALE_FACTOR);
		_ShortcutRecord.setScaleY(_SHORTCUT_SCALE_FACTOR);
	}
	
	private void highlightShortcutCamera() {
		_ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_normal_bg"));
		_ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_selected_bg"));
		_ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_close_normal_bg"));
		
		_ShortcutCamera.setScaleX(_SHORTCUT_SCALE_FACTOR);
		_ShortcutCamera.setScaleY(_SHORTCUT_SCALE_FACTOR);
	}
	
	private void highlightShortcutTrash() {
		_ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_normal_bg"));
		_ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_normal_bg"));
		_ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_close_selected_bg"));
		
		_ShortcutTrash.setScaleX(_SHORTCUT_SCALE_FACTOR);
		_ShortcutTrash.setScaleY(_SHORTCUT_SCALE_FACTOR);
	}
	
	private void highlightShortcutNone() {
		_ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_normal_bg"));
		_ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_normal_bg"));
		_ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_close_normal_bg"));
		
		_ShortcutRecord.setScaleX(1);
		_ShortcutRecord.setScaleY(1);
		_ShortcutCamera.setScaleX(1);
		_ShortcutCamera.setScaleY(1);
		_ShortcutTrash.setScaleX(1);
		_ShortcutTrash.setScaleY(1);
	}
	
	/**
	 * Shows the shortcuts other than the current action: both record and camera when nothing is
	 * chosen, and trash only once an action is set.
	 */
	private void updateShortcutsViewState() {
		switch (_ActionState) {
		case NOTHING:
			_ShortcutRecord.setVisibility(View.VISIBLE);
			_ShortcutCamera.setVisibility(View.VISIBLE);
			_ShortcutTrash.setVisibility(View.GONE);
			break;
		case SCREENSHOT:
			_ShortcutRecord.setVisibility(View.VISIBLE);
			_ShortcutCamera.setVisibility(View.GONE);
			_ShortcutTrash.setVisibility(View.VISIBLE);
			break;
		case VIDEO:
			_ShortcutRecord.setVisibility(View.GONE);
			_ShortcutCamera.setVisibility(View.VISIBLE);
			_ShortcutTrash.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Refreshes which shortcuts show, then fades background and bar in over 200 ms. The visible
	 * flag is set before the animation finishes, so a release during the fade still tests the
	 * shortcuts.
	 */
	private void fadeInBackground() {
		updateShortcutsViewState();
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(200);
		alpha.setFillAfter ( true );
		alpha.setAnimationListener(new AnimationListener(){
			public void onAnimationStart(Animation animation) {
				_OverlayBackground.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(final Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		_OverlayBackground.startAnimation(alpha);
		AlphaAnimation alpha2 = new AlphaAnimation(0, 1);
		alpha2.setDuration(200);
		alpha2.setFillAfter ( true );
		_OverlayShortcutBar.startAnimation(alpha2);
		_OverlayBackgroundVisible = true;
	}
	
	/**
	 * Fades both out over 200 ms. When it ends, the background shrinks only if the finger is up
	 * and the bar window is removed; the flag is cleared at once so a new press can fade in again.
	 */
	private void fadeOutBackground() {
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(200);
		alpha.setFillAfter ( true );
		alpha.setAnimationListener(new AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (_TouchActionUp) minOverlayBackground();
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		_OverlayBackground.startAnimation(alpha);
		
		AlphaAnimation alpha2 = new AlphaAnimation(1, 0);
		alpha2.setDuration(200);
		alpha2.setFillAfter ( true );
		alpha2.setAnimationListener(new AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (_OverlayShortcutBarContainer != null) {
					removeViewSafe(_OverlayShortcutBarContainer);
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		_OverlayShortcutBar.startAnimation(alpha2);
		_OverlayBackgroundVisible = false;
	}

	/**
	 * Cancels the snap timer, if any, and drops its pending tasks.
	 */
	private void clearFadeTimer() {
		if (fadeTimer != null) {
			fadeTimer.cancel();
			fadeTimer.purge();
		}
	}
    
	/**
	 * After activeDuration ms, snaps the given params to the nearer edge on the handler's thread.
	 * On the left side the text is mirrored with scaleX -1; schedule on a cancelled Timer throws
	 * IllegalStateException, which is logged.
	 */
	private void scheduleFadeTimer(final WindowManager.LayoutParams params) {
		try {
			fadeTimer = new Timer();
			fadeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
					        Point size = new Point();
					        getWindowManager().getDefaultDisplay().getSize(size);
					        if (params.x < size.x/2) {
								params.x = 0;
								_OmplayButtonTextView.setScaleX(-1);
					        } else {
								params.x = size.x - _OmplayButtonContainer.getWidth();
								_OmplayButtonTextView.setScaleX(1);
					        }
					        _OmplayButtonTextView.setBackgroundResource(ResUtil.getDrawable(context,"omp_om_button_idle"));
				            updateViewLayoutSafe(_OmplayButtonContainer, params);
						}
					});
				}
		    }, activeDuration);
		} catch (IllegalStateException e) {
			Log.e("OverlayBarService", "Error in scheduling Omlet button fade: " + e.getMessage());
		}
	}
	
    /**
     * Elapsed ms since startTimer plus time carried from a previous session; e.g. 4500 ms now plus
     * 2000 carried gives 6500.
     */
    long getEstimatedVideoLengthMs() {
    	return System.currentTimeMillis() - _RecordStartTime + _ToResumeVideoLength;
    }

	/**
	 * Removes at once and logs instead of throwing, e.g. when the view is not attached to the
	 * window manager.
	 */
	private void removeViewSafe(View view) {
		try {
         getWindowManager().removeViewImmediate(view);
        } catch (Exception e) {
         Log.i(TAG, "failed to clear window " + activity);
        }
	}

	/**
	 * Same catch-and-log handling for layout updates.
	 */
	private void updateViewLayoutSafe(View view, WindowManager.LayoutParams params) {
		try {
		   getWindowManager().updateViewLayout(view, params);
		} catch (Exception e) {
		   Log.i(TAG, "failed to update layout params " + activity);
		}
	}
	
    /**
     * Reverses setup: removes every overlay window and the tutorial, pauses the recorder,
     * unregisters the receivers, stores the elapsed length unless a stop is in progress, stops the
     * timer, disconnects and saves position and action.
     */
    public void teardown() {
		if (_OverlayShortcutBarContainer != null) {
			removeViewSafe(_OverlayShortcutBarContainer);
		}
		if (_OverlayBackgroundContainer != null) {
			removeViewSafe(_OverlayBackgroundContainer);
		}
	    if (_OmplayButtonContainer != null) removeViewSafe(_OmplayButtonContainer);
	    getTutorialHelper().removeTutorial();
    	
	    Initializer.pauseRecording();
    	context.unregisterReceiver(_OnRecordStartReceiver);
        context.unregisterReceiver(_OnRecordingCancelReceiver);
        context.unregisterReceiver(_ScreenshotVideoBroadcastReceiver);

        //save video duration on service destroy
        if (!_StoppedRecording) OmpPreferences.setVideoToResumeLength(context, getEstimatedVideoLengthMs());
        
        // The resume length is written just before this; e.g. tearing down 40 s into a recording
        // stores 40000, which the next setup adds to the new timer.
        cancelRecordTimer();
        _OmletHelper.disconnect(context);
        saveLocalData();
	}

	/**
	 * Disabling remembers the current action and enabling restores it. Enabling before the
	 * tutorial pref is set shows the tutorial, and the button stays hidden until finishTutorial
	 * shows it; otherwise visibility is updated on the button's queue. Disabling during a
	 * recording stops it with cancel, so the video is discarded.
	 */
	public void setRecordingControlsEnabled(Context context, boolean enabled){
		_RecordingControlsEnabled = enabled;
		if (_RecordingControlsEnabled) {
			if (_PreviousActionState != null) _ActionState = _PreviousActionState;
		} else {
			_PreviousActionState = _ActionState;
		}
		modifyButtonGraphic();
		if (!OmpPreferences.getTutorialOverlayBarPref(context) && _RecordingControlsEnabled) {
			getTutorialHelper().showTutorial();
		} else {
			_OmplayButtonContainer.post(_UpdateUiRunnable); 
		}
		if (_Recording && !enabled) {
			stopRecording(true);
		}
	} 
	
	/**
	 * Posted to the button view so the visibility change runs on the thread that owns the view.
	 */
	Runnable _UpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
			_OmplayButtonContainer.setVisibility(_RecordingControlsEnabled ? View.VISIBLE : View.GONE);
        }			 
	};
	
	/**
	 * The analytics event is sent only while connected; the screenshot itself is only requested by
	 * broadcast, and its result comes back through SCREENSHOT_AVAILABLE_BROADCAST.
	 */
	public void takeScreenshot() {
		if (_OmletHelper.isConnected()) {
			_OmletHelper.run(new ServiceRunnable<OmletApi>() {
				public void run(OmletApi omletApi) {
					EventReportUtil.sendEvent((OmlibService)omletApi, "click_Screenshot");
				}			 
			});
		}
		
		Intent intent = new Intent();
        intent.setAction("omlet.eldaro.SCREENSHOT");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
	}
	
	private boolean isAudioPermissionAllowed() {
	    return true;
	}
	
	public void startRecording() {
		//60 MB minimum free space
        if (Environment.getExternalStorageDirectory().getUsableSpace() < 62914560L) {
			// Below the free-space limit the recording does not start and only a toast is shown.
			Toast.makeText(context, ResUtil.getString(context, 
					"omp_overlayBarService_out_of_space"), Toast.LENGTH_SHORT).show();
			return;
        }
		if (_OmletHelper.isConnected()) {
			_OmletHelper.run(new ServiceRunnable<OmletApi>() {
				public void run(OmletApi omletApi) {
					EventReportUtil.sendEvent((OmlibService)omletApi, "click_Recording");
				}			 
			});
		}
		
		// Locks orientation for the whole recording; the cancel or video-available receiver
		// restores it.
		if (activity != null) {
			_SavedRequestedOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		
		Initializer.setAudioEnabled(isAudioPermissionAllowed());
		// A new recording starts from zero, so any carried-over time is dropped.
		_ResumeRecording = false;
		_ToResumeVideoLength = 0;
		
		Intent intent = new Intent();
		intent.setAction("omlet.eldaro.START");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        
        //gray out button
    	_OmplayButtonContainer.setEnabled(false);
    	// The button stays grey until the start receiver confirms and re-enables it; the timer is
    	// also started there, not here.
    	if (_ShowingToast != null) _ShowingToast.cancel();
    	_ShowingToast = Toast.makeText(context, context.getString(ResUtil.getString(context, 
    			"omp_overlayBarService_recording_started")), Toast.LENGTH_SHORT);
    	_ShowingToast.show();
    	
        _Recording = true;
        _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_stop"));
        _OmplayButtonTextView.setText(UIHelper.formatVideoTime(0));
        _OmplayButtonTextView.setVisibility(View.VISIBLE);
	}
	
	//param: cancel marks the recorded video to be discarded.
	public void stopRecording(boolean cancel) {
		// Anything shorter than MIN_VIDEO_RECORD_LENGTH_MS is forced to cancel; e.g. stopping at
		// 2400 ms stores the cancel mark, and the video-available receiver then deletes the file
		// and shows the record label.
		boolean tooShort = false;
		if (getEstimatedVideoLengthMs() < MIN_VIDEO_RECORD_LENGTH_MS) {
			cancel = true;
			tooShort = true;
		}
		OmpPreferences.setPrefVideoRecordingWasCancelled(context, cancel);
		
		// Marks the stop as in progress and disables the button until the video-available or
		// cancel broadcast re-arms it.
		_StoppedRecording = true;
		_OmplayButtonContainer.setEnabled(false);
		_Recording = false;
	    Intent intent = new Intent();
	    intent.setAction("omlet.eldaro.STOP");
	    intent.setPackage(context.getPackageName());
	    context.sendBroadcast(intent);

		if (activity != null) {
		    handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// force a redraw of the activity window
					try {
						activity.getWindow().getDecorView().invalidate();
					} catch (Exception e)
					{
						
					}
				}
		    }, 100);
		}
	    
	    // The timer stops at once so the button text no longer updates during saving.
	    cancelRecordTimer();
	    
	    if (tooShort) {
	    	//Show Toast that video was not saved because of min 3s length
    		if (_ShowingToast != null) _ShowingToast.cancel();
    		// The toast text is formatted with the minimum in seconds, 3000 / 1000 = 3.
    		_ShowingToast = Toast.makeText(context, 
    				String.format(context.getString(ResUtil.getString(context, 
    						"omp_video_length_too_short_dialog_description")), MIN_VIDEO_RECORD_LENGTH_MS/1000), 
    				Toast.LENGTH_SHORT);
    		_ShowingToast.show();
    		
    		if (_OmletHelper.isConnected()) {
    			_OmletHelper.run(new ServiceRunnable<OmletApi>() {
    				public void run(OmletApi omletApi) {
    					EventReportUtil.sendEvent((OmlibService)omletApi, "click_Stop_Recording_VideoTooShort");
    				}			 
    			});
    		}
	    } else {
    		if (_OmletHelper.isConnected()) {
    			_OmletHelper.run(new ServiceRunnable<OmletApi>() {
    				public void run(OmletApi omletApi) {
    					EventReportUtil.sendEvent((OmlibService)omletApi, "click_Stop_Recording");
    				}			 
    			});
    		}
	    }
	}

	private void cancelRecordTimer() {
	    if (_RecordTimer != null) {
	    	_RecordTimer.cancel();
	    	_RecordTimer.purge();
	    }
	}
	
    private long getExternalStorageFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
	
	/**
	 * Timer-thread task that posts to the handler, so every view update runs on the handler's
	 * thread.
	 */
	class RecordTimerTask extends TimerTask {
		long mEstimatedVideoLengthMs;
		boolean isHintShown;
		
		public RecordTimerTask() {
			this.isHintShown = false;
		}
		
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					// Shows the elapsed time, then checks disk space only after the first 3 s and
					// once the start broadcast has supplied the file; low space stops and keeps
					// the video.
					mEstimatedVideoLengthMs = getEstimatedVideoLengthMs();

					_OmplayButtonTextView.setText(UIHelper.formatVideoTime(mEstimatedVideoLengthMs));

					if (mEstimatedVideoLengthMs > 3000 && 
						_VideoFile != null && 
						!Misc.hasEnoughDiskSpace(_VideoFile, false)) {
						stopRecording(false);
						Toast.makeText(context, ResUtil.getString(context, 
								"omp_overlayBarService_out_of_space"), Toast.LENGTH_LONG).show();
						return;
					}

					// The long-video hint fires once per task when the limit is passed; recording
					// is not stopped here.
					if (!isHintShown) {
						if (mEstimatedVideoLengthMs > _MaxVideoLengthMs) {
							isHintShown = true;
							Toast.makeText(context, 
									String.format(context.getString(ResUtil.getString(context, 
											"omp_video_length_too_long_dialog_description")), UIHelper.formatTimeToMinutesSecondsString(context, _MaxVideoLengthMs)), 
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Hides the button and sets MENU_OPTIONS; dismissPopup shows it again and sets BUTTON_FULL.
	 */
	public void showPopup() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		_PopupState = PopupState.MENU_OPTIONS;
		_OmplayButtonContainer.setVisibility(View.GONE);
		_PopupState = PopupState.MENU_OPTIONS;
	}

	public void dismissPopup() {
		_OmplayButtonContainer.setVisibility(View.VISIBLE);
		_PopupState = PopupState.BUTTON_FULL;
	}

	/**
	 * Gesture helper whose two hooks subclasses override; the defaults do nothing.
	 */
	public class OnSwipeTouchListener implements OnTouchListener {
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}
		
		public void onClickUp(MotionEvent e) {}
		public void onSwipeRightDown() {}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 100;

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onClickUp(e);
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				// Uses the total offset from the down event rather than the incremental distance
				// arguments.
				float newdistanceX = e2.getX() - e1.getX();
				float newdistanceY = e2.getY() - e1.getY();
				boolean result = false;

				// Check for distance
				if (Math.abs(newdistanceX) > SWIPE_DISTANCE_THRESHOLD || Math.abs(newdistanceY) > SWIPE_DISTANCE_THRESHOLD) {
					// On swipe right and down
					if (newdistanceX > 0 && newdistanceY > 0) {
						// Both axes must be positive; e.g. (150, 20) fires onSwipeRightDown, while
						// (150, -20) passes the 100 px threshold and is consumed without a
						// callback.
						onSwipeRightDown();
					}
					result = true;
				}
				return result;
			}
		}
	}
	
	TutorialHelper _TutorialHelper; 
	/**
	 * Created lazily, so teardown's removeTutorial works even if the tutorial was never shown.
	 */
	private TutorialHelper getTutorialHelper() {
		if (_TutorialHelper == null) {
			_TutorialHelper = new TutorialHelper(); 
		}
		return _TutorialHelper;
	}
	
	/**
	 * Full-screen tutorial window with a mock button and shortcut bar. mTutorial_page 0 loops a
	 * tap animation, 1 loops dragging the mock button to a shortcut, and -1 ends the tutorial when
	 * the running animation finishes.
	 */
	class TutorialHelper {
		int mTutorial_page = 0;
		View _OmplayTutorialContainer;
		View omplayButtonViewGroup;
		ImageView omplayButtonImageView;
		TextView omplayButtonTextView;
		ImageView omplayTutorialFinger;
		ImageView omplayTutorialPoint;
		View omplayTutorialHintContainer;
		TextView omplayTutorialHintText;
		TextView omplayTutorialOK;
		View overlayBackground;
		View overlayShortcutBar;
		View shortcutRecord;
		View shortcutCamera;
		View shortcutRecordBackground;
		View shortcutCameraBackground;
		CheckBox disableTutorialCheckBox;
		
		AnimatorSet clickPointAnimatorSet;
		AnimatorSet clickFingerAnimatorSet;
		AnimatorSet translationAnimatorSet;

		ActionState buttonState;
		
		/**
		 * Builds the tutorial window in the invisible state; _UpdateTutorialUiRunnable makes it
		 * visible once its views are ready to animate.
		 */
		private void addTutorial() {
			mTutorial_page = 0;
			buttonState = ActionState.VIDEO;

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_OmplayTutorialContainer = inflater.inflate(ResUtil.getLayout(context,"omp_omplay_tutorial"), null);

			omplayTutorialOK = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_ok"));
			omplayTutorialOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// OK moves page 0 to 1; from page 1 it sets -1 and cancels the drag animation,
					// whose end listener then calls finishTutorial because the page is no longer
					// 1.
					if (mTutorial_page == 0) {
						mTutorial_page = 1;
						if (_OmletHelper.isConnected()) {
							_OmletHelper.run(new ServiceRunnable<OmletApi>() {
								public void run(OmletApi omletApi) {
									EventReportUtil.sendEvent((OmlibService)omletApi, "click_Tutorial_1st_OK");
								}
							}); 
						}
					} else {
						mTutorial_page = -1;
						if (translationAnimatorSet != null) translationAnimatorSet.cancel();
						if (_OmletHelper.isConnected()) {
							_OmletHelper.run(new ServiceRunnable<OmletApi>() {
								public void run(OmletApi omletApi) {
									EventReportUtil.sendEvent((OmlibService)omletApi, "click_Tutorial_2nd_OK");
								}
							}); 
						}
					}
				}
			});
			
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.MATCH_PARENT,
	                _LayoutParamsTYPE,
	                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | getFullscreen()),
	                PixelFormat.TRANSLUCENT);

			getWindowManager().addView(_OmplayTutorialContainer, params);
			_OmplayTutorialContainer.setVisibility(View.INVISIBLE);
			
			omplayButtonViewGroup = _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"view_group_omplay_button"));
			omplayButtonImageView = (ImageView)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"image_view_omplay_button"));
			// The baidu layout text is not looked up, so code using it checks for null.
			if (!_IsBaidu) omplayButtonTextView = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"text_view_omplay_button"));
			omplayTutorialFinger = (ImageView)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_finger"));
			omplayTutorialPoint = (ImageView)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_point"));
			omplayTutorialHintContainer = (View) _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_hint_container"));
			omplayTutorialHintText = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_hint_text"));
			overlayBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"background"));
			if (_LayoutParamsTYPE != WindowManager.LayoutParams.TYPE_APPLICATION) {
				overlayBackground.setBackgroundColor(0x00000000);
			}
			overlayShortcutBar = (View)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"shortcut_bar"));
			shortcutRecord = (View)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"shortcut_record"));
			shortcutRecordBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"shortcut_record_background"));
			
			shortcutCamera = (View)_OmplayTutorialContainer.findViewById(ResUtil.getId(context,"shortcut_camera"));
			shortcutCameraBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"shortcut_camera_background"));
			disableTutorialCheckBox = (CheckBox) _OmplayTutorialContainer.findViewById(ResUtil.getId(context,"tutorial_disable"));
			
			// Checked and hidden at first, so finishing stores true unless the user unchecks it
			// after it appears on page 1.
			disableTutorialCheckBox.setChecked(true);
			disableTutorialCheckBox.setVisibility(View.GONE);

			// On page 1 a right-down swipe ends the tutorial like OK. On page 0 a tap on the mock
			// button advances the page, but the first-OK event is reported for any tap.
			overlayBackground.setOnTouchListener(new OnSwipeTouchListener(context) {
				@Override
				public void onSwipeRightDown() {
					if (mTutorial_page == 1) {
						mTutorial_page = -1;
						if (translationAnimatorSet != null) translationAnimatorSet.cancel();
						if (_OmletHelper.isConnected()) {
							_OmletHelper.run(new ServiceRunnable<OmletApi>() {
								public void run(OmletApi omletApi) {
									EventReportUtil.sendEvent((OmlibService)omletApi, "click_Tutorial_2nd_OK");
								}
							}); 
						}
					}
				}

				@Override
				public void onClickUp(MotionEvent e) {
					if (mTutorial_page == 0) {
						if (checkCoordinatesContains(omplayButtonViewGroup, e.getRawX(), e.getRawY())) {
							mTutorial_page = 1;
						}
						if (_OmletHelper.isConnected()) {
							_OmletHelper.run(new ServiceRunnable<OmletApi>() {
								public void run(OmletApi omletApi) {
									EventReportUtil.sendEvent((OmlibService)omletApi, "click_Tutorial_1st_OK");
								}
							}); 
						}
					}
				}
			});
		}
		
		public void removeTutorial() {
			// A locked orientation from showTutorial is released before the window goes away.
			if (_SavedRequestedOrientation != null) {
				activity.setRequestedOrientation(_SavedRequestedOrientation);
				_SavedRequestedOrientation = null;
			}
			
		    try {
			    if (_OmplayTutorialContainer != null) {
			    	// Pending UI runnables are removed before the view is detached, and the
			    	// container is nulled so the next showTutorial inflates a fresh one.
			    	_OmplayTutorialContainer.removeCallbacks(_UpdateTutorialUiRunnable);
			    	_OmplayTutorialContainer.removeCallbacks(_UpdateTutorialUiRunnable2);
			    	removeViewSafe(_OmplayTutorialContainer);
					_OmplayTutorialContainer = null;
			    }
	    	} catch (Exception e) {
	    		Log.e(TAG, "removeTutorial() got exception: " + e.toString()); 
	    	}
		}
		
		/**
		 * Locks orientation while showing, builds the window only if absent, and starts the intro
		 * on the container's queue.
		 */
		public void showTutorial() {
			if (activity != null) {
				_SavedRequestedOrientation = activity.getRequestedOrientation();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
			
	    	if (_OmplayTutorialContainer == null) addTutorial();
	    	_OmplayTutorialContainer.post(_UpdateTutorialUiRunnable); 
			
			if (_OmletHelper.isConnected()) {
				_OmletHelper.run(new ServiceRunnable<OmletApi>() {
					public void run(OmletApi omletApi) {
						EventReportUtil.sendEvent((OmlibService)omletApi, "start_Tutorial");
					}			 
				});
			}
		}
		
		Runnable _UpdateTutorialUiRunnable = new Runnable() {
            @Override
            public void run() {
            	// Resets to the VIDEO demo, hides hint, background, bar, point and finger, then
            	// fades hint and background in after 500 ms.
            	buttonState = ActionState.VIDEO;
            	updateState();
            	omplayTutorialHintContainer.setAlpha(0);
        		overlayBackground.setAlpha(0);
        		overlayShortcutBar.setAlpha(0);
        		
    			omplayTutorialPoint.setAlpha(0);
    			omplayTutorialFinger.setAlpha(0);
    			
    			_OmplayTutorialContainer.setVisibility(View.VISIBLE);
    			
    			ValueAnimator textAnimator = ObjectAnimator.ofFloat(omplayTutorialHintContainer,"alpha", new float[]{0, 1});
    			textAnimator.setDuration(200);
    			ValueAnimator bkgAnimator = ObjectAnimator.ofFloat(overlayBackground,"alpha", new float[]{0, 1});
    			bkgAnimator.setDuration(200);
    			
    			AnimatorSet introAnimatorSet = new AnimatorSet();
    			introAnimatorSet.playTogether(textAnimator, bkgAnimator);
    			introAnimatorSet.setStartDelay(500);
    			introAnimatorSet.start();

    			clickPointAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, ResUtil.getAnimator(context,"omp_tutorial_click_point"));
    			clickPointAnimatorSet.setTarget(omplayTutorialPoint);
    			// The point animation drives the loop. Each start also starts the finger while on
    			// page 0, and each end restarts it on page 0; on any other page it resets the
    			// point and posts the drag demo, so a page change takes effect at the end of the
    			// current tap cycle.
    			clickPointAnimatorSet.addListener(new AnimatorListener() {

    				@Override
    				public void onAnimationStart(Animator animation) {
    					if (mTutorial_page == 0) clickFingerAnimatorSet.start();
    				}

    				@Override
    				public void onAnimationEnd(Animator animation) {
    					if (mTutorial_page == 0) {
    						clickPointAnimatorSet.start();
    					} else {
    						omplayTutorialPoint.setScaleX(1);
    						omplayTutorialPoint.setScaleY(1);
							_OmplayTutorialContainer.post(_UpdateTutorialUiRunnable2); 
    					}
    				}

    				@Override
    				public void onAnimationCancel(Animator animation) {}

    				@Override
    				public void onAnimationRepeat(Animator animation) {}
    				
    			});
    			
    			clickFingerAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, ResUtil.getAnimator(context,"omp_tutorial_click_finger"));
    			clickFingerAnimatorSet.setTarget(omplayTutorialFinger);
    			
    			clickPointAnimatorSet.start();
            }			 
		};

		/**
		 * Mirrors updateShortcutsViewState for the mock bar: the shortcut for the demo's current
		 * action is hidden.
		 */
		private void updateState() {
			if (buttonState == ActionState.VIDEO) {
				modifyButtonGraphicVideo();
				shortcutRecord.setVisibility(View.GONE);
				shortcutCamera.setVisibility(View.VISIBLE);
			} else { // buttonState == ActionState.SCREENSHOT
				modifyButtonGraphicScreenshot();
				shortcutRecord.setVisibility(View.VISIBLE);
				shortcutCamera.setVisibility(View.GONE);
			}
		}
		
		private void modifyButtonGraphicVideo() {
			omplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_record"));
			if (!_IsBaidu && omplayButtonTextView != null) omplayButtonTextView.setText(ResUtil.getString(context,"omp_button_record_video"));
		}
		
		private void modifyButtonGraphicScreenshot() {
			omplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_screenshot"));
			if (!_IsBaidu && omplayButtonTextView != null) omplayButtonTextView.setText(ResUtil.getString(context,"omp_button_screenshot"));
		}
		
		private void highlightShortcutRecord() {
			shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_selected_bg"));
			shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_normal_bg"));
			
			shortcutRecord.setScaleX(_SHORTCUT_SCALE_FACTOR);
			shortcutRecord.setScaleY(_SHORTCUT_SCALE_FACTOR);
		}
		
		private void highlightShortcutCamera() {
			shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_normal_bg"));
			shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_selected_bg"));
			
			shortcutCamera.setScaleX(_SHORTCUT_SCALE_FACTOR);
			shortcutCamera.setScaleY(_SHORTCUT_SCALE_FACTOR);
		}
		
		private void highlightShortcutNone() {
			shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_record_normal_bg"));
			shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context,"omp_btn_switch_screenshot_normal_bg"));
			
			shortcutRecord.setScaleX(1);
			shortcutRecord.setScaleY(1);
			shortcutCamera.setScaleX(1);
			shortcutCamera.setScaleY(1);
		}
		
		/**
		 * Drag demo: resets the mock views, fades finger and point in after 500 ms, then slides
		 * the mock button toward the visible shortcut over 1000 ms. X goes to the target's
		 * absolute screen x, Y by the screen-y difference; e.g. button at y 300 and camera at y
		 * 1700 give 0 to 1400.
		 */
		Runnable _UpdateTutorialUiRunnable2 = new Runnable() {
            @Override
            public void run() {
            	updateState();
            	highlightShortcutNone();

        		disableTutorialCheckBox.setVisibility(View.VISIBLE);
            	omplayTutorialHintText.setText(context.getString(ResUtil.getString(context,
            			"omp_tutorial_overlay_bar_selection_instruction2")));
            	omplayTutorialOK.setText(context.getString(ResUtil.getString(context,
            			"omp_tutorial_overlay_bar_got_it")));
        		overlayBackground.setAlpha(1);
        		overlayShortcutBar.setAlpha(1);
    			omplayTutorialFinger.setTranslationX(0);
    			omplayTutorialPoint.setScaleX(1);
    			omplayTutorialPoint.setScaleY(1);
    			omplayButtonViewGroup.setAlpha(1);
    			omplayTutorialPoint.setAlpha(0);
    			omplayTutorialFinger.setAlpha(0);
    			omplayButtonViewGroup.setTranslationX(0);
    			omplayButtonViewGroup.setTranslationY(0);
    			_OmplayTutorialContainer.setVisibility(View.VISIBLE);

    			ValueAnimator finger = ObjectAnimator.ofFloat(omplayTutorialFinger,"alpha", new float[]{0, 1});
    			finger.setDuration(200);
    			ValueAnimator point = ObjectAnimator.ofFloat(omplayTutorialPoint,"alpha", new float[]{0, 1});
    			point.setDuration(200);
    			AnimatorSet appearAnimatorSet = new AnimatorSet();
    			appearAnimatorSet.playTogether(finger, point);
    			appearAnimatorSet.setStartDelay(500);

    			int[] location_start = new int[2];
    			int[] location_end = new int[2];
    			omplayButtonViewGroup.getLocationOnScreen(location_start);

    			if (buttonState == ActionState.VIDEO) shortcutCamera.getLocationOnScreen(location_end);
    			else shortcutRecord.getLocationOnScreen(location_end);

    			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", new float[]{0, (float)location_end[0]});
    			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", new float[]{0, (float)(location_end[1] - location_start[1])});
    			ValueAnimator translationAnimator = ObjectAnimator.ofPropertyValuesHolder(omplayButtonViewGroup, pvhX, pvhY);
    			translationAnimator.setDuration(1000);
    			
    			translationAnimatorSet = new AnimatorSet();
    			
    			translationAnimatorSet.play(appearAnimatorSet).before(translationAnimator);
    			
    			translationAnimatorSet.addListener(new AnimatorListener() {

    				@Override
    				public void onAnimationStart(Animator animation) {}

    				@Override
    				public void onAnimationEnd(Animator animation) {
    					// While still on page 1, highlights the reached shortcut, flips the demo
    					// action and reruns after 500 ms, so the demo alternates between camera
    					// and record; any other page finishes the tutorial.
    					if (mTutorial_page == 1) {
    						if (buttonState == ActionState.VIDEO) {
    							highlightShortcutCamera();
	    						buttonState = ActionState.SCREENSHOT;
    						} else {
	    						highlightShortcutRecord();
	    						buttonState = ActionState.VIDEO;
    						}
        					omplayButtonViewGroup.setAlpha(0);
							if (_OmplayTutorialContainer != null && _UpdateTutorialUiRunnable2 != null)
								_OmplayTutorialContainer.postDelayed(_UpdateTutorialUiRunnable2, 500); 
    					} else {
    						finishTutorial();
    					}
    				}

    				@Override
    				public void onAnimationCancel(Animator animation) {}

    				@Override
    				public void onAnimationRepeat(Animator animation) {}
    			});

    			translationAnimatorSet.start();
            }			 
		};
		
		/**
		 * Stores the checkbox as the tutorial pref, which stops setRecordingControlsEnabled from
		 * showing the tutorial again once true, then removes the window and shows the real button.
		 */
		private void finishTutorial() {
			if (disableTutorialCheckBox != null) {
				OmpPreferences.setTutorialOverlayBarPref(context, disableTutorialCheckBox.isChecked());
			}
			
			removeTutorial();
			_OmplayButtonContainer.setVisibility(View.VISIBLE);
		}
	}

	public void saveLocalData() {
		saveOverlayButtonPosition();
		saveButtonActionState();
	}
	
	/**
	 * Needs params and the button views, so it is valid only after setup has created them.
	 */
	public void loadLocalData() {
		loadOverlayButtonPosition();
		loadButtonActionState();
	}
	
	/**
	 * Stores the enum name with commit, which writes synchronously before returning.
	 */
	public void saveButtonActionState() {
		SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(Prefs.OVERLAY_BUTTON_ACTION, _ActionState.toString());
		editor.commit(); // commit changes
	}
	
	public void loadButtonActionState() {
		SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, Context.MODE_PRIVATE);
		// VIDEO is the default when nothing is stored, and any name other than SCREENSHOT also
		// becomes VIDEO.
		String enumString = pref.getString(Prefs.OVERLAY_BUTTON_ACTION, ActionState.VIDEO.toString());
		if (enumString.equals(ActionState.VIDEO.toString())) {
			setActionState(ActionState.VIDEO);
		} else if (enumString.equals(ActionState.SCREENSHOT.toString())) {
			setActionState(ActionState.SCREENSHOT);
		} else {
			setActionState(ActionState.VIDEO);
		}
	}
	
	public void saveOverlayButtonPosition() {
		int x = params.x;
		int y = params.y;
		
		SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(Prefs.OVERLAY_BUTTON_CONTAINER_X, x);
		editor.putInt(Prefs.OVERLAY_BUTTON_CONTAINER_Y, y);
		editor.commit(); // commit changes
	}

	public void loadOverlayButtonPosition() {
		SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, Context.MODE_PRIVATE);
		int x = pref.getInt(Prefs.OVERLAY_BUTTON_CONTAINER_X, 0);
		// Defaults put the button at the left edge, 200 px from the top, and the layout is applied
		// at once.
		int y = pref.getInt(Prefs.OVERLAY_BUTTON_CONTAINER_Y, 200);
		params.x = x;
		params.y = y;
		updateViewLayoutSafe(_OmplayButtonContainer, params);
	}

	private void saveButtonLocationBeforeDrag(int x, int y) {
		buttonXbeforeDrag = x;
		buttonYbeforeDrag = y;
	}
	
	private void clearButtonLocationBeforeDrag() {
		buttonXbeforeDrag = 0;
		buttonYbeforeDrag = 0;
	}
	
	public void moveButtonToLocationBeforeDrag() {
		params.x = buttonXbeforeDrag;
		params.y = buttonYbeforeDrag;
        updateViewLayoutSafe(_OmplayButtonContainer, params);
	}
	
	/**
	 * Changing the action always redraws the button and the counter badge.
	 */
	public void setActionState(ActionState state) {
		_ActionState = state;
		modifyButtonGraphic();
	}
	
	/**
	 * NOTHING leaves icon and text unchanged; the counter is refreshed in every case.
	 */
	private void modifyButtonGraphic() {
		if (_ActionState == ActionState.NOTHING) {
			modifyButtonGraphicNothing();
		} else if (_ActionState == ActionState.VIDEO) {
			modifyButtonGraphicVideo();
		} else if (_ActionState == ActionState.SCREENSHOT) {
			modifyButtonGraphicScreenshot();
		}
		updateCounterVisibility();
	}

	private void modifyButtonGraphicNothing() {
		//noop
	}

	/**
	 * Icon follows _Recording; in the baidu flavor the text is shown while recording and hidden
	 * when idle unless a stop is being saved.
	 */
	private void modifyButtonGraphicVideo() {
		if (_Recording) {
			_OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_stop"));
			if (_IsBaidu) _OmplayButtonTextView.setVisibility(View.VISIBLE);
		} else {
			_OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_record"));
			if (_IsBaidu && !_StoppedRecording) _OmplayButtonTextView.setVisibility(View.GONE);
		}
		
		// Label priority: a stored cancel mark shows cancelling, else a pending stop shows saving,
		// else the record label.
		if (OmpPreferences.getVideoRecordingWasCancelled(context)) 
			_OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_cancelling"));
		else if (_StoppedRecording) _OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_saving"));
		else _OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_record_video"));
	}
	
	private void modifyButtonGraphicScreenshot() {
		_OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context,"omp_btn_tool_screenshot"));
		if (_IsBaidu) _OmplayButtonTextView.setVisibility(View.GONE);
		_OmplayButtonTextView.setText(ResUtil.getString(context,"omp_button_screenshot"));
	}
	
	/**
	 * Offers to open the leftover video in the editor or delete it. Delete clears the whole parent
	 * directory of the file, resets the recovery preferences and hides the counter.
	 */
	private void showUnuploadedVideoDialog() {
		final String videoPath = OmpPreferences.getVideoPathToRecover(context);
		AlertDialog.Builder builder;
		if (activity != null) {
			builder = UIHelper.createCommonAlertDialogBuilder(activity);
		} else {
			builder = UIHelper.createCommonAlertDialogBuilder(context);
		}
		builder.setTitle(ResUtil.getString(context, "omp_unupload_video_dialog_title"));
		builder.setMessage(ResUtil.getString(context, "omp_unupload_video_dialog_message"));

		builder.setPositiveButton(ResUtil.getString(context, "omp_unupload_video_dialog_action_open"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (_OmletHelper.isConnected()) {
					_OmletHelper.run(new ServiceRunnable<OmletApi>() {
						public void run(OmletApi omletApi) {
							EventReportUtil.sendEvent((OmlibService)omletApi, "open_Unuploaded_Video");
						}
					});
				}
				Intent multiuseIntent = new Intent(context, VideoEditorActivity.class);
				multiuseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				multiuseIntent.putExtra("extra_video_path", videoPath);
				context.startActivity(multiuseIntent);
			}
		});

		builder.setNegativeButton(ResUtil.getString(context, "omp_unupload_video_dialog_action_delete"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (_OmletHelper.isConnected()) {
					_OmletHelper.run(new ServiceRunnable<OmletApi>() {
						public void run(OmletApi omletApi) {
							EventReportUtil.sendEvent((OmlibService)omletApi, "delete_Unuploaded_Video");
						}
					});
				}
				File file = new File(videoPath);
				if (file.exists()) {
					Misc.clearDirectory(file.getParentFile(), null);
				}
				OmpPreferences.resetVideoRecovery(context);
				dialog.dismiss();
				updateCounterVisibility();
				Toast.makeText(context, ResUtil.getString(context, 
						"omp_unupload_video_deleted"), Toast.LENGTH_SHORT).show();
			}
		});

		final AlertDialog alertDialog = builder.create();
        // Without an activity the dialog gets the overlay window type so it can show from a
        // non-activity context.
        if (activity == null) {
            alertDialog.getWindow().setType(
            	(_LayoutParamsTYPE == WindowManager.LayoutParams.TYPE_APPLICATION) ? WindowManager.LayoutParams.TYPE_TOAST : _LayoutParamsTYPE);
        }
		alertDialog.setCancelable(true);
		alertDialog.show();
		
		if (_OmletHelper.isConnected()) {
			_OmletHelper.run(new ServiceRunnable<OmletApi>() {
				public void run(OmletApi omletApi) {
					EventReportUtil.sendEvent((OmlibService)omletApi, "notify_Unuploaded_Video");
				}
			});
		}
	}
	
	/**
	 * The badge shows only when a recoverable video exists and the action is VIDEO.
	 */
	private void updateCounterVisibility() {
		if (hasVideoToRecover() && _ActionState == ActionState.VIDEO) {
			_OmplayButtonCounterTextView.setVisibility(View.VISIBLE);
		} else {
			_OmplayButtonCounterTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Null or empty path means none. A stored path whose file no longer exists resets the recovery
	 * preferences as a side effect, so the stale entry is cleared on the next check.
	 */
	private boolean hasVideoToRecover() {
		String videoPath = OmpPreferences.getVideoPathToRecover(context);
		if (videoPath == null || videoPath.length() == 0) return false;
		
		File file = new File(videoPath);
		if (file.exists()) return true;
		
		OmpPreferences.resetVideoRecovery(context);
		return false;
	}
	
	/**
	 * Called for a tap when not recording; NOTHING does nothing.
	 */
	public void performActionState() {
		if (_ActionState == ActionState.NOTHING) {
			performActionStateNothing();
		} else if (_ActionState == ActionState.VIDEO) {
			performActionStateVideo();
		} else if (_ActionState == ActionState.SCREENSHOT) {
			performActionStateScreenshot();
		}
	}

	private void performActionStateNothing() {
		//noop
	}

	private void performActionStateVideo() {
		// A leftover unuploaded video blocks a new recording; the recovery dialog is shown
		// instead.
		if (!hasVideoToRecover()) {
			startRecording();
		} else {
			showUnuploadedVideoDialog();
		}
	}

	private void performActionStateScreenshot() {
		takeScreenshot();
	}
}
