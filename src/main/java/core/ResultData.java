/*
 * Holds one game's outcome as public fields for level, xp, coins, stars, titles and streak, flags
 * for each kind of bonus or record, and lists of new dex numbers and achievements.
 */
package core;

import java.util.ArrayList;

import app.ui.Achievement;

/** 한 판의 결과 - GameActivity.finishGame이 채우고 showResult가 읽는다. */
public final class ResultData {
    public int levelBefore;
    public int levelAfter;
    public int xpGained;
    public int coinsGained;
    public int stars;
    public int oldTitle;
    public int newTitle;
    public int dailyStreak;
    public boolean lotus;
    public boolean newBest;
    public boolean daily;
    public boolean weeklyDone;
    public boolean weeklyPerfect;
    public boolean firstClear;
    /**
     * Both lists are final and start empty, so they are filled in place.
     */
    public final ArrayList<Integer> newDex = new ArrayList<>();
    public final ArrayList<Achievement> newAchievements = new ArrayList<>();
}
