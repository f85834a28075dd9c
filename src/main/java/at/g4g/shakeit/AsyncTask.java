package at.g4g.shakeit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's own background task: doInBackground runs on the shared executor, onPostExecute then
 * runs on the main looper. A task whose doInBackground throws ends in onCancelled(null) instead.
 * A full executor throws RejectedExecutionException from execute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public static final Executor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(10));

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(executor, params);
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Result result = doInBackground(params);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				} catch (RuntimeException e) {
					Log.e("AsyncTask", "doInBackground failed", e);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onCancelled(null);
						}
					});
				}
			}
		});
		return this;
	}
}
