package com.evvavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvavio.common.VigilClientApp;
import com.evvavio.vigilclientview.R;

import com.evvavio.setting.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;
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
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && !condition.getAsBoolean())
		{
			Thread.sleep(25);
			idle();
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("condition not reached");
		}
	}

	/** The app's double-click guard sees the next click as coming after a pause. */
	private static void afterAPause() throws Exception
	{
		Field field = com.evvavio.common.Utils.class.getDeclaredField("_lastClickTime");
		field.setAccessible(true);
		field.set(null, 0L);
	}

	/** A tap as a person makes it: after a pause, so the app's double-click guard lets it through. */
	public static void click(View view) throws Exception
	{
		afterAPause();
		view.performClick();
		idle();
	}

	/**
	 * A finger's tap at the centre of the view as it is on screen, sent to its window, which must
	 * show the view there: the view lies inside the window and the window hands the tap to it.
	 */
	public static void tap(View view) throws Exception
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View window = view.getRootView();
		int x = at[0] + view.getWidth() / 2;
		int y = at[1] + view.getHeight() / 2;
		if (view.getWidth() <= 0 || view.getHeight() <= 0 || x >= window.getWidth() || y >= window.getHeight())
		{
			throw new AssertionError("not on screen at " + x + "," + y);
		}
		afterAPause();
		touch(window, android.view.MotionEvent.ACTION_DOWN, x, y);
		touch(window, android.view.MotionEvent.ACTION_UP, x, y);
		idle();
	}

	public static void touch(View view, int action, int x, int y)
	{
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Long press on a thumbnail of the strip, then drag it onto a cell. */
	public static void dragToCell(View thumbnail, View target) throws Exception
	{
		touch(thumbnail, android.view.MotionEvent.ACTION_DOWN, thumbnail.getLeft() + 5, 5);
		thumbnail.performLongClick();
		int x = (target.getLeft() + target.getRight()) / 2;
		int y = (target.getTop() + target.getBottom()) / 2;
		touch(thumbnail, android.view.MotionEvent.ACTION_MOVE, x, y);
		touch(thumbnail, android.view.MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** The Back key pressed and let go on a dialog. */
	public static void back(Dialog dialog)
	{
		dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void clickButton(Dialog dialog, int which) throws Exception
	{
		click(((AlertDialog) dialog).getButton(which));
	}

	public static void clickItem(Dialog dialog, int index) throws Exception
	{
		afterAPause();
		shadowOf((AlertDialog) dialog).clickOnItem(index);
		idle();
	}

	public static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** The visible view under root that shows the drawable resId, as image or background. */
	public static View findByDrawable(View root, int resId)
	{
		if (root.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
				&& shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == resId
				|| root.getBackground() != null && shadowOf(root.getBackground()).getCreatedFromResId() == resId)
		{
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = findByDrawable(((ViewGroup) root).getChildAt(i), resId);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Settings > DVR: the list of DVRs with "Add DVR" first. */
	public static Dialog openDvrList(VigilClientApp app) throws Exception
	{
		click(findByDrawable(app._toolBar, R.drawable.toolbar_setting));
		click(findByDrawable(latestDialog().getWindow().getDecorView(), R.drawable.setting_dvr));
		return latestDialog();
	}

	public static Dialog fillDvr(Dialog login, String name, String host, String port, String user, String password)
	{
		((EditText) login.findViewById(R.id.etdvrname)).setText(name);
		((EditText) login.findViewById(R.id.etloginDvrIp)).setText(host);
		((EditText) login.findViewById(R.id.etloginDvrPort)).setText(port);
		((EditText) login.findViewById(R.id.etLoginUserName)).setText(user);
		((EditText) login.findViewById(R.id.etloginassword)).setText(password);
		return login;
	}

	/** Settings > DVR > Add DVR, filled in and saved; returns once the DVR is in the list. */
	public static void addDvr(VigilClientApp app, String name, String host, int port, String user, String password) throws Exception
	{
		int count = app.getSettings().getDvrList(0).size();
		clickItem(openDvrList(app), 0);
		clickButton(fillDvr(latestDialog(), name, host, "" + port, user, password), android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getSettings().getDvrList(0).size() == count + 1);
		idle();
	}

	/** The DVR button, then Display all: every camera of the only DVR in the grid. */
	public static void showAllCameras(VigilClientApp app) throws Exception
	{
		click(findByDrawable(app._toolBar, R.drawable.toolbar_camera));
		waitFor(() -> app.getSettings().getCameraViewMenu() != null);
		click(findByDrawable(app._toolBar, R.drawable.toolbar_displayall));
	}

	/** Every view of the given type under root, root first, in drawing order. */
	public static <T extends View> java.util.List<T> views(View root, Class<T> type)
	{
		java.util.List<T> found = new java.util.ArrayList<T>();
		if (type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}
}
