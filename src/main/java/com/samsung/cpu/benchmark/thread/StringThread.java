/*
 * CPU benchmark thread that repeatedly builds strings, upper-cases them, searches them, replaces
 * characters in them and splits them. The total of 300000 passes is divided evenly among the
 * threads.
 */
package com.samsung.cpu.benchmark.thread;

import com.samsung.sdet.benchmarkcommomlib.BaseThread;

public class StringThread extends BaseThread {

    public StringThread(int threads) {
        super(threads);
    }

    public StringThread(int threads, int cpu) {
        super(threads, cpu);
    }

    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();
        int found = 0;
        // string building, case mapping and searching; passes are split across threads
        for (int i = 0; i < (300000 / this.threads); i++) {
            // One builder is reused and reset on each pass, so the work is string handling rather
            // than allocating a new builder. With 4 threads, each thread runs 75000 passes.
            builder.setLength(0);
            builder.append("benchmark_").append(i).append('_').append(i * 31);
            String text = builder.toString().toUpperCase();
            // For i = 5 the text is "BENCHMARK_5_155", which contains "MARK_5".
            if (text.indexOf("MARK_" + (i % 100)) >= 0) {
                found++;
            }
            // After '_' becomes '-', that text splits into three parts.
            found += text.replace('_', '-').split("-").length;
        }
    }
}
