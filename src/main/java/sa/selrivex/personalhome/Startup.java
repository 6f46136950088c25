/*
 * Shows a full-screen loading cover over the activity's web view until ready is called, and offers
 * a retry if that has not happened within 15 seconds. install builds the layout and starts the
 * timer, the retry button reloads the page and restarts the timer, and ready removes the cover
 * once. All of them share one main-looper handler whose queue is cleared before each new timer, so
 * only one timeout is ever pending.
 */
package sa.selrivex.personalhome;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class Startup {
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    FrameLayout root;
    LinearLayout cover;
    TextView message;
    Button retry;

    Startup(MainActivity activity) {
        this.activity = activity;
    }

    void install() {
        root = new FrameLayout(activity);
        root.addView(activity.web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(0xFF0A1427);
        TextView title = new TextView(activity);
        title.setText("ثيم سمارت");
        title.setTextColor(0xFFE4C181);
        title.setTextSize(30f);
        cover.addView(title);
        message = new TextView(activity);
        message.setText("جارٍ تجهيز الواجهة…");
        message.setTextColor(0xFFFFFFFF);
        message.setTextSize(18f);
        message.setPadding(20, 24, 20, 24);
        cover.addView(message);
        cover.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(48, 48));
        retry = new Button(activity);
        retry.setText("إعادة المحاولة");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> {
            message.setText("جارٍ تجهيز الواجهة…");
            retry.setVisibility(View.GONE);
            activity.web.reload();
            timeout();
        });
        cover.addView(retry);
        // The cover is added after the web view so it draws above it.
        root.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        timeout();
    }

    void timeout() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            // A null cover means ready already ran, so a late timeout changes nothing.
            if (cover != null) {
                message.setText("تعذر إكمال فتح الواجهة. جرّب إعادة المحاولة.");
                retry.setVisibility(View.VISIBLE);
                retry.requestFocus();
            }
        }, 15_000);
    }

    void ready() {
        // Runs on the UI thread because it touches views; the null check makes a second call a
        // no-op.
        activity.runOnUiThread(() -> {
            handler.removeCallbacksAndMessages(null);
            if (cover != null) {
                root.removeView(cover);
                cover = null;
                activity.web.requestFocus();
            }
        });
    }

    void close() {
        handler.removeCallbacksAndMessages(null);
    }
}
