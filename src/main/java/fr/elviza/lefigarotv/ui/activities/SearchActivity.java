/*
 * Hosts SearchFragment and sends voice search through a recognizer started for a result, then
 * passes the recognized data back to the fragment as the query. It keeps the same Start-stat
 * counter rules as the other screens. It resets the counter on creation and after a voice result,
 * and sets it to -1 on back, so only a real return to the app sends Start.
 */
package fr.elviza.lefigarotv.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.support.v4.app.FragmentActivity;

import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.Stats;
import fr.elviza.lefigarotv.ui.fragments.SearchFragment;

/**
 * SearchActivity for the Android TV Leanback UI
 */
public class SearchActivity extends FragmentActivity {
    private static final String TAG = SearchActivity.class.getSimpleName();

    private static final int REQUEST_SPEECH = 1;
    private SearchFragment mFragment;
    private SpeechRecognitionCallback mSpeechRecognitionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);

        // With this callback the fragment starts recognition through this activity, so the result
        // comes back to onActivityResult under REQUEST_SPEECH.
        mSpeechRecognitionCallback = new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                startActivityForResult(mFragment.getRecognizerIntent(), REQUEST_SPEECH);
            }
        };
        mFragment.setSpeechRecognitionCallback(mSpeechRecognitionCallback);
        // Cancels the increment made by the previous screen's onPause, so opening search from
        // inside the app sends no Start.
        FigaroTVApplication.sStoppedActivitiesCounter = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (FigaroTVApplication.sStoppedActivitiesCounter > 0) {
         /*
         * We send a "Start" stat when "this" activity is started
         */
            FigaroTVApplication.sStoppedActivitiesCounter = 0;
            Stats.sendStat("Start", "Start", "Search");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FigaroTVApplication.sStoppedActivitiesCounter++;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onPause then raises -1 to 0, which keeps the screen below from sending Start.
        FigaroTVApplication.sStoppedActivitiesCounter = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to the speech request reaches the fragment; cancelled or failed
        // recognition is ignored.
        if (requestCode == REQUEST_SPEECH) {
            switch(resultCode) {
                case RESULT_OK:
                    mFragment.setSearchQuery(data, true);
                    break;
            }
        }
        // The recognizer paused this screen and raised the counter. onActivityResult runs before
        // onResume, so resetting here keeps a return from voice input from counting as a Start.
        FigaroTVApplication.sStoppedActivitiesCounter = 0;
    }

    @Override
    public boolean onSearchRequested() {
        // Pressing search while on this screen starts another SearchActivity on top of it.
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }
}
