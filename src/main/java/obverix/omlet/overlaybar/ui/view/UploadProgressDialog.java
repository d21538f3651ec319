/*
 * Non-cancelable dialog that shows upload progress as a circular bar with a percentage title. It
 * has two buttons: one continues the upload in the background and one cancels it. Each button
 * closes the dialog and reports the choice to an UploadDialogListener. Progress starts at 0 and is
 * updated through setProgress.
 */
package obverix.omlet.overlaybar.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import obverix.omlet.obverix.omlib.ui.view.CircularProgressBar;

import omlet.game.sdk.R;

public class UploadProgressDialog extends AlertDialog {

    private final CircularProgressBar progressBar;
    private final TextView descriptionText;
    private final UploadDialogListener listener;


    public interface UploadDialogListener {
        void onCancel();

        void onBackground();
    }

    public UploadProgressDialog(final Activity context, int theme, final UploadDialogListener listener) {
        super(context, theme);
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated with a null parent because setView attaches it to the dialog.
        View convertView = inflater.inflate(R.layout.omp_video_upload_dialog, null);
        progressBar = (CircularProgressBar) convertView.findViewById(R.id.circularprogressbar);
        descriptionText = (TextView) convertView.findViewById(R.id.descriptionTextView);
        progressBar.setProgress(0);
        progressBar.setTitle("0%");
        this.listener = listener;
        setView(convertView);
        // Back presses and outside taps don't close it, so it ends only through the two buttons or
        // code.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.omp_background), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener runs.
                dialog.dismiss();
                listener.onBackground();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() is used here rather than dismiss(), so any cancel listener on the
                // dialog also fires.
                dialog.cancel();
                listener.onCancel();
            }
        });
    }

    public void setProgress(int progress) {
        // The bar value and its title are set together under the dialog's lock; a value of 42
        // shows as "42%".
        synchronized (this) {
            progressBar.setProgress(progress);
            progressBar.setTitle(progress + "%");
        }
    }

}
