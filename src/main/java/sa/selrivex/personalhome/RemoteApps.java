/*
 * Turns remote-control key presses into tap and hold events for whichever app tile was last
 * reported through focus, and tells the web page when installed packages change. dispatch keeps
 * one press at a time in pressed, code and held. A delayed longPress runnable marks that press as
 * a hold, and the key-up decides whether a tap is sent. The package receiver registered in the
 * constructor clears AppArtwork and schedules refreshArtwork on the main handler. pause drops the
 * focus and any pending press, and destroy also removes the receiver.
 */
package sa.selrivex.personalhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONObject;

final class RemoteApps {
    final Handler handler = new Handler(Looper.getMainLooper());
    final MainActivity owner;
    final Runnable longPress = this::hold, refresh = this::refreshArtwork;
    volatile String focused = "";
    String pressed = "";
    int code = -1;
    boolean held, registered;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppArtwork.clear();
            // Removing before reposting collapses a burst of package broadcasts into one page
            // refresh, 500 ms after the last one.
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, 500);
        }
    };

    RemoteApps(MainActivity owner) {
        this.owner = owner;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_CHANGED}) filter.addAction(a);
        filter.addDataScheme("package");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                owner.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else owner.registerReceiver(receiver, filter);
            // Set only when registration succeeded, so destroy never unregisters a receiver that
            // was never added.
            registered = true;
        } catch (Exception ignored) {
        }
    }

    void hold() {
        if (pressed.isEmpty()) return;
        held = true;
        owner.emit("remoteAppHold51", JSONObject.quote(pressed));
    }

    void refreshArtwork() {
        if (!owner.destroyed)
            owner.web.evaluateJavascript("window.appsChanged51&&appsChanged51()", null);
    }

    void focus(String slug) {
        // Anything other than 1 to 200 letters, digits, underscores or dots clears the focus, and
        // key presses then fall through to the system.
        focused = slug == null || !slug.matches("[A-Za-z0-9_.]{1,200}") ? "" : slug;
    }

    // Select keys tap the focused app (long press holds it); the menu key holds it immediately.
    boolean dispatch(KeyEvent event) {
        int k = event.getKeyCode();
        boolean tile = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                || k == KeyEvent.KEYCODE_NUMPAD_ENTER || k == KeyEvent.KEYCODE_BUTTON_A;
        boolean menu = k == KeyEvent.KEYCODE_MENU;
        if (!tile && !menu) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Auto-repeat downs of the key already being held are swallowed, so the long-press
            // timer is not restarted.
            if (code == k) return true;
            if (focused.isEmpty()) return false;
            cancel();
            pressed = focused;
            code = k;
            held = menu;
            if (menu) owner.emit("remoteAppHold51", JSONObject.quote(pressed));
            else handler.postDelayed(longPress, 650);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && code == k) {
            String slug = pressed;
            // Example: Enter released after 300 ms sends a tap. Released after 700 ms it sends
            // nothing more, because longPress already fired at 650 ms and set held.
            boolean tap = !held && !event.isCanceled();
            cancel();
            if (tap) owner.emit("remoteAppTap51", JSONObject.quote(slug));
            return true;
        }
        return false;
    }

    void cancel() {
        handler.removeCallbacks(longPress);
        pressed = "";
        code = -1;
        held = false;
    }

    void pause() {
        cancel();
        focused = "";
    }

    void destroy() {
        pause();
        handler.removeCallbacks(refresh);
        if (registered) try {
            owner.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
