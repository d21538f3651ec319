/*
 * Lays out a card as a full-size background with a square picture and frame stacked at the left,
 * plus a text column of name and message beside them. setCard fills the text, loads whichever
 * cached asset files exist and may fade the whole view in. init must run before setCard, because
 * the child view fields stay null until then.
 */
package cards.user.cardlib.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.user.cardlib.CardLib;

import java.io.File;

import omlet.game.sdk.R;

/**
 * Draws a gamer card: the cached background, profile picture and frame assets, with the user's
 * name and message beside the picture. The child views are made in init().
 */
public class UserCardView extends FrameLayout {
    ImageView background;
    ImageView picture;
    ImageView frame;
    TextView name;
    TextView message;

    public UserCardView(Context context) {
        super(context);
    }

    public UserCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        Context ctx = getContext();
        // One pixel size serves the picture, the frame and the text margin, so the three stay
        // aligned.
        int size = getResources().getDimensionPixelSize(R.dimen.card_picture);

        background = new ImageView(ctx);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        picture = new ImageView(ctx);
        frame = new ImageView(ctx);
        addView(picture, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        // Added after the picture, so the frame is drawn over it; a FrameLayout draws its children
        // in the order they were added.
        addView(frame, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));

        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        name = new TextView(ctx);
        name.setTextSize(20);
        message = new TextView(ctx);
        name.setTextColor(getResources().getColor(R.color.cardText));
        message.setTextColor(getResources().getColor(R.color.cardText));
        text.addView(name);
        text.addView(message);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        // The text starts past the picture plus a sixth of its size as a gap; for a 120 px picture
        // the margin is 120 + 20 = 140 px.
        textParams.leftMargin = size + size / 6;
        addView(text, textParams);
    }

    public void setCard(CardLib.UserCard card, CardLib.UserCard.CardAssets assets) {
        // Callers without a preference get the fade.
        setCard(card, assets, true);
    }

    public void setCard(CardLib.UserCard card, CardLib.UserCard.CardAssets assets, boolean animate) {
        name.setText(card.getName());
        message.setText(card.getDescription());

        // The assets are the files CardLib cached; without assets the card keeps its plain colour.
        if (assets != null) {
            Context ctx = getContext();
            show(background, CardLib.getAssetBackgroundImageFile(ctx));
            show(picture, CardLib.getAssetProfilePictureFile(ctx));
            show(frame, CardLib.getAssetProfileFrameImageFile(ctx));
        }

        if (animate) {
            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            // Fades the whole card from transparent to opaque over 300 ms.
            fade.setDuration(300);
            startAnimation(fade);
        }
    }

    private static void show(ImageView view, File file) {
        // A missing file clears the image instead of leaving an older bitmap; decodeFile also
        // gives null for a file it cannot decode.
        view.setImageBitmap(file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
    }
}
