/*
 * Shows a game clip or screenshot named by the "path" and "type" arguments, and collects a title,
 * a description, tags and, in Baidu builds, a user name before uploading. Title, description and
 * selected tags are written to AppPrefs as they change and read back when the view is built, so an
 * interrupted edit is restored. uploadVideo hands the work to MediaUploadIntentService, whose
 * state is looked up by media path. handleUploadStatus turns that state into a progress dialog, a
 * failure dialog or a move to UploadCompleteActivity, and runs on resume and on each status
 * broadcast. Baidu builds also check the account and the name; other builds hide the view and tap
 * upload themselves on resume.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import obverix.asynctasks.BaiduLoginHelper;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.omlet.overlaybar.ui.activity.UploadCompleteActivity;
import obverix.omlet.overlaybar.ui.view.UploadProgressDialog;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.ui.view.video.ZoomMediaController;
import obverix.omlet.overlaybar.util.AppPrefs;
import obverix.omlet.overlaybar.util.BaiduGameUtil;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.MediaUploadIntentService;
import obverix.omlet.overlaybar.util.NetworkFileUtil;
import obverix.omlet.overlaybar.util.ProgressAsyncTask;
import obverix.omlet.overlaybar.util.VideoDefaults;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.view.FlowLayout;

import omlet.game.sdk.R;

import org.json.JSONException;

public class VideoUploadFragment extends Fragment implements VideoViewGroup.OnVideoEventListener, Refreshable {
    /**
     * The "type" argument must equal one of these two values, and onCreateView throws for anything
     * else. Later code picks clip or screenshot behavior by comparing against them.
     */
    public static String CLIP_MIME_TYPE = "vnd.obverix.upload/vnd.game_clip";
    public static String SCREENSHOT_MIME_TYPE = "vnd.obverix.upload/vnd.game_screenshot";

    private OmlibApiManager apiManager;

    /**
     * The host activity, cast in onCreate. It is told when an upload completes and when the
     * progress dialog is sent to the background.
     */
    private InteractionListener listener;

    ViewGroup topBarLayout;

    ImageButton backButton;

    ZoomMediaController uploadView;

    ScrollView contentScrollView;

    EditText titleEdit;

    EditText nameEdit;
    EditText descriptionEdit;

    TextView nameDescriptionText;

    View titleWarning;
    View nameWarning;

    ViewGroup uploadButton;

    ViewGroup restViewsContainer;

    TextView nameLabel;

    VideoViewGroup videoView;
    ImageView screenshotView;

    ViewGroup selectedTagsContainer;
    /**
     * Holds one chip per selected tag, followed by tagOpenButton. Chips carry a TagHolder, and the
     * scans below skip children whose tag is null.
     */
    FlowLayout selectedTagsFlow;
    /**
     * This is the picker whose visibility tagToggleListener switches; tagFlow inside it has one
     * button per default tag.
     */
    ViewGroup tagContainer;
    FlowLayout tagFlow;
    View tagOpenButton;
    ImageView tagOpenImage;

    String mediaType;
    /**
     * Also the key under which MediaUploadIntentService keeps the upload state for this screen.
     */
    String mediaPath;

    View agreeView;
    CheckBox agreeCheckBox;
    BaiduLoginHelper authHelper;

    /**
     * True from the moment an upload is handed to the service until it completes, fails or is
     * cancelled, and uploadVideo returns early while it is set. It is saved under "IsUploading"
     * across recreation.
     */
    boolean isUploading;

    /**
     * Null when no progress dialog is shown; handleUploadStatus creates it once and reuses it for
     * later updates.
     */
    UploadProgressDialog progressDialog;
    /**
     * Non-null while the failure dialog is up, so repeated failure broadcasts do not stack a
     * second dialog. Its dismiss listener resets it.
     */
    Dialog errorDialog;

    private View.OnClickListener tagToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Closing the picker gives the selected area its framed background and the open icon.
            // Opening it gives a flat gray background and the close icon.
            if (tagContainer.getVisibility() == View.VISIBLE) {
                selectedTagsContainer.setBackgroundResource(R.drawable.omp_video_upload_frame_content_background);

                tagContainer.setVisibility(View.GONE);
                tagOpenImage.setImageResource(R.drawable.omp_btn_addtags_open);
            } else {
                selectedTagsContainer.setBackgroundColor(
                getResources().getColor(R.color.gray_background_f6f6f6));

                tagContainer.setVisibility(View.VISIBLE);
                tagOpenImage.setImageResource(R.drawable.omp_btn_addtags_close);
            }


        }
    };

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag is the TagHolder set when the button was built in onCreateView.
            TagHolder holder = (TagHolder) v.getTag();
            if (holder.selected) {
                setTagUnselected(holder);
            } else {
                setTagSelected(holder);
            }
            // The whole selection is saved after each toggle, so it can be restored when the view
            // is rebuilt.
            AppPrefs.setVideoTagsToRecover(getActivity(), getSelectedTags());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiManager = OmlibApiManager.getInstance(getActivity());
        try {
            // The host activity must implement InteractionListener. Otherwise the fragment fails
            // at creation rather than later, when an upload finishes.
            listener = (InteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.omp_fragment_media_upload, container, false);

        final Bundle args = getArguments();
        // Arguments must be present; a missing bundle fails here with a NullPointerException.
        mediaPath = args.getString("path");
        mediaType = args.getString("type");

        topBarLayout = (ViewGroup) view.findViewById(R.id.relative_layout_video_upload_top_bar);

        titleWarning = view.findViewById(R.id.view_group_title_warning);
        nameWarning = view.findViewById(R.id.view_group_name_warning);
        nameDescriptionText = (TextView) view.findViewById(R.id.text_name_description);
        uploadView = new ZoomMediaController(getActivity());
        videoView = (VideoViewGroup) view.findViewById(R.id.video_view_group);
        screenshotView = (ImageView) view.findViewById(R.id.screenshot);

        if (CLIP_MIME_TYPE.equals(mediaType)) {
            VideoViewGroup.VideoConfigBuilder videoConfig = new VideoViewGroup
                    .VideoConfigBuilder(mediaPath)
                    .setHideControls(false)
                    .setPlayPending(false)
                    .setLoopPlayback(false)
                    .setVideoListener(this);

            videoView.setConfiguration(videoConfig);
            videoView.setVisibility(View.VISIBLE);
        } else if (SCREENSHOT_MIME_TYPE.equals(mediaType)) {
            Bitmap bm = BitmapFactory.decodeFile(mediaPath);
            screenshotView.setImageBitmap(bm);
            screenshotView.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.upload_fragment_title)).setText(getString(R.string.omp_title_screenshot_upload));
        } else {
            // Any other type, including a missing one, is rejected, since neither preview could be
            // shown.
            throw new IllegalArgumentException("Unsupported media type " + mediaType);
        }


        nameEdit = (EditText) view.findViewById(R.id.edit_text_name);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                nameWarning.setVisibility(View.GONE);
                return false;
            }
        });
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus leaves the field and the user still needs a name. The null
                // listener means the result only updates the description text.
                if (!hasFocus && getActivity() != null && isAdded() && BaiduGameUtil.needsNameSetup(getActivity())) {
                    // Check the name as soon as the field loses focus.
                    new NameCheckTask(getActivity(), null)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, nameEdit.getText().toString().trim());
                }
            }
        });

        if (!isBaiduFlavor()) {
            hideNameFields();
        }

        nameLabel = (TextView) view.findViewById(R.id.text_view_name_label);

        titleEdit = (EditText) view.findViewById(R.id.edit_text_title);
        // Restores the title saved by the watcher below.
        titleEdit.setText(AppPrefs.getVideoTitleToRecover(getActivity()));
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the editor action with an empty title shows the warning; any text hides
                // it.
                boolean hasTitle = v.length() != 0;
                titleWarning.setVisibility(hasTitle ? View.GONE : View.VISIBLE);
                return false;
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit clears the warning and saves the full title, so the saved copy always
                // matches the field.
                titleWarning.setVisibility(View.GONE);
                AppPrefs.setVideoTitleToRecover(getActivity(), titleEdit.getText().toString());
            }
        });

        descriptionEdit = (EditText) view.findViewById(R.id.edit_text_description);
        descriptionEdit.setText(AppPrefs.getVideoDescriptionToRecover(getActivity()));
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                AppPrefs.setVideoDescriptionToRecover(getActivity(), descriptionEdit.getText().toString());
            }
        });

        uploadButton = (ViewGroup) view.findViewById(R.id.view_group_video_upload_button);
        uploadButton.setOnClickListener(new UploadClickListener(this));

        contentScrollView = (ScrollView) view.findViewById(R.id.scroll_view_content_container);

        restViewsContainer = (ViewGroup) view.findViewById(R.id.relative_layout_rest_views);

        backButton = (ImageButton) view.findViewById(R.id.image_button_upload_video_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        selectedTagsContainer = (ViewGroup) view.findViewById(R.id.edit_tag_selected);
        selectedTagsFlow = (FlowLayout) view.findViewById(R.id.edit_tag_selected_flowlayout);

        tagContainer = (ViewGroup) view.findViewById(R.id.edit_tag_container);

        // Inflated without a parent and added to the selected area, where setTagSelected keeps it
        // last.
        tagOpenButton = inflater.inflate(R.layout.omp_video_upload_tag_open_button, null);
        tagOpenButton.findViewById(R.id.view_group_video_tag_open_button).setOnClickListener(tagToggleListener);
        tagOpenImage = (ImageView) tagOpenButton.findViewById(R.id.video_tag_open_image);
        selectedTagsFlow.addView(tagOpenButton);

        tagFlow = (FlowLayout) view.findViewById(R.id.edit_tag_flowlayout);
        tagFlow.removeAllViews();
        String[] tags = VideoDefaults.getDefaultTags(getActivity());
        Set<String> selectedTags = AppPrefs.getVideoTagsToRecover(getActivity());
        // One picker button is built per default tag. Its position i becomes TagHolder.index,
        // which later links a chip back to its button.
        for (int i = 0; i < tags.length; ++i) {
            ViewGroup tagButton = (ViewGroup) inflater.inflate(R.layout.omp_video_upload_tag_button, null);
            View tagButtonView = tagButton.findViewById(R.id.video_tag_view_grooup);
            tagButtonView.setOnClickListener(tagClickListener);

            ImageView tagButtonIcon = (ImageView) tagButton.findViewById(R.id.video_tag_add_image);
            TextView tagTagText = (TextView) tagButton.findViewById(R.id.video_tag_text);

            tagTagText.setText(tags[i]);

            TagHolder holder = new TagHolder();
            holder.index = i;
            holder.tagView = tagButtonView;
            holder.tagIcon = tagButtonIcon;
            holder.tagText = tagTagText;
            holder.tagName = tagTagText.getText().toString();
            holder.selected = false;
            tagButtonView.setTag(holder);
            tagFlow.addView(tagButton);
            // Saved tags are matched by exact name, and saved names that match no default tag get
            // no button. Restoring calls setTagSelected directly, so nothing is written back to
            // AppPrefs.
            if (selectedTags.contains(holder.tagName)) {
                setTagSelected(holder);
            }
        }

        agreeView = view.findViewById(R.id.view_group_agree);
        agreeCheckBox = (CheckBox) view.findViewById(R.id.checkbox_agree);
        // Checking enables the upload button and unchecking disables it. AccessCheckTask,
        // LogoutTask and the click flow also set it, so the last writer wins.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    uploadButton.setEnabled(true);
                } else {
                    uploadButton.setEnabled(false);
                }
            }
        });

        // Non-Baidu builds keep the screen hidden, and onResume starts the upload by tapping the
        // button.
        if (!isBaiduFlavor()) {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Marks the picker button selected, restyles it, and adds a chip with its own TagHolder
     * carrying just index and name. Callers only call it for an unselected holder, since a second
     * call would add a second chip.
     */
    private void setTagSelected(TagHolder holder) {
        holder.selected = true;
        holder.tagIcon.setImageResource(R.drawable.omp_video_upload_tag_image_selector_switch);
        holder.tagText.setTextColor(getResources()
                .getColorStateList(R.color.omp_tag_text_selector_switch));
        holder.tagView.setBackgroundResource(
                R.drawable.omp_video_upload_tag_button_selector_switch);

        ViewGroup selectedTagButton = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.omp_video_upload_tag_selected_button, null);
        TextView selectedTagTagText  = (TextView) selectedTagButton.findViewById(R.id.video_tag_text);
        selectedTagTagText.setText(holder.tagText.getText());

        TagHolder selectedHolder = new TagHolder();
        selectedHolder.index = holder.index;
        selectedHolder.tagName = holder.tagName;

        selectedTagButton.setTag(selectedHolder);
        selectedTagsFlow.addView(selectedTagButton);
        // Removing and re-adding tagOpenButton keeps it last. For example, selecting tag 2 then
        // tag 0 leaves the children as chip 2, chip 0, open button.
        selectedTagsFlow.removeView(tagOpenButton);
        selectedTagsFlow.addView(tagOpenButton);
    }

    /**
     * Restores the picker button's style and removes the first chip whose TagHolder index matches;
     * children without a tag are skipped.
     */
    private void setTagUnselected(TagHolder holder) {
        holder.selected = false;
        holder.tagIcon.setImageResource(R.drawable.omp_video_upload_tag_image_selector);
        holder.tagText.setTextColor(getResources()
                .getColorStateList(R.color.omp_tag_text_selector));
        holder.tagView.setBackgroundResource(
                R.drawable.omp_video_upload_tag_button_selector);

        View unselected = null;
        for (int i = 0; i < selectedTagsFlow.getChildCount(); ++i) {
            View view = selectedTagsFlow.getChildAt(i);
            if (view.getTag() != null && ((TagHolder)view.getTag()).index == holder.index) {
                unselected = view;
                break;
            }
        }
        if (unselected != null) {
            selectedTagsFlow.removeView(unselected);
        }
    }

    @Override
    public void onExitFullScreen() {
        // Do nothing
    }

    @Override
    public void onEnterFullScreen() {
        // Do nothing
    }

    @Override
    public void onVideoPrepared() {
        // Do nothing
    }

    @Override
    public void refresh() {
        if (mediaType.equals(CLIP_MIME_TYPE)) {
            videoView.layoutVideo();
        }
    }

    public void uploadVideo() {
        // The trimmed name is saved before any early return, so AccessCheckTask can use it later
        // even if this attempt stops at validation or login.
        BaiduGameUtil.setPendingName(getActivity(), nameEdit.getText().toString().trim());

        if (isUploading) {
            return;
        }
        // All warnings are shown before returning, so a missing title and a missing name are both
        // flagged in one pass.
        boolean hasError = false;
        String title = titleEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        if (isBaiduFlavor() && TextUtils.isEmpty(title)) {
            titleWarning.setVisibility(View.VISIBLE);
            hasError = true;
        }

        if (nameEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(name)) {
            nameWarning.setVisibility(View.VISIBLE);
            hasError = true;
        }

        if (hasError) {
            return;
        }
        // When the user is not signed in, login runs first and its callback calls uploadVideo
        // again, which repeats validation. The callback does nothing unless the fragment is
        // resumed at that moment, and then the user has to tap upload again.
        if (!apiManager.auth().isAuthenticated()) {
            // If not logged in already, ask for login
            getAuthHelper().createLoginTask(apiManager, new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        // After login, hide agree view and continue upload
                        agreeView.setVisibility(View.GONE);
                        uploadVideo();
                    }
                }
            }).execute();
            return;
        }

        String description = descriptionEdit.getText().toString();
        // The service takes over from here; progress and the result come back through its state
        // for mediaPath, which handleUploadStatus reads.
        MediaUploadIntentService.startUpload(getActivity(), mediaType, mediaPath,
                title, description, getPackageId(), getTagList());
        // Set only after the service is started, so any earlier return still allows a new attempt.
        isUploading = true;
        EventReportUtil.sendEvent(apiManager, getString(R.string.omp_config_flavor), eventNameFor("click_Upload"));
    }

    public String getPackageId() {
        if (getArguments() != null && getArguments().containsKey("package_id")) {
            return getArguments().getString("package_id");
        }
        return getActivity().getPackageName();
    }

    /**
     * The order follows HashSet iteration, not the order in which tags were picked.
     */
    public List<String> getTagList() {
        return new ArrayList<>(getSelectedTags());
    }

    /**
     * Built from the chips shown rather than from the picker buttons, so it reflects exactly what
     * the selected area displays. Equal names collapse into one entry.
     */
    public Set<String> getSelectedTags() {
        Set<String> selected = new HashSet<>();

        for (int i = 0; i < selectedTagsFlow.getChildCount(); ++i) {
            View view = selectedTagsFlow.getChildAt(i);
            if (view.getTag() != null) {
                TagHolder holder = (TagHolder) view.getTag();
                selected.add(holder.tagName);
            }
        }

        return selected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IsUploading", isUploading);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState, so a recreated fragment still refuses to
        // start a duplicate upload.
        if (savedInstanceState != null) {
            isUploading = savedInstanceState.getBoolean("IsUploading");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // For Baidu builds this starts the account check in UploadApiRunnable; for others it does
        // nothing.
        checkAccount();

        // The receiver is registered before the state is read below, so a change that lands in
        // between still triggers handleUploadStatus.
        getActivity().registerReceiver(uploadStatusReceiver,
                new IntentFilter("omlet.eldaro.UPLOAD_STATUS_CHANGED"));
        // With no upload state yet for this path, non-Baidu builds start at once by simulating a
        // tap, which still goes through the network checks in UploadClickListener.
        if (!isBaiduFlavor() && MediaUploadIntentService.getUploadState(mediaPath) == null) {
            uploadButton.callOnClick();
        }
        // Picks up any change that happened while paused and, while an upload is in progress,
        // recreates the progress dialog dismissed in onPause.
        handleUploadStatus();
    }

    private void checkAccount() {
        if (!isBaiduFlavor()) return;

        apiManager.run(new UploadApiRunnable(this));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops playback and drops the progress dialog. The upload's state stays with the
        // service, and onResume shows the dialog again.
        videoView.pause();

        getActivity().unregisterReceiver(uploadStatusReceiver);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final void hideNameFields() {
        nameEdit.setVisibility(View.GONE);
        nameWarning.setVisibility(View.GONE);
        nameDescriptionText.setVisibility(View.GONE);
    }

    /**
     * Needs an attached activity, since the flavor comes from a string resource; calling it after
     * detach throws.
     */
    final boolean isBaiduFlavor() {
        return getActivity().getString(R.string.omp_config_flavor).equals("baidu");
    }

    private String eventNameFor(String name) {
        // For example, "click_Upload" on a clip gives
        // "click_Upload_vnd.obverix.upload/vnd.game_clip".
        return String.format("%s_%s", name, mediaType);
    }

    private BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents addressed to this app's package are handled; one without a package is
            // ignored.
            if(intent.getPackage() != null &&
                    context.getPackageName().equals(intent.getPackage())) {
                setResultCode(Activity.RESULT_CANCELED);
                 handleUploadStatus();
            }
        }
    };

    public void handleUploadStatus() {
        // State is looked up by media path, and null is treated as having no upload to show.
        final MediaUploadIntentService.UploadState us = MediaUploadIntentService.getUploadState(mediaPath);
        if (us == null) {
            return;
        }
        if (us.status == MediaUploadIntentService.UploadStatus.Cancelled) {
            isUploading = false;

            MediaUploadIntentService.discardUpload(mediaPath);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            EventReportUtil.sendEvent(apiManager, getString(R.string.omp_config_flavor), eventNameFor("click_CancelUpload"));
            if (!isBaiduFlavor()) {
                getActivity().finish();
            }
        } else if (us.status == MediaUploadIntentService.UploadStatus.Completed) {
            isUploading = false;

            if (isBaiduFlavor()) {
                BaiduGameUtil.setHasUploadedVideo(getActivity(), true);
            }

            // Completed: the host is told first, the share link and media kind go to
            // UploadCompleteActivity, and this activity finishes. After that, the recover data in
            // AppPrefs is cleared.
            Intent intent = new Intent(getActivity(), UploadCompleteActivity.class);
            intent.putExtra("share_link", us.shareText);
            intent.putExtra("is_screenshot", getArguments().getString("type").equals(SCREENSHOT_MIME_TYPE));
            // FORWARD_RESULT passes any result this activity was expected to return on to
            // UploadCompleteActivity instead.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);


            NetworkFileUtil.deleteExcept(new File(mediaPath).getParentFile(), null);

            listener.onUploadCompleted();
            getActivity().startActivity(intent);
            getActivity().finish();

            // The state is discarded only after the new activity starts; the dialog and prefs
            // cleanup still run while this activity is finishing.
            MediaUploadIntentService.discardUpload(mediaPath);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            AppPrefs.clearVideoRecoverData(getActivity());
        } else if (us.status == MediaUploadIntentService.UploadStatus.Failed
                || us.status == MediaUploadIntentService.UploadStatus.ResumableFailure) {
            // Both failure kinds end the upload and close the progress dialog. A resumable one may
            // later be resumed from the failure dialog.
            isUploading = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (OmlibUtils.isExtCertPathError(us.error)) {
                // The error points at a wrong system time, so no retry dialog is offered.
                Toast.makeText(getActivity(), R.string.omp_upload_failed_wrong_system_time,
                        Toast.LENGTH_SHORT).show();
                if (!isBaiduFlavor()) {
                    getActivity().finish();
                }
            } else if (errorDialog == null) {
                showUploadFailedDialog(us);
            }
        } else {
            // Any other status is treated as in progress, which also restores isUploading after
            // recreation or a broadcast.
            isUploading = true;
            if (progressDialog == null) {
                UploadProgressDialog.UploadDialogListener listener = new UploadProgressDialog.UploadDialogListener() {
                    @Override
                    public void onCancel() {
                        // Cancel on the dialog signals through the state's cancelSignal; the
                        // dialog itself is not closed here.
                        us.cancelSignal.cancel();
                    }

                    @Override
                    public void onBackground() {
                        // Backgrounding does not touch the upload state; it only calls the host's
                        // onUploadCancelled.
                        VideoUploadFragment.this.listener.onUploadCancelled();
                    }
                };

                progressDialog = new UploadProgressDialog(getActivity(), 3, listener);
                progressDialog.show();
            }
            // Updated on every call, including the first, with the progress value stored in the
            // state.
            progressDialog.setProgress(us.progress);
        }
    }

    /**
     * The message is chosen in priority order: no connection at all, then a timeout error, then a
     * generic retry message. The dialog cannot be cancelled, so the user must pick retry or
     * cancel.
     */
    private void showUploadFailedDialog(final MediaUploadIntentService.UploadState us) {
        final Activity activity = getActivity();
        boolean noMobile = !NetworkFileUtil.isNetworkConnected(activity, ConnectivityManager.TYPE_MOBILE);
        boolean noWifi = !NetworkFileUtil.isNetworkConnected(activity, ConnectivityManager.TYPE_WIFI);
        final String msg;
        if (noMobile && noWifi) {
            msg = getString(R.string.omp_upload_warning_msg_no_network_connection);
        } else if (OmlibUtils.isNetworkTimeout(us.error)) {
            msg = getString(R.string.omp_please_try_upload_again_network_timeout);
        } else {
            msg = getString(R.string.omp_please_try_upload_again);
        }
        // A one-element array, so the button listener, which must capture a final variable, can
        // record the choice for the dismiss listener.
        final boolean[] retried = new boolean[1];
        errorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.omp_upload_failed))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.omp_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       retried[0] = true;
                    }
                })
                .setNegativeButton(getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel drops the state for this path and leaves the screen.
                        MediaUploadIntentService.discardUpload(mediaPath);
                        getActivity().onBackPressed();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // The retry work is done after the dialog closes. errorDialog is cleared
                    // first, so a failure during the retry can show a new dialog.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        errorDialog = null;
                        if (retried[0]) {
                            MediaUploadIntentService.UploadState us = MediaUploadIntentService.getUploadState(mediaPath);
                            // A resumable failure is resumed through retryGate when the release
                            // succeeds; otherwise, or for a plain failure, a new upload starts.
                            // uploadVideo is not blocked, because the failure branch already
                            // cleared isUploading.
                            if (us != null && us.status == MediaUploadIntentService.UploadStatus.ResumableFailure) {
                                if (us.retryGate.release(true)) {
                                    isUploading = true;
                                } else {
                                    // Nothing to resume; start a new upload.
                                    uploadVideo();
                                }
                            } else {
                                uploadVideo();
                            }
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Created lazily on first use and kept for the fragment's lifetime, bound to the activity
     * attached at that time.
     */
    BaiduLoginHelper getAuthHelper() {
        if(authHelper == null) {
            authHelper = new BaiduLoginHelper(getActivity());
        }
        return authHelper;
    }

    /**
     * Shows a wait dialog and logs out on a background thread. It then re-enables upload on
     * success, or offers retry or leave on failure. Each retry runs a new task, since an AsyncTask
     * instance executes once.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        Activity activity;
        ProgressDialog logoutTaskDialog;

        public LogoutTask(Activity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            logoutTaskDialog = ProgressDialog.show(activity, null, activity.getString(R.string.omp_please_wait));
        };

        protected Boolean doLogout(Void ... args) {
            try {
                apiManager.auth().logout();
                return true;
            } catch (Exception e) {
                // Any failure is logged and reported as false rather than thrown, so onPostExecute
                // always gets a result.
                Logger.warn("Omlib", "Error logging out", e);
                return false;
            }
        }

        protected void onLogoutFinished(Boolean ok) {
            if (logoutTaskDialog.isShowing()) {
                logoutTaskDialog.dismiss();
            }
            if (ok) {
                uploadButton.setEnabled(true);
            } else {
                // Copied before activity is cleared below, so the dialog buttons still have an
                // activity to use.
                final Activity retryActivity = activity;
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.omp_upload_logout_auth_error)
                        .setPositiveButton(R.string.omp_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int args) {
                                new LogoutTask(retryActivity).execute();
                            }
                        })
                        .setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int args) {
                                retryActivity.onBackPressed();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            activity = null;
        }

        protected void onPostExecute(Boolean ok) {
            onLogoutFinished(ok);
        }

        protected Boolean doInBackground(Void ... args) {
            return doLogout(args);
        }
    }

    /**
     * Checks the trimmed name in the background and maps the result to the name description text.
     * The optional listener is told when the name is accepted.
     */
    class NameCheckTask extends ProgressAsyncTask {
        private NameCheckListener listener;

        public NameCheckTask(Context context, NameCheckListener listener) {
            super(context);
            this.listener = listener;
        }

        protected BaiduGameUtil.NameCheckResult checkName(String ... args) {
            BaiduGameUtil.NameCheckResult result = null;
            // With no argument, or when the lookup throws an IO or JSON error, the result is null,
            // which onNameChecked treats like an access error.
            if (args == null || args.length <= 0) {
                return result;
            }
            try {
                result = BaiduGameUtil.checkName(context, args[0]);
            } catch (IOException e) {
                Logger.error("VideoUpload", "Failed check name: " + e.getMessage());
            } catch (JSONException e) {
                Logger.error("VideoUpload", "Failed parse json: " + e.getMessage());
            }
            return result;
        }

        protected void onNameChecked(BaiduGameUtil.NameCheckResult result) {
            super.onPostExecute(result);

            // status is an int compared with NameCheckStatus ordinals, so reordering that enum
            // changes which branch runs. Text is only changed while the fragment is added.
            if (result == null || result.status == BaiduGameUtil.NameCheckResult.NameCheckStatus.ACCESS_ERROR.ordinal()) {
                if (isAdded()) {
                    nameDescriptionText.setText(R.string.omp_upload_video_name_error_access_error);
                }

            } else if (result.status == BaiduGameUtil.NameCheckResult.NameCheckStatus.NAME_EXISTED.ordinal()) {
                if (isAdded()) {
                    nameDescriptionText.setText(R.string.omp_upload_video_name_error_existed);
                }

            } else if (result.status == BaiduGameUtil.NameCheckResult.NameCheckStatus.NAME_INVALID.ordinal()) {
                if (isAdded()) {
                    // Chinese locales append the result's message to the invalid-name text after a
                    // full-width colon; other locales show the text alone.
                    if (Locale.getDefault().getLanguage().toLowerCase().startsWith("zh")) {
                        String hint = getString(R.string.omp_upload_video_name_error_invalid) + "："+ result.message;
                        nameDescriptionText.setText(hint);
                    } else {
                        nameDescriptionText.setText(R.string.omp_upload_video_name_error_invalid);
                    }
                }
            } else if (result.status == BaiduGameUtil.NameCheckResult.NameCheckStatus.OK.ordinal()) {
                if (isAdded()) {
                    nameDescriptionText.setText(R.string.omp_upload_video_edit_name_description);
                    if (listener != null) {
                        listener.onNameAccepted();
                    }
                }
            } else {
                Logger.error("VideoUpload", "Unknown isValidName status: " + Integer.toString(result.status) + ", " + result.message);
            }
            if (listener != null && isAdded()) {
                listener.onNameRejected();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkName((String []) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onNameChecked((BaiduGameUtil.NameCheckResult) o);
        }
    }

    /**
     * Runs the account lookup from FetchAccountTask and sets up the name field from its result.
     */
    class AccessCheckTask extends BaiduGameUtil.FetchAccountTask {

        public AccessCheckTask(Context context) {
            super(context);
        }

        protected void onAccessChecked(BaiduGameUtil.AccountResult result) {
            super.onPostExecute(result);

            // A null result is handled like an access error: a toast, then a back press that
            // leaves the screen.
            if (result == null || result.status == BaiduGameUtil.AccountResult.AccountStatus.ACCESS_ERROR.ordinal()) {
                if (isAdded()) {
                    Toast.makeText(context, R.string.omp_upload_video_name_error_access_error, Toast.LENGTH_LONG).show();
                    ((Activity)context).onBackPressed();
                }
            } else if (result.isRegistered()) {
                if (isAdded()) {
                    lockNameField(result.username);
                    uploadButton.setEnabled(true);
                }
            } else {
                if (isAdded()) {
                    // For an unregistered account, the field stays editable while setup is still
                    // needed; otherwise it is locked to the name saved by uploadVideo.
                    String name = BaiduGameUtil.getPendingName(context);
                    if (BaiduGameUtil.needsNameSetup(context)) {
                        nameEdit.setEnabled(true);
                        uploadButton.setEnabled(true);
                        nameDescriptionText.setText(R.string.omp_upload_video_edit_name_description);
                    } else {
                        lockNameField(name);
                    }

                    uploadButton.setEnabled(true);
                }
            }
        }

        /**
         * Makes the name read-only and bold, hides the description and shows the label.
         */
        private void lockNameField(String name) {
            nameEdit.setEnabled(false);
            nameEdit.setText(name);
            nameEdit.setTypeface(Typeface.DEFAULT_BOLD);
            nameDescriptionText.setVisibility(View.GONE);
            restViewsContainer.setBackground(null);
            nameLabel.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(BaiduGameUtil.AccountResult o) {
            onAccessChecked(o);
        }
    }

    /**
     * Implemented by the host activity. onUploadCompleted runs before UploadCompleteActivity
     * starts, and onUploadCancelled runs when the progress dialog is sent to the background.
     */
    public interface InteractionListener {
        public void onUploadCompleted();
        public void onUploadCancelled();
    }

    /**
     * There are two kinds: picker buttons fill every field, while chips made by setTagSelected set
     * only index and tagName.
     */
    class TagHolder {
        int index;
        String tagName;
        boolean selected;
        View tagView;
        ImageView tagIcon;
        TextView tagText;
    }

    interface NameCheckListener {
        void onNameAccepted();
        void onNameRejected();
    }
}
