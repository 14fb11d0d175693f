/*
 * Builds a scrollable form of POS display settings with eight labelled rows, laid out by hand in
 * pixel coordinates. Each of the first five rows pairs a label with a numeric field. Tapping the
 * sixth label opens a color picker, the seventh opens a dialog of ten item checkboxes, and the
 * eighth toggles the column-header checkbox. Initial values come from the app settings. The
 * getters return what the user entered or chose, with numbers as raw strings, and nothing here
 * writes them back to the settings; setDefaultValue refills the form with fixed defaults.
 */
package com.evvavio.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.ui.ColorPickerDialog;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

public class PosSettingsView extends ScrollView 
{
	private VigilClientApp      _app           = null;
	private Context             _context       = null;
	private LinearLayout        _ll            = null;
	private CheckBox            _chkShowHeader = null;
	/**
	 * One checkbox per entry of _posItemId, filled in each time the item dialog opens.
	 */
	private CheckBox[]          _chkPosItem    = new CheckBox[10];
	/**
	 * Order matches positions in the flag string: entry j drives checkbox j.
	 */
	private int[]               _posItemId     = new int[]{
		                                           R.id.check_quantity,
		                                           R.id.check_item,
		                                           R.id.check_value_num,
		                                           R.id.check_value_char,
		                                           R.id.check_register_num,
		                                           R.id.check_cashier,
		                                           R.id.check_receipt_num,
		                                           R.id.check_server_time,
		                                           R.id.check_idx,
		                                           R.id.check_terminal_num
	                                           };
	/**
	 * One row per entry; the first five rows get numeric fields, so their order must match the
	 * _inputText indexes and the getters below.
	 */
	private int[]               _itemNameId    = new int[]{
												   R.string.setting_posDwellTime,			
												   R.string.setting_posNumberOfLines,
												   R.string.settingsPosTimer,
												   R.string.settingsPosItemWidth,
												   R.string.settingsPosFontSize,
												   R.string.settingsPosFontColor,                                                   
	                                               R.string.settingsPosItem,
	                                               R.string.settingsPosShowHeader                                                                                                   
	                                               };
	private int                 _viewHeight     = 0;
	private int   			_fontColor    = 0;
	/**
	 * Index 0 dwell time, 1 number of lines, 2 refresh timer, 3 column width, 4 font size.
	 */
	private EditText        _inputText[]  = new EditText[5];
	/**
	 * Ten entries of "1;" or "0;", one per item checkbox, e.g. "1;0;1;0;0;0;0;0;0;0;".
	 */
	private String             _posShowOrHideFlag = null;

	/**
	 * Leaves all fields unset; only the two-argument constructor builds the form, so the getters
	 * and setDefaultValue need that one.
	 */
	public PosSettingsView(Context context) 
	{
		super(context);
	}
	
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	public PosSettingsView(Context context,View v) 
	{
		super(context);
		_context   = context;
		_app = (VigilClientApp)_context.getApplicationContext();
		_app.initialize((Activity)context);
		_fontColor = _app.getSettings().getFontColor();
		_posShowOrHideFlag = _app.getSettings().getPosShowOrHideFlagString();
		_viewHeight = _app.getToolBarHeight();
		_ll = new ToolbarLayout(context);
		_ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams fillParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(fillParent);
		int x=20;
		// Text is one third of the row height, so a 90-pixel toolbar gives 30-pixel text.
		int textSize = _app.getToolBarHeight()/3;
		_ll.layout(0, 0, _app.getScreenHeightMax(), _viewHeight * (_itemNameId.length));
		
		int maxLabelWidth = 0;
		int editTextWidth  = 0;
		int tmp = 0;
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		// Only the five field labels set the column where the fields start, so all fields line up;
		// each measured width gets 10 pixels of padding.
		for(int i=0; i<5; i++)
		{
			tmp = (int)paint.measureText(context.getResources().getString(_itemNameId[i])) + 10;
			if (tmp > maxLabelWidth)
				maxLabelWidth = tmp;
		}
		
		// Fields are as wide as eight digits at the label text size.
		editTextWidth = (int)paint.measureText("12345678");	
    	for(int i = 0; i < _itemNameId.length; i++)
    	{
    		ImageView line = new ImageView(context);
    		line.setBackgroundColor(context.getResources().getColor(R.color.settings_view_line));
    		// A one-pixel separator line at the top of each row.
    		line.layout(0, _viewHeight*i, _app.getScreenHeightMax(), _viewHeight * i + 1);
    		_ll.addView(line);
    		
    		TextView settingItem = new TextView(context);
    		String itemName = context.getResources().getString(_itemNameId[i]);
    		SpannableString spannableString = new SpannableString(itemName); 
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize);
            spannableString.setSpan(ass, 0, itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
    		// The label is centred on the row and then lifted 10 pixels: with rows of 90 and text
    		// of 30, row 2's label top is 180 + 30 - 10 = 200.
    		settingItem.layout(x,_viewHeight*i+(_viewHeight-textSize)/2-10,_app.getScreenWidth(), _viewHeight*(i+1));
    		settingItem.setText(spannableString);
    		settingItem.setTextColor(Color.BLACK);
    		_ll.addView(settingItem);
    		settingItem.setOnClickListener(new itemSelection(i));
    		
    		if (i<5) 
    		{
    			_inputText[i] = new EditText(_context);
    			_inputText[i].setInputType(InputType.TYPE_CLASS_NUMBER);
    			if(!VigilClientApp.hasJellyBeanMR1())
    			{
    				_inputText[i].setGravity(Gravity.RIGHT);
    			}
    			// Dwell time allows three digits (up to 999); the other fields allow two (up to
    			// 99).
    			int maxLength = 2;
    			if(0 == i)
    			{
    				maxLength = 3;
    			}
    			_inputText[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});  
    	    	_inputText[i].layout(x + maxLabelWidth, _viewHeight*i+(_viewHeight-textSize)/2-10, x + maxLabelWidth + editTextWidth, _viewHeight * (i + 1));
    			_ll.addView(_inputText[i]);
    		}
    		
    		if (i==7) 
    		{	
    	        _chkShowHeader = new CheckBox(context);  
    	        _chkShowHeader.setChecked( _app.getSettings().isShowColumnHeader());
                tmp = (int)paint.measureText(context.getResources().getString(_itemNameId[i])) + 10;
    	        // The checkbox sits just right of its label, at the label's measured width plus 10
    	        // pixels.
    	        _chkShowHeader.layout(x + tmp, _viewHeight*i, _app.getScreenWidth(),_viewHeight * (i + 1));
    	        _chkShowHeader.setTextColor(Color.BLACK);
    	        _ll.addView(_chkShowHeader);					    			    	                                                    	      
    		}	
    	}
    		
    	// Fields start from the stored settings as decimal text.
    	_inputText[0].setText(""+_app.getSettings().getDwelltime());	
		_inputText[1].setText(""+_app.getSettings().getNumberOfLines());	
		_inputText[2].setText(""+_app.getSettings().getPosRefreshSeconds());						
		_inputText[3].setText(""+_app.getSettings().getColumnWidth());	
		_inputText[4].setText(""+_app.getSettings().getFontSize());
    		
    	addView(_ll);
	}
	
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig)
	{
		_app.initialize((Activity)_context);
		// Height leaves room for two toolbars; width is 95% of the screen.
		int y = _app.getScreenHeight() - _app.getToolBarHeight() - _app.getToolBarHeight();
		layout(0, 0, (int)(_app.getScreenWidth()*0.95), y);
		_ll.layout(0, 0, _app.getScreenWidth(), _viewHeight * _itemNameId.length);
		// Resets the scroll so the first row shows after rotation.
		scrollTo(0, 0);
	}
	
	@SuppressLint({ "NewApi", "DrawAllocation" })
	protected void onLayout(boolean changed, int l, int t, int r, int b){}
	
	/**
	 * Returns the raw text, which may be empty; callers must parse and range-check it.
	 */
	public String getDwellTime() {
		return _inputText[0].getText().toString();		
	}
	
	public String getNumberOfLines() {
		return _inputText[1].getText().toString();		
	}
	
	public String getRefreshTimer() {
		return _inputText[2].getText().toString();		
	}
	public String getColumnWidth() {
		return _inputText[3].getText().toString();		
	}
	
	public String getFontSize() {
		return _inputText[4].getText().toString();
	}
	
	/**
	 * Holds the last color chosen in the picker or set by setDefaultValue, not necessarily the
	 * stored setting.
	 */
	public int getFontColor() {
		return _fontColor;		
	}
	
	public String getPosShowOrHideFlagString() {
		return _posShowOrHideFlag;		
	}
	
	public boolean isShowColumnHeader() {
		return _chkShowHeader.isChecked();		
	}
	
	
	public void setDefaultValue()
	{
		_inputText[0].setText("300");	//Dwell time
		_inputText[1].setText("10");	//Lines
		_inputText[2].setText("2");	    //Refresh seconds		
		_inputText[3].setText("25");	//Column width
		// Uses a fresh TextView's default text size in pixels, truncated to an int.
		_inputText[4].setText(""+ (int)(new TextView(_context)).getTextSize());	//Font size
		// Opaque white in ARGB.
		_fontColor=0xFFFFFFFF;	//Font color
		_chkShowHeader.setChecked(true);
		// Checks the first four items, which per _posItemId are quantity, item, numeric value and
		// character value.
		_posShowOrHideFlag = "1;1;1;1;0;0;0;0;0;0;";
	}
	
	private class itemSelection implements  android.view.View.OnClickListener 
    {
    	int _index = 0;
    	
    	public itemSelection(int index)
    	{
    		_index = index;
    	}
    	
    	public void onClick(View v) 
        {
    		// Fast repeated taps are ignored.
    		if (Utils.isFastDoubleClick()) 
        	{
    			return;
    		}
    		
			switch(_index) {
    			case 0:
    			case 1:
    			case 2:
    			case 3:
    			case 4:
    				// Makes the field focusable and moves focus to it when its label is tapped.
    				_inputText[_index].setFocusable(true);
    		        _inputText[_index].setFocusableInTouchMode(true);
    		        _inputText[_index].requestFocus();
    				break;
    			case 5:
    				ColorPickerDialog d = new ColorPickerDialog(
                            _app,
                            _context,
                            _fontColor,
                            new ColorPickerDialog.OnColorChangedListener() {
                                public void colorChanged(int color) {
                                    // The chosen color is only held in _fontColor until a caller
                                    // reads getFontColor.
                                    _fontColor = color;
                                }
                            });
    				d.setTitle(R.string.settingsPosFontColor);
    				d.setCanceledOnTouchOutside(false);
    			    d.show();
    				break;
    			case 6:		
    				LayoutInflater factory = ((Activity) _context).getLayoutInflater();
    				View posSettingLayout = factory.inflate(R.layout.possetting, (ViewGroup) ((Activity) _context).findViewById(R.id.possetting));
    				for(int j = 0; j < _chkPosItem.length; j++)
    				{
    					_chkPosItem[j] = (CheckBox)posSettingLayout.findViewById(_posItemId[j]);
    					// Position j of the flag string drives checkbox j; split drops the
    					// trailing empty part, but the string needs at least ten entries or the
    					// indexing throws.
    					_chkPosItem[j].setChecked(_posShowOrHideFlag.trim().split(";")[j].contains("1"));
    				}
    				AlertDialog alertDialog = new AlertDialog.Builder(_context)
    					  .setTitle(R.string.posSettingsTitile)
    					  .setIcon(R.drawable.title_pos)
    					  .setView(posSettingLayout)
    					  .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener(){
    						  @Override
    						  public void onClick(DialogInterface dialog, int which) 
    						  {
    							  // A fast second tap on OK returns before saving, so the dialog
    							  // closes with the flag unchanged.
    							  if (Utils.isFastDoubleClick()) 
    	    						  {
    			    						return;
    			    					}
    							  // The flag is rebuilt from all ten boxes; Cancel leaves the
    							  // previous flag as it was.
    							  _posShowOrHideFlag = "";
    							  for(int j = 0; j < _chkPosItem.length; j++)
    							  {
    							       _posShowOrHideFlag += _chkPosItem[j].isChecked()?"1;":"0;";
    							  }
    						  }}).setNegativeButton(R.string.btnCancel, null).create();
    				alertDialog.setCanceledOnTouchOutside(false);
    				alertDialog.show();
    				break;
    			case 7:
    				// Tapping the label toggles the checkbox, the same as tapping the box itself.
    				_chkShowHeader.setChecked(!_chkShowHeader.isChecked());					
    				break;  
    			default:
    				break;
    		}    
        }
     }
}
