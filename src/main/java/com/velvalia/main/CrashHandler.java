package com.velvalia.main;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to the app's "stack.trace" file and marks it
 * with a file of the same name in dirPath, where MainHelper.reportBug looks on the next start.
 * Then the handler that was installed before it (or next, when given) ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TRACE_FILE = "stack.trace";

    private final Context context;
    private final String dirPath;
    private final Thread.UncaughtExceptionHandler next;

    public CrashHandler(Context context, String dirPath, Thread.UncaughtExceptionHandler next) {
        this.context = context;
        this.dirPath = dirPath;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A handler installed again on the next onCreate chains to the first one's successor.
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).next;
        }
        this.next = next != null ? next : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        byte[] text = trace.toString().getBytes();
        try (FileOutputStream out = context.openFileOutput(TRACE_FILE, Context.MODE_PRIVATE)) {
            out.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dirPath, TRACE_FILE))) {
            out.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (next != null) {
            next.uncaughtException(thread, ex);
        }
    }
}
