/*
 * Prints an uncaught throwable's stack trace into a string and names it with the current
 * millisecond count plus ".stacktrace". The same text and name go to the file step and the post
 * step, each behind its own null check. It then chains to the handler captured at construction.
 */
package com.alvoFen;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes an uncaught exception's stack trace to a file under localPath and posts it to url
 * (either is skipped when null), then hands the exception on to the previous default handler.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String localPath;
	private String url;

	public CustomExceptionHandler(String localPath, String url)
	{
		this.localPath = localPath;
		this.url = url;
		// Captures whatever default handler exists when the constructor runs; a default set later
		// is not seen here.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String filename = System.currentTimeMillis() + ".stacktrace";

		if (localPath != null)
		{
			writeToFile(stacktrace, filename);
		}
		if (url != null)
		{
			sendToServer(stacktrace, filename);
		}

		if (defaultUEH != null)
		{
			defaultUEH.uncaughtException(t, e);
		}
	}

	private void writeToFile(String stacktrace, String filename)
	{
		try
		{
			BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
			bos.write(stacktrace);
			bos.flush();
			bos.close();
		}
		catch (Exception e)
		{
			// A write failure is only printed, so the post and the chaining still happen
			// afterwards.
			e.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename)
	{
		ArrayList<Param> pr = new ArrayList<Param>();
		pr.add(new Param("filename", filename));
		pr.add(new Param("stacktrace", stacktrace));
		WetCement.sendPostRequest(url, pr);
	}
}
