/*
 * Shows a web page in a full-screen dialog with a close button in the top-right corner. The
 * constructor builds a web view and the button inside a custom layout sized from the app's screen
 * metrics, and the layout's configuration-change handler recomputes those sizes and positions. The
 * back key steps back through the page history first and falls to the default dialog handling only
 * when no earlier page remains.
 */
package com.evvavio.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.ImageButton;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

public class HelpWebView extends Dialog {
	private Context                _context             = null;
	private HelpLayout       _linearLayout   = null;
	private VigilClientApp  _app            = null;
	private WebView         _wv             = null;
	private ImageButton     _returnButton    = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	public HelpWebView(Context context,String url) 
	{
		super(context,R.style.Transparent);
		_context = context;
		_app = (VigilClientApp)_context.getApplicationContext();
		// The cast requires the context to be an Activity; initialize runs before the screen sizes
		// below are read.
		_app.initialize((Activity)context);
		_linearLayout = new HelpLayout(_context);
		_wv = new WebView(context);
		_wv.getSettings().setJavaScriptEnabled(true); 
		_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings=_wv.getSettings(); 
		webSettings.setAllowFileAccess(true); 
		webSettings.setBuiltInZoomControls(true);
		_wv.loadUrl(url); 
		// Loading the link in the same view and returning true keeps navigation inside the dialog.
		_wv.setWebViewClient(new WebViewClient(){   
		    @Override   
		        public boolean shouldOverrideUrlLoading(WebView view, String url){   	         
		            view.loadUrl(url);   
		            return true;        
		        }   
		});
		
		// Positions come from explicit layout calls; each child spans from 0 to one pixel short of
		// the screen size.
		_wv.layout(0, 0, _app.getScreenWidth() - 1, _app.getScreenHeight() - 1);
		_linearLayout.layout(0, 0, _app.getScreenWidth()-1 , _app.getScreenHeight() - 1);
		_linearLayout.addView(_wv);
	    
	    _returnButton = new ImageButton(_app.getApplicationContext(),R.drawable.cancel, 0);
	    // The button is 80% of a toolbar button's width and 80% of the toolbar height, flush with
	    // the right edge.
	    _returnButton.layout(_app.getScreenWidth()-(int)(_app.getToolBarButtonWidth()*0.8), 0,  _app.getScreenWidth() - 1, (int) (_app.getToolBarHeight()* 0.8));
	    _linearLayout.addView(_returnButton);
		_linearLayout.setBackgroundColor(Color.WHITE);
		
		if(_app.getSettings().isFullScreen())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(_linearLayout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		 
		// The listener can be attached here because the constructor already created the button.
		_returnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) 
	{
		boolean handled = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if(_wv.canGoBack())
			{
				_wv.goBack();
				handled = true;
			}else
			{
				// With no history left, the key passes to the default Dialog handling.
				handled = super.onKeyDown(keyCode, keyEvent);
			}
			
		break;
		// Other keys return false, leaving them unhandled.
		default:
		break;
		}	
		return handled;
	}
	
	private void goBack()
	{
		this.dismiss();
	}

	
	private class HelpLayout extends ToolbarLayout
	{

		public HelpLayout(Context context) {
			super(context);
		}
		
		@Override 
		public void onConfigurationChanged(Configuration newConfig) 
		{  
			// Reinitializes the app's screen metrics for the new orientation, then repeats the
			// constructor's layout of the web view, the button and this layout.
			_app.initialize((Activity)_context);
			_wv.layout(0, 0, _app.getScreenWidth() - 1, _app.getScreenHeight() - 1);
		    _returnButton.layout(_app.getScreenWidth()-(int)(_app.getToolBarButtonWidth()*0.8), 0,  _app.getScreenWidth() - 1, (int) (_app.getToolBarHeight()* 0.8));
			layout(0, 0, _app.getScreenWidth()-1 , _app.getScreenHeight() - 1);
		}
	}
}
