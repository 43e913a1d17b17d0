/*
 * Pairs two fixed GameStats endpoints with a mutable progress float that starts at zero.
 */
package app.ui;

/**
 * 두 GameStats를 잇는 구간.
 */
public final class Segment {
    public final GameStats start;
    public final GameStats end;
    public float progress;
    public Segment(GameStats start, GameStats end) {
        this.start = start;
        this.end = end;
    }
}
