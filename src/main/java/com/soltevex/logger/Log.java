/*
 * Each level method logs to the platform first and then hands a formatted copy to write, which
 * does nothing until setWriter has installed a Writer.
 */
package com.soltevex.logger;

/**
 * Logger of the soltevex libraries: each line goes to android.util.Log and, once one is installed,
 * to a Writer as well.
 */
public class Log {

    /**
     * Receives every logged line as "LEVEL/tag: message".
     */
    public interface Writer {
        void write(String msg);
    }

    /**
     * One Writer serves the whole process; setWriter(null) turns the extra output off again.
     */
    private static Writer writer;

    public static void setWriter(Writer writer) {
        Log.writer = writer;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        write("D", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    /**
     * For example, e("Net", "down", ex) passes "E/Net: down" followed by a newline and the stack
     * trace text; without a Throwable only the first part is sent.
     */
    private static void write(String level, String tag, String msg, Throwable tr) {
        if (writer != null)
            writer.write(level + "/" + tag + ": " + msg
                    + (tr != null ? "\n" + android.util.Log.getStackTraceString(tr) : ""));
    }
}
