/*
 * Renders the Mandelbrot set over x -2..1, y -1.5..1.5 into an 800×600 ARGB array five times as
 * CPU load, iterating z = z² + c up to 256 steps per pixel.
 */
package com.samsung.cpu.benchmark.thread;

import com.samsung.sdet.benchmarkcommomlib.BaseThread;

public class MandThread extends BaseThread {

    public MandThread(int threads) {
        super(threads);
    }

    public MandThread(int threads, int cpu) {
        super(threads, cpu);
    }

    // drawing area
    int w = 800, h = 600;
    int alpha = 255; // alpha transparency

    // cartesian plot area
    final float xa = -2, xb = 1, ya = -1.5f, yb = 1.5f;

    int re;

    // image
    int[] pix;
    int k;

    @Override
    public void run() {
        int imax = w * h;
        pix = new int[w * h];
        for (re = 0; re < 5; re++) {
            // Each thread covers only the first imax / threads pixels, so threads = 2 computes
            // rows 0 to 299.
            for (int i = 0; i < (imax / this.threads); ++i) {
                int kx = i % w;
                int ky = (i - kx) / w;
                // Maps the column onto the real axis: kx = 400 gives 400 / 800 × 3 − 2 = −0.5.
                float cr = (float) kx / w * (xb - xa) + xa;
                float ci = (float) ky / h * (yb - ya) + ya;
                float zr = cr, zi = ci;
                for (int kc = 0; kc < 256; kc++) {
                    float tr = zr * zr - zi * zi + cr;
                    float ti = 2 * zr * zi + ci;
                    zr = tr;
                    zi = ti;
                    if (zr * zr + zi * zi > 4) {
                        // Colours cycle every 16 iterations: kc = 17 gives red 239, green 240,
                        // blue 16.
                        int red = 255 - kc % 16 * 16;
                        int green = (16 - kc % 16) * 16;
                        int blue = kc % 16 * 16;
                        pix[w * ky + kx] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                        break;
                    }
                }
            }
        }
    }
}
