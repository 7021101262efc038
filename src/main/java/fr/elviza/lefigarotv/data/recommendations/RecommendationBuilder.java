/*
 * Collects the parts of an Android TV home-screen recommendation through chained setters, each of
 * which stores one value and returns the builder. build() turns them into a Notification. The
 * context must be set before build(), because the Notification.Builder is made from it. Values
 * left unset stay null or 0 and are passed on as they are.
 */
package fr.elviza.lefigarotv.data.recommendations;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Builds an Android TV home-screen recommendation.
 */
public class RecommendationBuilder {

    private Context mContext;
    private int mId;
    private int mPriority;
    private int mSmallIcon;
    private String mTitle;
    private String mDescription;
    private String mBackgroundUri;
    /**
     * Shown as the notification's large icon.
     */
    private Bitmap mBitmap;
    /**
     * Fired when the user selects the recommendation.
     */
    private PendingIntent mIntent;

    public RecommendationBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public RecommendationBuilder setSmallIcon(int resourceId) {
        mSmallIcon = resourceId;
        return this;
    }

    public RecommendationBuilder setBackground(String uri) {
        mBackgroundUri = uri;
        return this;
    }

    public RecommendationBuilder setId(int id) {
        mId = id;
        return this;
    }

    public RecommendationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        mDescription = description;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        mIntent = intent;
        return this;
    }

    public RecommendationBuilder setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public Notification build() {
        Bundle extras = new Bundle();
        // The background URI goes in as an extra rather than through a builder method, and it is
        // null when setBackground was not called.
        extras.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, mBackgroundUri);

        // setOngoing keeps the card from being dismissed, setLocalOnly keeps it on this device,
        // and the recommendation category is what makes it a home-screen recommendation. The
        // BigPictureStyle is built with no picture of its own, so the bitmap appears only as the
        // large icon.
        return new Notification.BigPictureStyle(
                new Notification.Builder(mContext)
                        .setContentTitle(mTitle)
                        .setContentText(mDescription)
                        .setPriority(mPriority)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setCategory(Notification.CATEGORY_RECOMMENDATION)
                        .setLargeIcon(mBitmap)
                        .setSmallIcon(mSmallIcon)
                        .setContentIntent(mIntent)
                        .setExtras(extras))
                .build();
    }
}
