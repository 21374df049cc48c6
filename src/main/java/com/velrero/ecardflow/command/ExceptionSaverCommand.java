/*
 * Uploads an error report: the throwable's stack trace, the device model and the OS release are
 * saved as a "MobileLog" row. The command name comes from the hash passed in, e.g. hash 42 gives
 * "ID_42". A null throwable saves nothing. Any failure is only logged, and execute returns null in
 * every case.
 */
package com.velrero.ecardflow.command;

import android.os.Build;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.parse.ParseObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionSaverCommand extends NetCommand<Throwable,Void> {

    private final static String TAG = ExceptionSaverCommand.class.getName();

    public ExceptionSaverCommand(long exceptionHash) {
        name = "ID_"+String.valueOf(exceptionHash);
    }

    @Override
    public Void execute(Throwable exception) {
        Log.d(TAG, "Call -> execute()");
        try {
            if (exception!=null) {
                // Obtenemos el stack trace.
                StringWriter stringWritter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWritter);
                exception.printStackTrace(printWriter);
                String stacktrace = String.format("StackTrace: %s", stringWritter.toString());
                stringWritter.close();

                // Obtenemos los datos del terminal donde se produjo la excepción.
                String phone = Build.MODEL;
                String version = Build.VERSION.RELEASE;

                // Persistimos el informe de error.
                ParseObject errorLog = new ParseObject("MobileLog");
                errorLog.put("exception", stacktrace);
                errorLog.put("phone_model", phone);
                errorLog.put("os_version", version);
                // The save is synchronous; if it throws, the catch below logs it and the report is
                // lost.
                errorLog.save();
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
