/*
 * Downloads a URL to a local file on a worker thread, then reports the outcome to the user. The
 * constructor fixes the target path, the URL, the progress dialog and the activity, and run() uses
 * them in order: create the parent directory, stream the bytes to disk, dismiss the dialog, post a
 * toast to the UI thread, and broadcast a media-scan request for the path.
 */
package obverix.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import omlet.game.sdk.R;

final class DownloadTask implements Runnable {
	final String filePath;
	final String url;
	final ProgressDialog progress;
	final Activity activity;

	DownloadTask(String filePath, String url, ProgressDialog progress,
			Activity activity) {
		this.filePath = filePath;
		this.url = url;
		this.progress = progress;
		this.activity = activity;
	}

	public void run() {
		try {
			// make sure the target directory exists
			File outFile1 = new File(filePath);
			final File parentFile = outFile1.getParentFile();
			// mkdirs' result is not checked; if the directory cannot be made, opening the
			// FileOutputStream below throws and control goes to the catch block.
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			File outFile;
			outFile = new File(filePath);
			Log.i("VideoDownloader", outFile.getAbsolutePath());

			// the file to be downloaded
			URL u = new URL(url);

			long start = System.currentTimeMillis();

			Log.i("VideoDownloader", "image download beginning: " + url);

			URLConnection c = u.openConnection();

			// number of bytes read into the buffer
			int i = 0;

			// Read timeout is 5 s per read and connect timeout 30 s; either expiring throws into
			// the catch block.
			c.setReadTimeout(5 * 1000);

			c.setConnectTimeout(30 * 1000);

			final InputStream is = c.getInputStream();

			final BufferedInputStream in = new BufferedInputStream(is, 5 * 1024);
			final FileOutputStream o = new FileOutputStream(outFile);
			try {

			final byte buf[] = new byte[5 * 1024];

			// copy the stream to the file in chunks
			do {
				// read returns -1 at end of stream, otherwise the byte count, which may be under
				// 5120, so only i bytes are written.
				i = in.read(buf);
				if (i != -1) {
					o.write(buf, 0, i);
				} else {
					break;
				}

			} while (true);
				o.flush();
			} finally {
				o.close();
				in.close();
			}

			final long downloadTime = System.currentTimeMillis() - start;
			// Integer division truncates, e.g. 2500 ms logs "2 sec".
			Log.i("VideoDownloader",
					"download completed in " + (downloadTime / 1000) + " sec");
			// Both branches cancel the dialog, so it never outlives the task.
			progress.cancel();
			// Toasts are shown via runOnUiThread because run executes on a background thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							activity,
							activity.getString(R.string.omp_videoDownloader_saved_successfully),
							Toast.LENGTH_SHORT).show();

				}
			});

		} catch (final Exception e) {
			Log.e("VideoDownloader", "Error ", e);
			progress.cancel();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							activity,
							activity.getString(R.string.omp_videoDownloader_problem_downloading_video),
							Toast.LENGTH_SHORT).show();

				}
			});
		}

		// let the media scanner pick up the file
		Intent mediaScanIntent = new Intent(                     Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Runs after either branch, so the scan is requested even when the download failed.
		File f = new File(filePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		activity.sendBroadcast(mediaScanIntent);
	}
}
