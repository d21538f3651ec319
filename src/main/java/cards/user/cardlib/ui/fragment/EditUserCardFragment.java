/*
 * Edits the card's message as a single line and returns it to the hosting activity as a result.
 * The okay button and the keyboard's Done action both call submit, which reports a change event
 * when the text differs from the starting value and finishes with RESULT_OK plus the
 * "extraEditText" extra. The back key, caught by the nested EditText, calls cancel. A global
 * layout listener compares the visible window height with the root view height to shrink the
 * fragment above the soft keyboard.
 */
package cards.user.cardlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cards.user.cardlib.CardLib;

import omlet.game.sdk.R;

public class EditUserCardFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
    EditUserCardEditText editText;
    TextView wordCount;
    TextView okayButton;

    String originalText;
    /**
     * Last visible height handled by onGlobalLayout; it starts at 0, so the first layout pass with
     * a non-zero visible frame always sets the fragment height.
     */
    private int visibleHeight;
    private RelativeLayout.LayoutParams layoutParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user_card, container, false);
        editText = (EditUserCardEditText) view.findViewById(R.id.edit_text);
        wordCount = (TextView) view.findViewById(R.id.word_count);

        okayButton = (TextView) view.findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        editText.setFragment(this);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }

                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remove newlines
                for (int i = s.length(); i > 0; i--) {
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }

                int limit = 100;
                // Remaining characters out of 100. For example, 92 typed leaves 8, which is at
                // most 10 and turns the counter to the warning colour. Nothing here stops typing,
                // so past 100 the shown count goes negative.
                int current = limit - s.length();
                if (current <= 10) {
                    wordCount.setTextColor(getResources().getColor(R.color.outOfCharacters));
                } else {
                    wordCount.setTextColor(getResources().getColor(R.color.okayAqua));
                }
                wordCount.setText(current + "");
            }
        });

        originalText = getArguments().getString("extraEditText");
        editText.setText(getArguments().getString("extraEditText"));
        // Places the cursor after the existing text.
        editText.setSelection(editText.getText().length());

        // Listen for the keyboard appearance/disappearance to resize fragment view
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return view;
    }

    @Override
    public void onGlobalLayout() {
        int visibleHeight = getVisibleHeight();

        if (visibleHeight != this.visibleHeight) {
            int screenHeight = getView().getRootView().getHeight();
            // Everything the visible frame does not cover is counted as keyboard. With a
            // 1920-pixel root and a 1200-pixel visible frame the gap is 720, above 1920 / 4 = 480,
            // so the fragment is set to 1200. A 70-pixel gap stays under the threshold, and the
            // full 1920 is used.
            int keyboardHeight = screenHeight - visibleHeight;

            if (keyboardHeight > screenHeight / 4) {
                // layout restricted by keyboard
                layoutParams.height = screenHeight - keyboardHeight;
            } else {
                // layout not restricted by keyboard
                layoutParams.height = screenHeight;
            }
            // The new height only takes effect once a layout is requested.
            getView().requestLayout();

            this.visibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        // Height of the visible window area
        Rect r = new Rect();
        getView().getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    private void submit() {
        // Only an actual change in the text is reported as a CardChangeMessage event; the result
        // is returned either way.
        if (!originalText.equals(editText.getText().toString())) {
            CardLib.reportEvent(getActivity(), "CardChangeMessage");
        }

        Intent intent = new Intent();
        intent.putExtra("extraEditText", editText.getText().toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public void cancel() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * EditText that lets the fragment see the back key before the soft keyboard consumes it;
     * setFragment must be called first, otherwise it behaves like a plain EditText.
     */
    static public class EditUserCardEditText extends EditText {

        EditUserCardFragment fragment;

        public EditUserCardEditText(Context context) {
            super(context);
        }

        public EditUserCardEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EditUserCardEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setFragment(EditUserCardFragment frag) {
            fragment = frag;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Acts on the back key's release while the keyboard is up, cancelling the edit so the
            // activity finishes with RESULT_CANCELED; returning false still lets the event reach
            // the keyboard.
            if (fragment != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                fragment.cancel();
                return false;
            } else {
                return super.onKeyPreIme(keyCode, event);
            }
        }
    }
}
