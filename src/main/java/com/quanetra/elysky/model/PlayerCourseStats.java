/*
 * Accumulates one player's results on one course: attempt, DNF and race-time counters, finish
 * totals, and two separate best times with their splits, one for any finish and one for ranked
 * finishes. Callers report each event through the record methods. load restores every field at
 * once, and copy goes through load so the copy shares no split list with the original.
 */
package com.quanetra.elysky.model;

import java.util.ArrayList;
import java.util.List;

public final class PlayerCourseStats {
    private long attempts;
    private long finishes;
    private long dnfs;
    private long totalRaceMillis;
    private long totalFinishMillis;
    /**
     * -1 means no finish has been recorded yet; latestMillis and rankedBestMillis use the same
     * sentinel.
     */
    private long bestMillis = -1L;
    private long latestMillis = -1L;
    private List<Long> bestSplits = new ArrayList<>();
    private long rankedBestMillis = -1L;
    private List<Long> rankedBestSplits = new ArrayList<>();

    public long attempts() { return attempts; }
    public long finishes() { return finishes; }
    public long dnfs() { return dnfs; }
    public long totalRaceMillis() { return totalRaceMillis; }
    public long totalFinishMillis() { return totalFinishMillis; }
    public long bestMillis() { return bestMillis; }
    public long latestMillis() { return latestMillis; }
    public List<Long> bestSplits() { return List.copyOf(bestSplits); }
    public long rankedBestMillis() { return rankedBestMillis; }
    public List<Long> rankedBestSplits() { return List.copyOf(rankedBestSplits); }

    public void recordAttempt() { attempts++; }
    /**
     * Negative durations are clamped to zero so they never lower the total.
     */
    public void addRaceTime(long millis) { totalRaceMillis += Math.max(0L, millis); }
    public void recordDnf() { dnfs++; }

    /**
     * Counts the finish and returns whether it is a new personal best. Only strictly faster times
     * win: with a best of 5000, a 5000 finish returns false and keeps the old splits. Attempts are
     * not counted here.
     */
    public boolean recordFinish(long millis, List<Long> splits) {
        finishes++;
        latestMillis = millis;
        totalFinishMillis += millis;
        boolean pb = bestMillis < 0L || millis < bestMillis;
        if (pb) {
            bestMillis = millis;
            bestSplits = new ArrayList<>(splits);
        }
        return pb;
    }

    public boolean recordRankedFinish(long millis, List<Long> splits) {
        // Changes no counters, only the ranked best, using the same strict comparison and -1
        // sentinel as recordFinish.
        boolean best = rankedBestMillis < 0L || millis < rankedBestMillis;
        if (best) {
            rankedBestMillis = millis;
            rankedBestSplits = new ArrayList<>(splits);
        }
        return best;
    }

    public double completionRate() {
        // Percentage of attempts that finished, e.g. 3 finishes over 4 attempts gives 75.0; zero
        // attempts gives 0.0 instead of dividing by zero.
        return attempts == 0L ? 0.0 : finishes * 100.0 / attempts;
    }

    public long averageFinishMillis() {
        // Integer division truncates, so 10000 ms over 3 finishes gives 3333; -1 means there are
        // no finishes.
        return finishes == 0L ? -1L : totalFinishMillis / finishes;
    }

    public PlayerCourseStats copy() {
        PlayerCourseStats copy = new PlayerCourseStats();
        copy.load(attempts, finishes, dnfs, totalRaceMillis, totalFinishMillis, bestMillis, latestMillis, bestSplits, rankedBestMillis,
                rankedBestSplits);
        return copy;
    }

    public void load(long attempts, long finishes, long dnfs, long totalRaceMillis, long totalFinishMillis, long bestMillis,
            long latestMillis, List<Long> bestSplits, long rankedBestMillis, List<Long> rankedBestSplits) {
        this.attempts = attempts;
        this.finishes = finishes;
        this.dnfs = dnfs;
        this.totalRaceMillis = totalRaceMillis;
        this.totalFinishMillis = totalFinishMillis;
        this.bestMillis = bestMillis;
        this.latestMillis = latestMillis;
        this.bestSplits = new ArrayList<>(bestSplits);
        this.rankedBestMillis = rankedBestMillis;
        this.rankedBestSplits = new ArrayList<>(rankedBestSplits);
    }
}
