// Stand-in for the AppIntro library (com.github.paolorotolo.appintro): one-slide-at-a-time intro activity.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

/**
 * Slides here change only through the next button and the back key, and no page indicator is
 * drawn; the real AppIntro pages them in a swipeable ViewPager with indicator dots.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private int containerId;
    private Button skip, done;
    private ImageButton next;
    private boolean skipShown, progressEnabled = true, vibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x33000000);
        skip = button(android.R.id.button2, "SKIP");
        done = button(android.R.id.button1, "DONE");
        next = new ImageButton(this);
        next.setId(android.R.id.button3);
        next.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(skip);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(next);
        bar.addView(done);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        skip.setOnClickListener(v -> { buzz(v); onSkipPressed(currentSlide()); });
        done.setOnClickListener(v -> { buzz(v); onDonePressed(currentSlide()); });
        next.setOnClickListener(v -> { buzz(v); if (current < slides.size() - 1) show(current + 1); });
        updateButtons();
    }

    private Button button(int id, String text) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(text);
        b.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) show(0); else updateButtons();
    }

    private void show(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commitNowAllowingStateLoss();
        updateButtons();
    }

    private Fragment currentSlide() { return slides.isEmpty() ? null : slides.get(current); }

    private void updateButtons() {
        if (skip == null) return;
        boolean last = current >= slides.size() - 1;
        skip.setVisibility(skipShown ? View.VISIBLE : View.GONE);
        next.setVisibility(progressEnabled && !last ? View.VISIBLE : View.GONE);
        done.setVisibility(progressEnabled && last ? View.VISIBLE : View.GONE);
    }

    /**
     * Vibration here is the view's haptic feedback, while the real AppIntro drives the system
     * Vibrator for a set duration.
     */
    private void buzz(View v) { if (vibrate) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    public void showSkipButton(boolean show) { skipShown = show; updateButtons(); }

    public void setProgressButtonEnabled(boolean enabled) { progressEnabled = enabled; updateButtons(); }

    public void setImageNextButton(Drawable image) { next.setImageDrawable(image); }

    public void setVibrate(boolean vibrate) { this.vibrate = vibrate; }

    public void onDonePressed(Fragment currentFragment) {}

    public void onSkipPressed(Fragment currentFragment) {}

    @Override
    public void onBackPressed() {
        if (current > 0) show(current - 1); else super.onBackPressed();
    }
}
