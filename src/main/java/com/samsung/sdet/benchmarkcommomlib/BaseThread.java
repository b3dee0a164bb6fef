/*
 * Thread base that holds a worker count and a CPU index, which stays -1 unless the two-argument
 * constructor sets it.
 */
package com.samsung.sdet.benchmarkcommomlib;

public abstract class BaseThread extends Thread {
	protected int threads = 1; // Thread number
	protected int cpu = -1;

	public BaseThread(int threads) {
		this.threads = threads;
	}
	
	public BaseThread(int threads, int cpu) {
		this.threads = threads;
		this.cpu = cpu;
	}

	public abstract void run();
}
