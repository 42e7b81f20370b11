/*
 * Keeps one shared handler that must get a context through init before it does anything. After
 * that, it appends each failure's time and stack trace to crash.log and hands uncaught exceptions
 * on to the handler that was installed before it.
 */
package com.minonix.iportal;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;

/**
 * Writes the trace of a failure to crash.log in the app's files folder; it is also the handler
 * for uncaught exceptions, which it logs before passing them on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context ctx;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context ctx) {
		this.ctx = ctx.getApplicationContext();
		// The check stops a second init from saving this handler as its own predecessor, which
		// would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveLog(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	public void saveLog(Throwable ex) {
		if (ctx == null) {
			return;
		}
		try {
			// Opened in append mode, so each call adds a time line and a trace after earlier
			// entries. A write failure is only printed, so logging does not throw back into the
			// crashing thread.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(ctx.getFilesDir(), "crash.log"), true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
