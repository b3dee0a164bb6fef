/*
 * Runs a background job while driving a ProgressDialog that the caller supplies: subclasses call
 * setMax once, call doProgress for each finished step and call publishProgress for status text,
 * and completion dismisses the dialog.
 */
package com.samsung.sdet.benchmarkcommomlib;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<Void, String, Void> {
	private ProgressDialog progressDialog = null;

	protected BaseAsyncTask(ProgressDialog prd) {
		progressDialog = prd;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected abstract Void doInBackground(Void... params);

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first published string becomes the message.
		progressDialog.setMessage(values[0]);
	}

	protected void doProgress() {
		progressDialog.setProgress(progressDialog.getProgress() + 1);
	}

	protected void setMax(int len) {
		progressDialog.setMax(len);
	}

	@Override
	protected void onPostExecute(Void result) {
		progressDialog.setMessage("Test Completed");
		progressDialog.dismiss();
	}
}
