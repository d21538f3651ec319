/*
 * An EditText that shows a clear icon in its right compound-drawable slot only while it is focused
 * and holds text. Tapping that icon empties the field and notifies a Listener. initView registers
 * the view as its own touch listener, focus listener and text watcher. The public setters for
 * touch and focus listeners are overridden to store the caller's listener, and the view forwards
 * events to it after its own handling. The icon is whatever right drawable the view starts with,
 * or else a round "X" drawable sized to the text.
 */
package obverix.omlib.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import omlet.game.sdk.R;

public class ClearableEditText extends EditText implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Called only on ACTION_UP inside the icon area, after the text has already been set to empty.
     */
    public interface Listener {
        void didClearText();
    }

    // Indices into getCompoundDrawables()
    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_TOP = 1;
    private static final int DRAWABLE_RIGHT = 2;
    private static final int DRAWABLE_BOTTOM = 3;

    /**
     * Kept while hidden, because hiding puts null into the right slot and this is the only
     * reference left for showing it again.
     */
    private Drawable clearIcon;
    /**
     * The caller's listeners are held here rather than installed, since the real listener slots
     * hold this view itself.
     */
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;
    private Listener listener;

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClearableEditText(final Context context) {
        super(context);
        initView();
    }

    /**
     * Does not replace this view as the touch listener; onTouch forwards to the stored listener
     * for touches outside the icon.
     */
    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        focusListener = listener;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The icon hit test applies only while the icon is shown, so the hidden icon's area
        // behaves like ordinary text.
        if (getCompoundDrawables()[DRAWABLE_RIGHT] != null) {

            // The hit area is the strip right of width minus right padding minus icon width; for
            // example width 300, padding 16 and icon 40 make any x above 244 a hit.
            boolean didTouch =
                    motionEvent.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            if (didTouch) {
                // Down and move events in the icon area are consumed as well, so EditText's own
                // touch handling never sees this gesture; only the up event clears.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // This text change reaches afterTextChanged, which hides the icon while the
                    // field is focused.
                    setText("");
                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }

        // Returns false when no caller listener is set, leaving the touch to EditText's normal
        // handling.
        return touchListener != null && touchListener.onTouch(view, motionEvent);
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // On gaining focus the icon appears only if there is text; on losing focus it always
        // hides. The caller's focus listener runs after that.
        if (hasFocus) {
            setClearIconVisible(!getText().toString().isEmpty());
        } else {
            setClearIconVisible(false);
        }
        if (focusListener != null) {
            focusListener.onFocusChange(view, hasFocus);
        }
    }

    /**
     * This signature matches both TextView's hook and the TextWatcher method; it only delegates,
     * and icon visibility is handled in afterTextChanged.
     */
    @Override
    public void onTextChanged(final CharSequence sequence, final int i, final int i2, final int i3) {
        super.onTextChanged(sequence, i, i2, i3);
    }

    @Override
    public void beforeTextChanged(final CharSequence sequence, final int i, final int i2, final int i3) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Text set while unfocused leaves the icon hidden; focus gain checks the text again.
        if (isFocused()) {
            final String s = getText().toString();
            setClearIconVisible(s != null && !s.isEmpty());
        }
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * The starting right drawable must be read before setClearIconVisible(false) removes it from
     * the slot. Bounds are set here because setCompoundDrawables draws with the drawable's current
     * bounds.
     */
    private void initView() {
        clearIcon = getCompoundDrawables()[DRAWABLE_RIGHT];
        if (clearIcon == null) {
            final int size = (int) getTextSize();
            final Resources resources = getResources();
            clearIcon = TextDrawable.builder()
                    .beginConfig()
                    .width(size)
                    .height(size)
                    .textColor(resources.getColor(R.color.oml_action_text))
                    .useFont(Typeface.defaultFromStyle(Typeface.NORMAL))
                    .endConfig()
                    .buildRound("X", getResources().getColor(R.color.oml_action_bg));
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calls super because the overridden setters only store into fields.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * Compares the wanted state with whether the right slot is filled and only rewrites the
     * drawables on change, keeping left, top and bottom as they are.
     */
    protected void setClearIconVisible(final boolean visible) {
        boolean iconVisible = getCompoundDrawables()[DRAWABLE_RIGHT] != null;
        if (visible != iconVisible) {
            final Drawable rightDrawable = visible ? clearIcon : null;
            setCompoundDrawables(
                    getCompoundDrawables()[DRAWABLE_LEFT],
                    getCompoundDrawables()[DRAWABLE_TOP],
                    rightDrawable,
                    getCompoundDrawables()[DRAWABLE_BOTTOM]);
        }
    }

}
