/*
 * Reads the videos chosen for recommendation from the local database and posts each one as a card
 * notification on the TV home screen. A single RecommendationBuilder gets the context and small
 * icon once, then has its per-video values set again on each pass of the loop. Each card image is
 * fetched and decoded synchronously through Glide before its notification is built. The blocking
 * fetch is allowed because IntentService runs onHandleIntent on a worker thread.
 */
package fr.elviza.lefigarotv.data.recommendations;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseProvider;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.List;

/**
 * Simple service to send recommendations to the android tv home screen
 */
public class RecommendationsService extends IntentService {
    private static final String TAG = RecommendationsService.class.getSimpleName();
    /**
     * Fetched lazily on the first intent that has videos to post, then reused by later intents.
     */
    private NotificationManager mNotificationManager;
    /**
     * Size in pixels that Glide decodes each card image to, together with CARD_HEIGHT.
     */
    private static final int CARD_WIDTH = 313;
    private static final int CARD_HEIGHT = 176;

    public RecommendationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<FigaroVideo> videos = DatabaseProvider.getRecommendationVideos(getApplicationContext());
        if (videos.size() == 0) // there are no videos to send
            return;

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Values shared by every card are set once here; only the per-video fields below change
        // inside the loop.
        RecommendationBuilder builder = new RecommendationBuilder()
                .setContext(getApplicationContext())
                .setSmallIcon(R.drawable.plume);

        for (int i = 0; i < videos.size(); i++) {
            FigaroVideo video = videos.get(i);

            RecommendationBuilder partialBuilder = builder
                    .setBackground(video.getImage())
                    .setId(i + 1)
                    .setPriority(i)
                    .setTitle(video.getTitle())
                    .setDescription(video.getDescription())
                    .setIntent(buildPendingIntent(video));

            try {
                // get() blocks until the image is downloaded and decoded to 313x176.
                // skipMemoryCache keeps these bitmaps out of Glide's memory cache.
                Bitmap bitmap = Glide.with(getApplicationContext())
                        .load(video.getImage())
                        .asBitmap()
                        .skipMemoryCache(true)
                        .into(CARD_WIDTH, CARD_HEIGHT)
                        .get();

                partialBuilder.setBitmap(bitmap);

                Notification notification = partialBuilder.build();

                mNotificationManager.notify(i + 1, notification);
            } catch (Throwable e) {
                // Any Throwable, including an out-of-memory error while decoding, skips only this
                // card; the loop goes on with the next video.
                Utils.handleException(new Exception("Memory probably"));
            }
        }
    }

    /**
     * Builds the click action for one card: it opens PlaybackActivity with the video id, the
     * playlist id and a recommendation flag, above a back stack made from the activity's declared
     * parents.
     */
    private PendingIntent buildPendingIntent(FigaroVideo video) {
        Intent detailsIntent = new Intent(this, PlaybackActivity.class);
        detailsIntent.putExtra("video_id", video.getVideoId());
        detailsIntent.putExtra("playlist_id", video.getPlaylistId());
        detailsIntent.putExtra("recommendation", true);

        // Create an artificial stack for the notification activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlaybackActivity.class);
        stackBuilder.addNextIntent(detailsIntent);
        // The action holds the video id, which gives each video's intent a distinct identity when
        // PendingIntents are matched, even though all of them use request code 0.
        detailsIntent.setAction(String.valueOf(video.getId()));
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
