package com.samsung.android.app.mobiledoctor.control;

/**
 * Forward FFT of one buffer of samples. getSpectrum gives the magnitude of each of the timeSize
 * bins; bin i is at i * sampleRate / timeSize Hz. A power-of-two size takes the radix-2 path,
 * any other size a direct transform.
 */
public class FFT {
	private final int mTimeSize;
	private final double[] mSpectrum;

	public FFT(int timeSize, int sampleRate) {
		mTimeSize = timeSize;
		mSpectrum = new double[timeSize];
	}

	public void forward(double[] samples) {
		int n = mTimeSize;
		double[] re = new double[n];
		double[] im = new double[n];
		System.arraycopy(samples, 0, re, 0, Math.min(n, samples.length));
		if (Integer.bitCount(n) == 1) {
			for (int i = 1, j = 0; i < n; i++) {
				int bit = n >> 1;
				for (; (j & bit) != 0; bit >>= 1) {
					j ^= bit;
				}
				j ^= bit;
				if (i < j) {
					double t = re[i]; re[i] = re[j]; re[j] = t;
				}
			}
			for (int len = 2; len <= n; len <<= 1) {
				double ang = -2 * Math.PI / len;
				for (int i = 0; i < n; i += len) {
					for (int k = 0; k < len / 2; k++) {
						double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
						int a = i + k, b = a + len / 2;
						double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
						re[b] = re[a] - xr; im[b] = im[a] - xi;
						re[a] += xr; im[a] += xi;
					}
				}
			}
			for (int i = 0; i < n; i++) {
				mSpectrum[i] = Math.hypot(re[i], im[i]);
			}
		} else {
			for (int k = 0; k < n; k++) {
				double sr = 0, si = 0;
				for (int t = 0; t < n; t++) {
					double ang = -2 * Math.PI * k * t / n;
					sr += re[t] * Math.cos(ang);
					si += re[t] * Math.sin(ang);
				}
				mSpectrum[k] = Math.hypot(sr, si);
			}
		}
	}

	public double[] getSpectrum() {
		return mSpectrum;
	}
}
