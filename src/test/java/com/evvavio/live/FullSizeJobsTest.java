package com.evvavio.live;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.tap;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.vigilclientview.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullSizeJobsTest
{
	private DvrStandIn _dvr;
	private MainActivity _main;
	/**
	 * Kept so that the presets test can apply a configuration change to the running full-size
	 * activity.
	 */
	private ActivityController<FullSizeLiveViewActivity> _controller;
	private FullSizeLiveViewActivity _activity;
	/**
	 * The full-size view, taken as the first child of cLayout.
	 */
	private FullSizeLiveView _view;
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		// Only camera 1, Front, has the first flag set; every full-size test works on camera 1 in
		// cell 0.
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", true, false, ""));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Back", false, false, ""));
		_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		_app = (VigilClientApp) _main.getApplicationContext();
		TestSupport.idle();
		TestSupport.addDvr(_app, "Shop", "127.0.0.1", _dvr.getPort(), "admin", "1234");
		TestSupport.showAllCameras(_app);
		// Cell 0 holds camera 1 once every camera is shown; a tap on it needs the image to be in.
		waitFor(() -> cell(0).hasFirstImageShown());
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		_dvr.stop();
	}

	private LiveView cell(int i)
	{
		return (LiveView) _main._liveViewLayout.getChildAt(i);
	}

	/** A tap on the cell of camera 1: its full-size view, once the first image is in. */
	private void openFullSize() throws Exception
	{
		click(cell(0));
		// Robolectric records the started activity instead of launching it, so the test builds the
		// full-size activity from that intent itself.
		Intent intent = shadowOf(_main).getNextStartedActivity();
		_controller = Robolectric.buildActivity(FullSizeLiveViewActivity.class, intent).setup();
		_activity = _controller.get();
		_view = (FullSizeLiveView) ((ViewGroup) _activity.findViewById(R.id.cLayout)).getChildAt(0);
		waitFor(() -> _view.hasFirstImageShown());
	}

	private View button(int drawable)
	{
		return findByDrawable(_activity.findViewById(R.id.cLayout), drawable);
	}

	/**
	 * Builds one event with a pointer per [x, y] pair, each with an id equal to its index, all
	 * stamped with the current uptime.
	 */
	private static MotionEvent event(int action, float[]... points)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(int action, float[]... points)
	{
		_view.dispatchTouchEvent(event(action, points));
	}

	/**
	 * A pointer-down action with pointer index 1 encoded in its upper bits, so it reports the
	 * second finger going down.
	 */
	private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Two fingers move apart from the centre, from 40 to 120 pixels. */
	private void pinchOut() throws Exception
	{
		// The fingers start 40 pixels apart and move to 120 apart, a spread of 3 times, which is
		// the scale factor expected after the pinch.
		float cx = _view.getWidth() / 2f;
		float cy = _view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, new float[] {cx - 20, cy});
		touch(POINTER_DOWN, new float[] {cx - 20, cy}, new float[] {cx + 20, cy});
		touch(MotionEvent.ACTION_MOVE, new float[] {cx - 60, cy}, new float[] {cx + 60, cy});
		// The fingers rest until a PTZ command the move sent is answered.
		waitFor(FullSizeJobsTest::ptzAnswered);
		touch(MotionEvent.ACTION_POINTER_UP, new float[] {cx - 60, cy}, new float[] {cx + 60, cy});
		touch(MotionEvent.ACTION_UP, new float[] {cx - 60, cy});
	}

	@Test
	public void fullSizeShowsTheCameraAloneAndBackReturnsToTheGrid() throws Exception
	{
		openFullSize();
		int requests = _dvr.requests.size();
		waitFor(() -> _dvr.requests.size() > requests + 2);
		assertTrue(_view._cameraNameText.getText().toString().startsWith("Front ("));
		assertNotNull(button(R.drawable.toolbar_save));
		assertNotNull(button(R.drawable.toolbar_playback));
		// Each icon of the toolbar is whole inside its strip.
		View save = button(R.drawable.toolbar_save);
		assertTrue(save.getHeight() > 0 && save.getBottom() <= ((View) save.getParent()).getHeight());

		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		_main = Robolectric.buildActivity(MainActivity.class, shadowOf(_activity).getNextStartedActivity()).setup().get();
		waitFor(() -> cell(0).hasFirstImageShown() && cell(1).hasFirstImageShown());
	}

	@Test
	public void pinchZoomsAndDragStaysInsideThePicture() throws Exception
	{
		openFullSize();
		float[] fit = new float[9];
		_view.getLiveView().getImageMatrix().getValues(fit);
		pinchOut();
		float[] zoomed = new float[9];
		_view.getLiveView().getImageMatrix().getValues(zoomed);
		// 120 / 40 = 3, so the x scale is three times the fitted scale.
		assertEquals(fit[Matrix.MSCALE_X] * 3, zoomed[Matrix.MSCALE_X], 0.01f);

		// A long drag to the right stops where the picture's left edge meets the screen's.
		touch(MotionEvent.ACTION_DOWN, new float[] {10, 200});
		touch(MotionEvent.ACTION_MOVE, new float[] {2000, 200});
		touch(MotionEvent.ACTION_UP, new float[] {2000, 200});
		assertEquals(0, _view.getFullSizeLeft());
		assertTrue(_view.getFullSizeRight() > _app.getScreenWidth());

		// Back hides the toolbar; a tap with no move shows it again.
		_activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertNull(button(R.drawable.toolbar_save));
		touch(MotionEvent.ACTION_DOWN, new float[] {100, 100});
		touch(MotionEvent.ACTION_UP, new float[] {100, 100});
		assertNotNull(button(R.drawable.toolbar_save));
	}

	@Test
	public void eagleEyeOutlinesTheVisiblePartAndIsKept() throws Exception
	{
		openFullSize();
		pinchOut();
		assertEquals(View.VISIBLE, _view._eagleEye.getVisibility());
		float width = _view._eagleEye.getWidth();
		// At three times zoom about a third of the picture is visible, so the outline in the
		// thumbnail is narrower than half of it.
		assertTrue(_view._eagleEye.getR() - _view._eagleEye.getL() < width / 2);
		// Later frames recycle the earlier ones; the thumbnail still has a picture to draw.
		int frames = _dvr.requests.size();
		// Waits for several more frames, so that earlier bitmaps have been replaced before the
		// thumbnail's bitmap is checked.
		waitFor(() -> _dvr.requests.size() > frames + 2);
		assertFalse(((android.graphics.drawable.BitmapDrawable) _view._eagleEye.getDrawable()).getBitmap().isRecycled());
		// The hawkeye button hides the thumbnail and stores that choice in the settings.
		click(button(R.drawable.toolbar_hawkeye));
		assertEquals(View.INVISIBLE, _view._eagleEye.getVisibility());
		assertFalse(_app.getSettings().isShowEagleEye());
	}

	/** The PTZ button, then a tap on the entry of the menu where it is on screen. */
	private void choosePtz(int drawable) throws Exception
	{
		// The PTZ button shows either the digital or the direction icon, depending on the mode
		// last chosen.
		tap(button(R.drawable.menu_ptz_digital) != null ? button(R.drawable.menu_ptz_digital) : button(R.drawable.menu_ptz_direction));
		View entry = null;
		ViewGroup container = (ViewGroup) _activity.findViewById(R.id.cLayout);
		// The search runs from the last child of cLayout backwards, so the menu added most
		// recently is searched first.
		for (int i = container.getChildCount() - 1; i >= 0 && entry == null; i--)
		{
			entry = findByDrawable(container.getChildAt(i), drawable);
		}
		// Choosing a mode stops the camera first; the gesture that follows at once is sent all the same.
		tap(entry);
	}

	/** No PTZ command is in flight: the app sends each from a thread of its own named "name". */
	private static boolean ptzAnswered()
	{
		// Scans every live thread for one named "name"; when none remains, each PTZ command sent
		// so far has finished.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("name") && thread.isAlive())
			{
				return false;
			}
		}
		return true;
	}

	@Test
	public void ptzDirectionDragMovesTheCameraAndReleaseStops() throws Exception
	{
		openFullSize();
		choosePtz(R.drawable.menu_ptz_direction);
		float cx = (_view.getFullSizeLeft() + _view.getFullSizeRight()) / 2f;
		float cy = (_view.getFullSizeTop() + _view.getFullSizeBottom()) / 2f;
		touch(MotionEvent.ACTION_DOWN, new float[] {cx, cy});
		touch(MotionEvent.ACTION_MOVE, new float[] {_view.getFullSizeRight(), cy});
		DvrStandIn.CameraInfo camera = _dvr.camera("1");
		waitFor(() -> camera.pan == 20);
		assertEquals(0, camera.tilt);
		touch(MotionEvent.ACTION_UP, new float[] {_view.getFullSizeRight(), cy});
		// Releasing the finger sends a request with every axis set to 0.
		waitFor(() -> _dvr.requested("/ptz?camera=1&pan=0&tilt=0&zoom=0&iris=0&focus=0"));
	}

	@Test
	public void ptzZoomPinchSendsOnlyThatAxis() throws Exception
	{
		openFullSize();
		choosePtz(R.drawable.menu_ptz_zoom);
		pinchOut();
		DvrStandIn.CameraInfo camera = _dvr.camera("1");
		waitFor(() -> camera.zoom > 0);
		// A zoom-mode pinch must leave pan, focus and iris at 0, so their sum is 0.
		assertEquals(0, camera.pan + camera.focus + camera.iris);
	}

	@Test
	public void presetsAreStoredAndReachedByTapsInPortraitAndLandscape() throws Exception
	{
		openFullSize();
		DvrStandIn.CameraInfo camera = _dvr.camera("1");
		camera.pan = 7;
		choosePtz(R.drawable.menu_ptz_setpreset);
		tap(presetCell("3"));
		waitFor(() -> camera.presets.containsKey(3));
		String set = _activity.getString(R.string.messagePresetSet) + "  3";
		waitFor(() -> set.equals(ShadowToast.getTextOfLatestToast()));

		// The landscape qualifier and the configuration change together rotate the running
		// activity, so the preset strip is used in both orientations.
		RuntimeEnvironment.setQualifiers("+land");
		_controller.configurationChange(new Configuration(_activity.getResources().getConfiguration()));
		TestSupport.idle();
		camera.pan = -5;
		choosePtz(R.drawable.menu_ptz_setpreset);
		tap(presetCell("5"));
		waitFor(() -> camera.presets.containsKey(5));

		choosePtz(R.drawable.menu_ptz_gotopreset);
		tap(presetCell("3"));
		waitFor(() -> camera.pan == 7);
		choosePtz(R.drawable.menu_ptz_gotopreset);
		tap(presetCell("5"));
		waitFor(() -> camera.pan == -5);
	}

	private View presetCell(String number)
	{
		ViewGroup container = (ViewGroup) _activity.findViewById(R.id.cLayout);
		// The preset strip is the first child of the last child of cLayout; a number that is not
		// found fails the test with that number.
		ViewGroup strip = (ViewGroup) ((ViewGroup) container.getChildAt(container.getChildCount() - 1)).getChildAt(0);
		for (int i = 0; i < strip.getChildCount(); i++)
		{
			if (number.equals(((TextView) strip.getChildAt(i)).getText().toString()))
			{
				return strip.getChildAt(i);
			}
		}
		throw new AssertionError(number);
	}

	@Test
	public void qualitySliderChangesTheRequestedQuality() throws Exception
	{
		openFullSize();
		click(button(R.drawable.toolbar_quality));
		ViewGroup container = (ViewGroup) _activity.findViewById(R.id.cLayout);
		SeekBar slider = null;
		for (int i = 0; i < container.getChildCount() && slider == null; i++)
		{
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0 && ((ViewGroup) child).getChildAt(0) instanceof SeekBar)
			{
				slider = (SeekBar) ((ViewGroup) child).getChildAt(0);
			}
		}
		// Progress 30 is expected to become image quality 40, both in the settings and in the next
		// live request.
		slider.setProgress(30);
		assertEquals(40, _app.getSettings().getImageQuality());
		waitFor(() -> _dvr.requested("/live?camera=1&quality=40"));
	}

	@Test
	public void saveWritesThePictureAsAnImageFile() throws Exception
	{
		openFullSize();
		click(button(R.drawable.toolbar_save));
		assertEquals(_activity.getString(R.string.messageSaveImage), ShadowToast.getTextOfLatestToast());
		// Reset settings leave the image folder empty, so exactly one file means a single save;
		// its size must match the frame on screen.
		File[] files = new File(_app.getSettings().getImagePath()).listFiles();
		assertEquals(1, files.length);
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(_view.getCurrentImage().getWidth(), saved.getWidth());
		assertEquals(_view.getCurrentImage().getHeight(), saved.getHeight());
	}

	@Test
	public void sendOpensTheMailAppToTheStoredAddress() throws Exception
	{
		// The address is stored before the full-size view opens; the send button puts it into the
		// intent with the image and a text naming the camera and the DVR.
		_app.getSettings().setMailUrl("guard@example.com");
		openFullSize();
		click(button(R.drawable.toolbar_send));
		Intent mail = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("guard@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("Front") && body.contains("Shop"));
		// The sending flag is expected to be cleared again once the intent has been started.
		assertFalse(_app._isSending);
	}

	@Test
	public void longPressSelectsACellAndReturnDeselects() throws Exception
	{
		// Cell 1 is selected here in the grid, without opening the full-size view.
		LiveView selected = cell(1);
		waitFor(() -> selected.hasFirstImageShown());
		long now = SystemClock.uptimeMillis();
		selected.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// The long press comes between the down and up events, as from a finger, and idle() then
		// runs the toolbar change it posts.
		selected.performLongClick();
		selected.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
		TestSupport.idle();
		assertEquals(View.VISIBLE, selected._select.getVisibility());
		for (int drawable : new int[] {R.drawable.toolbar_save, R.drawable.toolbar_send, R.drawable.toolbar_clearall,
			R.drawable.toolbar_playback, R.drawable.toolbar_return})
		{
			assertNotNull(findByDrawable(_app._toolBar, drawable));
		}
		// Saving from the selected cell writes one image file, as saving from the full-size view
		// does.
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_save));
		assertEquals(1, new File(_app.getSettings().getImagePath()).listFiles().length);
		// Return removes the selection mark and then the return button itself.
		click(findByDrawable(_app._toolBar, R.drawable.toolbar_return));
		assertEquals(View.INVISIBLE, selected._select.getVisibility());
		assertNull(findByDrawable(_app._toolBar, R.drawable.toolbar_return));
	}
}
