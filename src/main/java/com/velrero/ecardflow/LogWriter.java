/*
 * Appends each log message as one line to a file on external storage, acting as a Log.Writer. Each
 * write starts its own AsyncTask, so file I/O runs off the calling thread. The file is opened in
 * append mode, then written, flushed and closed for every message, and I/O errors are only
 * printed.
 */
package com.velrero.ecardflow;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Environment;

import com.soltevex.logger.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogWriter extends ContextWrapper implements Log.Writer {
	
	private static final String TAG = LogWriter.class.getName();

	public LogWriter(Context base) {
		super(base);
	}

	@Override
	public void write(final String msg) {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try{
					PrintWriter printWriter;
					printWriter = new PrintWriter(
							new FileWriter(Environment.getExternalStorageDirectory() + 
									"/ecardflow_log.log",true));
					printWriter.write(msg + "\n");
					printWriter.flush();
					printWriter.close();
				}catch(IOException e){
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
		

	}

}
