// The start: runs the app as Android would, with Robolectric as the host. It starts the backend stand-in, then the
// manifest's launcher activity, runs the main looper in real time and follows each activity started, printing each
// screen, toast and dialog, until the map shows the downloaded markets (on the intro it presses Next up to the last
// slide, then Done, as a user would). The backend's data is a copy of the backend.data setting's file.
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.MercatinoBackend;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import it.dramefen.mercatino.ui.IntroActivity;
import it.dramefen.mercatino.ui.MapsActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Activity activity;
    private String toast, dialog;

    @Test
    public void start() throws Exception {
        File data = new File("target/mercatini-start.json");
        Files.copy(Paths.get(System.getProperty("backend.data", "stubs/backend/mercatini.json")), data.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MercatinoBackend backend = MercatinoBackend.start(Integer.getInteger("backend.port", 0), data,
                System.getProperty("backend.required", "1.0"), System.getProperty("backend.current", "1.0"));
        System.setProperty("mercatino.baseUrl", backend.baseUrl());
        System.out.println("backend stand-in at " + backend.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open(launcher);
        long last = System.currentTimeMillis(), end = last + 60_000, mapShown = 0;
        while (System.currentTimeMillis() < end && (mapShown == 0 || System.currentTimeMillis() < mapShown + 3000)) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Pending main-looper work runs only here, in steps of the wall-clock time since the
            // last pass (about 50 ms), so a message due partway through a step runs at the step's
            // end instead of when it falls due, as it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            report();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents that name a component are followed. An implicit intent, which Android
            // would resolve to a matching activity, is dropped here. The activity left behind is
            // never paused or stopped, unlike on Android.
            if (next != null && next.getComponent() != null) open(next);
            if (activity instanceof MapsActivity && mapShown == 0) mapShown = now;
        }
        if (activity instanceof MapsActivity) printMarkets();
        backend.stop();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(type, intent).setup().get();
        printScreen();
        if (activity instanceof IntroActivity) {
            View next = activity.findViewById(android.R.id.button3);
            while (next.getVisibility() == View.VISIBLE) {
                System.out.println("   (pressing Next)");
                next.performClick();
                printScreen();
            }
            System.out.println("   (pressing Done)");
            activity.findViewById(android.R.id.button1).performClick();
        }
    }

    private void printScreen() {
        Set<String> texts = new LinkedHashSet<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private void report() {
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(toast)) System.out.println("   toast: " + (toast = t));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = d == null ? null : String.valueOf(shadowOf(d).getMessage());
        if (m != null && !m.equals(dialog)) System.out.println("   dialog: " + shadowOf(d).getTitle() + ": " + (dialog = m));
    }

    private static void collect(View view, Set<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private void printMarkets() throws Exception {
        Field field = MapsActivity.class.getDeclaredField("clusterManager");
        field.setAccessible(true);
        Collection<? extends ClusterItem> items = ((ClusterManager<?>) field.get(activity)).getAlgorithm().getItems();
        System.out.println("   the map holds " + items.size() + " markets:");
        for (ClusterItem item : items) System.out.println("   - " + item.getTitle() + " @ " + item.getPosition());
    }
}
