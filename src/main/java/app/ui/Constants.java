package app.ui;

/** 타일 종류 키 - TileUtils.TILE_DRAWABLES와 같은 순서. 도감 기록 키(fm_키)로도 쓴다. */
public final class Constants {
    /**
     * The index is the tile type. Reordering changes which drawable and which fm_ dex record a
     * type maps to.
     */
    public static final String[] TILE_FACES = {
        "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9",
        "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9",
        "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9",
        "we", "ws", "ww", "wn", "dr", "dg", "dw",
        "f1", "f2", "f3", "f4", "t1", "t2", "t3", "t4"
    };

    public static final int tileTypeCount = TILE_FACES.length;
}
