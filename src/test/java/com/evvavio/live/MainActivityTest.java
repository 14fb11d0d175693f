/*
 * Robolectric tests of MainActivity's start-up screen and of its two ways out: the exit dialog
 * reached with Back, and the Home key broadcast. Tests that check persistence set values, exit,
 * restart the app and start again to read the values back. The app's System.exit surfaces in the
 * test as TestSupport.ExitException, thrown out of the waitFor or idle helper that is running when
 * it happens.
 */
package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
	}

	/**
	 * Starts the activity through create, start and resume, then runs TestSupport.idle before the
	 * caller reads the screen.
	 */
	private static MainActivity start()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		return activity;
	}

	@Test
	public void startShowsGridAndMainToolbar()
	{
		MainActivity activity = start();
		VigilClientApp app = (VigilClientApp) activity.getApplicationContext();
		// The default layout "2,4" gives eight cells, each on the no-image background.
		assertEquals(8, activity._liveViewLayout.getChildCount());
		assertNotNull(app._toolBar);
		assertEquals(View.VISIBLE, app._toolBar.getChildAt(0).getVisibility());
		MainContainer container = (MainContainer) activity.findViewById(R.id.cLayout);
		assertTrue(container.indexOfChild(app._toolBar) >= 0);
		// A right edge above zero shows that the toolbar's first child has been laid out.
		assertTrue(app._toolBar.getChildAt(0).getRight() > 0);
	}

	@Test
	public void exitSavesStateThatTheNextStartReadsBack() throws Exception
	{
		MainActivity activity = start();
		VigilClientApp app = (VigilClientApp) activity.getApplicationContext();
		// Both values are set before the exit, so the next start can only have them if they were
		// stored.
		app.getSettings().setMailUrl("me@example.com");
		app.getSettings().setFontSize(12);
		// The first Back closes the toolbar, the second asks to exit.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		try
		{
			// The condition never holds, so waitFor keeps running until the exit raises
			// ExitException. Reaching fail means no exit happened.
			TestSupport.waitFor(() -> false);
			fail("no exit");
		}
		catch (TestSupport.ExitException e)
		{
			// System.exit came after the save.
		}
		// The exit also clears the flag the app's threads run on.
		assertFalse(app._isRunThread);

		TestSupport.restartApp(app);
		start();
		assertEquals("me@example.com", app.getSettings().getMailUrl());
		assertEquals(12, app.getSettings().getFontSize());
	}

	private static TimerTask homeKey(MainActivity activity) throws Exception
	{
		// The same broadcast the system sends for the Home key, with reason "homekey".
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intent.putExtra("reason", "homekey");
		activity.sendBroadcast(intent);
		TestSupport.idle();
		// The receiver's private _timerTask is read by reflection, so the test can run the delayed
		// quit at once instead of waiting for the timer.
		Field field = activity._receiver.getClass().getDeclaredField("_timerTask");
		field.setAccessible(true);
		return (TimerTask) field.get(activity._receiver);
	}

	@Test
	public void homeKeySavesAndQuitsUnlessResumed() throws Exception
	{
		MainActivity activity = start();
		VigilClientApp app = (VigilClientApp) activity.getApplicationContext();
		app.getSettings().setMailUrl("home@example.com");
		TimerTask tick = homeKey(activity);
		// _toQuit is set as soon as the broadcast arrives; the quit itself waits for the task.
		assertTrue(app.getSettings()._toQuit);

		// Resumed before the timer's tick: nothing quits.
		activity.onResume();
		// The task is run by hand after onResume, and the app must keep running.
		tick.run();
		TestSupport.idle();
		assertTrue(app._isRunThread);

		tick = homeKey(activity);
		tick.run();
		try
		{
			// Without a resume the task quits, and the exit surfaces from idle.
			TestSupport.idle();
			fail("no exit");
		}
		catch (TestSupport.ExitException e)
		{
			assertFalse(app._isRunThread);
		}
		TestSupport.restartApp(app);
		start();
		assertEquals("home@example.com", app.getSettings().getMailUrl());
	}
}
