/*
 * Builds in code a layout that shows a slide-out image filling its whole area, with a white cancel
 * label over it. The only constructor calls initViews, which creates both children, sets their
 * layout rules and adds them.
 */
package obverix.omlet.overlaychat.widgets;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obverix.omlib.ui.util.Utils;

import omlet.game.sdk.R;

public class CancelSlideLayout extends RelativeLayout {


    private TextView cancelText;
    private ImageView icon;

    public CancelSlideLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        cancelText = new TextView(context);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // With MATCH_PARENT on both axes and FIT_XY, the drawable is stretched to the layout's
        // bounds without keeping its aspect ratio.
        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        icon.setLayoutParams(lParams);

        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mParams.addRule(CENTER_VERTICAL);
        // Puts a 12dp right margin, converted to pixels, between the label and the right edge it
        // is pinned to.
        mParams.setMargins(0, 0, Utils.dpToPx(12, context), 0);
        cancelText.setLayoutParams(mParams);
        cancelText.setText(R.string.omp_cancel);
        cancelText.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.oml_slideout_menu);
        icon.setImageDrawable(d);

        // The icon is added first so it sits underneath, and the label added next is drawn on top
        // of it.
        addView(icon);
        addView(cancelText);
    }

}
