package com.evvavio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evvavio.TestSupport;
import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetSettings();
	}

	@Test
	public void startShowsGridAndMainToolbar()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idle();
		MainActivity activity = controller.get();
		VigilClientApp app = (VigilClientApp) activity.getApplicationContext();
		// The default layout "2,4" gives eight cells.
		assertEquals(8, activity._liveViewLayout.getChildCount());
		assertNotNull(app._toolBar);
		assertEquals(View.VISIBLE, app._toolBar.getChildAt(0).getVisibility());
		MainContainer container = (MainContainer) activity.findViewById(R.id.cLayout);
		assertTrue(container.indexOfChild(app._toolBar) >= 0);
	}
}
