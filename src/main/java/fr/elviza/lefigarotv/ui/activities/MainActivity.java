/*
 * Hosts the main browse fragment and the bottom view where flashes are shown. Together with the
 * other activities it uses the static sStoppedActivitiesCounter to send a single "Start" stat when
 * the app comes back to the foreground: onPause raises the counter, and onResume sends the stat
 * and resets it when the counter is positive. Back moves focus to the headers before it leaves the
 * screen.
 */
package fr.elviza.lefigarotv.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.Stats;
import fr.elviza.lefigarotv.ui.fragments.MainFragment;
import fr.elviza.lefigarotv.utils.ActivityHelper;

/**
 * The activity displays the browser
 */
public class MainActivity extends FragmentActivity {

    MainFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Raising the counter here makes the first onResume after launch send Start: the counter
        // goes from 0 to 1, and onResume sends the stat and sets it back to 0.
        FigaroTVApplication.sStoppedActivitiesCounter++;
        mFragment = (MainFragment) getFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    @Override
    public void onBackPressed() {
        // Back leaves only when the headers are already shown or a transition is running; from the
        // content rows it first brings back the headers.
        if (mFragment == null || mFragment.isShowingHeaders() || mFragment.isInHeadersTransition()) {
            super.onBackPressed();
        } else {
            mFragment.startHeadersTransition(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the user goes Home from this screen, so onPause sets the counter to 1, and on
        // return the stat is sent. Coming back from Playback or Search gives 0, because those
        // screens set it to -1 before their own onPause.
        if (FigaroTVApplication.sStoppedActivitiesCounter > 0) {
         /*
         * We send a "Start" stat when "this" activity is started
         */
            FigaroTVApplication.sStoppedActivitiesCounter = 0;
            Stats.sendStat("Start", "Start", "Main");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FigaroTVApplication.sStoppedActivitiesCounter++;
    }

    /**
     * MainFragment reads this view and draws the rotating flashes into it.
     */
    public View getFlashView() {
        return findViewById(R.id.bottom_layout);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true marks the search key as handled after the search screen has been opened.
        ActivityHelper.openSearchActivity(this);
        return true;
    }

}
