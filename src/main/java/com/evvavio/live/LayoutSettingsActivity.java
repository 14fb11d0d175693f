/*
 * Lets the user shape a cell grid into a view layout and hands the result to MainActivity.
 * LayoutSettingView draws the grid and records touches; a tap selects the rectangle from cell
 * (0,0) to the tapped cell. The combine button numbers that selection through setGridValue and
 * switches to combined mode, where a drag merges a rectangle of cells. The activity and the view
 * share _grid, the selection indices and the mode flags. OK encodes the grid into a layout string
 * and a Bundle, and OK, cancel and back all unregister the HOME receiver before finishing.
 */
package com.evvavio.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvavio.common.HomeKeyEventBroadCastReceiver;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.ImageButton;
import com.evvavio.ui.MainContainer;
import com.evvavio.vigilclientview.R;

import java.util.Vector;

public class LayoutSettingsActivity extends Activity
{
	private VigilClientApp				_app = null;
	private MainContainer               _mainContainer = null;
    private LinearLayout                _linearLayout = null;
	
	private ImageView					_toolBar = null;
	public static final int			    COMBINE_BUTTON = 1;
	public static final int			    RESET_BUTTON = 2;
	public static final int			    OK_BUTTON = 3;
	public static final int			    CANCEL_BUTTON = 4;
	public static final int			    OTHERS = 5;
	
	
	private ImageButton						_okButton = null;
	private ImageButton						_cancelButton = null;
	private ImageButton						_resetButton = null;
	private ImageButton						_combineButton = null;
	
	/**
	 * True after the combine button has frozen the selection; from then on touches merge cells
	 * inside _endX/_endY instead of resizing the selection.
	 */
	private boolean						_isCombined = false;
	/**
	 * Set by drawCombinedRect and read by OK to decide whether every cell value is appended to the
	 * layout string.
	 */
	private boolean						_hasBigGrid = false;
	/**
	 * Raw coordinates of the last touch. Reset sets them to 0, which is never greater than the
	 * margin, so onDraw then leaves _X and _Y unchanged.
	 */
	private float						_fX, _fY;
	/**
	 * Column and row of the currently selected corner cell; the selection always spans from (0,0)
	 * to here.
	 */
	private int					        _X = 0, _Y = 0;
	/**
	 * Start cell of a merge drag, and the frozen bottom-right corner of the selection set by
	 * setGridValue.
	 */
	private int					        _startX = 0, _startY = 0, _endX = 0, _endY = 0;
	private int					        _gridWidthNums = 0, _gridHeightNums = 0;
	
	/**
	 * Indexed [column][row]. 0 means unused, 1..N are plain cells numbered row by row, and any
	 * value >= _numbers identifies one merged block shared by all of its cells.
	 */
	private int[][]                     _grid;
    
	private LayoutSettingView           _layoutSettingView = null;

	private HomeKeyEventBroadCastReceiver _receiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_app = (VigilClientApp)this.getApplicationContext();
		_app.initialize(LayoutSettingsActivity.this);
		
		// Hide title bar and status bar if configured
		if (_app.getSettings().isFullScreen())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//Because HomeKey can't be captured, here we use a BroadcastReceiver to implement it
		_receiver = new HomeKeyEventBroadCastReceiver(_app,LayoutSettingsActivity.this);
		// Registering for ACTION_CLOSE_SYSTEM_DIALOGS lets the receiver react to HOME. Every exit
		// path must call unregisterReceiver once.
		registerReceiver(_receiver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		_linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.main, null);
		_mainContainer = (MainContainer)_linearLayout.findViewById(R.id.cLayout);
		
		_layoutSettingView = new LayoutSettingView(this);
		// The view is positioned by hand with layout() rather than by layout params, so its size
		// is the full screen even though the toolbar overlaps it.
		_layoutSettingView.layout(0,0,_app.getScreenWidth(), _app.getScreenHeight());
		_mainContainer.addView(_layoutSettingView);
		
		showToolBar();
		setContentView(_linearLayout);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
	    // BACK leaves without saving: it returns to MainActivity exactly like cancel does.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			Intent intent = new Intent(LayoutSettingsActivity.this,MainActivity.class);
			startActivity(intent);
			
			unregisterReceiver(_receiver);
			this.finish();
			result = super.onKeyDown(keyCode, event);
	    }
	    else
	    {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
	/**
	 * Builds the toolbar and four buttons placed side by side. In portrait they run along the
	 * bottom, each a quarter of the screen width. In landscape they stack down the right edge,
	 * each a quarter of the screen height.
	 */
	private void showToolBar()
	{
		int nButtonHeight = _app.getScreenWidth() / 4;
		int nButtonWidth = _app.getScreenWidth() / 4;
		
		int nLeft = 0;
		int nRight = 0;
		int nTop= 0;
		int nBottom = 0;
		
		
		_toolBar = new ImageView(this);
		// Portrait puts the toolbar strip at the bottom; otherwise it becomes a vertical strip of
		// toolbar height on the right, using a second background drawable.
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			nTop = _app.getScreenHeight() - _app.getToolBarHeight();
			nBottom = _app.getScreenHeight();
			_toolBar.setBackgroundResource(R.drawable.toolbar_background);
			_toolBar.layout(nLeft, nTop, _app.getScreenWidth(), nBottom);
		}
		else
		{
			nLeft = _app.getScreenWidth() - _app.getToolBarHeight();
			nRight = _app.getScreenWidth();
			_toolBar.setBackgroundResource(R.drawable.toolbar_background2);
			_toolBar.layout(nLeft, nTop, nRight, _app.getScreenHeight());
			
			nButtonHeight = _app.getScreenHeight() / 4;
			nButtonWidth = _app.getScreenHeight() /4;
		}
		_mainContainer.addView(_toolBar);
		//Display combine button 
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			nLeft = 0;
			nRight = nLeft + nButtonWidth;
		}
		else
		{
			nTop = 0;
			nBottom = nTop + nButtonHeight;
		}
		
		_combineButton = new ImageButton(this ,R.drawable.combine ,0);
		_combineButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Utils.isFastDoubleClick is checked first in every handler, so a quick second tap
				// is ignored.
				if (Utils.isFastDoubleClick())
                {
                    return;
                }
				//Combine only when selected from started grid to end grid
				if(_X != 0 || _Y!= 0)
				{
					setGridValue();
					v.setBackgroundColor(_app.getApplicationContext().getResources().getColor(R.color.playbackTitleLine));
					_isCombined = true;
				}
			}
		});
		_combineButton.layout(nLeft, nTop, nRight, nBottom);
		_mainContainer.addView(_combineButton);
		
		//Display reset button
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			nLeft += nButtonWidth;
			nRight = nLeft + nButtonWidth;
		}
		else
		{
			nTop += nButtonHeight;
			nBottom = nTop + nButtonHeight;
		}
		
		_resetButton = new ImageButton(this ,R.drawable.toolbar_reset ,0);
		_resetButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Utils.isFastDoubleClick())
                {
                    return;
                }
				// Reset only undoes combined mode. It zeroes the frozen selection, restores the
				// corner to _endX/_endY, clears the touch position so onDraw keeps that corner,
				// and removes the combine highlight.
				if(_isCombined)
				{
					for(int i=0; i<=_endX; i++)
		            {
		            	for(int j=0; j<=_endY; j++)
		            	{
		            		_grid[i][j] = 0;
		            	}
		            }
					
					_X = _endX;
					_Y = _endY;
					_fX = 0;
					_fY = 0;
					_isCombined = false;
					_hasBigGrid = false;
					_combineButton.setBackgroundResource(0);
					_layoutSettingView.invalidate();
				}
			}
		});
		_resetButton.layout(nLeft, nTop, nRight, nBottom);
		_mainContainer.addView(_resetButton);
		
		
		//Display OK button
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			nLeft += nButtonWidth;
			nRight = nLeft + nButtonWidth;
		}
		else
		{
			nTop += nButtonHeight;
			nBottom = nTop + nButtonHeight;
		}
		
		_okButton = new ImageButton(this ,R.drawable.toolbar_ok ,0);
		_okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Utils.isFastDoubleClick())
                {
                    return;
                }
				// setGridValue only renumbers when not combined, so merges made in combined mode
				// survive into the output.
				setGridValue();
				
				Bundle bundle = new Bundle();
				//For encoding adjust layout
				bundle.putInt("nMaxX",_endX);
				bundle.putInt("nMaxY",_endY);
				
				// The layout string is "columns,rows", followed by every cell value in row order only
				// when a combined block was flagged.
				String strLayout = (_endX + 1)+","+(_endY + 1);
				for(int j = 0; j <= _endY; j++)
				{
					for(int i = 0; i <= _endX; i++)
					{
						bundle.putInt(i + "," + j, _grid[i][j]);
						if (_hasBigGrid)
						{
							strLayout += "," + _grid[i][j];
						}
					}
				}
				
				_app.adjustLayout(strLayout);
				// The current layout is set to null after adjustLayout, so the settings no longer
				// hold a stored layout once the edited grid is applied.
				_app.getSettings().setCurrentLayout(null);
				
				Intent intent = new Intent(LayoutSettingsActivity.this,MainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				
				// Unregister HOME key
	            unregisterReceiver(_receiver);
	            LayoutSettingsActivity.this.finish();
			}
		});
		_okButton.layout(nLeft, nTop, nRight, nBottom);
		_mainContainer.addView(_okButton);
		
		//Display cancel button
		if (_app.getScreenHeight() > _app.getScreenWidth())
		{
			nLeft += nButtonWidth;
			nRight = nLeft + nButtonWidth;
		}
		else
		{
			nTop += nButtonHeight;
			nBottom = nTop + nButtonHeight;
		}
		
		_cancelButton = new ImageButton(this ,R.drawable.cancel ,0);
		_cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Utils.isFastDoubleClick())
                {
                    return;
                }
				Intent intent = new Intent(LayoutSettingsActivity.this,MainActivity.class);
				startActivity(intent);
				
				// Unregister HOME key
	            unregisterReceiver(_receiver);
	            LayoutSettingsActivity.this.finish();
			}
		});
		_cancelButton.layout(nLeft, nTop, nRight, nBottom);
		_mainContainer.addView(_cancelButton);
		
		setContentView(_linearLayout);
	}
    
    /**
     * Freezes the selection as the combine area and numbers its cells. It clears the whole grid
     * first so cells outside the selection stay 0. Example: selecting (1,1) gives (0,0)=1,
     * (1,0)=2, (0,1)=3, (1,1)=4. Once combined it does nothing, keeping existing merges.
     */
    private void setGridValue()
    {
    	if(!_isCombined)
        {
    		_endX = _X;
    		_endY = _Y;
    		_startX = _X;
    		_startY = _Y;
            for(int i=0; i<_gridWidthNums; i++)
            {
            	for(int j=0; j<_gridHeightNums; j++)
            	{
            		_grid[i][j] = 0;
            	}
            }
            
            int nNumber = 1;
            for(int j = 0; j <= _endY; j++)
            {
            	for(int i = 0; i <= _endX; i++)
            	{
            		_grid[i][j] = nNumber++;
            	}
            }
        }
    }
	
    
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// Clears the settings' _toQuit flag every time the activity returns to the foreground.
		_app.getSettings()._toQuit = false;
	}
    
    
	/**
	 * Inner view that renders the grid and turns touches into selection and merge changes. It
	 * reads and writes the activity's grid state directly, and its constructor also resets that
	 * state.
	 */
	public class LayoutSettingView extends View
	{
		private Paint						_paint = new Paint();
		int			_margin = 0;
		int			_gridWidth = 0;
		int			_gridHeight = 0;
		/**
		 * One more than the cell count, so it exceeds every number setGridValue assigns. Example:
		 * a 4x4 grid gives 17.
		 */
		int         _numbers = 0;
		
		int         _displayWidth = 0;
		int         _displayHeight = 0;
		private boolean                     _hasDrewCombinedPic;
		int         _buttonX = 0;
		int         _buttonY = 0;
		private Bitmap                      _whiteBmp = null;
		private Bitmap                      _blackBmp = null;
        
		/**
		 * Starts as ACTION_UP, so a redraw before any touch counts as a release.
		 */
		private int _action = MotionEvent.ACTION_UP;
        
		public LayoutSettingView(Context c)
		{
			super(c);
			
			_fX = 0;
			_fY = 0;
			_isCombined = false;
			
			_displayWidth = _app.getScreenWidth();
		    _displayHeight = _app.getScreenHeight();
		    
		    // In landscape the configured grid width and height are swapped, so the longer screen
		    // side gets the larger count.
		    if(_displayWidth > _displayHeight)
		    {
		    	_gridWidthNums = _app.getGridHeight();
		    	_gridHeightNums = _app.getGridWidth();
		    }
		    else
		    {
		    	_gridWidthNums = _app.getGridWidth();
		    	_gridHeightNums = _app.getGridHeight();
		    }
		    _numbers = (_gridWidthNums * _gridHeightNums + 1);
		    
			// Example: a 720 px shorter side gives a 36 px margin.
			_margin = _app.getScreenWidthMin()/20;
			_grid = new int[_gridWidthNums][_gridHeightNums];
			
			if (_app.getScreenHeight() > _app.getScreenWidth())
		   {
				// Portrait subtracts the toolbar height from the vertical space; landscape
				// subtracts it from the horizontal space. Example: width 720, margin 36, 4 columns
				// gives (720-72)/4 = 162 px cells.
				_gridWidth = (_displayWidth - 2*_margin)/_gridWidthNums;
			    _gridHeight = (_displayHeight - 2*_margin - _app.getToolBarHeight())/_gridHeightNums;
		   }
		   else
		   {
				_gridWidth = (_displayWidth - 2*_margin - _app.getToolBarHeight())/_gridWidthNums;
			    _gridHeight = (_displayHeight - 2*_margin)/_gridHeightNums;
		   }
			
			// Tiles are one pixel smaller than a cell and drawn at +1 offset, so they sit inside
			// the grid lines.
			_whiteBmp = createMatrixBitmap(R.drawable.light, _gridWidth - 1, _gridHeight - 1);
			_blackBmp = createMatrixBitmap(R.drawable.dark, _gridWidth - 1, _gridHeight - 1);
			
			//The Y coordinate of the toolBar's top edge
			_buttonY = _app.getScreenHeight() - _app.getToolBarHeight();
		}
		
		//Dynamic modified image size
		private Bitmap createMatrixBitmap(int resourcesID, float width, float height)
		{
			// Scales the decoded resource to the requested size with separate x and y factors.
			// Example: a 200 px wide image and width 161 give a factor of 0.805. The aspect ratio
			// is not kept.
			Bitmap bitMap = BitmapFactory.decodeResource(getResources(), resourcesID);
			//Get bitmap's width and height
			int bitWidth = bitMap.getWidth(); 
			int bitHeight = bitMap.getHeight();
			
			float scaleWidth = width / bitWidth; 
			float scaleHeight = height / bitHeight;
			
			//new matrix to progress the bit
			Matrix matrix = new Matrix();
			//Resized the image
			matrix.postScale(scaleWidth, scaleHeight);
			
			return Bitmap.createBitmap(bitMap, 0, 0, bitWidth, bitHeight, matrix, true);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// The touch is mapped to a cell only when it lies inside the grid. Example: margin 36,
			// cell 162, x 250 gives (250-36-3)/162 = 1.3, so column 1.
			if((_fX > _margin) && _fX < (_margin + _gridWidth * _gridWidthNums) && (_fY > _margin) && (_fY < _margin + _gridHeight * _gridHeightNums))
			{
				_X = (int) ((_fX - _margin - 3)/_gridWidth);
				_Y = (int) ((_fY - _margin - 3)/_gridHeight);
			}
			// In combined mode the corner is clamped to the frozen selection; otherwise it is
			// clamped to the last column and row.
			if(_isCombined)
            {
				if(_X > _endX)
				{
					_X = _endX;
				}
				if(_Y > _endY)
				{
					_Y = _endY;
				}
            }
			else 
            {
                if(_X > (_gridWidthNums - 1))
                {
                    _X = _gridWidthNums - 1;
                }
                if(_Y > (_gridHeightNums - 1))
                {
                    _Y = _gridHeightNums - 1;
                }
            }
			
			Paint paint = _paint;
			
			canvas.drawColor(getResources().getColor(R.color.layoutSettingBackgroud));
			paint.setColor(getResources().getColor(R.color.layoutSettingLine));
            //Draw vertical lines
			for(int i = 0; i <= _gridWidthNums; i++)
			{
				canvas.drawLine(_margin + _gridWidth * i,
								_margin, 
								_margin + _gridWidth * i, 
								_margin + _gridHeight * _gridHeightNums, 
								paint);
			}
			//Draw horizontal lines
			for(int j = 0; j <= _gridHeightNums; j++)
			{
				canvas.drawLine(_margin,
								_margin + _gridHeight * j, 
								_margin + _gridWidth * _gridWidthNums,
								_margin + _gridHeight * j,
								paint);
			}
			int nTmpX;
			int nTmpY;
			if(_isCombined)
			{
				nTmpX = _endX;
				nTmpY = _endY;
			}
			else
			{
				nTmpX = _X;
				nTmpY = _Y;
			}
			//Draw the light or dark color from left corner to the current selected
			for(int i=0; i<_gridWidthNums; i++)
            {
            	for(int j=0; j<_gridHeightNums; j++)
            	{
            		// Merged cells are skipped here because drawCombinedRect paints them as one
            		// large tile. Other cells are light inside the selection and dark outside it.
            		if(_grid[i][j] < _numbers)
            		{
            			if((i> nTmpX || j > nTmpY))
	            		{
	            			canvas.drawBitmap(_blackBmp, _margin + _gridWidth * i +1, _margin + _gridHeight * j +1, paint);
	            		}
	            		else
	            		{
	            			canvas.drawBitmap(_whiteBmp, _margin + _gridWidth * i +1, _margin + _gridHeight * j +1, paint);
	            		}
            		}
            		else
            		{
            			continue;
            		}
            		
            	}
            }
			//Draw red rectangle
			if(_isCombined && _hasDrewCombinedPic)
			{
				// A merge is attempted only when the start and end cells are both unmerged and
				// differ.
				if((_grid[_startX][_startY] < _numbers) && (_grid[_X][_Y] < _numbers) &&(_X != _startX || _Y != _startY))
				{
					int nStartTmpX = _startX;
					int nStartTmpY = _startY;
					
					// After the swaps, the rectangle runs from nStartTmpX/nStartTmpY to _X/_Y, so
					// a drag up or left still yields a valid block. The swap writes the larger
					// index back into _X and _Y.
					if(nStartTmpX > _X)
					{
						int n = _X;
						_X = nStartTmpX;
						nStartTmpX = n;
					}
					if(_startY > _Y)
					{
						int n = _Y;
						_Y = nStartTmpY;
						nStartTmpY = n;
					}
					
					// The merge is refused if any cell in the rectangle already belongs to a
					// merged block, so blocks never overlap.
					boolean bPermitCombine = true;
					for(int i = nStartTmpX; i <= _X; i++)
	                {
	                	for(int j = nStartTmpY; j<= _Y; j++)
	                	{
	                		if(_grid[i][j] >= _numbers)
		                	{
	                			bPermitCombine = false;
		                		break;
		                	}
	                	}
	                }
					
					if(bPermitCombine)
					{
						// _action holds the last touch action, so the merge is committed on release
						// and only previewed as a red outline while the finger is down or moving.
						if (MotionEvent.ACTION_UP == _action)
						{
							// The block id is the start cell's number plus _numbers. Example:
							// start value 1 on a 4x4 grid gives 18, which is written to every cell
							// of the rectangle.
							_grid[nStartTmpX][nStartTmpY] += _numbers;
							for(int i = nStartTmpX; i <= _X; i++)
			                {
			                	for(int j = nStartTmpY; j<= _Y; j++)
			                	{
			                		_grid[i][j] = _grid[nStartTmpX][nStartTmpY];
			                	}
			                }
						}
						else
						{
							// Two nested red outlines, one pixel apart, preview the block while
							// the finger is still down.
							paint.setColor(Color.RED);
							paint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(
									_margin + _gridWidth * nStartTmpX,
									_margin + _gridHeight * nStartTmpY,
									_margin + _X * _gridWidth + _gridWidth,
									_margin + _Y * _gridHeight + _gridHeight,
									paint);
							canvas.drawRect(
									_margin + _gridWidth * nStartTmpX+1,
									_margin + _gridHeight * nStartTmpY+1,
									_margin + _X * _gridWidth + _gridWidth-1,
									_margin + _Y * _gridHeight + _gridHeight-1,
									paint);
						}
					}
				}
			}
			
			if(_isCombined)
			{
				drawCombinedRect(canvas,paint);
			}
		}
		
		/**
		 * Paints each merged block once as a single light tile. For each new block id found in the
		 * scan, its width is found along the first cell's row and its height down that column.
		 * _hasBigGrid is overwritten for every block, so it ends up describing the last block
		 * found.
		 */
		private void drawCombinedRect(Canvas canvas,Paint paint)
		{
			Vector<Integer> drewNumber = new Vector<Integer>();
			for(int i = 0; i <= _endX; i++)
        	{
        		for(int j = 0; j <=_endY; j++)
        		{
        			if((_grid[i][j] >= _numbers) && (drewNumber.indexOf(_grid[i][j])<0))
        			{
        				drewNumber.addElement(_grid[i][j]);
        				int nCombinedX = i;
        				int nCombinedY = j;
        				for(int m = (i+1); m <= _endX; m++)
        				{
        					if(_grid[i][j] == _grid[m][j])
        					{
        						nCombinedX = m;
        					}
        				}
        				for(int n = (j+1); n <= _endY; n++)
        				{
        					if(_grid[i][j] == _grid[i][n])
        					{
        						nCombinedY = n;
        					}
        				}
        				
        				if(nCombinedX > i || nCombinedY > j)
        				{
        					_hasBigGrid = true;
        				}
        				else
        				{
        					_hasBigGrid = false;
        				}
        				// The tile size follows the block span. Example: a 2x2 block with 162 px
        				// cells becomes 323x323.
        				Bitmap bigWhite = createMatrixBitmap(R.drawable.light, (_gridWidth*(nCombinedX - i + 1) - 1), (_gridHeight*(nCombinedY - j + 1) - 1));
        				canvas.drawBitmap(bigWhite, _margin + _gridWidth * i +1, _margin + _gridHeight * j +1, paint);
        			}
        		}
        	}
		}
		
	    @Override 
	    public boolean onTouchEvent(MotionEvent event)
	    {
	    	// The view only records the action and position here. onDraw then uses them to move
	    	// the selection or commit a merge, so the order record-then-invalidate matters.
	    	_action = event.getAction();
	        _fX = event.getX();
	        _fY = event.getY();
	        if(_isCombined && event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	        	_hasDrewCombinedPic = true; 
	        	
	        	// A drag starting outside the frozen selection is rejected and does not enable the
	        	// merge step.
	        	_startX = (int) ((_fX - _margin - 3)/_gridWidth);
				_startY = (int) ((_fY - _margin - 3)/_gridHeight);
				
				if(_startX > _endX || _startY > _endY)
				{
					_hasDrewCombinedPic = false; 
	        		return true; 
				}
	        }
	        invalidate();
	        return true; 
	    } 
	}
}
