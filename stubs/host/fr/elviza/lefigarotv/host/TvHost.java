// Stand-in for the TV (the start): Robolectric hosts the app and this class does what Android
// would around it. It starts the stand-in server, launches MainActivity, runs each service that
// the app starts, then prints what the screen shows and saves a screenshot under target/.
// Run with: mvn -q test -Dtest=TvHost
package fr.elviza.lefigarotv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.widget.TextView;

import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvHost {

    private static final long QUIET_MS = 2000;
    private static final long TIMEOUT_MS = 30000;

    private static CatalogueServer sServer;
    private static int sStartId;
    /**
     * One running instance per service class, as on Android: an IntentService then handles its
     * intents one at a time. Each test has an Application of its own, and so services of its own.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static Object sApplication;

    /**
     * The stand-in server, started once for the whole run; the proxy setting points the app at it.
     */
    public static synchronized CatalogueServer server() throws IOException {
        if (sServer == null) {
            sServer = CatalogueServer.start();
        }
        return sServer;
    }

    /**
     * Empties the tables. The database helper is one instance for the whole process, so the
     * database outlives each test's Application: each test starts from this.
     */
    public static void emptyDatabase() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(DatabaseContract.ArticleEntry.CONTENT_URI, null, null);
        resolver.delete(DatabaseContract.PlaylistEntry.CONTENT_URI, null, null);
        resolver.delete(DatabaseContract.VideoEntry.CONTENT_URI, null, null);
    }

    /**
     * Runs each service that the app starts, as Android would, and idles the main looper while
     * work is pending, until done holds (or, with no done, nothing has moved for QUIET_MS).
     */
    public static void relay(BooleanSupplier done) throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            Intent intent = application.getNextStartedService();
            if (intent != null) {
                Class<? extends Service> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (sApplication != RuntimeEnvironment.getApplication()) {
                    sServices.clear();
                    sApplication = RuntimeEnvironment.getApplication();
                }
                sServices.computeIfAbsent(service.getName(), name -> Robolectric.buildService(service, intent).create())
                        .withIntent(intent).startCommand(0, ++sStartId);
                quietSince = System.currentTimeMillis();
            } else if (!mainLooper.isIdle()) {
                mainLooper.idle();
                quietSince = System.currentTimeMillis();
            } else if (done != null ? done.getAsBoolean() : System.currentTimeMillis() - quietSince > QUIET_MS) {
                return;
            } else {
                Thread.sleep(20);
            }
        }
        if (done != null) {
            throw new AssertionError("still waiting after " + TIMEOUT_MS + " ms");
        }
    }

    @Test
    public void start() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        relay(null);

        ObjectAdapter rows = ((BrowseFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_browse_fragment)).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            System.out.println("[" + row.getHeaderItem().getName() + "]");
            for (int j = 0; j < row.getAdapter().size(); j++) {
                System.out.println("    " + ((FigaroVideo) row.getAdapter().get(j)).getTitle());
            }
        }
        System.out.println("Flash: " + ((TextView) activity.findViewById(R.id.flash_list_hour)).getText()
                + " " + ((TextView) activity.findViewById(R.id.flash_list_text)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
