/*
 * Shows the screenshot whose path the hosting ScreenshotEditActivity reports, and lets the user
 * save it, upload it, or restore the original image. onCreate copies that path into both
 * _OriginPath and _Path, and onCreateView decodes _Path into the image view and wires the bars and
 * buttons. The Omlet service connection opens in onStart and closes in onStop, and resume and
 * pause are forwarded to messaging. Upload either switches the activity to its Upload screen or
 * shows a not-signed-in toast and opens the sign-in activity.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/**
 * The layout for the preview screen of the screenshot UX
 */
public class ScreenshotPreviewFragment extends Fragment implements OnCloseListener {

    public static final String TAG = "ScreenshotPreviewFragment";

    // Views

    RelativeLayout _TopBarRelativeLayout;
    RelativeLayout _BottomBarRelativeLayout;
    ImageView _ScreenshotImageView;
    ViewGroup _SaveButtonViewGroup;
    View _RedoBtn;


    // Data

    private String _OriginPath;
    /**
     * File currently displayed and saved. It starts equal to _OriginPath, and the restore button
     * sets it back from the activity.
     */
    private String _Path;

    // Helpers

    private OmletApiManager _OmletHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _OmletHelper = OmletApiManager.getInstance();
        // The host must be a ScreenshotEditActivity or this cast throws ClassCastException. It
        // runs before onCreateView, which reads _Path to decode the image.
        _OriginPath = ((ScreenshotEditActivity)getActivity()).getCurrentFilePath();
        _Path = _OriginPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen =  inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_screenshot_preview"), container, false);

        _TopBarRelativeLayout = (RelativeLayout)screen.findViewById(ResUtil.getId(getActivity(),
                "relative_layout_preview_top_bar"));
        _BottomBarRelativeLayout = (RelativeLayout)screen.findViewById(ResUtil.getId(getActivity(),
                "relative_layout_preview_bottom_bar"));
        _ScreenshotImageView = (ImageView)screen.findViewById(ResUtil.getId(getActivity(),
                "screenshot_preview_image"));

        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves
        // the image view empty instead of failing.
        _ScreenshotImageView.setImageBitmap(BitmapFactory.decodeFile(_Path));

        // A tap anywhere on the bottom bar, not only on one button inside it, starts the upload
        // flow.
        _BottomBarRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadScreenshot();
            }
        });

        _SaveButtonViewGroup = (ViewGroup)screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_save_button"));
        _SaveButtonViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent only while connected, but the save below runs either
                // way, so a disconnected service never blocks saving.
                if (_OmletHelper.isConnected()) {
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi omletApi) {
                            EventReportUtil.sendEvent((OmlibService) omletApi,
                                    "click_Save_in_screenshot_preview");
                        }
                    });
                }
                try {
                    // Any exception from the copy is caught and shown as the failure toast, so a
                    // failed save never reaches the caller.
                    MediaUtil.copyScreenshotToPublicPictureDir(getActivity(), _Path);
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(),
                            "omp_toast_save_succeeded"), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(),
                            "omp_toast_save_failed"), Toast.LENGTH_SHORT).show();
                }
            }
        });


        _RedoBtn = screen.findViewById(ResUtil.getId(getActivity(),
                "redo_btn"));
        _RedoBtn.setVisibility(View.GONE);
        // The touch listener only swaps the background; it returns false so this click listener
        // still receives the tap.
        _RedoBtn.setOnTouchListener(_RedoButtonOnTouchEvent);
        _RedoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button, then points the activity back at the path captured in onCreate
                // and redecodes the image from the path the activity now reports.
                _RedoBtn.setVisibility(View.GONE);
                if (_Path != _OriginPath) {
                    ((ScreenshotEditActivity)getActivity()).setCurrentFilePath(_OriginPath);
                    _Path = ((ScreenshotEditActivity)getActivity()).getCurrentFilePath();
                    _ScreenshotImageView.setImageBitmap(BitmapFactory.decodeFile(_Path));
                }
            }
        });

        return screen;
    }


    /**
     * ACTION_DOWN sets the filled pressed background and ACTION_UP restores the plain one.
     * Returning false leaves the event unconsumed, so the normal click handling still runs.
     */
    private View.OnTouchListener _RedoButtonOnTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));
            else if(event.getAction() == MotionEvent.ACTION_UP)
                _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
            return false;
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Pairs with disconnect in onStop, so the connection is held only while the fragment is
        // started.
        _OmletHelper.connect(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        _OmletHelper.disconnect(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the messaging layer a messaging screen is in the foreground; onPause sends the
        // matching paused call.
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityPaused();
            }
        });
    }


    /**
     * Work runs inside OmletApiManager.run, which hands in the OmletApi instance. The upload event
     * is sent before the activity is checked, so it is reported even if the fragment has since
     * detached.
     */
    public void uploadScreenshot() {
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                EventReportUtil.sendEvent((OmlibService) omletApi, "click_Upload_in_screenshot_preview");
                // The fragment may be detached by the time the runnable executes, so a null
                // activity ends the call. Upload proceeds when the configured flavor string equals
                // "baidu" or an account is present.
                if (getActivity() == null) return;
                // If the user is not logged in, the account is null
                if (getString(ResUtil.getString(getActivity(), "omp_config_flavor")).equals(
                        "baidu") || omletApi.auth().getAccount() != null)  {

                    if (getActivity() == null) return;
                    ((ScreenshotEditActivity)getActivity()).showScreen(
                            ScreenshotEditActivity.Screen.Upload);
                }
                else {
                    // The toast and the sign-in launch are posted to the UI thread through the
                    // activity, and only while an activity is still attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            getActivity().getString(ResUtil.getString(
                                            getActivity(), "omp_error_not_signed_in")),
                                            Toast.LENGTH_SHORT).show();

                                    // Sign-in opens as a new activity on top. Nothing here reruns
                                    // the upload afterwards, so the user must tap upload again
                                    // once signed in.
                                    Intent intent = new Intent(getActivity(), SigninActivity.class);
                                    getActivity().startActivity(intent);
                                }
                        });
                    }
                }
            }
        });

    }

    /**
     * Close callback from OnCloseListener. It only reports the close event, and only while
     * connected.
     */
    public void onClose() {
        if (_OmletHelper.isConnected()) {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    EventReportUtil.sendEvent((OmlibService) omletApi, "click_Close_in_screenshot_preview");
                }
            });
        }
    }
}
