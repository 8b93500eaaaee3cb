package com.welrara.golekdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches an uncaught exception of a screen and restarts Main in a new, cleared task with the
 * stack trace as extra "Error", so that Main reports it and routes on.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Activity activity;

	CrashHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(activity, Main.class);
		intent.putExtra("Error", trace.toString());
		// CLEAR_TASK only takes effect together with NEW_TASK. It drops the crashed screens so
		// that Main starts alone in its task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();

		// Ends the crashed process once Main has been asked to start, so nothing of the failed
		// state keeps running.
		Process.killProcess(Process.myPid());
	}
}
