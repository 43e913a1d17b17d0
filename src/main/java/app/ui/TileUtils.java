/*
 * Holds static helpers shared by board, rendering and shop code: a lazily filled tile-bitmap
 * cache, tile labels, a stage-to-difficulty schedule, the shop catalog with lookup by id, random
 * deal generation and system-bar handling. generateDeal works with pickWeighted and shuffleGroup:
 * it weights tiles once, then repeatedly draws weighted pairs from the currently free tiles and
 * finally reshuffles two four-member face groups. The bitmap cache is the only mutable shared
 * state, and access to it is synchronized on the class.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import kr.mxs.jadetilegarden.R;

/**
 * 보드/렌더/상점 등이 공유하는 유틸·카탈로그 모음.
 */
public abstract class TileUtils {

    /** 조건이 참일 때만 리스트에 업적 칩을 추가 — "새 업적 추가"가 한 줄이 되도록 한다. */
    public static void unlockIf(ArrayList<Achievement> list, Achievement achievement, boolean cond) {
        if (cond) list.add(achievement);
    }

    /** 타일 인덱스 → 타일 drawable (Constants.TILE_FACES와 같은 순서). */
    public static final int[] TILE_DRAWABLES = {
        R.drawable.tile_m1, R.drawable.tile_m2, R.drawable.tile_m3,
        R.drawable.tile_m4, R.drawable.tile_m5, R.drawable.tile_m6,
        R.drawable.tile_m7, R.drawable.tile_m8, R.drawable.tile_m9,
        R.drawable.tile_p1, R.drawable.tile_p2, R.drawable.tile_p3,
        R.drawable.tile_p4, R.drawable.tile_p5, R.drawable.tile_p6,
        R.drawable.tile_p7, R.drawable.tile_p8, R.drawable.tile_p9,
        R.drawable.tile_s1, R.drawable.tile_s2, R.drawable.tile_s3,
        R.drawable.tile_s4, R.drawable.tile_s5, R.drawable.tile_s6,
        R.drawable.tile_s7, R.drawable.tile_s8, R.drawable.tile_s9,
        R.drawable.tile_we, R.drawable.tile_ws, R.drawable.tile_ww,
        R.drawable.tile_wn, R.drawable.tile_dr, R.drawable.tile_dg,
        R.drawable.tile_dw, R.drawable.tile_f1, R.drawable.tile_f2,
        R.drawable.tile_f3, R.drawable.tile_f4, R.drawable.tile_t1,
        R.drawable.tile_t2, R.drawable.tile_t3, R.drawable.tile_t4
    };

    /**
     * Stays null until the first getTileBitmap call, then holds one decoded bitmap for each entry
     * of TILE_DRAWABLES.
     */
    public static Bitmap[] tileBitmaps;

    /** 타일 비트맵 캐시(최초 1회 42장 로드). inScaled=false로 밀도 스케일링
     *  없이 원래 픽셀 그대로. */
    public static synchronized Bitmap getTileBitmap(Resources res, int index) {
        // Bitmaps are decoded into a local array, which is published only after every decode
        // succeeds. If decodeResource returns null, setHasMipMap throws and tileBitmaps stays
        // null, so a later call starts over.
        if (tileBitmaps == null) {
            Bitmap[] loaded = new Bitmap[TILE_DRAWABLES.length];
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = BitmapFactory.decodeResource(res, TILE_DRAWABLES[i], opts);
                // 축소해 그릴 때 번짐이 적도록 밉맵을 쓴다.
                loaded[i].setHasMipMap(true);
            }
            tileBitmaps = loaded;
        }
        // The index is not checked; anything outside 0..41 throws ArrayIndexOutOfBoundsException.
        return tileBitmaps[index];
    }

    // ── 도감 이름 ──
    public static final int[] DEX_NAMES = {
        R.string.dex_n_we, R.string.dex_n_ws, R.string.dex_n_ww, R.string.dex_n_wn,
        R.string.dex_n_dr, R.string.dex_n_dg, R.string.dex_n_dw,
        R.string.dex_n_f1, R.string.dex_n_f2, R.string.dex_n_f3, R.string.dex_n_f4,
        R.string.dex_n_t1, R.string.dex_n_t2, R.string.dex_n_t3, R.string.dex_n_t4
    };

    /** 타일 인덱스 → 사람이 읽는 이름. 수패는 한글 수사 + 단위어(「일만」꼴),
     *  그 밖의 패는 도감 이름 리소스. */
    public static String tileLabel(Context ctx, int idx) {
        // The face string's first char selects the suit and its second char must be a digit 1–9.
        // For a face such as p5, num is 4, which picks the fifth Korean numeral followed by the p
        // unit string.
        String f = Constants.TILE_FACES[idx];
        char suit = f.charAt(0);
        if (suit == 'm' || suit == 'p' || suit == 's') {
            int num = f.charAt(1) - '1';
            String head = "일이삼사오육칠팔구".substring(num, num + 1);
            int unit = suit == 'm' ? R.string.dex_unit_m
                     : suit == 'p' ? R.string.dex_unit_p : R.string.dex_unit_s;
            return head + ctx.getString(unit);
        }
        // Only indices 27..41 are valid here, so 27 maps to dex_n_we and 41 to dex_n_t4. This
        // relies on the three number suits taking the first 27 indices, as in TILE_DRAWABLES.
        return ctx.getString(DEX_NAMES[idx - 27]);
    }

    // ── 난이도 ──
    /** 10스테이지 구간과 홀짝으로 난이도를 정한다. */
    public static Difficulty difficultyFor(int stage) {
        // Stages 1–10 are all BEGINNER, and each later block of ten alternates by parity or stays
        // fixed. Stage 14 gives (13)/10 = 1 and is even, so it is INTERMEDIATE; every stage above
        // 50 alternates between ADVANCED and MASTER.
        boolean odd = stage % 2 == 1;
        // Integer division truncates toward zero, so stage 0 also lands in case 0 and returns
        // BEGINNER.
        switch ((stage - 1) / 10) {
            case 0:  return Difficulty.BEGINNER;
            case 1:  return odd ? Difficulty.BEGINNER : Difficulty.INTERMEDIATE;
            case 2:  return Difficulty.INTERMEDIATE;
            case 3:  return odd ? Difficulty.INTERMEDIATE : Difficulty.ADVANCED;
            case 4:  return Difficulty.ADVANCED;
            default: return odd ? Difficulty.ADVANCED : Difficulty.MASTER;
        }
    }

    public static final int[] beginnerLayouts = {1, 2, 3, 4, 6};

    // ── 지방 ──
    public static final int[] regionNames = {
        R.string.region_1, R.string.region_2, R.string.region_3,
        R.string.region_4, R.string.region_5, R.string.region_6
    };

    // ── 상점 카탈로그 ──
    public static final ShopCatalogItem[][] shopItems = {
        { // 아바타
            new ShopCatalogItem("av_lotus", 0, R.string.av_lotus, 0, R.drawable.avatar_lotus, 0, 0),
            new ShopCatalogItem("av_plum",  0, R.string.av_plum,  800, R.drawable.avatar_plum, 0, 0),
            new ShopCatalogItem("av_moon",  0, R.string.av_moon,  1200, R.drawable.avatar_moon, 0, 0),
            new ShopCatalogItem("av_peak",  0, R.string.av_peak,  1800, R.drawable.avatar_peak, 0, 0),
            new ShopCatalogItem("av_wave",  0, R.string.av_wave,  2600, R.drawable.avatar_wave, 0, 0),
        },
        { // 테마
            new ShopCatalogItem("tb_jade",     1, R.string.tb_jade,     0,    0, 0xFF1D5A47, 0xFF0A2620),
            new ShopCatalogItem("tb_ebony",    1, R.string.tb_ebony,    1000, 0, 0xFF3B2C22, 0xFF120C09),
            new ShopCatalogItem("tb_celadon",  1, R.string.tb_celadon,  1800, 0, 0xFF3D6A66, 0xFF142B2A),
            new ShopCatalogItem("tb_lacquer",  1, R.string.tb_lacquer,  2800, 0, 0xFF5E221E, 0xFF22090A),
        },
        { // 이펙트
            new ShopCatalogItem("fx_glow",   2, R.string.fx_glow,   0,    0, 0, 0),
            new ShopCatalogItem("fx_ripple", 2, R.string.fx_ripple, 1500, 0, 0, 0),
            new ShopCatalogItem("fx_petal",  2, R.string.fx_petal,  2500, 0, 0, 0),
        },
        { // 데코
            new ShopCatalogItem("dc_lantern", 3, R.string.dc_lantern, 1500, R.drawable.decor_lantern, 0, 0),
            new ShopCatalogItem("dc_koi",     3, R.string.dc_koi,     2500, R.drawable.decor_koi, 0, 0),
            new ShopCatalogItem("dc_bridge",  3, R.string.dc_bridge,  3500, R.drawable.decor_bridge, 0, 0),
            new ShopCatalogItem("dc_pavilion",3, R.string.dc_pavilion,5000, R.drawable.decor_pavilion, 0, 0),
        }
    };

    public static ShopCatalogItem findItem(String id) {
        // The category count of 4 is hard-coded, so adding a row to shopItems also needs this
        // bound changed.
        for (int c = 0; c < 4; c++) for (ShopCatalogItem it : shopItems[c]) if (it.id.equals(id)) return it;
        // An unknown id throws rather than returning null. A duplicated id would resolve to its
        // first occurrence in category order.
        throw new IllegalArgumentException(id);
    }

    // ── 배치 생성 ──
    /**
     * 자유 타일 중에서 가중 무작위로 두 장씩 골라 pairFaces를 차례로 배정한다.
     * 모든 짝을 배정하면 꽃패(34)·계절패(38)를 네 종으로 섞고, 뽑은 순서를 돌려준다.
     * 80번 시도해도 자유 타일이 모자라면 null.
     * 가중치는 다른 타일의 연결 목록에 많이 들어 있을수록, 층이 높을수록 크다.
     */
    public static int[] generateDeal(int[] xs, int[] ys, int[] layers, int[] pairFaces,
                                     Random random, int[] outFaces) {
        BoardIndex graph = BoardIndex.build(xs, ys, layers);
        int length = xs.length;
        int[] weights = new int[length];
        // A tile's weight counts every time it appears in another tile's neighbor list, doubled,
        // plus layer × 3 + 1. A tile listed 3 times on layer 2 gets 6 + 7 = 13, and an unlisted
        // tile on layer 0 gets 1.
        for (int i = 0; i < length; i++) {
            int count = 0;
            for (int j = 0; j < length; j++) {
                int[] linked = graph.neighbors[j];
                for (int other : linked) {
                    if (other == i) count++;
                }
            }
            weights[i] = count * 2 + (layers[i] * 3 + 1);
        }
        // Each attempt restarts from a full board. With an even tile count, a complete attempt
        // overwrites every slot of outFaces written by earlier failed attempts.
        for (int attempt = 0; attempt < 80; attempt++) {
            boolean[] remaining = new boolean[length];
            Arrays.fill(remaining, true);
            int[] order = new int[length];
            ArrayList<Integer> free = new ArrayList<>();
            boolean complete = true;
            // pairFaces needs at least length / 2 entries, and pair p fills order slots 2p and 2p
            // + 1.
            for (int pair = 0; pair < length / 2; pair++) {
                free.clear();
                for (int t = 0; t < length; t++) {
                    if (graph.isFree(t, remaining)) free.add(t);
                }
                // A dead end abandons the whole attempt; tiles already assigned are not
                // backtracked.
                if (free.size() < 2) { complete = false; break; }
                int first = pickWeighted(free, weights, random);
                // The boxed Integer makes this remove by value; remove(int) would remove the
                // element at that position.
                free.remove(Integer.valueOf(first));
                // The second tile is drawn from the free set computed before the first was taken
                // out, so freeness is not re-checked between the two picks.
                int second = pickWeighted(free, weights, random);
                outFaces[first] = pairFaces[pair];
                outFaces[second] = pairFaces[pair];
                remaining[first] = false;
                remaining[second] = false;
                order[pair * 2] = first;
                order[pair * 2 + 1] = second;
            }
            if (complete) {
                // The group base values must appear at most four times in outFaces, because a
                // fifth occurrence would index past the four-entry group array.
                shuffleGroup(outFaces, 34, random);
                shuffleGroup(outFaces, 38, random);
                return order;
            }
        }
        // After 80 failures the result is null, and outFaces keeps whatever the last attempt
        // wrote.
        return null;
    }

    /** 후보 인덱스 중 weights 비례로 하나를 뽑는다. */
    public static int pickWeighted(ArrayList<Integer> candidates, int[] weights, Random random) {
        int total = 0;
        for (int c : candidates) total += weights[c];
        // Random.nextInt throws IllegalArgumentException when total is zero or negative, which
        // happens with an empty candidate list. With weights 3, 5, 2 and a roll of 6: subtracting
        // 3 leaves 3 and subtracting 5 leaves −2, so the second candidate wins.
        int roll = random.nextInt(total);
        for (int c : candidates) {
            roll -= weights[c];
            if (roll < 0) return c;
        }
        // This line is reached only if the roll never goes below zero in the loop.
        return candidates.get(candidates.size() - 1);
    }

    /** faces 안의 base 값들을 base..base+3을 섞은 순서로 바꿔 넣는다. */
    public static void shuffleGroup(int[] faces, int base, Random random) {
        int[] group = {base, base + 1, base + 2, base + 3};
        // This is a Fisher–Yates shuffle of the four values. Each value is then handed out in turn
        // to the occurrences of base, left to right.
        for (int i = 3; i > 0; i--) {
            int r = random.nextInt(i + 1);
            int t = group[i]; group[i] = group[r]; group[r] = t;
        }
        int next = 0;
        for (int i = 0; i < faces.length; i++) {
            if (faces[i] == base) {
                faces[i] = group[next];
                next++;
            }
        }
    }

    // ── 화면 ──
    /** 시스템 바를 숨기는 몰입 모드. */
    public static void hideSystemBars(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // API 30 and later use WindowInsetsController. If the controller is null, the method still
        // returns without using the older flag path.
        if (Build.VERSION.SDK_INT >= 30) {
            SystemUi.disableFitSystemWindows(activity.getWindow());
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                SystemUi.setSwipeBarsBehavior(controller);
            }
            return;
        }
        // IMMERSIVE_STICKY | LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
        // | HIDE_NAVIGATION | FULLSCREEN
        decorView.setSystemUiVisibility(5894);
    }

    public static void applyInsetsPadding(View view, int padding) {
        view.setOnApplyWindowInsetsListener(new InsetsPaddingListener(padding));
        // requestApplyInsets asks the view to dispatch insets again, so the new listener sees the
        // current insets without waiting for a later layout change.
        view.requestApplyInsets();
    }

    /** 주어진 날짜가 속한 주의 월요일. */
    public static LocalDate startOfWeek(LocalDate date) {
        // ISO day values run from Monday = 1 to Sunday = 7, so a Sunday goes back 6 days and a
        // Monday is returned unchanged.
        return date.minusDays(date.getDayOfWeek().getValue() - 1);
    }
}
