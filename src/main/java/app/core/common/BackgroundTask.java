/*
 * Runs one piece of work per instance on a shared cached thread pool and hands its result to the
 * main looper. execute calls onPreExecute synchronously on the calling thread, submits
 * doInBackground, then posts a main-thread step that sets the status to FINISHED and calls
 * onPostExecute unless cancel was called. The cancelled flag is read only before the work starts
 * and before delivery, so cancelling does not stop work already running.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: onPreExecute and onPostExecute run on the main thread, doInBackground on
 * a worker. A cancelled task skips onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled;

	public TaskStatus getStatus() {
		return status;
	}

	/**
	 * True for a pending or running task, false once the main-thread step has set FINISHED.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return status != TaskStatus.FINISHED;
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		if (status != TaskStatus.PENDING) {
			throw new IllegalStateException("A task can be executed only once");
		}
		status = TaskStatus.RUNNING;
		onPreExecute();
		EXECUTOR.execute(() -> {
			Result result = null;
			RuntimeException failure = null;
			try {
				if (!cancelled) {
					result = doInBackground(params);
				}
			} catch (RuntimeException ex) {
				failure = ex;
			}
			final Result done = result;
			final RuntimeException thrown = failure;
			// A RuntimeException from doInBackground is rethrown here, on the main thread, after
			// the status has already become FINISHED.
			MAIN.post(() -> {
				status = TaskStatus.FINISHED;
				if (thrown != null) {
					throw thrown;
				}
				if (!cancelled) {
					onPostExecute(done);
				}
			});
		});
		return this;
	}

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}
}
