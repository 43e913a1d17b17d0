package util;

/** 1부터 n까지의 번호(모드·칭호·배치 번호)와 그 0 기준 순번. */
public final class IntSequence {
    /**
     * values(3) is {1, 2, 3}. n of 0 gives an empty array.
     */
    public static int[] values(int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = i + 1;
        return out;
    }

    /**
     * This is the inverse of the numbering above: ordinal(1) is 0.
     */
    public static int ordinal(int value) { return value - 1; }
}
