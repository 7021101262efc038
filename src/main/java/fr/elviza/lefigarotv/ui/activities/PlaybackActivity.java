/*
 * Hosts PlaybackFragment, passes the media play/pause key to it, and releases its resources when
 * the user presses back. It shares the Start-stat counter with the other screens: it resets the
 * counter on creation so that arriving from another screen sends nothing, and it sets the counter
 * to -1 on back so that the screen it returns to sends nothing either.
 */
package fr.elviza.lefigarotv.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.Stats;
import fr.elviza.lefigarotv.ui.fragments.PlaybackFragment;
import fr.elviza.lefigarotv.utils.ActivityHelper;

/**
 * Activity for video playback that hosts PlaybackFragment
 */
public class PlaybackActivity extends FragmentActivity {
    private static final String TAG = PlaybackActivity.class.getSimpleName();

    private PlaybackFragment mPlaybackFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        mPlaybackFragment = (PlaybackFragment) getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        // Setting 0 instead of incrementing cancels the 1 that the previous screen's onPause just
        // set, so opening playback from the app does not count as a Start.
        FigaroTVApplication.sStoppedActivitiesCounter = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter is positive here only after this screen was paused and nothing reset it, for
        // example when the user left the app and came back.
        if (FigaroTVApplication.sStoppedActivitiesCounter > 0) {
         /*
         * We send a "Start" stat when "this" activity is started
         */
            FigaroTVApplication.sStoppedActivitiesCounter = 0;
            Stats.sendStat("Start", "Start", "Playback");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The player's resources are released on back, after the call to the superclass.
        if (mPlaybackFragment != null)
            mPlaybackFragment.releaseResources();

        // -1 lets the onPause that follows the finish bring the counter to 0, so the screen shown
        // next does not send Start.
        FigaroTVApplication.sStoppedActivitiesCounter = -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The play/pause key is consumed and toggles playback through the fragment; other keys, or
        // a missing fragment, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mPlaybackFragment != null) {
            mPlaybackFragment.playPausePressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FigaroTVApplication.sStoppedActivitiesCounter++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        ActivityHelper.openSearchActivity(this);
        return true;
    }

}
