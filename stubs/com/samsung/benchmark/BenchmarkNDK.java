/*
 * Each test passes a CPU-bound loop to run, which starts the requested number of threads, each
 * running the loop with its count divided by that number, joins them all and returns the elapsed
 * wall-clock ms; the loops' results are discarded.
 */
package com.samsung.benchmark;

/**
 * Stand-in for the benchmark's native library binding (JNI; the native library is not here).
 * Each test computes its workload in Java instead, split over the given number of threads, and
 * returns the time it took in ms.
 */
public class BenchmarkNDK {

    public long floatTest(int threads) {
        return run(threads, new Work() {
            public double part(int threads) {
                double a = 1.5, b = 2.5;
                float c = 0.5f;
                for (int i = 0; i < 20000000 / threads; i++) {
                    a = a * 1.000001 + b / (i + 1);
                    b = b * 0.999999 - c;
                    c = c * 0.5f + 0.25f;
                }
                return a + b + c;
            }
        });
    }

    /** Sums the Leibniz series for pi. */
    public long piTest(int threads) {
        return run(threads, new Work() {
            public double part(int threads) {
                double pi = 0;
                for (int k = 0; k < 20000000 / threads; k++) {
                    pi += ((k & 1) == 0 ? 4.0 : -4.0) / (2 * k + 1);
                }
                return pi;
            }
        });
    }

    /** Iterates the Mandelbrot set over a 800x600 grid of [-2,1]x[-1.5,1.5], up to 256 steps. */
    public long mandTest(int threads) {
        return run(threads, new Work() {
            public double part(int threads) {
                int w = 800, h = 600, inside = 0;
                for (int i = 0; i < w * h / threads; i++) {
                    double cr = (double) (i % w) / w * 3 - 2, ci = (double) (i / w) / h * 3 - 1.5;
                    double zr = cr, zi = ci;
                    int k = 0;
                    while (k < 256 && zr * zr + zi * zi <= 4) {
                        double t = zr * zr - zi * zi + cr;
                        zi = 2 * zr * zi + ci;
                        zr = t;
                        k++;
                    }
                    if (k == 256) inside++;
                }
                return inside;
            }
        });
    }

    /** Data-dependent branches over a fixed pseudo-random array. */
    public long branchTest(int threads) {
        return run(threads, new Work() {
            public double part(int threads) {
                int[] data = new int[32768];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (i * 7919) % 256;
                }
                long sum = 0;
                for (int j = 0; j < 2000 / threads; j++) {
                    for (int v : data) {
                        if (v >= 128) sum += v;
                        else sum -= 1;
                    }
                }
                return sum;
            }
        });
    }

    private interface Work {
        double part(int threads);
    }

    private static long run(final int threads, final Work work) {
        long start = System.currentTimeMillis();
        // With threads 0 or below, one worker runs the undivided loop.
        Thread[] workers = new Thread[Math.max(threads, 1)];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new Runnable() {
                public void run() {
                    work.part(workers.length);
                }
            });
            workers[i].start();
        }
        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return System.currentTimeMillis() - start;
    }
}
