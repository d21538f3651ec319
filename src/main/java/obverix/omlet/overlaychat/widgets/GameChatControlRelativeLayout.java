/*
 * Inflates a game chat control bar into itself and forwards taps on its quit, minimize and
 * contacts buttons to a ControlListener. Every constructor stores the context and calls initViews,
 * which looks up the three buttons and wires one click handler to each. Each handler reads the
 * listener field when the tap happens, so the listener can be set or replaced after construction.
 */
package obverix.omlet.overlaychat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import omlet.game.sdk.R;

public class GameChatControlRelativeLayout extends RelativeLayout {

    public interface ControlListener {
        void onQuitClicked();
        void onMinimizeClicked();
        void onContactsClicked();
    }

    private Context context;
    private ControlListener controlListener;

    private ImageButton quitButton;
    private ImageButton minimizeButton;
    private ImageButton contactsButton;

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public GameChatControlRelativeLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public GameChatControlRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public GameChatControlRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children to this layout, so the lookups
        // below search them.
        inflate(context, R.layout.omo_viewhandler_game_chat_control, this);

        // The three ids must exist in the inflated layout and be ImageButtons; otherwise the cast
        // fails or setOnClickListener is called on null.
        quitButton = (ImageButton)findViewById(R.id.image_button_quitchat);
        quitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set do nothing.
                if (controlListener != null) {
                    controlListener.onQuitClicked();
                }
            }
        });

        minimizeButton = (ImageButton)findViewById(R.id.image_button_minimize);
        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onMinimizeClicked();
                }
            }
        });

        contactsButton = (ImageButton)findViewById(R.id.image_button_contacts);
        contactsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onContactsClicked();
                }
            }
        });
    }
}
