/*
 * Estimates ticks per second from a 600-slot ring of timestamps that run fills, once per call.
 */
package cz.velvilia.lipetl.boteventsaddon.minecraft.utils;

public class TpsUtil implements Runnable {

    private int tickCount = 0;
    private final long[] tickTimes = new long[600]; //Default length of array, you shouldnt need to change it.

    public double getTPS() {
        return getTPS(100);
    }

    private double getTPS(int ticks) {
        // Until more than 100 runs exist there is no timestamp that far back, so 20.0 is returned.
        if (this.tickCount <= ticks) {
            return 20.0;
        }
        // With 250 runs, target is slot 149, 100 runs back; 5000 ms elapsed gives 100 / 5.0 =
        // 20.0.
        int target = (this.tickCount - 1 - ticks) % tickTimes.length;
        long elapsed = System.currentTimeMillis() - tickTimes[target];
        return ticks / (elapsed / 1000.0);
    }

    @Override
    public void run() {
        tickTimes[(tickCount % tickTimes.length)] = System.currentTimeMillis();
        tickCount += 1;
    }
}
