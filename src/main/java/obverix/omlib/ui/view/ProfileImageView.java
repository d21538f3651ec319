/*
 * setAccountInfo builds an initial-letter TextDrawable in a colour obtained from ColorGenerator
 * for the account id. With no image it shows that tile directly; otherwise it asks Glide to load
 * the image with the tile as placeholder and error picture, and to crop the result with
 * CircleTransform. The byte[] overload first turns a thumbnail hash into a blob Uri.
 */
package obverix.omlib.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.util.ColorGenerator;

/**
 * Round avatar of an account or a chat: the blob picture for the given hash or Uri, cut to a
 * circle, over a coloured circle with the name's initial (which stays when there is no picture).
 */
public class ProfileImageView extends ImageView {
    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAccountInfo(long accountId, String name, byte[] thumbnailHash) {
        setAccountInfo(accountId, name, thumbnailHash == null ? null
                : OmletModel.Blobs.uriForBlob(getContext(), thumbnailHash));
    }

    public void setAccountInfo(long accountId, String name, Uri image) {
        // A null or empty name gives an empty initial, so the tile shows only its colour.
        String initial = name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
        TextDrawable placeholder = TextDrawable.builder().buildRound(initial,
                ColorGenerator.DEFAULT.getAlternateRandomColor(accountId));
        // Cancels any earlier Glide load into this view, so a slow old request cannot overwrite
        // the new picture or placeholder.
        Glide.clear(this);
        if (image == null) {
            setImageDrawable(placeholder);
        } else {
            Glide.with(getContext()).load(image).placeholder(placeholder).error(placeholder)
                    .transform(new CircleTransform(getContext())).into(this);
        }
    }

    /** Cuts a centred circle out of the picture. */
    public static class CircleTransform extends BitmapTransformation {
        public CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // The circle's diameter is the shorter side; e.g. a 200x100 source gives a 100x100
            // result, with the shader shifted left by (200 - 100) / 2 = 50 so the middle square is
            // drawn.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return result;
        }

        @Override
        public String getId() {
            // Glide keys its cache of transformed pictures by this id, so the id must stay unique
            // to this transform.
            return "ProfileImageView.CircleTransform";
        }
    }
}
