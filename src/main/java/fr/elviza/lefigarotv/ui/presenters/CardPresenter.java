/*
 * Builds an ImageCardView per item, fills it from a FigaroVideo with Glide loading the picture,
 * and clears Glide's request when the view is unbound, so a recycled card does not keep its old
 * picture.
 */
package fr.elviza.lefigarotv.ui.presenters;

import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import fr.elviza.lefigarotv.data.model.FigaroVideo;

/**
 * Shows a FigaroVideo as a card: its picture, title and description.
 */
public class CardPresenter extends Presenter {

    /**
     * Size of the main image passed to setMainImageDimensions.
     */
    private static final int CARD_WIDTH = 313;
    private static final int CARD_HEIGHT = 176;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        // Focusable, so the D-pad can move to and select the card.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Every item must be a FigaroVideo, or this cast throws ClassCastException.
        FigaroVideo video = (FigaroVideo) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setTitleText(video.getTitle());
        cardView.setContentText(video.getDescription());
        // centerCrop fills the 313 by 176 image area and trims the overflow.
        Glide.with(cardView.getContext())
                .load(video.getImage())
                .centerCrop()
                .into(cardView.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Cancels any pending load and drops the image before the view is reused.
        Glide.clear(cardView.getMainImageView());
    }
}
