/*
 * Draws a mirrored bar spectrum from FFT bytes using one bar bitmap, plus a centre effect image
 * and side artwork. setSize must run before anything is drawn: it fixes the bar area, builds the
 * 46 Bar objects and the shared EffectLayer, and onFftData skips its work until then. Each
 * onFftData call averages ten bins per band and turns that average into a clamped log height. It
 * hands that height to one bar as its new target and picks an effect level from the sum of all
 * heights. Each draw call advances every bar's easing by one tick and the effect by one frame, so
 * animation speed follows the draw rate.
 */
package com.telvinix.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;

import java.util.Arrays;

public class BitmapBarVisualizer implements Visualizer {

    /**
     * Holds one bar's place and animation: target is the latest height (setTarget receives 1 to
     * 250), previous is where the current ease starts, and current is the height drawn.
     */
    class Bar {
        private int target, previous, current, index;
        private double scaleFactor;

        private int tick, half, left, centerY, tail, baseHeight, imageIndex;

        private Rect srcRect = new Rect();
        private Rect dstRect = new Rect();

        Bar(int i) {
            this.index = i;
            int barIndex = this.index;
            if (barIndex >= barCount) {
                this.imageIndex = BitmapBarVisualizer.this.barImages.length - 1;
            } else {
                this.imageIndex = barIndex;
            }
            // Bars sit side by side, barStep pixels apart, starting at offsetX; with barStep 22
            // and offsetX 15, bar 3 starts at x = 81.
            this.left = BitmapBarVisualizer.this.offsetX + (BitmapBarVisualizer.this.barStep * i);
            this.centerY = BitmapBarVisualizer.this.offsetY + (BitmapBarVisualizer.this.imageHeight / 2);
            this.baseHeight = 5;
            // Bars towards the middle are stretched more than those at the edges
            if (i < 23) {
                // Worked values: bar 0 gives 1 - cos 0 + 0.9 = 0.9, bar 22 (about 43 degrees)
                // about 1.17, bar 23 (45 degrees) about 1.19, and bar 45 about 0.90.
                this.scaleFactor = 1.0d - Math.cos(Math.toRadians(i / 4.0d * 360.0d / barCount)) + 0.9d;
                return;
            }
            this.scaleFactor = 1.0d - Math.cos(Math.toRadians((barCount - i) / 4.0d * 360.0d / barCount)) + 0.9d;
        }

        public void setTarget(int target) {
            // The new ease starts from the old target, not from the value drawn last, so a bar
            // still moving jumps to where it was heading before easing toward the new height.
            this.previous = this.target;
            this.current = this.previous;
            this.target = target;
            this.tick = 0;
        }

        /**
         * Puts the bar at the minimum height of 1 with no motion pending.
         */
        public void reset() {
            this.target = 1;
            this.previous = 1;
            this.current = 1;
            this.tick = 0;
        }

        public void draw(Canvas canvas) {
            // Each draw advances the ease by one tick; Easing.ease receives the tick, a span of 5
            // and the total change, and its result is added to the starting height.
            this.tick++;
            this.current = this.previous + Easing.ease(this.tick, 5, this.target - this.previous);
            // half is the half-height of the middle slice taken from the bitmap, in integer maths:
            // with unitScale 45, (45 - 5) / 2 = 20, so current 250 gives 5 + 20 = 25 and current
            // 125 gives 5 + 10 = 15.
            this.half = this.baseHeight + (((BitmapBarVisualizer.this.unitScale - this.baseHeight) / 2) * this.current / maxBarHeight);
            // tail, the height of each cap, grows from barOffsetY / 2 at height 0 to barOffsetY at
            // height 250; with barOffsetY 20 and current 125 it is 10 + 5 = 15.
            this.tail = BitmapBarVisualizer.this.barOffsetY / 2 + ((BitmapBarVisualizer.this.barOffsetY / 2) * this.current / maxBarHeight);
            // Middle section of the bar
            this.srcRect.set(0, (BitmapBarVisualizer.this.imageHeight / 2) - this.half, BitmapBarVisualizer.this.barImages[this.imageIndex].getWidth(), (BitmapBarVisualizer.this.imageHeight / 2) + this.half);
            // The slice is stretched by scaleFactor around the bar's centre line and is barStep -
            // 1 wide, which leaves a one-pixel gap to the next bar.
            this.dstRect.set(this.left, this.centerY - ((int) (this.half * this.scaleFactor)), (this.left + BitmapBarVisualizer.this.barStep) - 1, this.centerY + ((int) (this.half * this.scaleFactor)));
            canvas.drawBitmap(BitmapBarVisualizer.this.barImages[this.imageIndex], this.srcRect, this.dstRect, null);
            // Top cap
            this.srcRect.set(0, 0, BitmapBarVisualizer.this.barImages[this.imageIndex].getWidth(), BitmapBarVisualizer.this.barOffsetY);
            // The top cap uses the first barOffsetY rows of the bitmap, fitted into tail *
            // scaleFactor pixels ending where the middle slice begins.
            this.dstRect.set(this.left, (this.centerY - ((int) (this.half * this.scaleFactor))) - ((int) (this.tail * this.scaleFactor)), (this.left + BitmapBarVisualizer.this.barStep) - 1, this.centerY - ((int) (this.half * this.scaleFactor)));
            canvas.drawBitmap(BitmapBarVisualizer.this.barImages[this.imageIndex], this.srcRect, this.dstRect, null);
            // Bottom cap
            this.srcRect.set(0, BitmapBarVisualizer.this.imageHeight - BitmapBarVisualizer.this.barOffsetY, BitmapBarVisualizer.this.barImages[this.imageIndex].getWidth(), BitmapBarVisualizer.this.imageHeight);
            // The bottom cap uses the last barOffsetY rows and hangs below the middle slice by the
            // same scaled tail, so the bar stays symmetric about centerY.
            this.dstRect.set(this.left, this.centerY + ((int) (this.half * this.scaleFactor)), (this.left + BitmapBarVisualizer.this.barStep) - 1, this.centerY + ((int) (this.half * this.scaleFactor)) + ((int) (this.tail * this.scaleFactor)));
            canvas.drawBitmap(BitmapBarVisualizer.this.barImages[this.imageIndex], this.srcRect, this.dstRect, null);
        }
    }

    /**
     * Shows a level image at the centre of the bar area; level is the effect now playing,
     * frameIndex counts its draws, and frameCount is how many draws it lasts.
     */
    class EffectLayer {
        private int centerX;
        private int centerY;
        private Rect dstRect;
        private Bitmap[] frames;
        private int frameCount;
        private int frameIndex;
        private int level;
        private Rect srcRect;


        /**
         * Must run after setSize has set offsetX, barsWidth, offsetY and imageHeight, since it
         * copies the centre of the bar area from them.
         */
        void layout() {
            int offsetX = BitmapBarVisualizer.this.offsetX;
            int barsWidth = BitmapBarVisualizer.this.barsWidth;
            int offsetY = BitmapBarVisualizer.this.offsetY;
            int imageHeight = BitmapBarVisualizer.this.imageHeight;
            this.centerX = offsetX + (barsWidth / 2);
            this.centerY = offsetY + (imageHeight / 2);
        }

        EffectLayer() {
            this.srcRect = new Rect();
            this.dstRect = new Rect();
            // Starts on the level one image, so a freshly built layer at level 0 shows that
            // picture at rest.
            this.frames = BitmapBarVisualizer.this.levelOneFrames;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void setLevel(int level, double total) {
            // A level lower than the one playing is ignored until that effect ends; an equal or
            // higher level restarts it from frame 0.
            if (level >= this.level) {
                this.frameIndex = 0;
                this.level = level;
                if (level == LEVEL_4) {
                    this.frames = BitmapBarVisualizer.this.levelFourFrames;
                    // Level four plays its frames twice; with the single frame the constructor
                    // loads, it lasts two draws while levels one to three last one.
                    this.frameCount = this.frames.length * 2;
                } else if (level == LEVEL_3) {
                    this.frames = BitmapBarVisualizer.this.levelThreeFrames;
                    this.frameCount = this.frames.length;
                } else if (level == LEVEL_2) {
                    this.frames = BitmapBarVisualizer.this.levelTwoFrames;
                    this.frameCount = this.frames.length;
                } else {
                    this.frames = BitmapBarVisualizer.this.levelOneFrames;
                    this.frameCount = this.frames.length;
                }
            }
        }

        public void draw(Canvas canvas) {
            // At rest, the first frame of whichever array was chosen last stays on screen, so the
            // picture of the last triggered level remains until another level starts.
            if (this.level == 0) {
                canvas.drawBitmap(this.frames[0], (float) (this.centerX - (this.frames[0].getWidth() / 2)), (float) (this.centerY - (this.frames[0].getHeight() / 2)), null);
            } else {
                canvas.drawBitmap(this.frames[this.frameIndex % this.frames.length], (float) (this.centerX - (this.frames[this.frameIndex % this.frames.length].getWidth() / 2)), (float) (this.centerY - (this.frames[this.frameIndex % this.frames.length].getHeight() / 2)), null);
                this.frameIndex++;
                // Once the count is reached the layer drops to level 0, which also lets any lower
                // level start again.
                if (this.frameIndex >= this.frameCount) {
                    this.level = 0;
                }
            }
            // Left and right halves of the side image, outside the bar area
            this.srcRect.set(0, 0, BitmapBarVisualizer.this.centerImage.getWidth() / 2, BitmapBarVisualizer.this.centerImage.getHeight());
            // The left half of centerImage is stretched over the strip from x 0 to the bar area's
            // left edge, centred on the view height; with width 1080 and barsWidth 1050 that strip
            // is 15 pixels wide.
            this.dstRect.set(0, (BitmapBarVisualizer.this.height - BitmapBarVisualizer.this.centerImage.getHeight()) / 2, (BitmapBarVisualizer.this.width - BitmapBarVisualizer.this.barsWidth) / 2, (BitmapBarVisualizer.this.height + BitmapBarVisualizer.this.centerImage.getHeight()) / 2);
            canvas.drawBitmap(BitmapBarVisualizer.this.centerImage, this.srcRect, this.dstRect, null);
            this.srcRect.set(BitmapBarVisualizer.this.centerImage.getWidth() / 2, 0, BitmapBarVisualizer.this.centerImage.getWidth(), BitmapBarVisualizer.this.centerImage.getHeight());
            this.dstRect.set((BitmapBarVisualizer.this.width + BitmapBarVisualizer.this.barsWidth) / 2, (BitmapBarVisualizer.this.height - BitmapBarVisualizer.this.centerImage.getHeight()) / 2, BitmapBarVisualizer.this.width, (BitmapBarVisualizer.this.height + BitmapBarVisualizer.this.centerImage.getHeight()) / 2);
            canvas.drawBitmap(BitmapBarVisualizer.this.centerImage, this.srcRect, this.dstRect, null);
        }
    }

    private static final int LEVEL_0 = 0;
    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    /**
     * barCount, startX and unitWidth together fix which FFT bins are read, and maxBarHeight caps
     * each height; changing them changes the FFT length needed.
     */
    private final int barCount = 46;
    private Bar[] bars;
    private Bitmap[] barImages;
    private int barOffsetY;
    private int barStep;
    /**
     * maxLevel only rises: onFftData stores the largest log value seen and nothing in this class
     * lowers it.
     */
    private double maxLevel;
    private final int minScale = 1;
    private final int maxBarHeight = 250;
    private final int minBarHeight = 1;
    private final int startX = 80;
    private final int unitWidth = 11;
    private final int levelScale = 600;
    private EffectLayer effect;
    private Bitmap[] levelFourFrames;
    private Bitmap[] levelOneFrames;
    private Bitmap[] levelThreeFrames;
    private Bitmap[] levelTwoFrames;
    private Bitmap centerImage;
    private int imageHeight;
    private int lastHeight;
    private int lastWidth;
    private int height;
    private int offsetY;
    private int width;
    private int offsetX;
    private int barsWidth;
    private int scale;
    private int unitScale;
    private final int spacing;

    public BitmapBarVisualizer(Context context) {
        this.spacing = 5;
        // One bar image serves all 46 bars.
        this.barImages = new Bitmap[barCount];
        // Arrays.fill puts the same Bitmap object in every slot, so the bitmap is decoded once.
        Arrays.fill(this.barImages, BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_bar));
        // One frame per effect level.
        this.levelOneFrames = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_level_1)};
        this.levelTwoFrames = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_level_2)};
        this.levelThreeFrames = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_level_3)};
        this.levelFourFrames = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_level_4)};
        this.centerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.visualizer_center);

        // All layout values stay zero until setSize runs; bars and effect stay null until then
        // too.
        this.width = 0;
        this.height = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.barsWidth = 0;
        this.imageHeight = 0;
        this.barStep = 0;
        this.unitScale = 0;
        this.barOffsetY = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Bars are painted first so the effect image and side artwork land on top of them. Both
        // bars and effect are null before setSize, so draw must not be called first.
        for (int i = 0; i < barCount; i++) {
            this.bars[i].draw(canvas);
        }
        this.effect.draw(canvas);
    }

    @Override
    public void onFftData(byte[] fft) {
        double barHeight;
        // The first and last bytes keep their sign. A byte of -128 becomes 127, because 128 does
        // not fit in a byte.
        for (int i = 1; i < fft.length - 1; i++) {
            // The array is changed in place, so the caller's buffer holds these absolute values
            // afterwards.
            if (fft[i] < 0) {
                fft[i] = (byte) Math.min(-fft[i], 127);
            }
        }
        // Before setSize there are no bars or effect, so only the sign change above happens.
        if (!(this.bars == null || this.effect == null)) {
            double total = 0.0d;
            for (int band = 0; band < barCount; band++) {
                // Average 10 bins per bar, mapped onto a logarithmic scale
                double binSum = 0.0d;
                // Band b reads bins 80 + 11*b through 89 + 11*b, skipping one bin between bands.
                // The last bar reads up to bin 584, so the array needs at least 585 bytes.
                for (int bin = (band * unitWidth) + startX; bin < (band * unitWidth) + startX + 10; bin++) {
                    binSum += fft[bin];
                }
                // The average goes through ln(x + 1) * 150: an average of 0 gives 0, raised to the
                // minimum of 1; 1 gives about 104; 4 gives about 241; 5 gives about 269, cut to
                // 250.
                double log = Math.log((binSum / 10.0d) + 1.0d) * 150.0d;
                if (log > this.maxLevel) {
                    this.maxLevel = log;
                }
                if (log > maxBarHeight) {
                    barHeight = maxBarHeight;
                } else {
                    barHeight = log < minBarHeight ? minBarHeight : log;
                }
                total += barHeight;
                // Bands spread outwards from the middle: even ones to the left, odd ones to the right
                if (band % 2 != 0) {
                    // Odd band b goes to bar (b + 45) / 2 and even band b to (45 - b) / 2: band 0
                    // lands on bar 22, band 1 on 23, band 2 on 21, band 44 on 0 and band 45 on 45.
                    this.bars[(band + 45) / 2].setTarget((int) barHeight);
                } else {
                    this.bars[(45 - band) / 2].setTarget((int) barHeight);
                }
            }
            // total is at most 46 * 250 = 11500. The thresholds are about 2/3, 1/2, 1/3 and 1/8 of
            // that. Sums of 1437 or less trigger nothing.
            if (total > 7666.0d) {
                this.effect.setLevel(LEVEL_4, total);
            } else if (total > 5750.0d) {
                this.effect.setLevel(LEVEL_3, total);
            } else if (total > 3833.0d) {
                this.effect.setLevel(LEVEL_2, total);
            } else if (total > 1437.0d) {
                this.effect.setLevel(LEVEL_1, total);
            }
        }
    }

    @Override
    public void setSize(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.lastWidth = width;
        this.lastHeight = height;
        this.scale = scale;
        // The bar area is the view width, capped at 350 pixels per scale unit; width 1080 with
        // scale 3 gives 1050, centred with offsetX 15.
        this.barsWidth = width > scale * 350 ? scale * 350 : width;
        this.imageHeight = this.barImages[0].getHeight();
        // barStep is truncated: 1050 / 46 = 22, so the 46 bars cover 1012 pixels and the last 38
        // pixels of the bar area stay empty.
        this.barStep = this.barsWidth / barCount;
        this.offsetX = (width - this.barsWidth) / 2;
        this.offsetY = (height - this.imageHeight) / 2;
        this.unitScale = scale;
        // barOffsetY is the height of each cap in the bitmap: the rows left above and below a
        // middle band of unitScale rows.
        this.barOffsetY = (this.imageHeight - this.unitScale) / 2;
        // The effect layer is kept across resizes, so a level that is playing survives, but it is
        // re-laid out to the new centre.
        if (this.effect == null) {
            this.effect = new EffectLayer();
        }
        this.effect.layout();
        // Bars are rebuilt after all layout fields are set, because the Bar constructor reads
        // them; their targets restart at 0.
        this.bars = new Bar[barCount];
        for (int i = 0; i < barCount; i++) {
            this.bars[i] = new Bar(i);
        }
    }

    /**
     * Decay and custom colour set are fixed at zero.
     */
    @Override
    public float getDecay() {
        return 0;
    }

    @Override
    public int getCustomColorSet() {
        return 0;
    }

    /**
     * This setting and the ones after it are accepted but have no effect here.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setBarSize(int size) {
    }

    @Override
    public void setColorSet(int colorSet) {
    }

    @Override
    public void setMICSensitivity(int sensitivity) {
    }

    @Override
    public void setStick(boolean stick) {
    }

    @Override
    public void setUseMic(boolean useMic) {
    }

    @Override
    public void relayout() {
        // Rebuilds the layout from the size and scale stored by the last setSize, which also
        // resets every bar.
        setSize(this.lastWidth, this.lastHeight, scale);
    }
}
