/*
 * Shows the result screen after an upload. A progress ring animates to full, then a check image
 * animates, and the share link from the launching intent is displayed. Buttons copy the link, hand
 * it to the system share chooser, or open a chat picker. The picker's answer comes back through
 * onActivityResult and is posted by a background task that reports through shareCallback. On the
 * "baidu" flavor the generic share buttons are hidden and the open buttons show the link in a
 * viewing app. The caller is told RESULT_OK however the screen closes.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

import obverix.omlet.chatingame.ChatInGameController;
import obverix.omlet.obverix.omlib.ui.view.CircularProgressBar;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.activity.SharedFeedListActivity;
import obverix.sdk.activity.BaseActivity;
import obverix.asynctasks.BitmapUtils;
import obverix.asynctasks.OpenPostTask;
import obverix.asynctasks.SendToPublicChatTask;

import omlet.game.sdk.R;

public class UploadCompleteActivity extends BaseActivity {
    /**
     * Default shown when the intent has no extras; when extras exist it is replaced by the
     * "share_link" extra, which is null if that key is absent.
     */
    String shareLink = "https://share.example";
    /**
     * Picks the color that styleOpenLink applies; it is set when the open-link text is tapped and
     * takes effect on the next onResume.
     */
    public boolean linkClicked = false;
    private boolean isScreenshot = false;

    /**
     * Receives the outcome of the send task started in onActivityResult and shows a success or a
     * failure toast.
     */
    private SendToPublicChatTask.OnSentListener shareCallback = new SendToPublicChatTask.OnSentListener() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                Toast.makeText(UploadCompleteActivity.this, R.string.oml_message_shared, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UploadCompleteActivity.this, R.string.omp_share_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set up front so the caller gets RESULT_OK whichever way the screen is
        // closed.
        setResult(Activity.RESULT_OK);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.omp_activity_upload_complete);
        this.setFinishOnTouchOutside(false); //no dismiss when tap outside

        // The flavor is read from a string resource, so builds that differ only in resources take
        // different branches here and below.
        if (getString(R.string.omp_config_flavor).equals("baidu")) {
            findViewById(R.id.open_18183).setVisibility(View.VISIBLE);
        }

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.omp_upload_complete);
        final ImageView completeImage = (ImageView) findViewById(R.id.ic_complete);

        // set progress bar animation
        ((CircularProgressBar) findViewById(R.id.circularprogressbar)).animateProgressTo(0, 100, 600, new CircularProgressBar.ProgressAnimationListener() {
            @Override
            public void onAnimationFinish() {
                // The check image animates only after the ring reports that its animation has
                // finished.
                completeImage.startAnimation(animation);
            }

            @Override
            public void onAnimationProgress(int progress) {

            }

            @Override
            public void onAnimationStart() {

            }
        });

        // close button
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Extras are read only when present; otherwise the default link stays and isScreenshot
        // stays false.
        if (getIntent()!=null && getIntent().getExtras()!=null) {
            shareLink = getIntent().getExtras().getString("share_link");
            isScreenshot = getIntent().getExtras().getBoolean("is_screenshot", false);
        }
        TextView textView = (TextView) findViewById(R.id.share_link);
        textView.setText(shareLink);

        // copy link button
        TextView copyLink = (TextView) findViewById(R.id.copy_link_btn);
        copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BitmapUtils.copyToClipboard(UploadCompleteActivity.this, shareLink);
            }
        });

        // share-to-others button
        View shareToOthers = findViewById(R.id.share_to_others);
        shareToOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                startActivity(Intent.createChooser(sendIntent, "Share link"));
            }
        });

        // share-to-omlet button
        View sendToChat = findViewById(R.id.send_to_chat);
        sendToChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 ties this picker to the case handled in onActivityResult; the
                // public chat label is offered as the first item only when a public chat uri
                // exists.
                Intent intent = new Intent(UploadCompleteActivity.this, SharedFeedListActivity.class);

                intent.setAction("ACTION_CHOOSE_CHAT");
                Uri chat = ChatInGameController.getPublicChatUri();
                if (chat != null) {
                    intent.putExtra("EXTRA_FIRST_ITEM_RESOURCE", R.string.public_chat);
                }
                startActivityForResult(intent, 1);
            }
        });

        // Baidu builds hide both generic share routes, leaving the copy and open buttons.
        if (getString(R.string.omp_config_flavor).equals("baidu")) {
            shareToOthers.setVisibility(View.GONE);
            sendToChat.setVisibility(View.GONE);
        }

        // open-in-18183 button
        if (shareLink != null) {
            // Only the link's host is checked: a host containing "18183" or "baidu" reveals the
            // open button on any flavor. URI.create throws on a malformed link.
            String host = URI.create(shareLink).getHost();
            if (host != null && (host.contains("18183") || host.contains("baidu"))) {
                findViewById(R.id.open_18183).setVisibility(View.VISIBLE);
            }
        }
        Button open18183 = (Button) findViewById(R.id.open_18183);
        // A screenshot upload gets a different label on the same button.
        if (isScreenshot) {
            open18183.setText(R.string.omp_open_18183_screenshot);
        }
        open18183.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Baidu builds open the link in whatever app handles ACTION_VIEW; other builds run
                // OpenPostTask with the link.
                if (getString(R.string.omp_config_flavor).equals("baidu")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink));
                    startActivity(intent);
                }
                else {
                    new OpenPostTask(UploadCompleteActivity.this, shareLink, true).execute();
                }
            }
        });

        //open link styled link button
        TextView linkBtn = styleOpenLink();
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes the link color only when onResume calls styleOpenLink again.
                linkClicked = true;
                if (getString(R.string.omp_config_flavor).equals("baidu")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink));
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 is the chat picker started from the send-to-chat button.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // A feed id of -1, which is also the default when the extra is absent, falls
                    // back to the public chat uri.
                    long feedId = intent.getLongExtra("EXTRA_FEED_ID", -1);
                    Uri feedUri;
                    if (feedId != -1) {
                        feedUri = OmletModel.Feeds.uriForFeed(this, feedId);
                    } else {
                        feedUri = ChatInGameController.getPublicChatUri();
                    }
                    // The task sends shareLink to the chosen feed and reports back through
                    // shareCallback.
                    SendToPublicChatTask task = new SendToPublicChatTask(this, feedUri, shareCallback);
                    task.execute(shareLink);
                }
                break;
            }

        }

    }

    /**
     * Re-applies an underline and a color over the whole open-link text: the purple color once
     * linkClicked is set, blue before. Setting the text as SPANNABLE first is what makes the cast
     * to Spannable below valid. The view is then set GONE and returned so onCreate can attach its
     * click listener.
     */
    private TextView styleOpenLink() {
        int color = (linkClicked) ? getResources().getColor(R.color.purple_text_663366) : getResources().getColor(R.color.omlet_blue);
        TextView linkText = (TextView) findViewById(R.id.open_link);
        linkText.setText(linkText.getText(), TextView.BufferType.SPANNABLE);
        Spannable links = (Spannable) linkText.getText();
        links.setSpan(new UnderlineSpan(), 0, linkText.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        links.setSpan(new ForegroundColorSpan(color), 0, linkText.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        linkText.setVisibility(View.GONE);
        return linkText;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restyles on every resume, so a click made before leaving shows the clicked color on
        // return.
        styleOpenLink();
    }

    public void closeActivity() {
        this.finish();
    }

}
