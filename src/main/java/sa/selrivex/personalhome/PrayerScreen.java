/*
 * Shows a full-screen card over the lock screen that names the prayer, or an adhan preview, with
 * two buttons, and closes itself based on AudioService's playback state. onCreate calls colors()
 * first because the view helpers read the color fields. It then builds the views and starts a 500
 * ms poll on h, which onDestroy cancels.
 */
package sa.selrivex.personalhome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen prayer-time card. */
public class PrayerScreen extends Activity {
  /**
   * playing becomes true the first time AudioService.active is seen and never resets, so the poll
   * can tell audio that ended from audio that never started.
   */
  Handler h=new Handler(Looper.getMainLooper()); long opened; boolean playing=false;
  int ink=0xFFF4F1E8,accent=0xFFE4C181,panel=0xFF15243A,bg=0xFF0A1427;
  int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
  /**
   * Blends each channel linearly: t=0 gives a and t=1 gives b. The result is always opaque because
   * alpha is dropped.
   */
  int mix(int a,int b,float t){return Color.rgb((int)(Color.red(a)*(1-t)+Color.red(b)*t),(int)(Color.green(a)*(1-t)+Color.green(b)*t),(int)(Color.blue(a)*(1-t)+Color.blue(b)*t));}
  GradientDrawable shape(int fill,int stroke,int r){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(r));g.setStroke(dp(1),stroke);return g;}
  /**
   * The theme index is clamped to 0..14 to match the 15 steps of the rotation below. A failure
   * anywhere keeps the colors assigned so far, so a bad override can leave a mix of theme and
   * default colors.
   */
  void colors(){try{JSONObject o=Data.config(this);int t=Math.max(0,Math.min(14,o.optInt("theme",0)));
      // Rotation steps once per day for "daily" and once per week for any other value. Example:
      // autoBase 3, autoEpoch period 100 and current period 118 give (3+18)%15 = 6. The extra +15
      // then %15 keeps the result non-negative when the epoch is ahead.
      if(!o.optString("rotation","off").equals("off")){long ms=o.optString("rotation").equals("daily")?86400000L:604800000L;long now=System.currentTimeMillis()/ms;t=(int)((((o.optInt("autoBase",t)+now-o.optLong("autoEpoch",now))%15)+15)%15);}
      InputStream is=getAssets().open("theme-colors.json");ByteArrayOutputStream os=new ByteArrayOutputStream();byte[] b=new byte[2048];int n;while((n=is.read(b))>0)os.write(b,0,n);is.close();JSONArray p=new JSONArray(os.toString("UTF-8")).getJSONArray(t);
      bg=Color.parseColor(p.getString(1));panel=Color.parseColor(p.getString(2));accent=Color.parseColor(p.getString(3));ink=Color.parseColor(p.getString(4));
      // Overrides are keyed by the theme index as a string, and replace all four colors only when
      // enabled.
      JSONObject ov=o.optJSONObject("paletteOverrides");JSONObject pr=ov==null?null:ov.optJSONObject(String.valueOf(t));if(pr!=null&&pr.optBoolean("enabled")){bg=Color.parseColor(pr.optString("bg"));panel=Color.parseColor(pr.optString("panel"));accent=Color.parseColor(pr.optString("accent"));ink=Color.parseColor(pr.optString("ink"));}
    }catch(Exception ignored){}}
  TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextColor(color);t.setTextSize(sp);t.setGravity(Gravity.CENTER);t.setIncludeFontPadding(false);return t;}
  /**
   * States are matched in the order they were added, so the empty default state must come last.
   * The focused state gets a 2 dp accent border so remote or keyboard focus stays visible.
   */
  Button action(String s){Button b=new Button(this);b.setText(s);b.setTextSize(14);b.setAllCaps(false);b.setTextColor(ink);b.setPadding(dp(12),dp(8),dp(12),dp(8));b.setMinHeight(dp(52));StateListDrawable d=new StateListDrawable();GradientDrawable f=shape(mix(panel,accent,.18f),accent,14);f.setStroke(dp(2),accent);d.addState(new int[]{android.R.attr.state_focused},f);d.addState(new int[]{android.R.attr.state_pressed},shape(mix(panel,accent,.24f),accent,14));d.addState(new int[0],shape(mix(panel,bg,.25f),mix(panel,ink,.25f),14));b.setBackground(d);return b;}
  void gap(LinearLayout root,int v){root.addView(new View(this),new LinearLayout.LayoutParams(1,dp(v)));}
  /**
   * The window flags, plus the Activity methods on API 27+, show the card over the lock screen and
   * turn the screen on.
   */
  @Override public void onCreate(Bundle b){super.onCreate(b);opened=System.currentTimeMillis();colors();getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){setShowWhenLocked(true);setTurnScreenOn(true);}getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    // small marks screens shorter than 360 dp, which get less padding and a smaller title.
    DisplayMetrics dm=getResources().getDisplayMetrics();boolean small=dm.heightPixels/dm.density<360;ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{bg,mix(bg,panel,.6f)}));LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER);root.setPadding(dp(24),dp(16),dp(24),dp(16));scroll.addView(root,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
    // The card width is the screen minus the root's 48 dp of side padding, capped at 620 dp.
    LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER);card.setPadding(dp(24),dp(small?18:26),dp(24),dp(small?18:26));card.setBackground(shape(panel,mix(panel,ink,.18f),24));int maxw=Math.min(dm.widthPixels-dp(48),dp(620));root.addView(card,new LinearLayout.LayoutParams(maxw,LinearLayout.LayoutParams.WRAP_CONTENT));
    // A missing or out-of-range prayer index turns the card into a preview.
    String[] names={"الفجر","الظهر","العصر","المغرب","العشاء"};int p=getIntent().getIntExtra("prayer",-1);card.addView(text(p>=0&&p<5?"حان وقت الصلاة":"معاينة الأذان",14,mix(ink,panel,.2f)));gap(card,8);
    TextView t=text(p>=0&&p<5?names[p]:"الأذان",small?30:40,accent);t.setTypeface(null,Typeface.BOLD);card.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));gap(card,small?18:26);
    // When the card is at least 500 dp wide, the buttons sit side by side with equal weight. Only
    // the first button stops AudioService; the second closes the card and leaves the audio
    // playing.
    boolean wide=maxw/dm.density>=500;LinearLayout actions=new LinearLayout(this);actions.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);Button s=action("إيقاف الأذان والعودة");Button r=action("عودة مع استمرار الصوت");s.setOnClickListener(v->{stopService(new Intent(this,AudioService.class));finish();});r.setOnClickListener(v->finish());LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(wide?0:LinearLayout.LayoutParams.MATCH_PARENT,dp(54),wide?1:0),pr=new LinearLayout.LayoutParams(wide?0:LinearLayout.LayoutParams.MATCH_PARENT,dp(54),wide?1:0);if(wide)pr.setMarginStart(dp(12));else{pr.topMargin=dp(10);}
    actions.addView(s,ps);actions.addView(r,pr);card.addView(actions,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    // The poll closes the card once audio stops after having played, when 610000 ms have passed,
    // or after 15 s with no audio. Otherwise it posts itself again every 500 ms.
    setContentView(scroll);s.requestFocus();h.postDelayed(new Runnable(){public void run(){if(AudioService.active)playing=true;if((playing&&!AudioService.active)||System.currentTimeMillis()-opened>610000||(!playing&&System.currentTimeMillis()-opened>15000)){finish();return;}h.postDelayed(this,500);}},500);}
  @Override protected void onDestroy(){h.removeCallbacksAndMessages(null);super.onDestroy();}
}
