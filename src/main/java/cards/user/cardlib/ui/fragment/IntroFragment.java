/*
 * Shows the intro screen: the user's card animates in, a pulsing button opens the full card, and
 * the title and description come first from CardLib and then from fetched card assets. The
 * instance is retained across configuration changes, so the card loaded in onCreate and any
 * fetched assets survive rotation. On resume, missing data triggers a fetch on a Timer thread.
 * That fetch task posts its results to the UI thread and can be rebuilt with a doubled delay, and
 * onDestroy cancels the timer.
 */
package cards.user.cardlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cards.user.cardlib.CardLib;
import cards.user.cardlib.ui.view.UserCardView;

import java.io.IOException;
import java.util.Timer;

import omlet.game.sdk.R;

public class IntroFragment extends Fragment {

    UserCardView cardView;
    ImageView getCardButton;
    TextView getCardButtonText;
    TextView introTitle;
    TextView introDescription;

    CardLib.UserCard card;
    private final BounceInterpolator bounceInterpolator = new BounceInterpolator();
    private final LinearInterpolator linearInterpolator = new LinearInterpolator();
    CardLib.UserCard.CardAssets cardInfo;
    private final Timer timer= new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Loaded once here rather than in onCreateView because the retained instance keeps it
        // across recreated views.
        card = CardLib.loadUserCardFromFile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        cardView = (UserCardView)view.findViewById(R.id.card);
        cardView.init();
        cardView.setCard(card, null);

        getCardButton = (ImageView) view.findViewById(R.id.get_card_button);
        getCardButtonText = (TextView) view.findViewById(R.id.get_card_button_text);
        introTitle = (TextView) view.findViewById(R.id.intro_title);
        introDescription = (TextView) view.findViewById(R.id.intro_description);

        getCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserCard();
            }
        });
        // Pulses between 100% and 110% around the view's centre, 600 ms each way, without end; one
        // instance drives both the button and its label so they stay in step.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(600);
        getCardButton.startAnimation(animation);
        getCardButtonText.startAnimation(animation);

        introTitle.setText(CardLib.getIntroScreenTitle(getActivity()));
        introDescription.setText(CardLib.getIntroScreenDescription(getActivity()));

        // The entrance animation only plays on first creation, not when the view is rebuilt after
        // a configuration change.
        if (savedInstanceState == null) {
            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            AnimationSet set = new AnimationSet(false);

            ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            // A ScaleAnimation built without pivots grows from the top-left corner. Starting half
            // the layout width and height to the right and down and sliding back to zero makes the
            // card appear to grow out of its centre.
            TranslateAnimation moveToZero = new TranslateAnimation(
                    layoutParams.width / 2,
                    0,
                    layoutParams.height / 2,
                    0
            );

            set.addAnimation(scale);
            set.addAnimation(fade);
            set.addAnimation(moveToZero);

            set.setDuration(300);
            set.setStartOffset(200);
            set.setFillAfter(true);

            cardView.startAnimation(set);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (card == null || cardInfo == null) {
            // Runs the fetch immediately on the timer's thread, starting with a 1000 ms retry
            // delay.
            FetchCardTask task = IntroFragment.this.new FetchCardTask(getActivity(), card, 1000);
            timer.schedule(task, 0);
        } else {
            cardView.setCard(card, cardInfo, false);
            introTitle.setText(cardInfo.introTitle);
            introDescription.setText(cardInfo.introDescription);
        }
    }

    @Override
    public void onDestroy() {
        // Discards any scheduled fetch tasks; with the retained instance this only runs when the
        // fragment is really destroyed.
        timer.cancel();
        super.onDestroy();
    }

    private void openUserCard() {
        CardLib.dismissIntro(getActivity());
        CardLib.showUserCard(getActivity());
        IntroFragment.this.getActivity().finish();
    }

    private class FetchCardTask extends CardLib.RetryTask {
        private CardLib.UserCard card;
        private Context context;

        public FetchCardTask(Context context, CardLib.UserCard card, long retryTime) {
            super(retryTime);
            this.context = context;
            this.card = card;
        }

        @Override
        public boolean attempt() {
            try {
                card.createCard(context);
                card.fetchCard(context);
                cardInfo = card.fetchAssets(context);
            } catch (IOException e) {
                Log.e("ViewUserCardFragment", "fetching card assets failed", e);
                return true;
            }
            ((Activity)context).runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    IntroFragment.this.cardView.setCard(card, cardInfo);
                    introTitle.setText(cardInfo.introTitle);
                    introDescription.setText(cardInfo.introDescription);
                }
            }));
            return false;
        }

        @Override
        public CardLib.RetryTask retryWithDelay(long nextDelay) {
            // Each retry doubles the delay it is given, e.g. 1000 becomes 2000.
            return IntroFragment.this.new FetchCardTask(context, card, nextDelay * 2);
        }
    }


}
