/*
 * Shows and hides a horizontally scrolling strip of grid-layout choices just above the bottom
 * toolbar. The first click builds 18 captioned image buttons, one per layout. Each ordinary button
 * applies its layout, rebuilds the live views and closes the strip. The "Any" button instead hands
 * off to the layout settings activity and finishes the current one. The strip is stored in the app
 * settings, and whether it is null decides whether a click opens or closes it. An open camera view
 * menu is removed before the strip is shown.
 */
package com.evvavio.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LayoutSettingsActivity;
import com.evvavio.live.MainActivity;
import com.evvavio.ui.HorizontalScrollLayout;
import com.evvavio.ui.ImageButton;
import com.evvavio.ui.MainContainer;
import com.evvavio.ui.MainToolbar;
import com.evvavio.vigilclientview.R;

public class LayoutButtonListener implements View.OnClickListener{		
	/**
	 * 移动屏幕、更改画面布局
	 */
	private static MainContainer _mainContainer = null;
	
	private static Context _context = null;
	
	private VigilClientApp _app = null;
	
	private static LinearLayout _liveViewLayout = null;
	
	private MainToolbar _mainToolbar = null;
	
	public LayoutButtonListener(Context context, MainContainer mainContainer, VigilClientApp app, LinearLayout liveViewLayout, MainToolbar mainToolbar) {
		_app = app;
		_mainToolbar = mainToolbar;
		_mainContainer = mainContainer;
		_context = context;
		_liveViewLayout = liveViewLayout;
	}

	@Override
	public void onClick(View v) {
		if(Utils.isFastDoubleClick()) return;
		// The stored menu doubles as the open/closed state: null means this click builds the
		// strip, anything else falls to the else branch, which removes it and clears the toolbar
		// button's highlight.
		if(_app.getSettings().getLayoutMenu() == null) { 
			//画面布局
			//避免CameraViewMenu，LayoutListView同时出现 
		if(_app.getSettings().getCameraViewMenu() != null) {
			_mainContainer.removeView(_app.getSettings().getCameraViewMenu());
			_app.getSettings().setCameraViewMenu(null);
			v.setBackgroundResource(0);
			_mainToolbar.adjustLiveView();
			}
			
			// The highlight stays until the strip is closed, either by clicking this button again
			// or by picking an ordinary layout, whose handler resets it.
			v.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
			
			// Horizontal slot width per choice; it starts at the toolbar button width, which also
			// sets the strip's height.
			int layoutButtonRange = _app.getToolBarButtonWidth();
			//布局盒子的高度
			int layoutToolBarHeight = layoutButtonRange;
			//布局盒子在屏幕中的Y坐标
			int toolBarTop = _app.getScreenHeight() - _app.getToolBarHeight() - layoutToolBarHeight;
			//布局盒子中各按钮的资源ID
			int[] nLayoutPicID = {R.drawable.layout1x1, R.drawable.layout1x2, 
					R.drawable.layout2x2, R.drawable.layout1p4,
					R.drawable.layout2x3, R.drawable.layout3p4,
					R.drawable.layout2x4, R.drawable.layout3x3,
					R.drawable.layout2p8, R.drawable.layout3x4,
					R.drawable.layout1p12, R.drawable.layout4x4,
					R.drawable.layout4x5, R.drawable.layout5x5,
					R.drawable.layout5x6, R.drawable.layout6x6,
					R.drawable.layout6x8, R.drawable.layoutany};
			//布局盒子中各按钮的资源名称	
			String[] sLayoutName = {"1x1", "1x2","2x2","1+4","2x3","3+4","2x4","3x3", "2+8","3x4","1+12",
											"4x4","4x5","5x5","5x6","6x6","6x8","Any"};
			_app.getSettings().setLayoutMenu(new HorizontalScrollLayout(_context));
			_app.getSettings().getLayoutMenu().setHorizontalScrollBarEnabled(false);
			_app.getSettings().getLayoutMenu().setScrollbarFadingEnabled(false);
			LinearLayout ll = new LinearLayout(_context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundResource(R.drawable.layoutbackgroung);
			LinearLayout.LayoutParams fillParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			_app.getSettings().getLayoutMenu().setLayoutParams(fillParent);
			// Narrow content is stretched to the screen width. For example, 18 slots of 60 px give
			// 1080 px, which is less than a 1280 px screen, so each slot widens to 1280 / 18 = 71
			// px. Wider content keeps 60 px slots and scrolls instead.
			if((nLayoutPicID.length * layoutButtonRange) < _app.getScreenWidth()) {
				layoutButtonRange = _app.getScreenWidth() / nLayoutPicID.length;
				ll.layout(0, 0, _app.getScreenWidth(), layoutToolBarHeight);
			} else {
				ll.layout(0, 0, nLayoutPicID.length * layoutButtonRange, layoutToolBarHeight);
			}
			for(int i = 0; i < nLayoutPicID.length; i++) {
				
				TextView tv = new TextView(_context);
				tv.setTextColor(_context.getResources().getColor(R.color.layout_name));
				tv.setText(sLayoutName[i]);
				int height = _app.getTextHeight(tv);
				
				final ImageButton layoutButton = new ImageButton(_context, nLayoutPicID[i], 0);
				// Centres a toolbar-width button in slot i and leaves room for the caption below
				// it. With a 71 px slot and a 60 px button the offset is (71 - 60) / 2 = 5. With a
				// 20 px caption the button's bottom is 30 px above the strip bottom.
				layoutButton.layout(layoutButtonRange * i + (layoutButtonRange - _app.getToolBarButtonWidth()) / 2, 0, layoutButtonRange * i + (layoutButtonRange - _app.getToolBarButtonWidth()) / 2 + _app.getToolBarButtonWidth(), layoutToolBarHeight - (int) (height * 1.5f));
				ll.addView(layoutButton);
				int startX = (layoutButtonRange - _app.getTextWidth(tv)) / 2;
				// The caption starts 4 px above the button's bottom edge and ends 2 px above the
				// strip's bottom.
				int top = layoutButton.getBottom() - 4; 
				tv.layout(layoutButtonRange * i + startX, top, layoutButtonRange * i + layoutButtonRange, layoutToolBarHeight - 2);
				
				
				// Button i takes entry i of the settings' layout strings, so that array is read at
				// the same indices as the picture and name tables above.
				layoutButton.setLayout(_app.getSettings()._layoutString[i]);
				if(sLayoutName[i].equals("Any")) {
					layoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MainActivity)_context).stopShowImageThread(true);
							
							// The live views and the strip are cleared here because the activity
							// is finished a few lines below.
							_liveViewLayout.removeAllViews();
							_mainContainer.removeView(_app.getSettings().getLayoutMenu());
							_app.getSettings().setLayoutMenu(null);
							Intent intent = new Intent();
    						intent.setClass(_context, LayoutSettingsActivity.class);
    					
    						((Activity)_context).startActivityForResult(intent, 0 );
    						
    						// The activity's receiver is unregistered before finish() is called.
    						_context.unregisterReceiver(((MainActivity)_context)._receiver);
							((Activity)_context).finish();
						}
					});
				} else {
					// Kept under a separate name because the nested handler's own parameter v is
					// the layout button, not the toolbar button that needs its highlight cleared.
					final View toolbarButton = v;
					layoutButton.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							if(Utils.isFastDoubleClick()) return;
							
							ImageButton lb = (ImageButton)v;
							((MainActivity)_context).stopShowImageThread(true);
							// The order of steps is: apply the layout to the app, record it as
							// current, derive the grid (which reports whether it has a big cell),
							// rotate the grid, then redraw the live views from scratch.
							_app.adjustLayout(lb.getLayout());
							_app.getSettings().setCurrentLayout(lb.getLayout());
							boolean hasBigGrid = ((MainActivity)_context).setGridValueFromLayoutString(lb.getLayout());
							_app.getSettings().setHasBigGrid(hasBigGrid);
							((MainActivity)_context).rotateGrid(hasBigGrid);
							_liveViewLayout.removeAllViews();
							((MainActivity)_context).drawLiveView();
			    			
							
							_mainContainer.removeView(_app.getSettings().getLayoutMenu());
							_app.getSettings().setLayoutMenu(null);
							toolbarButton.setBackgroundResource(0);
						}
					});
				}
				ll.addView(tv);
			}
			// The strip spans the full screen width at toolBarTop, whether or not its content
			// scrolls.
			_app.getSettings().getLayoutMenu().layout(0, toolBarTop, _app.getScreenWidth(), toolBarTop + layoutToolBarHeight);
			_app.getSettings().getLayoutMenu().addView(ll);
			_mainContainer.addView(_app.getSettings().getLayoutMenu());
		} else {
			v.setBackgroundResource(0);
			_mainContainer.removeView(_app.getSettings().getLayoutMenu());
			_app.getSettings().setLayoutMenu(null);
		}
	}
	
}
