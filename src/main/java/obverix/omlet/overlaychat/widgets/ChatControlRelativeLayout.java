/*
 * Inflates a control bar into itself and forwards taps on its close and minimize frames to a
 * ControlListener. Every constructor stores the context and calls initViews, which wires both
 * click handlers. The listener can be set at any time, since each handler reads the field when the
 * tap happens.
 */
package obverix.omlet.overlaychat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import omlet.game.sdk.R;

public class ChatControlRelativeLayout extends RelativeLayout {

    public interface ControlListener {
        void onCloseClicked();
        void onMinimizeClicked();
    }

    private Context context;
    private ControlListener controlListener;

    private View closeFrame;
    private View miniFrame;

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public ChatControlRelativeLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ChatControlRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ChatControlRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById calls below find them; the layout must contain close_frame and mini_frame,
        // or setOnClickListener is called on null.
        inflate(context, R.layout.omo_viewhandler_chat_control, this);

        closeFrame = findViewById(R.id.close_frame);
        closeFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before setControlListener has been called are dropped.
                if (controlListener != null) {
                    controlListener.onCloseClicked();
                }
            }
        });

        miniFrame = findViewById(R.id.mini_frame);
        miniFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onMinimizeClicked();
                }
            }
        });
    }
}
