/*
 * Runs StartTask once per Start on a new thread and records one of three outcomes: result,
 * cancelled or faulted. State is written under resultLock before the listener is told, so
 * callbacks see it as completed. Whatever the outcome, queued continuations are then started. A
 * continuation added after completion starts at once. GetResult blocks by polling until
 * completion.
 */
package mch.careware.android;

import java.util.ArrayList;
import java.util.List;

import mch.careware.android.Utils.LogUtils;

public abstract class Task<T> {
	private T result;
	/**
	 * completed becomes true for every outcome; cancelled and exception tell which outcome it was.
	 */
	private boolean completed, cancelled;
	private Exception exception;
	private ITaskListener<T> taskListener;

	private List<Task<?>> nextTasks = new ArrayList<Task<?>>();

	/**
	 * Guards result, all flags, exception and nextTasks.
	 */
	private Object resultLock = new Object();

	/**
	 * A returned value becomes the result; OperationCanceledException means cancelled, and any
	 * other exception means faulted.
	 */
	protected abstract T StartTask() throws OperationCanceledException, Exception;

	private class TaskStarter<Y> implements Runnable {
		public TaskStarter(Task<Y> task) {
			this.task = task;
		}

		Task<Y> task;

		@Override
		public void run() {
			try {
				// Runs on the worker thread, and so do the listener callbacks below.
				Y result = task.StartTask();

				task.SetResult(result);
				task.InformCompleted();
			} catch (OperationCanceledException e) {
				task.SetCancelled();
				task.InformCancelled();
			} catch (Exception e) {
				task.SetFaulted(e);
				task.InformFaulted(e);
			} finally {
				// In the finally block so continuations also start after a cancellation or fault.
				task.StartNextTasks();
			}
		};
	}

	private void SetCompleted(boolean completed) {
		this.completed = completed;
	}

	void SetResult(T result) {
		synchronized (resultLock) {
			this.result = result;
			this.SetCompleted(true);
		}
	}

	void SetCancelled() {
		synchronized (resultLock) {
			cancelled = true;
			this.SetCompleted(true);
		}
	}

	void SetFaulted(Exception e) {
		synchronized (resultLock) {
			exception = e;
			this.SetCompleted(true);
		}
	}

	/**
	 * A listener's exception is logged and swallowed so it cannot stop the continuations.
	 */
	void InformCompleted() {
		try {
			if (taskListener != null) {
				taskListener.Completed(this, result);
			}
		} catch (Exception e) {
			LogUtils.LogWtf("Task", "A ITaskListener had an unhandled exception during the event handling!", e);
		}
	}

	void InformCancelled() {
		try {
			if (taskListener != null) {
				taskListener.Canceled(this);
			}
		} catch (Exception e) {
			LogUtils.LogWtf("Task", "A ITaskListener had an unhandled exception during the event handling!", e);
		}
	}

	void InformFaulted(Exception e) {
		try {
			if (taskListener != null) {
				taskListener.Faulted(this, e);
			}
		} catch (Exception ex) {
			LogUtils.LogWtf("Task", "A ITaskListener had an unhandled exception during the event handling!", ex);
		}
	}

	/**
	 * Returns this for chaining. The worker reads the listener only after StartTask returns, so it
	 * must be set before then.
	 */
	public final Task<T> SetTaskListener(ITaskListener<T> taskListener) {
		this.taskListener = taskListener;

		return this;
	}

	public final Exception GetException() {
		synchronized (resultLock) {
			return exception;
		}
	}

	public final boolean IsCompleted() {
		synchronized (resultLock) {
			return completed;
		}
	}

	public final boolean IsCancelled() {
		synchronized (resultLock) {
			return cancelled;
		}
	}

	public final boolean IsFaulted() {
		synchronized (resultLock) {
			return exception != null;
		}
	}

	public final void Start() {
		new Thread(new TaskStarter<T>(this)).start();
	}

	/**
	 * Waits if needed, then checks fault before cancellation; a StartTask that returned null gives
	 * null here.
	 */
	public final T GetResult() throws TaskNotCompletedException, OperationCanceledException, TaskFaultedException {
		if (!IsCompleted()) {
			WaitTillCompleted();
		}

		if (IsFaulted()) {
			throw new TaskFaultedException();
		}

		if (IsCancelled()) {
			throw new OperationCanceledException();
		}

		return result;
	}

	private void WaitTillCompleted() {
		// Polls every 100 ms and keeps waiting even when interrupted.
		while (!IsCompleted()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns nextTask, so a.ContinueWith(b).ContinueWith(c) runs c after b, not after a.
	 */
	public Task<?> ContinueWith(Task<?> nextTask) {
		if (nextTask == null) {
			throw new NullPointerException("The argument 'nextTask' cannot be null.");
		}

		synchronized (resultLock) {
			nextTasks.add(nextTask);

			if (completed) {
				StartNextTasks();
			}

			return nextTask;
		}
	}

	/**
	 * Copies and then clears the list, so each queued task is started only once.
	 */
	void StartNextTasks() {
		synchronized (resultLock) {
			if (!completed) {
				return;
			}

			try {
				List<Task<?>> tempNextTasks = new ArrayList<Task<?>>();

				for (Task<?> task : nextTasks) {
					tempNextTasks.add(task);
				}

				nextTasks.clear();

				for (Task<?> task : tempNextTasks) {
					StartNextTask(task);
				}
			} catch (Exception e) {
				LogUtils.LogWtf("Task", "An error occurred trying to start the following up tasks.", e);
			}
		}
	}

	private void StartNextTask(Task<?> task) {
		try {
			// Each Start spawns its own thread, so continuations run in parallel.
			task.Start();
		} catch (Exception e) {
			LogUtils.LogWtf("Task", "An error occurred trying to start a next task.", e);
		}
	}
}
