package com.evvavio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvavio.setting.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Shared steps of the tests: a fresh Settings singleton, letting the main looper run, and an
 * exit that ends the call instead of the test run.
 */
public class TestSupport
{
	public static class ExitException extends SecurityException
	{
		public ExitException()
		{
			super("System.exit");
		}
	}

	public static void resetSettings() throws Exception
	{
		Field field = Settings.class.getDeclaredField("_instance");
		field.setAccessible(true);
		field.set(null, null);
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				for (StackTraceElement e : new Throwable().getStackTrace())
				{
					if (e.getClassName().startsWith("com.evvavio.") && !e.getClassName().startsWith("com.evvavio.TestSupport"))
					{
						throw new ExitException();
					}
				}
			}
		});
	}

	/** What a new process would give the application object: the app's state as at its start. */
	public static void restartApp(com.evvavio.common.VigilClientApp app) throws Exception
	{
		app._toolBar = null;
		app._isRunThread = true;
		resetSettings();
	}

	/** Runs the main looper and lets the clock pass, so a later click is not a double click. */
	public static void idle()
	{
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads report. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			idle();
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("condition not reached");
		}
	}
}
