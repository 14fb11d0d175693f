package com.evvavio.playback;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.clickButton;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.latestDialog;
import static com.evvavio.TestSupport.views;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.FullSizeLiveView;
import com.evvavio.live.FullSizeLiveViewActivity;
import com.evvavio.live.FullSizeView;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.vigilclientview.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PosJobsTest
{
	/**
	 * Regex for a yyyy-MM-dd HH:mm:ss timestamp. It marks the time cell of each result row and the
	 * time of each overlay row.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
	private DvrStandIn _dvr;
	private MainActivity _main;
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Till", false, true, "1:0001"));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Door", false, true, "2:0002"));
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _main.getApplicationContext();
		TestSupport.idle();
		TestSupport.addDvr(_app, "Shop", "127.0.0.1", _dvr.getPort(), "admin", "1234");
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_camera));
		// The camera view menu is opened through the toolbar, and setup waits until the settings
		// hold it.
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null);
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		_dvr.stop();
	}

	/**
	 * Returns the first TextView under root, in the order views lists them, whose text starts with
	 * the prefix, or null if none does.
	 */
	private static TextView text(View root, String text)
	{
		for (TextView tv : views(root, TextView.class))
		{
			if (tv.getText().toString().startsWith(text))
			{
				return tv;
			}
		}
		return null;
	}

	/**
	 * Period dialog from the last openCriteria, kept so a test can press Back on it.
	 */
	private Dialog _period;

	/** Search (mode-1 toolbar), a quick button of the period dialog: the criteria form. */
	private Dialog openCriteria(int quickButton) throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_search));
		_period = latestDialog();
		// quickButton selects one of the period dialog's Buttons by position; the dialog shown
		// after the click is the criteria form.
		click(views(_period.getWindow().getDecorView(), Button.class).get(quickButton));
		return latestDialog();
	}

	private Dialog search(Dialog criteria) throws Exception
	{
		// The positive button runs the search. The method returns once a ShowPosInfoDialog is the
		// latest dialog, so a search with no result would leave waitFor polling.
		clickButton(criteria, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> latestDialog() instanceof ShowPosInfoDialog);
		return latestDialog();
	}

	private List<String> requests(String prefix)
	{
		List<String> found = new ArrayList<String>();
		// Matching entries are copied into a new list while the log's monitor is held, so callers
		// iterate the copy instead of the live log.
		synchronized (_dvr.requests)
		{
			for (String r : _dvr.requests)
			{
				if (r.startsWith(prefix))
				{
					found.add(r);
				}
			}
		}
		return found;
	}

	@Test
	public void searchShowsTheMatchingTransactions() throws Exception
	{
		Dialog criteria = openCriteria(0);
		((CheckBox) criteria.findViewById(R.id.check_terminal_num)).setChecked(true);
		((EditText) criteria.findViewById(R.id.editTerminalNum)).setText("2");
		((CheckBox) criteria.findViewById(R.id.check_cashier)).setChecked(true);
		((EditText) criteria.findViewById(R.id.editCashier)).setText("No & Body");
		((RadioButton) criteria.findViewById(R.id.radioOr)).setChecked(true);
		Dialog result = search(criteria);
		// The first /pos request is the search just made.
		String query = requests("/pos").get(0);
		// A typed value reaches the DVR as typed, its "&" and spaces encoded.
		assertTrue(query, query.contains("&Cashier=No%20%26%20Body&TerminalNo=2&andor=OR"));
		// Terminal 2 sells every ten seconds: five or six in the last minute, all of terminal 2.
		String rows = text(result.getWindow().getDecorView(), "Row:").getText().toString();
		assertTrue(rows, rows.endsWith(" / 6") || rows.endsWith(" / 7"));
		// Backing out of the result and the period dialog lets openCriteria start over from the
		// toolbar.
		result.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		_period.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);

		criteria = openCriteria(0);
		((CheckBox) criteria.findViewById(R.id.check_cashier)).setChecked(true);
		((EditText) criteria.findViewById(R.id.editCashier)).setText("Nobody");
		// A cashier that has no sales gives a toast instead of a result dialog.
		clickButton(criteria, DialogInterface.BUTTON_POSITIVE);
		String none = _main.getString(R.string.messageNoPosInfo);
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSearchThatFailsShowsNoEarlierResult() throws Exception
	{
		Dialog criteria = openCriteria(0);
		search(criteria).onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// The DVR is gone: the same form's next search finds nothing.
		_dvr.stop();
		// The toast history is reset, so only a toast from the failed search can match.
		ShadowToast.reset();
		clickButton(criteria, DialogInterface.BUTTON_POSITIVE);
		String none = _main.getString(R.string.messageNoPosInfo);
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		// Neither a new result dialog nor the earlier one is showing.
		assertFalse(latestDialog() instanceof ShowPosInfoDialog && latestDialog().isShowing());
	}

	/** Display all, a long press on the first camera's cell, then Playback: its period dialog. */
	private Dialog openCellPeriod() throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		LiveView cell = (LiveView) _main._liveViewLayout.getChildAt(0);
		// The long press waits for a live image, so the cell is showing its camera before it is
		// pressed.
		waitFor(() -> cell.hasFirstImageShown());
		long now = SystemClock.uptimeMillis();
		cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		cell.performLongClick();
		cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
		TestSupport.idle();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_playback));
		return latestDialog();
	}

	/** The POS overlay over the view, once it shows transactions. */
	private TextView overlay(View view)
	{
		TextView overlay = text(view, _main.getString(R.string.pos_quantity));
		// The overlay is the text view that starts with the quantity label. It counts only once it
		// lists a SALE or VOID row, so null also means it is still empty. (?s) lets . cross the
		// line breaks between rows.
		return overlay != null && overlay.getText().toString().matches("(?s).*(SALE|VOID).*") ? overlay : null;
	}

	/** The idx of each row of the result page, top to bottom: the cell after the row's time. */
	private static List<String> rowIds(View table)
	{
		List<TextView> cells = views(table, TextView.class);
		List<String> ids = new ArrayList<String>();
		// Each row begins with a time cell, and the next text view is the row's idx. The bound i +
		// 1 < size keeps i + 1 in range.
		for (int i = 0; i + 1 < cells.size(); i++)
		{
			if (cells.get(i).getText().toString().trim().matches(TIME))
			{
				ids.add(cells.get(i + 1).getText().toString().trim());
			}
		}
		return ids;
	}

	/** The idx of every transaction the stand-in holds for the search of that page request. */
	private List<String> heldByTheStandIn(String request) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + _dvr.getPort()
				+ request.replace("NumRecords=20", "NumRecords=1000")).openConnection();
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:1234".getBytes()));
		// Collects every idx attribute in the response, in document order.
		Matcher idx = Pattern.compile(" idx=\"([^\"]*)\"").matcher(new String(http.getInputStream().readAllBytes(), "UTF-8"));
		List<String> ids = new ArrayList<String>();
		while (idx.find())
		{
			ids.add(idx.group(1));
		}
		return ids;
	}

	@Test
	public void resultPagesShowEachTransactionOnceAndKeepTheCameraFilter() throws Exception
	{
		// A sale every 80 s: the last hour fills two pages of 20 rows and a short third one.
		_dvr.posPeriod = 80;
		// The POS button of a POS camera's period dialog: its own terminal only.
		Dialog period = openCellPeriod();
		// The POS button of the period dialog opens the criteria form, which is searched as it
		// comes.
		click(text(period.getWindow().getDecorView(), _main.getString(R.string.btnPOS)));
		Dialog result = search(latestDialog());
		View table = result.getWindow().getDecorView();
		// "1+" marks that more pages may follow. A sale every 80 s over an hour is about 3600 / 80
		// = 45 rows: two full pages of 20 and a short third page.
		assertEquals("Page: 1 / 1+", text(table, "Page:").getText().toString());
		List<String> shown = new ArrayList<String>(rowIds(table));

		click(findByDrawable(table, R.drawable.toolbar_firstpage));
		// First on page 1 stays on page 1.
		assertEquals("Page: 1 / 1+", text(table, "Page:").getText().toString());
		click(findByDrawable(table, R.drawable.toolbar_nextpage));
		waitFor(() -> text(table, "Page:").getText().toString().equals("Page: 2 / 2+"));
		List<String> second = rowIds(table);
		shown.addAll(second);
		click(findByDrawable(table, R.drawable.toolbar_nextpage));
		// The third page is short, so the page count becomes exact.
		waitFor(() -> text(table, "Page:").getText().toString().equals("Page: 3 / 3"));
		shown.addAll(rowIds(table));
		click(findByDrawable(table, R.drawable.toolbar_lastpage));
		assertEquals("Page: 3 / 3", text(table, "Page:").getText().toString());
		click(findByDrawable(table, R.drawable.toolbar_previoustpage));
		waitFor(() -> text(table, "Page:").getText().toString().startsWith("Page: 2 / 3"));
		// Returning to page 2 shows the same rows it had the first time.
		assertEquals(second, rowIds(table));
		// Every page request keeps the camera filter and none of them adds a terminal number.
		for (String query : requests("/pos"))
		{
			assertTrue(query, query.contains("camera=1"));
			assertFalse(query, query.contains("TerminalNo"));
		}
		assertEquals(heldByTheStandIn(requests("/pos").get(0)), shown);
	}

	@Test
	public void anEmptyNextPageKeepsTheRowsShownForPlayback() throws Exception
	{
		// A sale every 180 s: the last hour is one full page of 20 rows, and the next page is empty.
		_dvr.posPeriod = 180;
		Dialog period = openCellPeriod();
		click(text(period.getWindow().getDecorView(), _main.getString(R.string.btnPOS)));
		View table = search(latestDialog()).getWindow().getDecorView();
		// 3600 / 180 = 20 rows fill the first page exactly, so it still shows "1+".
		assertEquals("Page: 1 / 1+", text(table, "Page:").getText().toString());
		click(findByDrawable(table, R.drawable.toolbar_nextpage));
		// The next page is empty, so the count drops to "1 / 1", a toast is shown, and the 20 rows
		// stay.
		waitFor(() -> text(table, "Page:").getText().toString().equals("Page: 1 / 1"));
		assertEquals(_main.getString(R.string.messageNoPosInfo), ShadowToast.getTextOfLatestToast());
		assertEquals(20, rowIds(table).size());
		// The first row, still shown, plays back.
		click(findByDrawable(table, R.drawable.toolbar_playback));
		waitFor(() -> _app._playbackDialog != null);
	}

	@Test
	public void playbackFromARecordStartsAtItsTimeWithItsTransactions() throws Exception
	{
		_app.getSettings().setDwelltime(30);
		// The same column flags as openFullSizeWithASaleEachSecond, so the overlay rows carry the
		// times read below.
		_app.getSettings()._posShowOrHideFlag = "1;1;1;1;0;0;0;1;0;0;";
		View table = search(openCriteria(0)).getWindow().getDecorView();
		List<TextView> cells = views(table, TextView.class);
		int first = 0;
		// Skips the header cells until the first row's time cell.
		while (!cells.get(first).getText().toString().trim().matches(TIME))
		{
			first++;
		}
		String time = cells.get(first).getText().toString().trim();
		// The cell two after the time is the record's terminal. The assert below expects the
		// playback session to ask for the camera with that id.
		String terminal = cells.get(first + 2).getText().toString().trim();
		click(findByDrawable(table, R.drawable.toolbar_playback));
		waitFor(() -> _app._playbackDialog != null);
		FullSizeView view = (FullSizeView) ((ViewGroup) ((ViewGroup) _app._playbackDialog.getWindow().getDecorView()
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		waitFor(() -> time.equals(view._timeText.getText().toString()));
		// The camera whose terminal map holds the record's terminal plays from 30 s before it.
		String start = requests("/playback?cmd=startsession").get(0);
		assertTrue(start, start.contains("camera=" + terminal + "&from="));
		assertTrue(_dvr.requested("/playback?cmd=findframe"));
		// The record and its terminal's sales (one each 10 s) of the dwell time before it come up over the playback.
		View screen = _app._playbackDialog.getWindow().getDecorView();
		waitFor(() -> overlay(screen) != null);
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		// A 30 s dwell with a sale every 10 s gives four rows: at - 30,000, at - 20,000, at -
		// 10,000, and the record itself.
		assertEquals(Arrays.asList(at - 30000, at - 20000, at - 10000, at), overlayTimes(screen));
		// The second /pos request is the overlay's fetch, filtered to the camera.
		assertTrue(requests("/pos").toString(), requests("/pos").get(1).contains("&camera=" + terminal));

		// Each Back closes one layer: the transport bar, then the playback.
		PlaybackDialog playback = _app._playbackDialog;
		TestSupport.back(playback);
		assertNull(findByDrawable(playback.getWindow().getDecorView(), R.drawable.control_first_one));
		assertTrue(playback.isShowing());
		TestSupport.back(playback);
		assertFalse(playback.isShowing());
	}

	@Test
	public void posButtonOfAPlaybackHidesTheOverlayShownWithTheFrame() throws Exception
	{
		// The first quick button of the cell's period dialog plays the last minute.
		click(views(openCellPeriod().getWindow().getDecorView(), Button.class).get(0));
		waitFor(() -> _app._playbackDialog != null);
		View screen = _app._playbackDialog.getWindow().getDecorView();
		waitFor(() -> overlay(screen) != null);
		TextView overlay = overlay(screen);
		// POS is pressed after playback_others. The two presses of POS hide and then show the same
		// overlay view.
		click(findByDrawable(screen, R.drawable.playback_others));
		click(findByDrawable(screen, R.drawable.toolbar_pos));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		click(findByDrawable(screen, R.drawable.toolbar_pos));
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	private FullSizeLiveViewActivity openFullSize() throws Exception
	{
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_displayall));
		LiveView cell = (LiveView) _main._liveViewLayout.getChildAt(0);
		waitFor(() -> cell.hasFirstImageShown());
		click(cell);
		Intent intent = shadowOf(_main).getNextStartedActivity();
		FullSizeLiveViewActivity activity = Robolectric.buildActivity(FullSizeLiveViewActivity.class, intent).setup().get();
		FullSizeLiveView view = (FullSizeLiveView) ((ViewGroup) activity.findViewById(R.id.cLayout)).getChildAt(0);
		waitFor(() -> view.hasFirstImageShown());
		return activity;
	}

	/** The times of the rows the overlay shows, top to bottom. */
	private List<Long> overlayTimes(View view)
	{
		List<Long> times = new ArrayList<Long>();
		// With no overlay yet, the list is empty.
		Matcher time = Pattern.compile(TIME).matcher(overlay(view) == null ? "" : overlay(view).getText());
		while (time.find())
		{
			try
			{
				// A new format is made for each match. Times become milliseconds so rows can be
				// compared exactly.
				times.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.group()).getTime());
			}
			catch (java.text.ParseException e)
			{
				throw new AssertionError(e);
			}
		}
		return times;
	}

	/** Full size with the overlay fetched every second and its time column shown; a sale every second. */
	private ViewGroup openFullSizeWithASaleEachSecond() throws Exception
	{
		// A refresh every second and a sale every second mean each fetch should bring new rows.
		_app.getSettings().setPosRefreshSeconds(1);
		_app.getSettings()._posShowOrHideFlag = "1;1;1;1;0;0;0;1;0;0;";
		_dvr.posPeriod = 1;
		return (ViewGroup) openFullSize().findViewById(R.id.cLayout);
	}

	@Test
	public void overlayOnLiveShowsEachNewTransactionOnceAndRefreshes() throws Exception
	{
		ViewGroup container = openFullSizeWithASaleEachSecond();
		FullSizeLiveView view = (FullSizeLiveView) container.getChildAt(0);
		// A POS camera opens with its transactions shown, fetched again every second.
		waitFor(() -> requests("/pos").size() >= 5 && overlayTimes(view).size() >= 4);
		assertTrue(requests("/pos").toString(), requests("/pos").get(0).contains("camera=1"));
		List<Long> times = overlayTimes(view);
		for (int i = 1; i < times.size(); i++)
		{
			assertEquals(times.toString(), times.get(i - 1) + 1000, (long) times.get(i));
		}
		TextView overlay = overlay(view);
		click(findByDrawable(container, R.drawable.toolbar_pos));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		// Hiding the overlay is stored in the settings.
		assertFalse(_app.getSettings().isShowLivePosInfo());
		click(findByDrawable(container, R.drawable.toolbar_pos));
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	private int liveRequests()
	{
		int live = 0;
		for (String r : requests("/pos"))
		{
			// The test counts a fetch as live if its "to" bound starts with "2199-".
			live += r.contains("&to=2199-") ? 1 : 0;
		}
		return live;
	}

	@Test
	public void liveOverlayRestsWhileAPlaybackOfFullSizeShowsAndComesBackAfter() throws Exception
	{
		ViewGroup container = openFullSizeWithASaleEachSecond();
		FullSizeLiveView live = (FullSizeLiveView) container.getChildAt(0);
		waitFor(() -> overlayTimes(live).size() >= 2);
		// Playback of the last minute: its overlay shows the sales up to the first frame, a minute ago.
		long start = System.currentTimeMillis() - 60000;
		click(findByDrawable(container, R.drawable.toolbar_playback));
		Dialog period = latestDialog();
		// A live fetch that had begun before the dialog showed has arrived by now.
		Thread.sleep(300);
		// Live fetches are counted once the period dialog is up; none may be added while the
		// playback shows.
		int before = liveRequests();
		click(views(period.getWindow().getDecorView(), Button.class).get(0));
		waitFor(() -> _app._playbackDialog != null);
		PlaybackDialog playback = _app._playbackDialog;
		View screen = playback.getWindow().getDecorView();
		waitFor(() -> overlay(screen) != null);
		// 2.5 s spans more than two 1 s refresh periods, long enough for a live fetch to appear
		// had the live overlay not stopped.
		Thread.sleep(2500);
		click(findByDrawable(screen, R.drawable.playback_others));
		click(findByDrawable(screen, R.drawable.toolbar_pos));
		// Toggling POS twice leaves the overlay visible for reading.
		click(findByDrawable(screen, R.drawable.toolbar_pos));
		List<Long> times = overlayTimes(screen);
		assertFalse(times.isEmpty());
		for (long time : times)
		{
			// Each sale in the playback overlay lies before the first frame, a minute ago; 5 s of
			// slack covers the time taken to open the dialog.
			assertTrue(times.toString(), time < start + 5000);
		}
		assertEquals(before, liveRequests());

		// Back out of the playback and its period dialog: the live overlay fetches and shows what is new.
		for (int i = 0; i < 3 && playback.isShowing(); i++)
		{
			TestSupport.back(playback);
		}
		assertFalse(playback.isShowing());
		TestSupport.back(period);
		// Two new live fetches, and a newest row more than 55,000 ms after the minute-ago start,
		// meaning roughly the last 5 s.
		waitFor(() -> liveRequests() >= before + 2 && !overlayTimes(live).isEmpty()
				&& overlayTimes(live).get(0) > start + 55000);
		assertEquals(View.VISIBLE, overlay(live).getVisibility());

		// Hidden, the overlay rests too; turned on after the period dialog, it fetches anew.
		click(findByDrawable(container, R.drawable.toolbar_pos));
		click(findByDrawable(container, R.drawable.toolbar_playback));
		Thread.sleep(1500);
		TestSupport.back(latestDialog());
		int after = liveRequests();
		// POS is tapped once the live picture is back.
		int images = requests("/live").size();
		// Two more live image requests show that the picture is back.
		waitFor(() -> requests("/live").size() > images + 1);
		click(findByDrawable(container, R.drawable.toolbar_pos));
		waitFor(() -> liveRequests() >= after + 2 && overlay(live) != null);
	}

	@Test
	public void posSettingsAreStoredBroughtIntoRangeAndDefaulted() throws Exception
	{
		FullSizeLiveViewActivity activity = openFullSize();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.cLayout);
		click(findByDrawable(container, R.drawable.toolbar_pos_setting));
		Dialog settings = latestDialog();
		List<EditText> fields = views(settings.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("77");
		clickButton(settings, DialogInterface.BUTTON_NEUTRAL);
		// 77 is out of range. The neutral button sets the first field to 300 and keeps the dialog
		// open.
		assertEquals("300", fields.get(0).getText().toString());
		assertTrue(settings.isShowing());
		fields.get(0).setText("2");
		fields.get(1).setText("12");
		// The asserts below check how these values are stored: dwell 2 becomes 5, 12 lines stay
		// 12, and column width 61 becomes 60.
		fields.get(3).setText("61");
		click(text(settings.getWindow().getDecorView(), _main.getString(R.string.settingsPosFontColor)));
		Dialog colors = latestDialog();
		assertTrue(colors instanceof com.evvavio.ui.ColorPickerDialog);
		View yellow = null;
		// Keeps the last swatch whose background is solid yellow.
		for (View swatch : views(colors.getWindow().getDecorView(), View.class))
		{
			yellow = swatch.getBackground() instanceof android.graphics.drawable.ColorDrawable
					&& ((android.graphics.drawable.ColorDrawable) swatch.getBackground()).getColor() == Color.YELLOW ? swatch : yellow;
		}
		click(yellow);
		clickButton(settings, DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, _app.getSettings().getDwelltime());
		assertEquals(12, _app.getSettings().getNumberOfLines());
		assertEquals(60, _app.getSettings().getColumnWidth());
		assertEquals(Color.YELLOW, _app.getSettings().getFontColor());

		TestSupport.restartApp(_app);
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After a restart, the line count and font colour come back from storage.
		assertEquals(12, _app.getSettings().getNumberOfLines());
		assertEquals(Color.YELLOW, _app.getSettings().getFontColor());
	}

	@Test
	public void gridImagesComeBackAfterASearchThatFollowsAFullSizePeriodDialog() throws Exception
	{
		// Full size, its period dialog opened and closed, then back to the grid.
		FullSizeLiveViewActivity fullSize = openFullSize();
		click(findByDrawable(fullSize.findViewById(R.id.cLayout), R.drawable.toolbar_playback));
		// Back closes the period dialog. The two Backs on full size leave it, and the intent it
		// starts next rebuilds the grid.
		latestDialog().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		fullSize.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		fullSize.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		_main = Robolectric.buildActivity(MainActivity.class, shadowOf(fullSize).getNextStartedActivity()).setup().get();
		LiveView cell = (LiveView) _main._liveViewLayout.getChildAt(0);
		waitFor(() -> cell.hasFirstImageShown());
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_camera));
		waitFor(() -> _app.getSettings().getCameraViewMenu() != null);
		Dialog criteria = openCriteria(0);
		clickButton(criteria, DialogInterface.BUTTON_NEGATIVE);
		// With the criteria form cancelled, the grid's live thread stays stopped while the period
		// dialog is open.
		waitFor(() -> ((LiveView) _main._liveViewLayout.getChildAt(0))._httpThread == null);
		_period.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		int requests = requests("/live").size();
		// Closing the period dialog restarts live fetching; more than two new /live requests show
		// it.
		waitFor(() -> requests("/live").size() > requests + 2);
	}
}
