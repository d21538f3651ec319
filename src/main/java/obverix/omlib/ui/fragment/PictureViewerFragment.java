/*
 * Shows one picture blob in a zoomable view, using the thumbnail as a preview while the full-size
 * blob loads. newInstance stores both hashes and a feed id in the arguments. onCreateView finds
 * the image and progress views. onActivityCreated then turns the hashes into blob URIs and starts
 * the load into imageTarget, which hides the progress bar when a drawable arrives.
 */
package obverix.omlib.ui.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.view.TouchImageView;

public class PictureViewerFragment extends Fragment {
    public static final String THUMBNAIL_HASH = "thumbnailhash";
    public static final String FULLSIZE_HASH = "fullsizehash";
    public static final String FEED_ID = "feedId";

    TouchImageView imageView;
    private ProgressBar loadingBar;

    /**
     * Either hash may be null as long as the other is set, because onActivityCreated substitutes
     * one for the other.
     */
    public static PictureViewerFragment newInstance(byte[] thumbnailHash, byte[] fullSizeHash, long feedId) {
        PictureViewerFragment pictureViewerFragment = new PictureViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(FEED_ID, feedId);
        bundle.putByteArray(THUMBNAIL_HASH, thumbnailHash);
        bundle.putByteArray(FULLSIZE_HASH, fullSizeHash);
        pictureViewerFragment.setArguments(bundle);
        return pictureViewerFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        byte[] fullSizeHash = getArguments().getByteArray(FULLSIZE_HASH);
        byte[] thumbnailHash = getArguments().getByteArray(THUMBNAIL_HASH);
        // If only the thumbnail is missing, the full-size hash serves for both loads, and the
        // reverse holds too. When both are set, neither changes.
        if (thumbnailHash == null) {
            thumbnailHash = fullSizeHash;
        } else if (fullSizeHash == null) {
            fullSizeHash = thumbnailHash;
        }

        Uri fullSizeUri = OmletModel.Blobs.uriForBlob(getActivity(), fullSizeHash);
        Uri thumbnailUri = OmletModel.Blobs.uriForBlob(getActivity(), thumbnailHash);

        // The thumbnail request is shown while the full-size request loads, and both deliver to
        // the same target.
        Glide.with(getActivity()).load(fullSizeUri)
                .thumbnail(Glide.with(getActivity()).load(thumbnailUri))
                .into(imageTarget);
    }

    /**
     * onResourceReady can fire for the thumbnail first and then again for the full image, each
     * time replacing the drawable.
     */
    private SimpleTarget<GlideDrawable> imageTarget = new SimpleTarget<GlideDrawable>() {
        @Override
        public void onResourceReady(GlideDrawable image, GlideAnimation<? super GlideDrawable> glideAnimation) {
            showImage();
            imageView.setImageDrawable(image);
        }
    };

    private void showImage() {
        // The progress bar hides on the first drawable that arrives, which may be the thumbnail.
        loadingBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs before onActivityCreated, so these fields are set before any load can
        // reach the target.
        View rootView = inflater.inflate(omlet.game.sdk.R.layout.picture_viewer, container, false);
        imageView = (TouchImageView) rootView.findViewById(omlet.game.sdk.R.id.fullsize_image);
        loadingBar = (ProgressBar) rootView.findViewById(omlet.game.sdk.R.id.loading);
        return rootView;
    }
}
