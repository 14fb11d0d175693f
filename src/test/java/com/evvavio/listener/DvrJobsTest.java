package com.evvavio.listener;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.clickButton;
import static com.evvavio.TestSupport.clickItem;
import static com.evvavio.TestSupport.dragToCell;
import static com.evvavio.TestSupport.touch;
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
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.vigilclientview.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DvrJobsTest
{
	private DvrStandIn _dvr;
	/**
	 * Both references are replaced by each start(), so helpers always reach the activity and app
	 * that are currently running.
	 */
	private MainActivity _activity;
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		// Settings stored by an earlier test would otherwise come back as DVRs and cells here.
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		// Three cameras in all, so a logged-in DVR is expected to list 3 and its camera strip to
		// hold 3 views.
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", true, true, "1:0001"));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Back", false, false, ""));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("3", "Side", false, false, ""));
		_dvr.dios.add(new DvrStandIn.DioInfo("1", "Door", "1:2", false));
		start();
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		// This runs after the threads are told to end, so no app thread is still polling when the
		// server goes away.
		_dvr.stop();
	}

	private void start()
	{
		// setup() runs the activity through create, start and resume; idle() then runs the work it
		// posted, so the toolbar and grid exist before a test touches them.
		_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _activity.getApplicationContext();
		TestSupport.idle();
	}

	private List<VigilDvr> dvrs()
	{
		// The DVR list of group 0, the only group these tests use.
		return _app.getSettings().getDvrList(0);
	}

	private Dialog openDvrList() throws Exception
	{
		return TestSupport.openDvrList(_app);
	}

	private Dialog fillDvr(Dialog login, String name, String port, String user, String password)
	{
		return TestSupport.fillDvr(login, name, "127.0.0.1", port, user, password);
	}

	private void addDvr(String name) throws Exception
	{
		TestSupport.addDvr(_app, name, "127.0.0.1", _dvr.getPort(), "admin", "1234");
	}

	@Test
	public void addDvrLogsInAndStoresIt() throws Exception
	{
		addDvr("Shop");
		VigilDvr dvr = dvrs().get(0);
		assertEquals("Shop", dvr.getDvrName());
		assertEquals(3, dvr.getCameraList().size());
		// A successful login is expected to fetch both the camera list and the output list.
		assertTrue(_dvr.requested("/xml") && _dvr.requested("/dio"));
		assertEquals(_activity.getString(R.string.messageLoginDvrSuccess), ShadowToast.getTextOfLatestToast());

		// restartApp and start together rebuild the app from stored settings only. The name of
		// camera 2 shows that the camera list was stored in order.
		TestSupport.restartApp(_app);
		start();
		assertEquals("Shop", dvrs().get(0).getDvrName());
		assertEquals("Side", dvrs().get(0).getCameraList().get(2).getName());
	}

	@Test
	public void addDvrRefusesMissingFieldsDuplicatesAndWrongPassword() throws Exception
	{
		addDvr("Shop");
		// Item 0 of the DVR list opens an empty login dialog for a new DVR; item n opens DVR n-1,
		// as the edit test shows with item 1.
		clickItem(openDvrList(), 0);
		Dialog login = latestDialog();
		// The same dialog is refilled for each case: a failed check shows a toast and leaves it
		// open, as the assertion after the port case confirms.
		clickButton(fillDvr(login, "", "" + _dvr.getPort(), "admin", "1234"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(_activity.getString(R.string.messageMustInputDvrDescription), ShadowToast.getTextOfLatestToast());
		clickButton(fillDvr(login, "Shop", "" + _dvr.getPort(), "admin", "1234"), DialogInterface.BUTTON_POSITIVE);
		// A name already in the list is refused even with valid credentials.
		assertEquals(_activity.getString(R.string.messageDvrNameExists), ShadowToast.getTextOfLatestToast());
		clickButton(fillDvr(login, "Other", "", "admin", "1234"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(_activity.getString(R.string.messageMustInputDvrPort), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());

		clickButton(fillDvr(login, "Other", "" + _dvr.getPort(), "admin", "wrong"), DialogInterface.BUTTON_POSITIVE);
		String message = _activity.getString(R.string.messageUserNameError);
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, dvrs().size());

		// A DVR whose version is not in its usual form is not logged in.
		_dvr.serviceVersion = "8.0";
		// Credentials are right this time; only the version answer differs, and the result is a
		// no-camera-data toast with nothing stored.
		clickButton(fillDvr(login, "Other", "" + _dvr.getPort(), "admin", "1234"), DialogInterface.BUTTON_POSITIVE);
		String noData = _activity.getString(R.string.messageNoCameraData);
		waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, dvrs().size());
	}

	@Test
	public void addDvrReadsItsOtherPortsAndAsksAboutAnOldVersion() throws Exception
	{
		_dvr.ports = "<portsAA><port_data>9001</port_data><port_live>9002</port_live></portsAA>";
		_dvr.serviceVersion = "7.1.0";
		clickItem(openDvrList(), 0);
		clickButton(fillDvr(latestDialog(), "Old", "" + _dvr.getPort(), "admin", "1234"), DialogInterface.BUTTON_POSITIVE);
		String version = _activity.getString(R.string.messageVersion);
		// The DVR is already stored while the version question is still on screen, so its ports
		// can be read without answering it.
		waitFor(() -> latestDialog() instanceof android.app.AlertDialog && latestDialog().isShowing()
				&& version.equals("" + shadowOf((android.app.AlertDialog) latestDialog()).getMessage()));
		assertEquals("9001", dvrs().get(0).getDataPort());
		assertEquals("9002", dvrs().get(0).getLivePort());
	}

	/**
	 * Rebuilds the app from stored settings, as a fresh launch would, and wraps restartApp's
	 * checked exception as unchecked.
	 */
	private MainActivity restart()
	{
		try
		{
			TestSupport.restartApp(_app);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		start();
		return _activity;
	}

	private LiveView cell(int i)
	{
		// Grid cells are the children of the live-view layout, taken in order, so cell i
		// corresponds to entry i of the settings' net-info vector.
		return (LiveView) _activity._liveViewLayout.getChildAt(i);
	}

	/** The DVR button: the camera strip of the only DVR, or of the one picked. */
	private ViewGroup openCameraStrip(int dvrIndex) throws Exception
	{
		// With more than one DVR, the camera button first shows a picker, and the strip belongs to
		// the DVR at the chosen row. The strip is the first child of the camera menu, which is
		// polled because it is built after the login answer arrives.
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_camera));
		if (dvrs().size() > 1)
		{
			clickItem(latestDialog(), dvrIndex);
		}
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null);
		return (ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0);
	}

	private void waitForImage(LiveView view, String cameraName) throws Exception
	{
		// The name text starts with the camera name but can carry more after it, so startsWith is
		// used; polling also covers the first image still being on its way.
		waitFor(() -> view.hasFirstImageShown() && view._cameraNameText.getText().toString().startsWith(cameraName));
	}

	@Test
	public void pickDvrShowsItsCamerasAndModeOneToolbar() throws Exception
	{
		addDvr("Shop");
		addDvr("Store");
		// Picks Store, the second DVR, which becomes the activity's current DVR index 1.
		ViewGroup strip = openCameraStrip(1);
		assertEquals(3, strip.getChildCount());
		waitFor(() -> ((LiveView) strip.getChildAt(2)).hasFirstImageShown());
		assertEquals(1, _activity._currentDvrIndex);
		assertNotNull(findByDrawable(_app._toolBar, R.drawable.toolbar_refresh));
		assertNotNull(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		assertNotNull(findByDrawable(_app._toolBar, R.drawable.toolbar_dio));
		// A POS DVR offers Search where another offers Return.
		assertNotNull(findByDrawable(_app._toolBar, R.drawable.toolbar_search));
		// In this toolbar mode the camera button is replaced by the buttons asserted above.
		assertNull(findByDrawable(_app._toolBar, R.drawable.toolbar_camera));
	}

	@Test
	public void dragCameraIntoCellShowsItsLiveImages() throws Exception
	{
		addDvr("Shop");
		ViewGroup strip = openCameraStrip(0);
		dragToCell(strip.getChildAt(1), cell(3));
		waitForImage(cell(3), "Back");
		// More than one further request after the first image shows that the cell keeps refreshing
		// rather than stopping after one frame.
		int requests = _dvr.requests.size();
		waitFor(() -> _dvr.requests.size() > requests + 1);
		assertFalse(cell(3)._timeText.getText().toString().isEmpty());
		// Dropping a camera on a cell also records it in the settings entry at that cell's index.
		assertEquals("Back", _app.getSettings().getNetInfoVector().get(3).getCamera().getName());
	}

	@Test
	public void cellsSwapClearAndClearAll() throws Exception
	{
		addDvr("Shop");
		ViewGroup strip = openCameraStrip(0);
		dragToCell(strip.getChildAt(0), cell(0));
		dragToCell(strip.getChildAt(1), cell(1));
		// Back closes the camera strip so the grid can take touches.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		waitForImage(cell(0), "Front");
		waitForImage(cell(1), "Back");

		// Drag cell 0 onto cell 1: the two cameras change places.
		LiveView first = cell(0);
		LiveView second = cell(1);
		// Centre of the second cell, the point the first cell is dragged to.
		int x = (second.getLeft() + second.getRight()) / 2;
		int y = (second.getTop() + second.getBottom()) / 2;
		touch(first, MotionEvent.ACTION_DOWN, first.getLeft() + 10, first.getTop() + 10);
		touch(first, MotionEvent.ACTION_MOVE, x, y);
		touch(first, MotionEvent.ACTION_UP, x, y);
		// The swap moves the views themselves: after it, `second` is the left view and shows Back,
		// and `first` shows Front.
		assertEquals(second.getLeft() < first.getLeft(), true);
		assertEquals("Back", _app.getSettings().getNetInfoVector().get(0).getCamera().getName());
		assertEquals("Front", _app.getSettings().getNetInfoVector().get(1).getCamera().getName());

		// Dragged to the screen edge, where no cell is: the cell is cleared.
		touch(second, MotionEvent.ACTION_DOWN, second.getLeft() + 10, second.getTop() + 10);
		// The point (0, 50) is on no cell, so the dragged cell, now holding Back, is cleared.
		touch(second, MotionEvent.ACTION_MOVE, 0, 50);
		touch(second, MotionEvent.ACTION_UP, 0, 50);
		assertNull(second.getCamera());

		// Clear from the long-press toolbar.
		touch(first, MotionEvent.ACTION_DOWN, first.getLeft() + 10, first.getTop() + 10);
		first.performLongClick();
		touch(first, MotionEvent.ACTION_UP, first.getLeft() + 10, first.getTop() + 10);
		TestSupport.idle();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_clearall));
		assertNull(first.getCamera());

		// With no cell selected, clear-all asks first and then clears the whole grid; the loop
		// expects the default layout to have 8 cells.
		dragToCell(openCameraStrip(0).getChildAt(2), cell(2));
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		TestSupport.idle();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_clearall));
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 8; i++)
		{
			assertNull(cell(i).getCamera());
		}
	}

	@Test
	public void displayAllShowsEveryCameraInTheSmallestLayout() throws Exception
	{
		addDvr("Shop");
		openCameraStrip(0);
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		// Three cameras give the smallest layout whose string begins " 2,2", which has 4 cells, so
		// cell 3 stays empty.
		assertEquals(" 2,2", _app.getSettings().getCurrentLayout().substring(0, 4));
		assertEquals(4, _activity._liveViewLayout.getChildCount());
		waitForImage(cell(0), "Front");
		waitForImage(cell(1), "Back");
		waitForImage(cell(2), "Side");
		assertNull(cell(3).getCamera());
	}

	@Test
	public void refreshReadsTheCameraListAgain() throws Exception
	{
		addDvr("Shop");
		openCameraStrip(0);
		// The fourth camera is added after login, so only a refresh can bring it in; both the
		// stored list and the rebuilt strip are awaited.
		_dvr.cameras.add(new DvrStandIn.CameraInfo("4", "Gate", false, false, ""));
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_refresh));
		waitFor(() -> dvrs().get(0).getCameraList().size() == 4);
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null
				&& ((ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0)).getChildCount() == 4);
	}

	@Test
	public void savedCellsComeBackAtStart() throws Exception
	{
		addDvr("Shop");
		dragToCell(openCameraStrip(0).getChildAt(2), cell(5));
		waitForImage(cell(5), "Side");
		// Stores the current grid so that the restart that follows can rebuild it.
		new com.evvavio.setting.DatabaseHelper(_app, _activity).saveCurrentLiveView();

		// A higher count of /xml requests after the restart proves that the app logged in again by
		// itself.
		int logins = _dvr.count("/xml");
		restart();
		waitFor(() -> _dvr.count("/xml") > logins);
		waitForImage(cell(5), "Side");
		// Only the saved cell is filled; its neighbour stays empty.
		assertNull(cell(4).getCamera());
	}

	@Test
	public void dioSwitchesAnOutputAndRefreshes() throws Exception
	{
		addDvr("Shop");
		openCameraStrip(0);
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_dio));
		Dialog dio = latestDialog();
		Switch door = (Switch) dio.findViewById(R.id.switch1);
		assertFalse(door.isChecked());
		door.performClick();
		waitFor(() -> _dvr.dios.get(0).enabled);
		assertTrue(_dvr.requested("/dio?controldo=1&enable=1"));

		// Switched off at the DVR since: opening the list again sends nothing that changes it.
		_dvr.dios.get(0).enabled = false;
		clickButton(dio, DialogInterface.BUTTON_NEGATIVE);
		int controls = _dvr.count("/dio?controldo");
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_dio));
		dio = latestDialog();
		Thread.sleep(500);
		assertEquals(controls, _dvr.count("/dio?controldo"));
		assertFalse(_dvr.dios.get(0).enabled);

		// Refresh reads the outputs again; only the new list stays on screen.
		Dialog old = dio;
		int reads = _dvr.count("/dio");
		// The positive button refreshes: it reads /dio again and replaces the dialog, closing the
		// old one.
		clickButton(old, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> _dvr.count("/dio") > reads && latestDialog() != old && latestDialog().findViewById(R.id.switch1) != null);
		assertFalse(old.isShowing());
		assertTrue(latestDialog().isShowing());
		assertFalse(((Switch) latestDialog().findViewById(R.id.switch1)).isChecked());
		assertEquals(controls, _dvr.count("/dio?controldo"));

		// The DVR gone, a flip goes back and says so.
		Switch again = (Switch) latestDialog().findViewById(R.id.switch1);
		_dvr.stop();
		again.performClick();
		String failed = _activity.getString(R.string.messageDioFail);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isChecked());
	}

	@Test
	public void editDvrChangesItAndItsCellsKeepWorking() throws Exception
	{
		addDvr("Shop");
		dragToCell(openCameraStrip(0).getChildAt(0), cell(0));
		waitForImage(cell(0), "Front");
		DvrStandIn moved = new DvrStandIn(0, "admin", "1234");
		moved.cameras.addAll(_dvr.cameras);
		try
		{
			_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			clickItem(openDvrList(), 1);
			Dialog login = latestDialog();
			((EditText) login.findViewById(R.id.etloginDvrPort)).setText("" + moved.getPort());
			clickButton(login, DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> ("" + moved.getPort()).equals(dvrs().get(0).getPort()));
			TestSupport.idle();
			waitFor(() -> moved.requested("/live?camera=1"));

			restart();
			assertEquals("" + moved.getPort(), dvrs().get(0).getPort());
		}
		finally
		{
			// Stops the second server even when an assertion fails, since tearDown knows only the
			// first.
			moved.stop();
		}
	}

	@Test
	public void deleteMiddleDvrKeepsTheOthersAfterRestart() throws Exception
	{
		addDvr("One");
		addDvr("Two");
		addDvr("Three");
		// Item 2 opens DVR Two; the neutral button deletes it and the positive button confirms.
		clickItem(openDvrList(), 2);
		clickButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, dvrs().size());

		// The DVR after the deleted one still logs in at its new place.
		openCameraStrip(1);
		_dvr.cameras.add(new DvrStandIn.CameraInfo("4", "Gate", false, false, ""));
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_refresh));
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null
				&& ((ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0)).getChildCount() == 4);

		restart();
		assertEquals("One", dvrs().get(0).getDvrName());
		assertEquals("Three", dvrs().get(1).getDvrName());
		assertEquals(3, dvrs().get(0).getCameraList().size());
		assertEquals(4, dvrs().get(1).getCameraList().size());
	}

	@Test
	public void cellsOfTheDvrAfterADeletedOneKeepShowingIt() throws Exception
	{
		addDvr("One");
		addDvr("Two");
		addDvr("Three");
		// Both cells are filled from Three, the DVR at index 2, and after Two is deleted their DVR
		// index must drop to 1.
		ViewGroup strip = openCameraStrip(2);
		dragToCell(strip.getChildAt(0), cell(0));
		dragToCell(strip.getChildAt(1), cell(1));
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		clickItem(openDvrList(), 2);
		clickButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, cell(0).getDvrIndex());
		assertEquals(1, cell(1).getDvrIndex());

		// The grid drawn again from the stored cells: both still show DVR Three's cameras.
		_activity.stopShowImageThread(true);
		_activity._liveViewLayout.removeAllViews();
		_activity.drawLiveView();
		waitForImage(cell(0), "Front");
		waitForImage(cell(1), "Back");
		assertEquals("Three", cell(1).getDvr().getDvrName());
	}
}
