/*
 * Runs a branch-heavy workload: fills 32768 ints from a fixed-seed multiplier, then scans them
 * repeatedly with three threshold tests, splitting 6000 passes across the thread count.
 */
package com.samsung.cpu.benchmark.thread;

import com.samsung.sdet.benchmarkcommomlib.BaseThread;

import java.util.Random;

public class BranchThread extends BaseThread {

    public BranchThread(int threads) {
        super(threads);
    }

    public BranchThread(int threads, int cpu) {
        super(threads, cpu);
    }

    @Override
    public void run() {
        int arraySize = 32768;
        int[] data = new int[arraySize];

        // Seed 0 gives every run and thread identical data.
        Random rnd = new Random(0);
        int c = rnd.nextInt();
        for (int i = 1; i <= arraySize; i++) {
            // Java's remainder keeps the dividend's sign, so entries range from -255 to 255.
            data[i - 1] = c * (i) % 256;
        }

        long sum = 0;
        // Integer division, so threads = 4 gives 1500 passes.
        for (int j = 0; j < (6000 / (threads)); j++) {
            for (int i = 0; i < arraySize; i++) {
                if (data[i] >= 256) {
                    sum += data[i];
                }
            }
            for (int i = 0; i < arraySize; i++) {
                if (data[i] >= 128) {
                    sum += data[i];
                }
            }
            for (int i = 0; i < arraySize; i++) {
                if (data[i] >= 0) {
                    sum += data[i];
                }
            }
        }
    }
}
