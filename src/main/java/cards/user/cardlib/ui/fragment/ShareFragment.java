/*
 * Builds a share sheet for the card: it lists apps that accept plain text, plus Instagram as an
 * image target when installed, and sends the chosen app either the share text or the rendered card
 * picture. LoadShareTargetsTask queries the package manager off the main thread, sorts the targets
 * and swaps them into the shareTargets list that both the grid adapter and the click listener
 * read. Text shares launch at once. Picture shares show a progress dialog while ShareImageTask
 * waits on CardLib's image refresh latch when one exists, then share the cached file through a
 * FileProvider. Each successful share sets RESULT_OK and finishes the activity.
 */
package cards.user.cardlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cards.user.cardlib.CancellableCountDownLatch;
import cards.user.cardlib.CardLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import omlet.game.sdk.R;

public class ShareFragment extends Fragment {

    private GridView gridView;
    private AdapterView.OnItemClickListener itemClickListener;
    private ShareTargetAdapter adapter;
    private PackageManager packageManager;
    private Activity activity;

    private ArrayList<ShareTarget> shareTargets;

    private String shareText;
    private String shareStream;
    private ShareTarget selectedTarget;

    /**
     * Position in this array is the sort priority: index 0 comes first in the grid, and packages
     * not listed get -1 and follow all listed ones.
     */
    private final String[] knownSharePackages = {
            "com.facebook.katana",
            "com.twitter.android",
            "com.tumblr",
            "obverix.omlet",
            "com.facebook.orca", // Facebook Messenger
            "com.instagram.android",
            "com.pinterest",
            "kik.android",
            "com.tencent.mm", // WeChat
            "jp.naver.line.android",
            "com.kakao.talk", // KakaoTalk
            "com.snapchat.android",
            "com.whatsapp",
            "com.google.android.apps.plus", // Google+
            "com.google.android.talk", // Hangouts
    };

    /**
     * Packages never offered as text targets even when they accept text.
     */
    private final String[] excludedPackages = {
            "com.android.bluetooth"
    };
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        packageManager = activity.getPackageManager();

        // Both keys are read from the arguments, which ShareUserCardActivity fills with its intent
        // extras.
        shareText = getArguments().getString(Intent.EXTRA_TEXT);
        shareStream = getArguments().getString(Intent.EXTRA_STREAM);
        // Starts empty so the adapter and click listener have a list before the loader finishes.
        shareTargets = new ArrayList<ShareTarget>();

        CardLib.reportEvent(activity, "CardShare");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_user_card, container, false);
        view.findViewById(R.id.backdrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping outside the content closes the sheet like the back key.
                activity.onBackPressed();
            }
        });

        adapter = new ShareTargetAdapter(activity, shareTargets);
        itemClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads the field each time, so after loading it sees the list handed to the
                // adapter and positions match the grid.
                ShareTarget target = shareTargets.get(position);

                // Each package gets its own event name, e.g. CardShared_com.whatsapp.
                CardLib.reportEvent(activity, "CardShared_" + target.packageName);

                String selectedPackage = target.packageName;
                if (target.type == ShareType.TEXT) {
                    Intent shareIntent = new Intent();
                    shareIntent.setPackage(selectedPackage);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    activity.startActivity(shareIntent);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else if (target.type == ShareType.PICTURE) {
                    selectedTarget = target;
                    // Indeterminate, cancelable dialog; ShareImageTask dismisses it when it
                    // finishes.
                    progressDialog = ProgressDialog.show(activity, null, "Just a moment...", true, true);
                    new ShareImageTask(activity).execute();
                }

            }

        };

        gridView = (GridView)view.findViewById(R.id.items_container);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        final LinearLayout content = (LinearLayout)view.findViewById(R.id.content);
        // Measures with unspecified size so the height is known before layout. This lets the panel
        // start one full height below its place and slide up over 200 ms.
        content.measure(0, 0);
        TranslateAnimation contentAnimation = new TranslateAnimation(0, 0, content.getMeasuredHeight(), 0);
        contentAnimation.setDuration(200);
        contentAnimation.setFillAfter(true);
        content.startAnimation(contentAnimation);

        //Load the list of items that can be shared
        new LoadShareTargetsTask().execute();

        return view;
    }

    private void shareImage() {
        // The cached card image, which ShareImageTask waits to be refreshed before this runs.
        File file = new File(activity.getFilesDir(), "/my_card.png");
        Intent shareIntent = new Intent();
        shareIntent.setPackage(selectedTarget.packageName);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".cardlib.fileprovider", file));
        // Lets the receiving app read the content URI without its own file access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(shareIntent);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /* Wait for the card image to be rendered, then share it */
    class ShareImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean failed;
        Context context;

        public ShareImageTask(Context context) {
            this.failed = false;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Refresh the card image cache if it is outdated
            if (!CardLib.isImageCacheLatest(context)) {
                // Starts a refresh of the card image, passing the picture URL taken from the share
                // text.
                CardLib.refreshCardImageCacheAsync(context, CardLib.getPictureUrlFromShare(shareText));
            }

            // A null latch means no refresh is tracked, so the share goes ahead without waiting.
            CountDownLatch latch = CardLib.getRefreshCardImageLatch();
            if (latch != null) {
                try {
                    latch.await();
                } catch (CancellableCountDownLatch.CancelledException e) {
                    this.failed = true;
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    this.failed = true;
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed first so the dialog does not stay up over the chosen app or the error
            // toast.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (!failed) {
                shareImage();
            } else {
                Toast.makeText(context,
                        context.getResources().getString(R.string.cant_create_image),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LoadShareTargetsTask extends AsyncTask<Void, Void, List<ResolveInfo>> {
        private ArrayList<ShareTarget> targets;

        @Override
        protected List<ResolveInfo> doInBackground(Void... params) {
            targets = new ArrayList<ShareTarget>();
            Intent query = new Intent(Intent.ACTION_SEND);
            query.setType("text/plain");
            // Activities that accept plain-text sends; an app may appear several times if it has
            // more than one such activity.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY);

            List<String> knownSharePackagesList = Arrays.asList(knownSharePackages);
            List<String> excludedPackagesList = Arrays.asList(excludedPackages);

            // Find Instagram so picture sharing is enabled
            Intent iconQuery = new Intent();
            iconQuery.setPackage("com.instagram.android");
            iconQuery.setType("image/*");
            iconQuery.setAction(Intent.ACTION_SEND);
            // Flag 0 resolves without the default-only filter; a null result means Instagram is
            // absent or cannot take images, and then no picture target is added.
            ResolveInfo igShare = packageManager.resolveActivity(iconQuery, 0);
            if(igShare != null) {
                targets.add(new ShareTarget(igShare, knownSharePackagesList, ShareType.PICTURE));
            }

            // Keeps one text target per package. The Instagram picture target is not recorded
            // here, so Instagram can appear twice, once for pictures and once for text.
            HashMap<String, Boolean> added = new HashMap<String, Boolean>();
            for (ResolveInfo activity : activities) {
                if (added.containsKey(activity.activityInfo.packageName))
                    continue;
                if (excludedPackagesList.indexOf(activity.activityInfo.packageName) >= 0)
                    continue;
                targets.add(new ShareTarget(activity, knownSharePackagesList, ShareType.TEXT));
                added.put(activity.activityInfo.packageName, true);
            }

            // Known packages first, the rest by label
            Collections.sort(targets);

            // The result travels through the targets field, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(List<ResolveInfo> resolveInfos) {
            // Runs on the main thread, so the list and the adapter change together.
            shareTargets = targets;
            adapter.setTargets(shareTargets);
        }
    }

    private class ShareTarget implements Comparable {
        public String packageName;
        public String label;
        public Drawable icon;
        public int priority;
        public ShareType type;

        public ShareTarget(ResolveInfo info, List<String> knownPriorities, ShareType type) {
            packageName = info.activityInfo.packageName;
            label = info.loadLabel(packageManager).toString();
            icon = info.loadIcon(packageManager);
            // indexOf gives -1 for unlisted packages, which compareTo treats as lowest priority.
            priority = knownPriorities.indexOf(info.activityInfo.packageName);
            this.type = type;
        }

        @Override
        public int compareTo(Object o) {
            // Two unlisted targets are ordered by label, unlisted targets go after listed ones,
            // and listed targets are ordered by index. Facebook at 0 against Twitter at 1 gives
            // -1, so Facebook goes first. Instagram's picture and text targets share priority 5
            // and compare equal; Collections.sort is stable, so the picture target added first
            // stays ahead.
            if (priority < 0 && ((ShareTarget)o).priority < 0)
                return label.compareTo(((ShareTarget)o).label);
            if (priority < 0)
                return 1;
            if (((ShareTarget)o).priority < 0)
                return -1;
            return priority - ((ShareTarget)o).priority;
        }
    }

    public class ShareTargetAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<ShareTarget> targets;

        public ShareTargetAdapter(Context context, List<ShareTarget> targets) {
            super();
            this.context = context;
            this.targets = targets;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps the backing list and invalidates the grid so it rebuilds from the new data.
         */
        public void setTargets(List<ShareTarget> targets) {
            this.targets = targets;
            notifyDataSetInvalidated();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ShareTarget target = targets.get(position);
            View view = null;
            // Reuses a recycled row when the grid offers one and only inflates otherwise; the icon
            // and name are rebound every time.
            if(convertView == null) {
                view = inflater.inflate(R.layout.view_share_item, parent, false);
            }
            else {
                view = convertView;
            }
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(target.icon);
            ((TextView)view.findViewById(R.id.name)).setText(target.label);
            return view;
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int position) {
            // Placeholders; the click listener looks targets up by position in shareTargets rather
            // than through these.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * TEXT sends shareText as text/plain; PICTURE shares the rendered card image.
     */
    private enum ShareType {
        TEXT, PICTURE;
    }
}
