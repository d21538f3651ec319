/*
 * Sign-in screen that first checks the Baidu sign-in state, then lets the user choose a nickname,
 * an Omlet ID and an optional camera photo before enabling Omlet. Each onResume runs signIn in the
 * background and stores the resulting signInState: 0 shows the login text, 1 waits for input, 2
 * reports success and any other value reports a network failure. The enable button, enabled and
 * disabled by the accept box, hands off to EnableClickListener and LinkOmletIdRunnable, which read
 * this fragment's fields and advance signInState. Results reach the host activity through
 * SignInCallbacks, set in onAttach and cleared in onDetach.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import obverix.asynctasks.BaiduLoginHelper;
import obverix.asynctasks.BitmapUtils;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omplay.base.OmletBaseFragment;

import omlet.game.sdk.R;

public class SignInOmletFragment extends OmletBaseFragment {

    /**
     * Created on first use by getSignInHelper; read it through that method.
     */
    BaiduLoginHelper signInHelper;
    /**
     * Stays -1 until the first signIn result. It is written on background runs here and in
     * LinkOmletIdRunnable, and its values 0, 1 and 2 pick the steps described above.
     */
    public int signInState = -1;

    OmlibApiManager omlibApiManager;
    SignInCallbacks callbacks;

    private Button enableButton;
    TextView loginText;
    EditText omletIdEdit;
    EditText nameEdit;
    private CheckBox acceptCheckBox;
    private ImageView takePictureView;
    private ImageView profileImageView;
    /**
     * Camera photo waiting for upload, and the flag that it exists; both are set in
     * onActivityResult.
     */
    Bitmap pendingBitmap;
    boolean hasNewPicture = false;

    TextView invalidIdMsg;

    View.OnClickListener takePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCamera();
        }

    };

    CompoundButton.OnCheckedChangeListener acceptCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Reads the box's state rather than the isChecked parameter, which carries the same
            // value. Checked gives an enabled blue button and unchecked a disabled gray one.
            if (SignInOmletFragment.this.acceptCheckBox.isChecked()) {
                enableButton.setEnabled(true);
                enableButton.setBackgroundColor(getResources().getColor(R.color.baidu_blue_button));
            } else {
                enableButton.setEnabled(false);
                enableButton.setBackgroundColor(getResources().getColor(R.color.gray_background_afafaf));
            }

        }
    };

    /**
     * One listener instance, bound to this fragment, serves every tap.
     */
    View.OnClickListener enableClickListener = new EnableClickListener(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        omlibApiManager = OmlibApiManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.omp_fragment_signin_omlet_via_accesstoken, container, false);

        enableButton = (Button)v.findViewById(R.id.enable_button);
        enableButton.setOnClickListener(enableClickListener);


        loginText = (TextView)v.findViewById(R.id.text_view_login);
        loginText.setText(BitmapUtils.formatText(getString(R.string.omp_or_login)));
        


        omletIdEdit = (EditText)v.findViewById(R.id.edit_text_omlet_id);
        nameEdit = (EditText)v.findViewById(R.id.edit_text_name);

        acceptCheckBox = (CheckBox)v.findViewById(R.id.checkbox_accept);
        acceptCheckBox.setOnCheckedChangeListener(acceptCheckedListener);

        takePictureView = (ImageView)v.findViewById(R.id.image_view_take_picture);
        takePictureView.setOnClickListener(takePictureClickListener);

        profileImageView = (ImageView)v.findViewById(R.id.user_profile_image);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.omp_btn_loadingheadpic_onpost, null);
        profileImageView.setImageBitmap(BitmapUtils.roundBitmap(bitmap));

        invalidIdMsg = (TextView)v.findViewById(R.id.invalid_id_msg);

        return v;


    }

    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture; the tap then does
        // nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    void saveProfileImage(OmletApi api, Bitmap bitmap) {
        Bitmap tmp = null;
        // Center-crops to a square along the longer side. For example, 640x480 gives an offset of
        // (640-480)/2 = 80 and crops a 480x480 region starting at x = 80.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            int offset = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            tmp = Bitmap.createBitmap(bitmap, offset, 0, bitmap.getHeight(), bitmap.getHeight());
        } else {
            int offset = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            tmp = Bitmap.createBitmap(bitmap, 0, offset, bitmap.getWidth(), bitmap.getWidth());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        tmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
        try {
            // The finally block clears pendingBitmap whether or not the upload throws.
            api.identity().setUserProfileImage(bs);
        } finally {
            pendingBitmap = null;
        }
    }

    void saveNickname(OmletApi api, String nickname) {
        api.identity().setUserNickname(nickname);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // The "data" extra is the small bitmap that ACTION_IMAGE_CAPTURE returns when no
                // output URI is given. It is shown at once but uploaded only after linking
                // succeeds.
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                pendingBitmap = imageBitmap;
                profileImageView.setImageBitmap(imageBitmap);
                hasNewPicture = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with incrementInterest, called at the start of the background run in onResume.
        omlibApiManager.getLdClient().idpClient().decrementInterest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress indicator stays up until a result runnable below hides it.
        getSignInHelper().showProgress();
        omlibApiManager.run(new OmlibApiManager.ApiRunnable() {
            @Override
            public void run(OmletApi api) {
                ((OmlibApiManager) api).getLdClient().idpClient().incrementInterest();
                try {
                    signInState = getSignInHelper().signIn(api);
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because the fragment can detach
                            // between posting this runnable and running it.
                            if (callbacks == null || !isAdded()) {
                                return;
                            }
                            getSignInHelper().hideProgress();
                            switch (signInState) {
                                case 0:
                                    loginText.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    callbacks.onSignInSuccess();
                                    break;
                                default:
                                    // Any value other than 0, 1 or 2 is treated as a network
                                    // failure.
                                    Toast.makeText(getActivity(), getText(R.string.omp_upload_warning_msg_no_network_connection), Toast.LENGTH_SHORT).show();
                                    callbacks.onSignInFailed();
                            }
                        }
                    });
                } catch (BaiduLoginHelper.NeedLoginException e) {
                    if (getActivity() == null || !isAdded()) {
                       return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callbacks == null || !isAdded()) {
                                return;
                            }
                            // A NeedLoginException asks the user to log in first and ends the
                            // attempt as failed.
                            getSignInHelper().showLoginFirstToast();
                            getSignInHelper().hideProgress();
                            callbacks.onSignInFailed();
                        }
                    });
                } catch (NetworkException e) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callbacks == null || !isAdded()) {
                                return;
                            }
                            Toast.makeText(getActivity(), getText(R.string.omp_upload_warning_msg_no_network_connection), Toast.LENGTH_SHORT).show();
                            callbacks.onSignInFailed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The host activity must implement SignInCallbacks; any other host makes attaching throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (SignInCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignInActivityCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the field makes results that arrive after detaching stop at the callbacks ==
        // null checks.
        callbacks = null;
    }

    /**
     * Built lazily with the activity that is current at the first call, then reused.
     */
    BaiduLoginHelper getSignInHelper() {
        if (signInHelper == null) {
            signInHelper = new BaiduLoginHelper(getActivity());
        }
        return signInHelper;
    }

    /**
     * A interface for returning the result of signing in Omlet
     */
    public interface SignInCallbacks {

        /**
         * Called after sign-in and linking finish, or at once when signInState is already 2.
         */
        void onSignInSuccess();

        /**
         * Called when a Baidu login is needed first, when the network fails, or when signIn
         * returns a value other than 0, 1 or 2.
         */
        void onSignInFailed();
    }
}
