package com.telvinix.musicplayer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;

/**
 * A few vertical bars marking the playing row; they rise and fall while playing and stand still
 * otherwise.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float phase;
    private boolean playing;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // One cycle takes 900 ms. |sin| repeats every pi, so the jump from phase 1 back to 0 on
        // each repeat leaves no visible step.
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            // A second setPlaying(true) must not restart the cycle, or the bars would jump back.
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            animator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row must not keep the animation running.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and the gaps between them have the same width.
        float barWidth = width / (float) (2 * BAR_COUNT - 1);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar is a third of a cycle behind the one before it; still bars stand at
            // different heights.
            float level = playing
                    ? 0.2f + 0.8f * (float) Math.abs(Math.sin(Math.PI * (phase + i / (float) BAR_COUNT)))
                    : 0.3f + 0.3f * i;
            // Bar i starts 2*i widths in. With a 50 px area, bars are 10 px wide and start at 0,
            // 20 and 40.
            float left = getPaddingLeft() + 2 * i * barWidth;
            // level is a share of the height measured up from the bottom. Playing bars swing
            // between 0.2 and 1.0; still bars stand at 0.3, 0.6 and 0.9.
            canvas.drawRect(left, bottom - level * height, left + barWidth, bottom, paint);
        }
    }
}
