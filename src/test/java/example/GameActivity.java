package example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import obverix.omlet.OmletGameSDK;

/** The host game's part: one game screen that hands its resume and pause to the SDK. */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View game = new View(this);
        game.setBackgroundColor(Color.rgb(20, 90, 40));
        setContentView(game);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmletGameSDK.onGameActivityResume(this);
    }

    @Override
    protected void onPause() {
        OmletGameSDK.onGameActivityPause(this);
        super.onPause();
    }
}
