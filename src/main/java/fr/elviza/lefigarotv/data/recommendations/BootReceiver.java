package fr.elviza.lefigarotv.data.recommendations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts RecommendationsService once the TV has booted, so the home screen gets the
 * recommendations.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, RecommendationsService.class));
    }
}
