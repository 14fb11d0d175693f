/*
 * Drives the app's screens under Robolectric to add, refresh and delete cloud accounts, and to
 * pick a cloud's DVRs. One CLOUD server serves the whole run, and its address is put in the
 * "cloud.address" property before any activity starts. setUp resets Settings, starts a DVR server
 * with two cameras and one cloud account with two DVRs, then launches MainActivity. Tests reach
 * dialogs through toolbar drawables and latestDialog, wait on toasts or Settings with waitFor, and
 * use restartApp followed by start to check what was kept in storage.
 */
package com.evvavio.listener;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.clickButton;
import static com.evvavio.TestSupport.clickItem;
import static com.evvavio.TestSupport.dragToCell;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.latestDialog;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.stubs.CloudStandIn;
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
public class CloudJobsTest
{
	/** One cloud stand-in for the whole run: the app reads its address once. */
	private static final CloudStandIn CLOUD;

	/**
	 * Runs once before any test, so the property is already set when the first activity reads it.
	 */
	static
	{
		try
		{
			CLOUD = new CloudStandIn(0);
		}
		catch (java.io.IOException e)
		{
			// A static initializer cannot throw the checked IOException, so it is wrapped.
			throw new RuntimeException(e);
		}
		System.setProperty("cloud.address", CLOUD.getAddress());
	}

	private DvrStandIn _dvr;
	private MainActivity _main;
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", false, false, ""));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Back", false, false, ""));
		// CLOUD outlives each test, and some tests replace or add its DVRs, so every test rebuilds
		// the account list from scratch.
		CLOUD.accounts.clear();
		CloudStandIn.Account account = new CloudStandIn.Account("Acme", "ann", "secret");
		// The first DVR is reached by _dvr's address and port. The second has only the alias
		// "annex-1", with no address or port.
		account.dvrs.add(new CloudStandIn.Dvr("Depot", "127.0.0.1", "" + _dvr.getPort(), "admin", "1234", null));
		account.dvrs.add(new CloudStandIn.Dvr("Annex", null, null, "admin", "1234", "annex-1"));
		CLOUD.accounts.add(account);
		start();
	}

	@After
	public void tearDown()
	{
		// The app's threads are told to stop before the DVR server they poll is stopped.
		_app._isRunThread = false;
		_dvr.stop();
	}

	private void start()
	{
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _main.getApplicationContext();
		TestSupport.idle();
	}

	private Dialog openCloudList() throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_setting));
		click(findByDrawable(latestDialog().getWindow().getDecorView(), R.drawable.setting_cloud));
		return latestDialog();
	}

	private Dialog fillCloud(Dialog login, String company, String user, String password)
	{
		((EditText) login.findViewById(R.id.etdCompany)).setText(company);
		((EditText) login.findViewById(R.id.etLoginUserName)).setText(user);
		((EditText) login.findViewById(R.id.etloginassword)).setText(password);
		return login;
	}

	/** Settings > Cloud > Add Cloud, filled in and sent; returns the form once the cloud is in. */
	private Dialog addCloud(String company, String user, String password) throws Exception
	{
		// Clearing the toasts keeps the wait below from matching a success toast left by an
		// earlier add.
		ShadowToast.reset();
		clickItem(openCloudList(), 0);
		Dialog login = latestDialog();
		clickButton(fillCloud(login, company, user, password), DialogInterface.BUTTON_POSITIVE);
		String ok = _main.getString(R.string.messageLoginCloudSuccess);
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		return login;
	}

	private Dialog addCloud() throws Exception
	{
		return addCloud("Acme", "ann", "secret");
	}

	/**
	 * List 1 holds the cloud's DVRs; the DVR dialogs in this class fill list 0.
	 */
	private List<com.evvavio.common.VigilDvr> cloudDvrs()
	{
		return _app.getSettings().getDvrList(1);
	}

	@Test
	public void addCloudListsAndStoresItsDvrs() throws Exception
	{
		clickItem(openCloudList(), 0);
		Dialog login = latestDialog();
		// An empty user name is refused with no server request, so the toast is checked at once
		// without waiting.
		clickButton(fillCloud(login, "Acme", "", "secret"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(_main.getString(R.string.messageMustInputUserName), ShadowToast.getTextOfLatestToast());
		clickButton(fillCloud(login, "Acme", "ann", "wrong"), DialogInterface.BUTTON_POSITIVE);
		String failed = _main.getString(R.string.messageLoginCloudFaild);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(_app.getSettings().getVigilCloud().isEmpty());
		// Again, the wait cancelled with Back before the answer: the refused cloud leaves the list all the same.
		CLOUD.delay = 500;
		// The form still holds the wrong password from the step before, so the server refuses it
		// again.
		clickButton(login, DialogInterface.BUTTON_POSITIVE);
		TestSupport.back(latestDialog());
		CLOUD.delay = 0;
		waitFor(() -> _app.getSettings().getVigilCloud().isEmpty());
		// One group remains: the cloud's group is gone and only the directly added DVRs' group is
		// left.
		assertEquals(1, _app.getSettings().getDvrGroup().size());

		Dialog form = addCloud();
		// Only the new cloud list is on screen.
		assertFalse(form.isShowing());
		assertTrue(latestDialog().isShowing());
		assertEquals("Acme", _app.getCloudName(0));
		assertEquals("Depot", cloudDvrs().get(0).getDvrName());
		assertEquals("Annex", cloudDvrs().get(1).getDvrName());

		// Adding the same account a second time is refused with the exists message, at once.
		clickItem(openCloudList(), 0);
		clickButton(fillCloud(latestDialog(), "Acme", "ann", "secret"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(_main.getString(R.string.messageCloudExists), ShadowToast.getTextOfLatestToast());

		// restartApp clears the toolbar and the Settings singleton, so start reads everything back
		// from storage.
		TestSupport.restartApp(_app);
		start();
		assertEquals("Acme", _app.getCloudName(0));
		assertEquals("Annex", cloudDvrs().get(1).getDvrName());
	}

	@Test
	public void createCloudOpensTheSignUpPage() throws Exception
	{
		clickItem(openCloudList(), 1);
		Dialog page = latestDialog();
		// The sign-up WebView is the first child of the layout that holds the cancel button.
		WebView web = (WebView) ((ViewGroup) findByDrawable(page.getWindow().getDecorView(), R.drawable.cancel).getParent()).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/signup.php"));
	}

	/** The Cloud button, then one of its DVRs: logged in, its camera strip shown. */
	private ViewGroup pickCloudDvr(int index) throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_cloud));
		clickItem(latestDialog(), index);
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null);
		// The camera strip is the first child of the camera view menu.
		return (ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0);
	}

	@Test
	public void pickCloudDvrShowsItsCamerasInCells() throws Exception
	{
		addCloud();
		ViewGroup strip = pickCloudDvr(0);
		assertEquals(2, strip.getChildCount());
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		// Child 1 is the second cell, which Display all fills with the second camera, "Back".
		LiveView cell = (LiveView) _main._liveViewLayout.getChildAt(1);
		waitFor(() -> cell.hasFirstImageShown());
		assertEquals("Back", cell.getCamera().getName());
		assertEquals(1, cell.getCloudIndex());
	}

	@Test
	public void dvrOfACloudReachedByAliasLogsIn() throws Exception
	{
		addCloud();
		// Reached through a relay, which the DVR's requests name.
		CloudStandIn.Dvr annex = new CloudStandIn.Dvr("Annex", "127.0.0.1", "" + _dvr.getPort(), "admin", "1234", "annex-1");
		annex.dstMac = "00:0A:0B:0C:0D:0E";
		annex.dstPort = "8000";
		CLOUD.accounts.get(0).dvrs.set(1, annex);
		ViewGroup strip = pickCloudDvr(1);
		assertEquals(2, strip.getChildCount());
		assertEquals("" + _dvr.getPort(), cloudDvrs().get(1).getPort());
		assertTrue(_dvr.requested("/xml?checkpos=1&dstmac=00:0A:0B:0C:0D:0E&dstport=8000"));
		assertTrue(_dvr.requested("/dio?dstmac=00:0A:0B:0C:0D:0E&dstport=8000"));
	}

	/** The cloud added, its first DVR's cameras in the grid: the first cell once it shows images. */
	private LiveView showFirstCloudDvr() throws Exception
	{
		addCloud();
		pickCloudDvr(0);
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		LiveView cell = (LiveView) _main._liveViewLayout.getChildAt(0);
		waitFor(() -> cell.hasFirstImageShown());
		return cell;
	}

	@Test
	public void refreshReadsTheAccountAgainAndKeepsItsDvrsWorking() throws Exception
	{
		LiveView cell = showFirstCloudDvr();

		// A new DVR listed ahead of the stored ones: each stored one is still logged in.
		CLOUD.accounts.get(0).dvrs.add(0, new CloudStandIn.Dvr("Yard", "127.0.0.1", "" + _dvr.getPort(), "admin", "1234", null));
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_cloud));
		// The neutral button of the Cloud dialog reads the account again.
		clickButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> cloudDvrs().size() == 3);
		assertEquals("Yard", cloudDvrs().get(0).getDvrName());
		// The DVR that was first is now at index 1 and keeps both of its cameras.
		assertEquals(2, cloudDvrs().get(1).getCameraList().size());
		int requests = _dvr.requests.size();
		// Live requests keep arriving, and cell 0's binding points at the very DVR object now at
		// index 1, not at the newly listed one.
		waitFor(() -> _dvr.requests.size() > requests + 1 && "Front".equals(cell.getCamera().getName())
				&& _app.getSettings().getNetInfoVector().get(0).getDvr() == cloudDvrs().get(1));
	}

	@Test
	public void deleteCloudRemovesItsDvrsAndCells() throws Exception
	{
		LiveView cell = showFirstCloudDvr();
		// The current screen is saved before the delete, so the restart below would bring the cell
		// back if the delete did not clear it.
		new com.evvavio.setting.DatabaseHelper(_app, _main).saveCurrentLiveView();

		// Items 0 and 1 are Add and Create, so item 2 is the first stored cloud.
		clickItem(openCloudList(), 2);
		Dialog form = latestDialog();
		// The neutral button asks to delete, and the confirm dialog's positive button carries it
		// out.
		clickButton(form, DialogInterface.BUTTON_NEUTRAL);
		clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(form.isShowing());
		assertTrue(_app.getSettings().getVigilCloud().isEmpty());
		assertEquals(1, _app.getSettings().getDvrGroup().size());
		assertNull(cell.getCamera());

		new com.evvavio.setting.DatabaseHelper(_app, _main).saveCurrentLiveView();
		TestSupport.restartApp(_app);
		start();
		assertTrue(_app.getSettings().getVigilCloud().isEmpty());
		assertEquals(1, _app.getSettings().getDvrGroup().size());
		assertNull(((LiveView) _main._liveViewLayout.getChildAt(0)).getDvr());
	}

	@Test
	public void deletingTheFirstCloudLeavesTheSecondCloudsCellsOnTheirOwnDvrs() throws Exception
	{
		// A second DVR server serves the second account's only DVR.
		DvrStandIn locks = new DvrStandIn(0, "admin", "1234");
		locks.cameras.add(new DvrStandIn.CameraInfo("1", "Upper Lock", false, false, ""));
		CloudStandIn.Account harbor = new CloudStandIn.Account("Harbor", "hal", "pw");
		harbor.dvrs.add(new CloudStandIn.Dvr("Locks", "127.0.0.1", "" + locks.getPort(), "admin", "1234", null));
		CLOUD.accounts.add(harbor);
		try
		{
			showFirstCloudDvr();
			addCloud("Harbor", "hal", "pw");
			// The Cloud button, Switch to the second cloud, its DVR: Upper Lock into the second cell.
			click(findByDrawable(_app._toolBar, R.drawable.toolbar_cloud));
			clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
			clickItem(latestDialog(), 0);
			waitFor(() -> _app.getSettings().getCameraViewMenu() != null
					&& "Upper Lock".equals(((LiveView) ((ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0)).getChildAt(0)).getCamera().getName()));
			// Dragging the strip's first thumbnail onto the second cell places Upper Lock there.
			dragToCell(((ViewGroup) _app.getSettings().getCameraViewMenu().getChildAt(0)).getChildAt(0), _main._liveViewLayout.getChildAt(1));
			LiveView upper = (LiveView) _main._liveViewLayout.getChildAt(1);
			waitFor(() -> upper.hasFirstImageShown() && "Upper Lock".equals(upper.getCamera().getName()));
			click(findByDrawable(_app._toolBar, R.drawable.toolbar_return));
			// The screen kept as a view group too.
			click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
			// Item 0 of the group list saves the screen as a new group under the name typed below;
			// Back then closes the list.
			clickItem(latestDialog(), 0);
			Dialog name = latestDialog();
			((EditText) ((ViewGroup) name.findViewById(android.R.id.custom)).getChildAt(0)).setText("Gates");
			clickButton(name, DialogInterface.BUTTON_POSITIVE);
			TestSupport.back(latestDialog());

			clickItem(openCloudList(), 2);
			clickButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
			clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
			// With the first cloud deleted, the second cloud moves to index 0.
			assertEquals("Harbor", _app.getCloudName(0));
			assertShowsUpperLock(upper, locks);

			new com.evvavio.setting.DatabaseHelper(_app, _main).saveCurrentLiveView();
			TestSupport.restartApp(_app);
			start();
			assertShowsUpperLock((LiveView) _main._liveViewLayout.getChildAt(1), locks);
			// The view group, kept before the delete, shows Upper Lock from its DVR too, and the
			// deleted cloud's cell empty.
			click(findByDrawable(_app._toolBar, R.drawable.toolbar_group));
			Dialog list = latestDialog();
			// Item 1 is the group saved above, loaded with the positive button.
			clickItem(list, 1);
			clickButton(list, DialogInterface.BUTTON_POSITIVE);
			assertShowsUpperLock((LiveView) _main._liveViewLayout.getChildAt(1), locks);
			assertNull(((LiveView) _main._liveViewLayout.getChildAt(0)).getDvr());
		}
		finally
		{
			// Stopped in finally so the second server does not outlive a failed test.
			locks.stop();
		}
	}

	/** The cell is Upper Lock's, and its pictures come from Upper Lock's DVR. */
	private void assertShowsUpperLock(LiveView cell, DvrStandIn locks) throws Exception
	{
		assertEquals("Upper Lock", cell.getCamera().getName());
		assertEquals("" + locks.getPort(), cell.getDvr().getPort());
		int frames = locks.requests.size();
		// More than one new request to that DVR's server shows that pictures keep coming from it,
		// not just a single call.
		waitFor(() -> cell.hasFirstImageShown() && locks.requests.size() > frames + 1);
	}

	@Test
	public void addDvrByAliasResolvesItThroughTheCloudServer() throws Exception
	{
		// The alias now resolves, through the cloud, to _dvr's address and port.
		CLOUD.accounts.get(0).dvrs.set(1, new CloudStandIn.Dvr("Annex", "127.0.0.1", "" + _dvr.getPort(), "admin", "1234", "annex-1"));
		clickItem(TestSupport.openDvrList(_app), 0);
		Dialog login = latestDialog();
		((CheckBox) login.findViewById(R.id.checklogindvrconnect)).setChecked(true);
		((EditText) login.findViewById(R.id.etdvrname)).setText("Annex");
		((EditText) login.findViewById(R.id.etloginDVRAlias)).setText("nobody");
		((EditText) login.findViewById(R.id.etLoginUserName)).setText("admin");
		((EditText) login.findViewById(R.id.etloginassword)).setText("1234");
		clickButton(login, DialogInterface.BUTTON_POSITIVE);
		// An alias the cloud does not know gives this toast and adds no DVR.
		String unknown = _main.getString(R.string.messageNoVigilConnect);
		waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(_app.getSettings().getDvrList(0).isEmpty());

		((EditText) login.findViewById(R.id.etloginDVRAlias)).setText("annex-1");
		// The same form is sent again with the known alias.
		clickButton(login, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> _app.getSettings().getDvrList(0).size() == 1);
		// The stored port is the one the cloud resolved, and both cameras are read from that DVR.
		assertEquals("" + _dvr.getPort(), _app.getSettings().getDvrList(0).get(0).getPort());
		assertEquals(2, _app.getSettings().getDvrList(0).get(0).getCameraList().size());
	}
}
