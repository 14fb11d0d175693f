package com.evvavio.live;

import static com.evvavio.TestSupport.click;
import static com.evvavio.TestSupport.findByDrawable;
import static com.evvavio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.stubs.DvrStandIn;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutJobsTest
{
	private DvrStandIn _dvr;
	/**
	 * Replaced on each call of start, together with _activity and _app, so cell and layoutButton
	 * follow the activity started last.
	 */
	private ActivityController<MainActivity> _controller;
	private MainActivity _activity;
	private VigilClientApp _app;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
		_dvr = new DvrStandIn(0, "admin", "1234");
		_dvr.cameras.add(new DvrStandIn.CameraInfo("1", "Front", false, false, ""));
		_dvr.cameras.add(new DvrStandIn.CameraInfo("2", "Back", false, false, ""));
		// The activity must start before addDvr, because addDvr needs the _app that start fetches
		// from the activity.
		start(null);
		TestSupport.addDvr(_app, "Shop", "127.0.0.1", _dvr.getPort(), "admin", "1234");
	}

	@After
	public void tearDown()
	{
		// The app's threads end as at its exit, so none of them reaches a later test's stand-in.
		_app._isRunThread = false;
		_dvr.stop();
	}

	private void start(Intent intent)
	{
		// setup takes the activity through create, start and resume. A null intent gives a plain
		// launch; a non-null one is the intent the layout editor started.
		_controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		_activity = _controller.get();
		// The application context is cast to VigilClientApp, which holds the settings and the
		// toolbar the tests use.
		_app = (VigilClientApp) _activity.getApplicationContext();
		TestSupport.idle();
	}

	private LiveView cell(int i)
	{
		// The grid's children are in cell order, so index i is the i-th cell. The cast expects
		// every child to be a LiveView.
		return (LiveView) _activity._liveViewLayout.getChildAt(i);
	}

	/** Display all puts the DVR's two cameras on keys 1 and 2. */
	private void showAllCameras() throws Exception
	{
		TestSupport.showAllCameras(_app);
	}

	private View layoutButton(String name) throws Exception
	{
		// Only the first call opens the layout menu; later calls reuse the menu the settings
		// already hold.
		if (_app.getSettings().getLayoutMenu() == null)
		{
			click(findByDrawable(_app._toolBar, R.drawable.toolbar_layout));
		}
		// The menu's first child is the strip of layout entries.
		ViewGroup strip = (ViewGroup) _app.getSettings().getLayoutMenu().getChildAt(0);
		for (int i = 0; i < strip.getChildCount(); i++)
		{
			// Each entry in the strip is a button followed by its text label. The loop finds the
			// label whose text equals name and returns the view just before it.
			if (strip.getChildAt(i) instanceof android.widget.TextView && name.equals(((android.widget.TextView) strip.getChildAt(i)).getText().toString()))
			{
				return strip.getChildAt(i - 1);
			}
		}
		// No label matched; the test fails with the name it was looking for.
		throw new AssertionError(name);
	}

	@Test
	public void presetLayoutRedrawsTheGridAndKeepsCamerasOnTheirKeys() throws Exception
	{
		showAllCameras();
		click(layoutButton("3x3"));
		// A 3 x 3 grid has nine cells. With only two cameras, keys 1 and 2 are filled and the last
		// cell (index 8) has no camera.
		assertEquals(9, _activity._liveViewLayout.getChildCount());
		assertEquals("2", cell(1).getIndexKey());
		assertEquals("Back", cell(1).getCamera().getName());
		assertNull(cell(8).getCamera());
		int width = cell(0).getWidth();
		// The bounds allow for margins around a third of the default test screen's width.
		assertTrue(width > 90 && width < 110);

		// Rotation lays the 3 x 3 grid out for the landscape screen.
		RuntimeEnvironment.setQualifiers("+land");
		// A copy of the configuration taken after the qualifier change makes the controller run
		// the change as a rotation would. Each cell must then be wider than the portrait width
		// saved above.
		_controller.configurationChange(new Configuration(_activity.getResources().getConfiguration()));
		assertTrue(cell(0).getWidth() > width);

		// The settings are written to the database before the restart, so the next start reads the
		// layout back as "3,3".
		new com.evvavio.setting.DatabaseHelper(_app, _activity).saveSettingInfo();
		TestSupport.restartApp(_app);
		start(null);
		assertEquals("3,3", _app.getSettings().getCurrentLayout());
	}

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, and metaState is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once it has been dispatched.
		event.recycle();
		// A frame: the editor applies touches when it draws.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void customLayoutMergesCellsIntoOneBigCell() throws Exception
	{
		showAllCameras();
		click(layoutButton("Any"));
		Intent intent = shadowOf(_activity).getNextStartedActivity();
		LayoutSettingsActivity editor = Robolectric.buildActivity(LayoutSettingsActivity.class, intent).setup().get();
		MainContainer container = (MainContainer) editor.findViewById(R.id.cLayout);
		View grid = container.getChildAt(0);
		// Cell sizes follow the geometry the test expects of the editor: a margin of a twentieth
		// of the shorter screen side, the width split into 6 columns, and the height minus the
		// toolbar split into 8 rows. For example, a 320-px grid with a 16-px margin gives columns
		// (320 - 32) / 6 = 48 px wide.
		int margin = _app.getScreenWidthMin() / 20;
		float cellWidth = (grid.getWidth() - 2 * margin) / 6f;
		float cellHeight = (_app.getScreenHeight() - 2 * margin - _app.getToolBarHeight()) / 8f;
		// A tap on cell (2,2) makes a 3 x 3 grid; then cells (0,0) to (1,1) are merged.
		touch(grid, MotionEvent.ACTION_DOWN, margin + cellWidth * 2.5f, margin + cellHeight * 2.5f);
		// ACTION_UP at the same point as the down completes a tap rather than a drag.
		touch(grid, MotionEvent.ACTION_UP, margin + cellWidth * 2.5f, margin + cellHeight * 2.5f);
		click(findByDrawable(container, R.drawable.combine));
		// Each touch aims at a cell's centre. With 48-px columns and a 16-px margin, a factor of
		// 0.5 gives x = 16 + 24 = 40, and 1.5 gives x = 16 + 72 = 88.
		touch(grid, MotionEvent.ACTION_DOWN, margin + cellWidth * 0.5f, margin + cellHeight * 0.5f);
		touch(grid, MotionEvent.ACTION_MOVE, margin + cellWidth * 1.5f, margin + cellHeight * 1.5f);
		touch(grid, MotionEvent.ACTION_UP, margin + cellWidth * 1.5f, margin + cellHeight * 1.5f);
		click(findByDrawable(container, R.drawable.toolbar_ok));

		// OK in the editor starts MainActivity again with an intent; passing that intent to start
		// rebuilds the grid from the new layout.
		start(shadowOf(editor).getNextStartedActivity());
		// Nine cells less the three taken into the 2 x 2 merge leave six views. The merged view
		// spans two by two and must be wider than two normal cells, less 4 px of slack.
		assertEquals(6, _activity._liveViewLayout.getChildCount());
		assertEquals(2, cell(0).getXNums());
		assertEquals(2, cell(0).getYNums());
		assertTrue(cell(0).getWidth() > cell(1).getWidth() * 2 - 4);
		assertEquals("3,3,50,50,3,50,50,6,7,8,9", _app.getSettings().getCurrentLayout());
		// Every key's slot is its view's; the merged cell holds none of the cameras of keys 1 and 2.
		assertEquals(6, _app.getSettings().getNetInfoVector().size());
		// The settings map each cell's key to its position in the grid, so slot i must belong to
		// cell i.
		for (int i = 0; i < 6; i++)
		{
			assertEquals(i, (int) _app.getSettings().getLiveViewNetInfoMap().get(cell(i).getIndexKey()));
		}
		assertNull(_app.getSettings().getNetInfoVector().get(0));
	}

	@Test
	public void customLayoutCancelReturnsUnchanged() throws Exception
	{
		showAllCameras();
		// Saved so it can be compared after Cancel; the comparison below trims it.
		String layout = _app.getSettings().getCurrentLayout();
		click(layoutButton("Any"));
		LayoutSettingsActivity editor = Robolectric.buildActivity(LayoutSettingsActivity.class,
				shadowOf(_activity).getNextStartedActivity()).setup().get();
		// Cancel also starts MainActivity; the intent is read from the editor's next started
		// activity.
		click(findByDrawable(editor.findViewById(R.id.cLayout), R.drawable.cancel));
		start(shadowOf(editor).getNextStartedActivity());
		assertEquals(layout.trim(), _app.getSettings().getCurrentLayout());
		// Camera 2 is still on the second cell after Cancel.
		assertEquals("Back", cell(1).getCamera().getName());
	}
}
