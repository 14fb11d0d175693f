package com.evvavio.setting;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.clickButton;
import static com.evvavio.TestSupport.clickItem;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.latestDialog;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.vigilclientview.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	/**
	 * Built with port 0; showAllCameras reads the real port back with getPort() instead of
	 * assuming one.
	 */
	private DvrStandIn _dvr;
	private MainActivity _activity;
	/**
	 * Reassigned by every start(), so a reference held across restart() points at the ended app.
	 */
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		// Reset comes first so that groups or choices stored by an earlier test are not read by
		// this one.
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		// Camera order matters: the tests expect the second cell, cell(1), to show "Back".
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", false, false, ""));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Back", false, false, ""));
		start();
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		_dvr.stop();
	}

	private void start()
	{
		// setup() runs the activity through create, start and resume, so the toolbar exists once
		// this returns.
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _activity.getApplicationContext();
		// Drains the work queued on the main looper by startup before a test clicks anything.
		TestSupport.idle();
	}

	private void restart() throws Exception
	{
		// start() must follow, because the old activity and app references belong to the ended
		// run.
		TestSupport.restartApp(_app);
		start();
	}

	private LiveView cell(int i)
	{
		// Cells are the children of _liveViewLayout in order, so index 1 is the second cell.
		return (LiveView) _activity._liveViewLayout.getChildAt(i);
	}

	private void showAllCameras() throws Exception
	{
		TestSupport.addDvr(_app, "Shop", "127.0.0.1", _dvr.getPort(), "admin", "1234");
		TestSupport.showAllCameras(_app);
		// Waiting for the second cell's first image means both cameras are live before the test
		// goes on.
		waitFor(() -> cell(1).hasFirstImageShown());
	}

	/** The gear, then one row of the Settings screen. */
	private Dialog openSetting(int icon) throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_setting));
		// The second click looks in the Settings dialog's decor view for the row icon, and the
		// dialog that row opens is returned.
		click(findByDrawable(latestDialog().getWindow().getDecorView(), icon));
		return latestDialog();
	}

	private static EditText input(Dialog dialog)
	{
		// The text field is taken as the first child of the dialog's android.R.id.custom
		// container.
		return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	@Test
	public void settingsScreenShowsItsRows() throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_setting));
		View screen = latestDialog().getWindow().getDecorView();
		// All eight row icons must be present on the Settings screen.
		for (int icon : new int[] {R.drawable.setting_dvr, R.drawable.setting_cloud, R.drawable.setting_mail_adress,
			R.drawable.setting_auto_disconnect, R.drawable.setting_others, R.drawable.setting_help,
			R.drawable.setting_contact, R.drawable.setting_version})
		{
			assertNotNull(findByDrawable(screen, icon));
		}
	}

	@Test
	public void viewGroupsAreAddedSelectedDeletedAndKept() throws Exception
	{
		showAllCameras();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
		// Item 0 of the group list starts a new group and asks for its name.
		clickItem(latestDialog(), 0);
		Dialog name = latestDialog();
		// An empty name is refused with a toast and the name dialog stays usable, so the same
		// input can be filled next.
		clickButton(name, DialogInterface.BUTTON_POSITIVE);
		assertEquals(_activity.getString(R.string.messageViewNameEmpty), ShadowToast.getTextOfLatestToast());
		input(name).setText("Both");
		clickButton(name, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Both", _app.getSettings().getViewGroups().get(0).getName());

		// The same name a second time is refused, and the count stays at one.
		clickItem(latestDialog(), 0);
		name = latestDialog();
		input(name).setText("Both");
		clickButton(name, DialogInterface.BUTTON_POSITIVE);
		assertEquals(_activity.getString(R.string.messageViewNameExist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, _app.getSettings().getViewGroups().size());

		// Another screen, then the group brings its cells back, also after a restart.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Selecting a cell and then confirming clear-all empties the layout, so the group alone
		// must bring the cameras back.
		click(cell(0));
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_clearall));
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(cell(1).getCamera());
		restart();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
		Dialog list = latestDialog();
		// Item 1 is the first saved group, because item 0 adds a new one; the positive button
		// selects it.
		clickItem(list, 1);
		clickButton(list, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Back", cell(1).getCamera().getName());

		// A second group, deleted: the list comes back with nothing picked, so Select does nothing.
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
		clickItem(latestDialog(), 0);
		name = latestDialog();
		input(name).setText("Again");
		clickButton(name, DialogInterface.BUTTON_POSITIVE);
		list = latestDialog();
		// Item 2 is "Again", and the neutral button deletes it.
		clickItem(list, 2);
		clickButton(list, DialogInterface.BUTTON_NEUTRAL);
		// The first positive button confirms the delete; the second is Select on the returned
		// list, and cell(1) still showing "Back" proves no group was applied.
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, _app.getSettings().getViewGroups().size());
		assertEquals("Back", cell(1).getCamera().getName());

		click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
		list = latestDialog();
		clickItem(list, 1);
		// Only "Both" is left at item 1; deleting it empties the list, and the restart shows the
		// deletion was stored.
		clickButton(list, DialogInterface.BUTTON_NEUTRAL);
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(_app.getSettings().getViewGroups().isEmpty());
		restart();
		assertTrue(_app.getSettings().getViewGroups().isEmpty());
	}

	@Test
	public void mailAddressIsStoredAndReadBack() throws Exception
	{
		Dialog mail = openSetting(R.drawable.setting_mail_adress);
		input(mail).setText("cam@example.com");
		clickButton(mail, DialogInterface.BUTTON_POSITIVE);
		// Reading the address after a restart shows it came from storage and not from memory.
		restart();
		assertEquals("cam@example.com", _app.getSettings().getMailUrl());
	}

	private void setNetwork(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected active network of the given type, which decides whether
		// the mobile or the Wi-Fi disconnect rule applies.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private static void idleMinutes(int minutes)
	{
		// Advances the main looper's clock and runs any delayed task due in that span, so idle
		// timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void autoDisconnectStopsLiveImagesAfterTheIdleTime() throws Exception
	{
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		showAllCameras();
		Dialog choice = openSetting(R.drawable.setting_auto_disconnect);
		((RadioButton) choice.findViewById(R.id.radioButton10)).setChecked(true);
		clickButton(choice, DialogInterface.BUTTON_POSITIVE);
		// radioButton10 is stored as index 2; nine idle minutes leave images on and the tenth
		// stops them, so the choice acts as a ten-minute limit.
		assertEquals(2, _app.getSettings().getDisconnectIndex3G());

		idleMinutes(9);
		assertTrue(cell(0)._showImage);
		idleMinutes(1);
		assertFalse(cell(0)._showImage);
		// Stopping the images shows a notice, and its positive button starts them again.
		Dialog notice = latestDialog();
		assertTrue(notice.isShowing());
		clickButton(notice, DialogInterface.BUTTON_POSITIVE);
		assertTrue(cell(0)._showImage);

		restart();
		assertEquals(2, _app.getSettings().getDisconnectIndex3G());
	}

	@Test
	public void autoDisconnectNeverOnWifiKeepsImagesRunning() throws Exception
	{
		setNetwork(ConnectivityManager.TYPE_WIFI);
		showAllCameras();
		Dialog choice = openSetting(R.drawable.setting_auto_disconnect);
		((RadioButton) choice.findViewById(R.id.radioButton1)).setChecked(true);
		((RadioButton) choice.findViewById(R.id.radioButtonNever)).setChecked(true);
		clickButton(choice, DialogInterface.BUTTON_POSITIVE);
		// Two idle hours on Wi-Fi with Never chosen leave the images running.
		idleMinutes(120);
		assertTrue(cell(0)._showImage);
	}

	@Test
	public void otherSettingsAreStoredAndTakeEffect() throws Exception
	{
		showAllCameras();
		Dialog others = openSetting(R.drawable.setting_others);
		// Only settings that take effect are offered: no "Show live" box, which nothing reads.
		for (CheckBox box : TestSupport.views(others.getWindow().getDecorView(), CheckBox.class))
		{
			// A box fails the check only when it is both shown and labelled with the "Show live"
			// text.
			assertFalse(box.isShown() && box.getText().toString().equals(_activity.getString(R.string.otherSettingsShowHide)));
		}
		((CheckBox) others.findViewById(R.id.checkFullScreen)).setChecked(false);
		((CheckBox) others.findViewById(R.id.checkClearLayout)).setChecked(true);
		clickButton(others, DialogInterface.BUTTON_POSITIVE);
		// Back closes Settings; with full screen off, the FLAG_FULLSCREEN bit of the window flags
		// must be clear.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, _activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The live view is saved explicitly, so an empty cell after restart comes from Clear
		// layout and not from a missing save.
		new DatabaseHelper(_app, _activity).saveCurrentLiveView();
		restart();
		assertFalse(_app.getSettings().isFullScreen());
		assertTrue(_app.getSettings().isClearLayout());
		assertNull(cell(0).getCamera());

		// Not-save: the cells stay out of the database.
		others = openSetting(R.drawable.setting_others);
		((CheckBox) others.findViewById(R.id.checkClearLayout)).setChecked(false);
		((CheckBox) others.findViewById(R.id.checkNotSaveAfterClose)).setChecked(true);
		clickButton(others, DialogInterface.BUTTON_POSITIVE);
		TestSupport.showAllCameras(_app);
		// A save is attempted again with Not-save set, and the cell is still empty after restart.
		new DatabaseHelper(_app, _activity).saveCurrentLiveView();
		restart();
		assertTrue(_app.getSettings().isNotSave());
		assertNull(cell(0).getCamera());
	}

	private static WebView page(Dialog dialog)
	{
		// The WebView is found as the first child of the view that holds the cancel button.
		return (WebView) ((ViewGroup) findByDrawable(dialog.getWindow().getDecorView(), R.drawable.cancel).getParent()).getChildAt(0);
	}

	@Test
	public void helpAndContactOpenTheirPagesAndClose() throws Exception
	{
		Dialog help = openSetting(R.drawable.setting_help);
		assertTrue(shadowOf(page(help)).getLastLoadedUrl().endsWith("/mobile/Advanced/Default.htm"));
		click(findByDrawable(help.getWindow().getDecorView(), R.drawable.cancel));
		assertFalse(help.isShowing());

		Dialog contact = openSetting(R.drawable.setting_contact);
		assertTrue(shadowOf(page(contact)).getLastLoadedUrl().endsWith("/support-home"));
		// Back is sent as a down and an up event, then idle lets the dismissal run before the
		// check.
		contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
		assertFalse(contact.isShowing());
	}
}
