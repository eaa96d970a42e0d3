/*
 * Runs the handler once per outlet, with the other outlet turned off by a null argument: the file
 * case writes into a JUnit temporary folder, and the post case reaches the web API server behind
 * the proxy setting. Before each test a lambda becomes the default handler and records what is
 * handed on. CustomExceptionHandler reads the default in its constructor, so each handler is built
 * inside the test, after that swap. The earlier default is put back after each test.
 */
package com.alvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import webapi.WebApiServer;

public class CustomExceptionHandlerTest
{
	@Rule
	public TemporaryFolder logs = new TemporaryFolder();

	private final List<Throwable> handedOn = new ArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler before;

	@Before
	public void recordHandedOn()
	{
		before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
	}

	@After
	public void restore()
	{
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void aCrashIsWrittenUnderTheLocalPathAndHandedOn() throws Exception
	{
		IllegalStateException crash = new IllegalStateException("cement set too soon");
		new CustomExceptionHandler(logs.getRoot().getPath(), null).uncaughtException(Thread.currentThread(), crash);

		File[] written = logs.getRoot().listFiles();
		// The temporary folder starts empty, so exactly one file means one trace was written.
		assertEquals(1, written.length);
		String trace = new String(Files.readAllBytes(written[0].toPath()));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: cement set too soon"));
		// The trace contains this test method's frame because the exception was created here.
		assertTrue(trace.contains("aCrashIsWrittenUnderTheLocalPathAndHandedOn"));
		assertSame(crash, handedOn.get(0));
	}

	@Test
	public void aCrashIsPostedToTheServerUrl() throws Exception
	{
		WebApiServer api = TestSupport.startApi();
		try
		{
			RuntimeException crash = new RuntimeException("no signal");
			new CustomExceptionHandler(null, WetCement.SERVER_LOG_PATH).uncaughtException(Thread.currentThread(), crash);

			assertEquals(1, api.reports.size());
			assertTrue(api.reports.get(0).get("stacktrace").startsWith("java.lang.RuntimeException: no signal"));
			assertTrue(api.reports.get(0).get("filename").endsWith(".stacktrace"));
			assertSame(crash, handedOn.get(0));
		}
		finally
		{
			api.stop();
		}
	}
}
