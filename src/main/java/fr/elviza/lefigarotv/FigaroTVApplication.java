package fr.elviza.lefigarotv;

import android.app.Application;
import android.graphics.Typeface;

public class FigaroTVApplication extends Application {

    /**
     * Shared by all activities: each pause adds 1, and an activity that resumes while it is above
     * 0 sends a "Start" stat and resets it.
     */
    public static int sStoppedActivitiesCounter = 0;

    /**
     * The regular font of the texts. No font file ships with the app, so it is the system's sans
     * serif.
     */
    public static final Typeface FONT_REGULAR = Typeface.SANS_SERIF;
}
