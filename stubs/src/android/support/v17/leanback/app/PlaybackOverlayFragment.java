// Stand-in for PlaybackOverlayFragment, dropped by leanback 28 / androidx.leanback 1.0.0: extends the served PlaybackFragment.
package android.support.v17.leanback.app;

public class PlaybackOverlayFragment extends PlaybackFragment {}
