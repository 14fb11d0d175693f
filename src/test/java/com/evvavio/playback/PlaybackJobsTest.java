package com.evvavio.playback;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.views;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.FullSizeView;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.vigilclientview.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest
{
	/**
	 * Format of the playback time label. shownTime parses the label with it, and it also formats
	 * the times typed into the period fields.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private DvrStandIn _dvr;
	private MainActivity _main;
	private VigilClientApp _app;
	/**
	 * Period dialog from the last openPeriod, kept so a test can press Back on it after the
	 * playback closes.
	 */
	private Dialog _period;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", false, false, ""));
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _main.getApplicationContext();
		TestSupport.idle();
		TestSupport.addDvr(_app, "Shop", "127.0.0.1", _dvr.getPort(), "admin", "1234");
		TestSupport.showAllCameras(_app);
		// Tests begin only once live images are flowing, which gives a baseline for the later
		// checks that live images stop and come back.
		waitFor(() -> cell().hasFirstImageShown());
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		_dvr.stop();
	}

	private LiveView cell()
	{
		return (LiveView) _main._liveViewLayout.getChildAt(0);
	}

	/** Long press on the cell, then Playback: the period dialog. */
	private void openPeriod() throws Exception
	{
		long now = SystemClock.uptimeMillis();
		// Down, long click, then up at (20, 20) make a long press on the cell; after that the
		// toolbar's Playback button is pressed.
		cell().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		cell().performLongClick();
		cell().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
		TestSupport.idle();
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_playback));
		_period = TestSupport.latestDialog();
	}

	private View periodView()
	{
		return _period.getWindow().getDecorView();
	}

	/** Quick button "1 min": the last minute, 61 recorded frames. */
	private PlaybackDialog playLastMinute() throws Exception
	{
		openPeriod();
		// The first Button in the period dialog is the quick button. The wait ends once the
		// playback dialog exists and its time label has text, meaning the first frame is shown.
		click(views(periodView(), Button.class).get(0));
		waitFor(() -> _app._playbackDialog != null && !playbackView()._timeText.getText().toString().isEmpty());
		return _app._playbackDialog;
	}

	private FullSizeView playbackView()
	{
		return (FullSizeView) playbackContainer().getChildAt(0);
	}

	private ViewGroup playbackContainer()
	{
		// The decor view's content frame holds one container. Its first child is the FullSizeView,
		// and its second is a LiveView, as liveButtonShowsTheLivePictureAndIsKept reads it.
		return (ViewGroup) ((ViewGroup) _app._playbackDialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
	}

	private long shownTime()
	{
		try
		{
			return TIME.parse(playbackView()._timeText.getText().toString()).getTime();
		}
		catch (java.text.ParseException e)
		{
			// An empty or unparsable label gives -1. No waited-for time equals -1, so waitFor
			// keeps polling until a real frame time shows.
			return -1;
		}
	}

	private void press(int drawable) throws Exception
	{
		click(findByDrawable(_app._playbackDialog.getWindow().getDecorView(), drawable));
	}

	@Test
	public void quickButtonStartsPlaybackOnTheFirstFrame() throws Exception
	{
		long start = System.currentTimeMillis() - 60000;
		playLastMinute();
		// The first frame is at the start of the last minute. The 5 s of slack covers the time
		// between computing start and the dialog's request.
		assertTrue(Math.abs(shownTime() - start) < 5000);
		assertTrue(_dvr.requested("/playback?cmd=startsession&camera=1"));
		assertTrue(_dvr.requested("/playback?cmd=getframe&session=1&frame=1"));
		// Live images stop while the period dialog and the playback are up.
		waitFor(() -> cell()._httpThread == null);
		assertTrue(findByDrawable(_app._playbackDialog.getWindow().getDecorView(), R.drawable.control_play) != null);
	}

	@Test
	public void periodWithNothingRecordedSaysSo() throws Exception
	{
		openPeriod();
		List<EditText> fields = views(periodView(), EditText.class);
		// The period runs from 86,400,000 to 90,000,000 ms ahead, a future hour in which nothing
		// can have been recorded.
		String tomorrow = TIME.format(new Date(System.currentTimeMillis() + 86400000L));
		String later = TIME.format(new Date(System.currentTimeMillis() + 90000000L));
		fields.get(0).setText(tomorrow);
		fields.get(1).setText(later);
		TextView ok = null;
		// The OK text view is found by its label. The last match wins, and ok stays null if no
		// view matches.
		for (TextView tv : views(periodView(), TextView.class))
		{
			ok = _main.getString(R.string.btnOK).equals(tv.getText().toString()) ? tv : ok;
		}
		click(ok);
		String noData = _main.getString(R.string.messageSearchNoData);
		waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
		// An empty search opens no playback dialog.
		assertNull(_app._playbackDialog);
	}

	@Test
	public void playAdvancesFramesAndPauseHolds() throws Exception
	{
		playLastMinute();
		long first = shownTime();
		press(R.drawable.control_play);
		// Play must move at least two frames, 2000 ms, past the first.
		waitFor(() -> shownTime() >= first + 2000);
		press(R.drawable.control_pause);
		long paused = shownTime();
		Thread.sleep(1500);
		TestSupport.idle();
		// After pause, and 1.5 s with idle run so any posted update would land, the label still
		// shows the frame it had when paused.
		assertEquals(paused, shownTime());
	}

	@Test
	public void stepFastAndSeekGoToTheirFrames() throws Exception
	{
		playLastMinute();
		long first = shownTime();
		press(R.drawable.control_right_one);
		// Next moves one frame, 1000 ms on.
		waitFor(() -> shownTime() == first + 1000);
		press(R.drawable.control_last_one);
		// Last goes to the 61st frame, 60,000 ms after the first; First then returns to the start.
		waitFor(() -> shownTime() == first + 60000);
		press(R.drawable.control_first_one);
		waitFor(() -> shownTime() == first);

		// Fast forward steps five recorded frames a tick.
		press(R.drawable.control_right);
		waitFor(() -> shownTime() >= first + 10000);
		// Fast forward moves five frames a step, so the offset from the first frame is a multiple
		// of 5000 ms. Waiting for at least 10,000 ms proves at least two steps.
		assertEquals(0, (shownTime() - first) % 5000);
		press(R.drawable.control_pause);

		SeekBar seek = views(_app._playbackDialog.getWindow().getDecorView(), SeekBar.class).get(0);
		// The seek bar is driven through its listener the way a user drag would drive it: start
		// tracking, progress 31 with fromUser true, then stop tracking.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		listener.onProgressChanged(seek, 31, true);
		listener.onStopTrackingTouch(seek);
		// In this setup, progress 31 must show the frame 30,000 ms after the first.
		waitFor(() -> shownTime() == first + 30000);
	}

	@Test
	public void nextOrLastWhilePlayingStopsOnThatFrame() throws Exception
	{
		playLastMinute();
		long first = shownTime();
		press(R.drawable.control_play);
		waitFor(() -> shownTime() >= first + 2000);
		long before = shownTime();
		press(R.drawable.control_right_one);
		// Next while playing stops playback.
		waitFor(() -> !_app._playbackDialog._isPlaying);
		// The frame it stops on is exactly one frame after the one shown before the press, and
		// after 1.5 s it has not moved.
		assertEquals(before + 1000, shownTime());
		Thread.sleep(1500);
		TestSupport.idle();
		assertEquals(before + 1000, shownTime());
		assertNotNull(findByDrawable(_app._playbackDialog.getWindow().getDecorView(), R.drawable.control_play));

		press(R.drawable.control_play);
		waitFor(() -> shownTime() >= before + 3000);
		press(R.drawable.control_last_one);
		waitFor(() -> shownTime() == first + 60000 && !_app._playbackDialog._isPlaying);

		// First, tapped while a frame is on its way, stops on the first frame once that frame is in.
		press(R.drawable.control_first_one);
		waitFor(() -> shownTime() == first);
		// Each frame reply is delayed by 600 ms, so First can be pressed while a getframe request
		// is still out.
		_dvr.frameDelay = 600;
		press(R.drawable.control_play);
		int asked = _dvr.count("/playback?cmd=getframe");
		// Two more getframe requests than before show that playback is running.
		waitFor(() -> _dvr.count("/playback?cmd=getframe") > asked + 1);
		press(R.drawable.control_first_one);
		// Once the late frame has arrived, playback has stopped on the first frame. The check 1.5
		// s later shows it stays there.
		waitFor(() -> shownTime() == first && !_app._playbackDialog._isPlaying);
		Thread.sleep(1500);
		TestSupport.idle();
		assertEquals(first, shownTime());
	}

	/** The time label lies in the window, above the transport bar. */
	private void assertTimeAboveTheBar()
	{
		// The transport bar is the parent of the First button.
		View bar = (View) findByDrawable(_app._playbackDialog.getWindow().getDecorView(), R.drawable.control_first_one).getParent();
		TextView time = playbackView()._timeText;
		int[] label = new int[2];
		int[] top = new int[2];
		time.getLocationInWindow(label);
		bar.getLocationInWindow(top);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The label's top is inside the window, the label has a height, and its bottom edge is at
		// or above the bar's top.
		assertTrue(label[1] >= 0 && time.getHeight() > 0 && label[1] + time.getHeight() <= top[1]);
	}

	@Test
	public void frameTimeShowsAboveTheTransportBarAndFollowsEachFrame() throws Exception
	{
		playLastMinute();
		long first = shownTime();
		assertTimeAboveTheBar();
		press(R.drawable.control_right_one);
		waitFor(() -> shownTime() == first + 1000);
		assertTimeAboveTheBar();
	}

	@Test
	public void liveButtonShowsTheLivePictureAndIsKept() throws Exception
	{
		playLastMinute();
		LiveView live = (LiveView) playbackContainer().getChildAt(1);
		// The live view starts hidden behind the playback.
		assertEquals(View.INVISIBLE, live.getVisibility());
		press(R.drawable.playback_live);
		assertEquals(View.VISIBLE, live.getVisibility());
		// The Live choice is stored in the settings, not just applied to the view.
		assertTrue(_app.getSettings().isShowLive());
		waitFor(() -> live.hasFirstImageShown());
	}

	@Test
	public void backLeavesPlaybackEndsTheSessionAndLiveImagesComeBack() throws Exception
	{
		PlaybackDialog playback = playLastMinute();
		// The first Back closes the transport bar and leaves the dialog showing.
		playback.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(playback.isShowing());
		playback.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The second Back closes the dialog and clears _playbackDialog, and the DVR then sees
		// session 1 ended.
		assertFalse(playback.isShowing());
		assertNull(_app._playbackDialog);
		waitFor(() -> _dvr.requested("/playback?cmd=endsession&session=1"));

		_period.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		int requests = _dvr.requests.size();
		waitFor(() -> _dvr.requests.size() > requests + 1 && cell()._httpThread != null);
	}
}
