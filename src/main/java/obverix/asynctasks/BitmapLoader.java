/*
 * Loads images into ImageViews with Picasso from blobs or blob links, which OmletModel.Blobs turns
 * into URIs, and saves a blob link's image to a JPEG file. Each display method wraps the URI in an
 * ImageRequest. displayRequest then moves to the UI thread, where createRequest picks the Picasso
 * source and placeholder and configure applies the shape's transformation and scaling before
 * loading into the view. Saving uses a Picasso Target instead of a view, which is kept in the
 * shared static pendingTargets list until its callback runs. The context given to the display path
 * must be an Activity.
 */
package obverix.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import obverix.omlib.model.OmletModel;
import obverix.util.cancel.BlobListener;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import omlet.game.sdk.R;

public class BitmapLoader {
    // Keeps strong references to the targets until their load finishes
    private static final List<Target> pendingTargets = new ArrayList<Target>();

    /**
     * A null context or blob returns with nothing loaded; otherwise the blob's URI is shown with
     * the circle shape.
     */
    public static void loadBlob(byte[] blob, final ImageView target, final Context context, BlobListener listener){
        if (context==null || blob == null)
            return;
        Uri imageUri = OmletModel.Blobs.uriForBlob(context, blob);
        loadUri(imageUri,target, context, ImageShape.BITMAP_CIRCLE);
    }

    public static void loadBlobLink(String blobLink, final ImageView target, final Context context,
            final BlobListener listener) {
        if (context==null || blobLink == null)
            return;
        loadUri(OmletModel.Blobs.uriForBlobLink(context, blobLink),target, context,ImageShape.BITMAP_CIRCLE);
    }

    /**
     * The size value is passed to Picasso's placeholder and to BitmapFactory.decodeResource, so it
     * is used as a drawable resource id, not as a pixel size.
     */
    public static void loadBlobLinkSized(String blobLink, int size, final ImageView target, final Context context,
                                    final BlobListener listener) {
        Uri uri = OmletModel.Blobs.uriForBlobLink(context, blobLink);
        displayRequest(new ImageRequest(uri, size), target, context, ImageShape.BITMAP_CIRCLE);
    }

    /**
     * Shorthand for loadBlobLinkWithShape with BITMAP_SQUARE, which configure scales to fit inside
     * the view using RGB_565.
     */
    public static void loadBlobLinkSquare(String blobLink, final ImageView target, final Context context,
            final BlobListener listener) {
        loadBlobLinkWithShape(blobLink,target, context, ImageShape.BITMAP_SQUARE, listener);
    }

    public static void loadBlobLinkWithShape(String blobLink, final ImageView target,
            final Context context, ImageShape imageShape, final BlobListener listener) {
        if (context==null || blobLink == null)
            return;
        loadUri(OmletModel.Blobs.uriForBlobLink(context, blobLink),target, context,imageShape);
    }

    /**
     * Returns before anything is written: Picasso downloads in the background and the Target
     * callback writes the file and shows the success or failure toast. The parent folder is
     * created first. A path with no parent makes getParentFile return null, and the exception that
     * follows is caught below and reported with the failure toast.
     */
    public static void saveBlobLinkToFile(final String blobLink, final String filePath, final Activity context) {
        if (context==null)
            return;
        try {
            final File folderDesti = new File(filePath).getParentFile();
            if (!folderDesti.exists()) {
                folderDesti.mkdirs();
            }
            final File picture = new File(filePath);
            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(picture);
                        // Written as JPEG at quality 85; JPEG has no alpha channel, so any
                        // transparency in the bitmap is lost.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                        outputStream.close();
                        Toast.makeText(context,
                                context.getString(R.string.omp_bitmapLoader_saved_successfully),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("BitmapLoader", "Error ", e);
                        Toast.makeText(context,
                                context.getString(R.string.omp_bitmapLoader_problem_saving_screenshot),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Runs after both the success and the error branch, dropping the strong
                    // reference once the save is finished.
                    pendingTargets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    Toast.makeText(context,
                            context.getString(R.string.omp_bitmapLoader_problem_saving_screenshot), Toast.LENGTH_SHORT).show();
                    pendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };
            // The target is added before into() is called. If Picasso delivers the bitmap during
            // into(), as it can for a cached image, the callback's remove then finds the entry
            // instead of running before the add.
            pendingTargets.add(target);
            Uri uri = OmletModel.Blobs.uriForBlobLink(context, blobLink);
            Picasso.with(context).load(uri).into(target);
        } catch (Exception e) {
            Log.e("BitmapLoader", "Error ", e);
            Toast.makeText(context,
                    context.getString(R.string.omp_bitmapLoader_problem_saving_screenshot),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void loadUri(Uri uri, ImageView target, Context context, ImageShape imageShape) {
        displayRequest(new ImageRequest(uri), target, context, imageShape);
    }

    /**
     * Picasso's into() must be called on the main thread, so the work is posted with
     * runOnUiThread, which runs it at once when already on that thread. The cast requires the
     * context to be an Activity.
     */
    private static void displayRequest(final ImageRequest request, final ImageView target, final Context context, final ImageShape imageShape) {
        if (context==null)
            return;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RequestCreator rc = createRequest(request, context, imageShape);
                configure(rc, target, imageShape, context);
            }
        });
    }

    /**
     * Picks one of four requests depending on whether uri or resId is set and whether a size is
     * given; uri is checked first, and null is returned when neither is set. For example,
     * ImageRequest(uri, id) with BITMAP_CIRCLE loads uri with a round placeholder decoded from
     * resource id.
     */
    private static RequestCreator createRequest(ImageRequest request, Context context, ImageShape imageShape){
        if (request.uri != null && !request.isSized()) {
            return Picasso.with(context).load(request.uri);
        }
        if (request.uri != null && request.isSized()) {
            // The placeholder is rounded so that it matches the CircleTransform applied later to
            // the loaded image.
            if (imageShape == ImageShape.BITMAP_CIRCLE)
                return Picasso.with(context).load(request.uri).placeholder(createCircleBitmap(context.getResources(), request.size));
            return Picasso.with(context).load(request.uri).placeholder(request.size);
        }
        if (request.resId != 0 && !request.isSized()) {
            return Picasso.with(context).load(request.resId);
        }
        if (request.resId != 0 && request.isSized()) {
            if (imageShape == ImageShape.BITMAP_CIRCLE)
                return Picasso.with(context).load(request.resId).placeholder(createCircleBitmap(context.getResources(), request.size));
            return Picasso.with(context).load(request.resId).placeholder(request.size);
        }
        return null;
    }

    /**
     * Decodes the resource whose id is size and sets the corner radius to half its larger side; a
     * 96 by 96 bitmap gets radius 48, which makes a full circle.
     */
    private static RoundedBitmapDrawable createCircleBitmap(Resources resources, int size) {
        Bitmap output = BitmapFactory.decodeResource(resources, size);
        RoundedBitmapDrawable roundedBitmapDrawable
                = RoundedBitmapDrawableFactory.create(resources, output);
        roundedBitmapDrawable.setCornerRadius(Math.max(output.getWidth(), output.getHeight()) / 2.0f);
        return roundedBitmapDrawable;
    }

    /**
     * fit() waits until the view is measured and then resizes to its bounds. The two top-round
     * shapes crop to fill and round the top corners by 7 dp, and make the view visible only in
     * onSuccess, so a failed load leaves its visibility unchanged. All other shapes are scaled to
     * fit inside the view.
     */
    private static void configure(RequestCreator requestCreator, final ImageView target, ImageShape imageShape, final Context context) {
        if (imageShape == ImageShape.BITMAP_CIRCLE)
            requestCreator.transform(new CircleTransform()).fit().into(target);
        else if (imageShape == ImageShape.BITMAP_TOP_ROUND_VIDEO)
            requestCreator.transform(new TopRoundTransform(context, 7)).centerCrop().fit().into(target, new Callback() {
                @Override
                public void onSuccess() {
                    target.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        else if (imageShape == ImageShape.BITMAP_TOP_ROUND_SCREENSHOT) {
            // Handled the same way as the video shape: top corners rounded by 7 dp, and the view
            // made visible from the Callback.
            requestCreator.transform(new TopRoundTransform(context, 7)).centerCrop().fit().into(target, new Callback() {
                @Override
                public void onSuccess() {
                    target.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // ARGB_8888 keeps the alpha channel for transparent images. Every other remaining
            // shape, BITMAP_SQUARE included, uses RGB_565, which drops alpha and takes two bytes
            // per pixel instead of four.
            if (imageShape == ImageShape.BITMAP_TRANSPARENT_SQUARE)
                requestCreator.config(Bitmap.Config.ARGB_8888).centerInside().fit().into(target);
            else
                requestCreator.config(Bitmap.Config.RGB_565).centerInside().fit().into(target);
        }
    }

    /**
     * Crops each loaded bitmap to a circle through BitmapUtils.toCircle. Picasso uses key() to
     * tell transformed results apart in its cache, so this constant must differ from the keys of
     * other transformations.
     */
    private static class CircleTransform implements Transformation {

        public CircleTransform() {
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return BitmapUtils.toCircle(source);
        }

        @Override
        public String key() {
            return "com.example.android.opengl.PicassoCircleTransform";
        }
    }

    /**
     * Rounds the top corners by size dp, converted to pixels from the context each time a bitmap
     * is transformed; configure always passes 7.
     */
    private static class TopRoundTransform implements Transformation {
        Context context;
        int size = 7;

        public TopRoundTransform(Context context, int size) {
            this.context = context;
            this.size = size;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return BitmapUtils.roundTopCorners(source, BitmapUtils.dpToPx(context, size));
        }

        @Override
        public String key() {
            return "com.example.android.opengl.PicassoTopRoundTransform";
        }
    }


    public enum ImageShape {

        BITMAP_SQUARE,
        BITMAP_CIRCLE,
        BITMAP_TOP_ROUND_VIDEO,
        BITMAP_TRANSPARENT_SQUARE,
        BITMAP_TOP_ROUND_SCREENSHOT,
    }

    /**
     * Describes what to load; a zero in resId or size means that field is unset.
     */
    public static class ImageRequest {
        Uri uri;
        int resId;
        int size;

        /**
         * reset() clears every field first, so any field not given here stays null or 0.
         */
        public ImageRequest(Uri uri) {
            reset();
            this.uri = uri;
        }

        public ImageRequest(Uri uri, int size) {
            reset();
            this.uri = uri;
            this.size = size;
        }

        private void reset() {
            uri = null;
            resId = 0;
            size = 0;
        }

        /**
         * A size of 0 means no placeholder; any other value, even a negative one, counts as sized.
         */
        public Boolean isSized() {
            if (size != 0)
                return true;
            return false;
        }
    }
}
