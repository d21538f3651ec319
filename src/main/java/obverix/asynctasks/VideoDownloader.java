/*
 * Shows a progress dialog and hands it, with the URL and path, to a DownloadTask on a new thread,
 * which dismisses it when done.
 */
package obverix.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;

import omlet.game.sdk.R;

public class VideoDownloader {
	
	public static void startDownload(final Activity activity, final String url,final String filePath){
		// true and false make the dialog indeterminate and not cancelable.
		final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.omp_videoDownloader_downloading_video), activity.getString(R.string.omp_videoDownloader_please_wait), true,false);
		new Thread(new DownloadTask(filePath, url, progress, activity)).start();
	}
}
