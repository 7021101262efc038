/*
 * Sends one stat per call and returns at once, because the request runs asynchronously.
 */
package fr.elviza.lefigarotv.data;

import android.util.Log;

import fr.elviza.lefigarotv.communication.FigaroRestClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Usage stats: each event goes to the stats service; a failure is only logged.
 */
public class Stats {

    private static final String TAG = Stats.class.getSimpleName();

    public static void sendStat(String category, String action, String label) {
        FigaroRestClient.getStats().sendStat(category, action, label, new Callback<Object>() {
            @Override
            public void success(Object res, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing is retried: the event is lost and only a warning is logged.
                Log.w(TAG, "sendStat - failure " + error);
            }
        });
    }
}
