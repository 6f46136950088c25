/*
 * The app's start on these machines, not a test of the suite: README's start command runs it
 * alone. It builds and resumes the real MainActivity under Robolectric, whose WebView runs no
 * script, prints the URL the WebView loaded and each event that emit sends (emit's Log.i, with
 * ShadowLog writing to standard output), then plays the page's part: the words in the file named by
 * -Dlaunch.calls are bridge calls, a method name followed by its arguments, each called in order on
 * the activity's own Home object. Each return value and the events that follow are printed. A
 * permission prompt is answered as Robolectric's grants stand, which is denied.
 */
package sa.selrivex.personalhome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle(activity);
        System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
        Object home = shadowOf(activity.web).getJavascriptInterface("Home");
        ShadowActivity.PermissionsRequest answered = null;
        List<String> words = Files.readAllLines(Paths.get(System.getProperty("launch.calls")));
        for (int i = 0; i < words.size(); ) {
            String name = words.get(i++);
            if (name.isBlank()) continue;
            Method method = Arrays.stream(home.getClass().getMethods())
                    .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Home has no " + name));
            Object[] args = new Object[method.getParameterCount()];
            for (int p = 0; p < args.length; p++) {
                String word = words.get(i++);
                args[p] = method.getParameterTypes()[p] == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
            }
            System.out.println("> Home." + name + Arrays.toString(args));
            Object value = method.invoke(home, args);
            if (method.getReturnType() != void.class) System.out.println("< " + value);
            settle(activity);
            ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
            if (prompt != null && prompt != answered) {
                answered = prompt;
                int[] results = Arrays.stream(prompt.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray();
                System.out.println("permission prompt " + prompt.requestCode + ": " + Arrays.toString(results));
                activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
                settle(activity);
            }
        }
        controller.pause().stop().destroy();
    }

    /**
     * Waits until io and the main looper are quiet, lets 25 s pass on the main looper so the
     * location timeouts can fire, and waits again.
     */
    static void settle(MainActivity activity) throws Exception {
        Harness.settle(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Harness.settle(activity);
    }
}
