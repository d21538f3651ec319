/*
 * Shows the user's card with edit and share actions, keeping the loaded card and its fetched
 * assets in a retained fragment. onCreate reads the card from file, and onCreateView builds the
 * UserCardView and wires both buttons. While no assets are held, onResume runs a FetchCardTask on
 * the fragment's Timer thread. That task creates, fetches and reads the card's assets, waits for
 * the asset files, then hands the assets to the UI thread for drawing. An edit result updates both
 * the in-memory card and CardLib, and onDestroy cancels the Timer.
 */
package cards.user.cardlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cards.user.cardlib.CancellableCountDownLatch;
import cards.user.cardlib.CardLib;
import cards.user.cardlib.ui.activity.EditUserCardActivity;
import cards.user.cardlib.ui.activity.ShareUserCardActivity;
import cards.user.cardlib.ui.view.UserCardView;

import java.io.IOException;
import java.util.Timer;

import omlet.game.sdk.R;

/**
 * Shows the user's card with edit and share buttons. Card and assets are fetched on resume until
 * both are present; an edited message is stored through CardLib, which syncs it.
 */
public class ViewUserCardFragment extends Fragment {
    /**
     * Request code that onActivityResult matches, so only results of the edit activity change the
     * card.
     */
    static final int EDIT_REQUEST = 1;

    UserCardView cardView;

    CardLib.UserCard card;
    /**
     * Stays null until a FetchCardTask succeeds on the UI thread; onResume uses that null to
     * decide whether another fetch is needed.
     */
    CardLib.UserCard.CardAssets cardInfo;
    /**
     * One background thread runs the scheduled tasks in turn, so the network calls in
     * FetchCardTask never block the UI thread.
     */
    private final Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not created again on a configuration change, so card and cardInfo
        // survive rotation and a rotated view redraws without fetching again.
        setRetainInstance(true);
        card = CardLib.loadUserCardFromFile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_user_card, container, false);
        cardView = (UserCardView) view.findViewById(R.id.card);
        cardView.init();
        // Fades in only when the view is first made; a view recreated from saved state appears
        // without the animation.
        cardView.setCard(card, cardInfo, savedInstanceState == null);

        view.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EditUserCardFragment compares against this text, so a missing message goes as "".
                String description = card.getDescription();
                Intent intent = new Intent(getActivity(), EditUserCardActivity.class);
                intent.putExtra("extraEditText", description == null ? "" : description);
                startActivityForResult(intent, EDIT_REQUEST);
            }
        });
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ShareUserCardActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, CardLib.getShareLink(getActivity()));
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cardInfo == null) {
            // Delay 0 starts the first attempt at once; 1000 is passed to RetryTask as the task's
            // retryTime.
            timer.schedule(new FetchCardTask(getActivity(), 1000), 0);
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled Timer drops pending tasks and refuses new ones, so no fetch can touch the
        // view after the fragment is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK) {
            String message = data.getStringExtra("extraEditText");
            // Marked edited, so a fetch running now keeps it; CardLib schedules the sync.
            card.setDescription(message);
            CardLib.setUserMessage(getActivity(), message);
            // Redrawn without the fade so saving an edit does not flash the card.
            cardView.setCard(card, cardInfo, false);
        }
    }

    private class FetchCardTask extends CardLib.RetryTask {
        private final Context context;

        public FetchCardTask(Context context, long retryTime) {
            super(retryTime);
            this.context = context;
        }

        @Override
        public boolean attempt() {
            // Final so the UI-thread Runnable below can capture it.
            final CardLib.UserCard.CardAssets assets;
            try {
                // Any IOException from these three calls, or an interrupted wait on the latch,
                // ends the attempt with true and leaves cardInfo unset.
                card.createCard(context);
                card.fetchCard(context);
                assets = card.fetchAssets(context);
                // The asset files download on their own timer; the card is drawn once they are cached.
                CancellableCountDownLatch latch = CardLib.getRefreshCardAssetsLatch();
                if (latch != null) {
                    latch.await();
                }
            } catch (IOException | InterruptedException e) {
                Log.e("ViewUserCardFragment", "fetching card assets failed", e);
                return true;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    cardInfo = assets;
                    cardView.setCard(card, cardInfo);
                }
            });
            return false;
        }

        @Override
        public CardLib.RetryTask retryWithDelay(long nextDelay) {
            // A TimerTask can be scheduled only once, so each retry needs a fresh task carrying
            // the new delay.
            return new FetchCardTask(context, nextDelay);
        }
    }
}
