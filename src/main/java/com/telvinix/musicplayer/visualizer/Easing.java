package com.telvinix.musicplayer.visualizer;

public class Easing {

    /**
     * Quadratic ease-out: the part of change reached at tick out of duration, fast at first and
     * slowing towards the end. From duration on the whole change is returned.
     */
    public static int ease(int tick, int duration, int change) {
        // Integer division rounds down. For example, tick 5 of 10 with change 100 gives
        // 100*5*15/100 = 75.
        if (tick >= duration) {
            return change;
        }
        // change * t * (2 - t) with t = tick / duration, kept in integers.
        return change * tick * (2 * duration - tick) / (duration * duration);
    }
}
