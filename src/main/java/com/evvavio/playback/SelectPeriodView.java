/*
 * Builds, in code, the body of a playback period picker with quick buttons for the last 1, 3, 5,
 * 10 or 15 minutes, two read-only From/To fields, and date, time and seconds pickers that edit
 * whichever field was last touched. The constructor creates every view and seeds both fields from
 * the device clock shifted by the DVR's time difference; adjustUI then lays them out for portrait
 * phones or for landscape and pads, and onConfigurationChanged runs it again. Touching a field
 * loads its text into the pickers through showTimeOnPicker, and picker changes write back through
 * showTimeOnText, with _isFrom choosing the target field. With a NetInformation, OK and the quick
 * buttons start a StartPlaybackThread; without one they run a SearchPosInfo instead.
 * setSelectPeriodDialog must be called before Cancel is pressed, because Cancel dismisses that
 * dialog.
 */
package com.evvavio.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.vigilclientview.R;

import java.util.Calendar;

/**
 * Vertical LinearLayout whose children are rebuilt by adjustUI on every orientation change; the
 * time state it edits lives in the _year.._second fields and in the two EditTexts.
 */
public class SelectPeriodView extends LinearLayout {

	/**
	 * Pixel size of the content area, set once in the constructor: pads derive it from physical
	 * centimetres, phones from the app's screen metrics.
	 */
	public int _width = 0;
	public int _height = 0;
	private VigilClientApp _app;
	private Context _context;

	private ProgressDialog _progressDialog;
	/**
	 * True while the From field is the one the pickers edit; touch listeners flip it, and adjustUI
	 * uses it to decide which field gets focus.
	 */
	private boolean _isFrom = true;
	private boolean _isPad = false;
	/**
	 * Set when the app's screen size value exceeds 3.7; it adds spacer rows and indents and gives
	 * the pickers explicit widths instead of WRAP_CONTENT.
	 */
	private boolean _isBig = false;

	/**
	 * Left indent of the date picker in the big landscape layout; on phones it is one toolbar
	 * height.
	 */
	private int _offset = 0;
	/**
	 * Height given to each picker row; seeded here but recomputed by adjustUI from the rows placed
	 * above the pickers.
	 */
	private int _timeHeight = 0;
	/**
	 * When null the view works in POS search mode: the DVR time difference comes from the
	 * settings' DVR list at _cloudIndex/_dvrIndex, the title switches to the POS string, and OK
	 * runs a POS search instead of playback.
	 */
	private NetInformation _netInfo = null;
	private int _cloudIndex = 0;
	private int _dvrIndex = 0;
	private SelectPeriodDialog _selectPeriodDialog = null;
	/**
	 * Stays empty unless the camera is a POS camera; a non-empty number adds the POS button and is
	 * passed to SearchPosInfo.
	 */
	private String _cameraNo = "";

	private LinearLayout _llTitle;
	private LinearLayout _llQuick;
	private LinearLayout _llQuick2;
	private LinearLayout _llFrom;
	private LinearLayout _llTo;
	private LinearLayout _llDateTime;
	private LinearLayout _llDate;
	private LinearLayout _llTime;
	private LinearLayout _llButton;
	private TextView _title;
	private TextView _titleTopSpace;
	private TextView _titleIndent;
	private TextView _titleBottomSpace;
	private TextView _quickIndent;
	private TextView _quickBottomSpace;
	private TextView _quick;
	private TextView _quickMs;
	private Button _button1;
	private Button _button3;
	private Button _button5;
	private Button _button10;
	private Button _button15;
	private TextView _fromIndent;
	private TextView _from;
	private EditText _timeFrom;
	private TextView _toIndent;
	private TextView _to;
	private EditText _timeTo;
	private TextView _dateIndent;
	private TextView _timeIndent;
	private DatePicker _datePicker;
	/**
	 * Mirror of the picker values used to format the field text; _monthOfYear is zero-based like
	 * Calendar.MONTH, so showTimeOnText adds one.
	 */
	private int _year;
	private int _monthOfYear;
	private int _dayOfMonth;
	private int _hour;
	private int _minute;
	private int _second;
	private TimePicker _timePicker;
	private TimePicker _secondPicker;
	private ImageView _btnLine;
	private TextView _cancel;
	private TextView _pos;
	private ImageView _btnLine2;
	private TextView _ok;
	private ImageView _btnLine1;
	private ImageView _titleLine;

	@SuppressLint("NewApi")
	public SelectPeriodView(VigilClientApp app, Context context, NetInformation netInfo, int cloudIndex, int dvrIndex) {
		super(context);

		_context = context;
		_netInfo = netInfo;
		_cloudIndex = cloudIndex;
		_dvrIndex = dvrIndex;
		// Each link of the chain is checked so a missing NetInformation or camera just leaves
		// _cameraNo empty.
		if (_netInfo != null && _netInfo.getCamera() != null && _netInfo.getCamera().isPos()) {
			_cameraNo = _netInfo.getCamera().getNumber();
		}

		_app = app;
		_isPad = _app.isPad();
		_isBig = _app.getScreenSize() > 3.7;

		_llQuick = new LinearLayout(_context);
		_llQuick2 = new LinearLayout(_context);
		_llFrom = new LinearLayout(_context);
		_llTo = new LinearLayout(_context);
		_llDateTime = new LinearLayout(_context);
		_llDate = new LinearLayout(_context);
		_llTime = new LinearLayout(_context);
		_llButton = new LinearLayout(_context);

		this.setOrientation(LinearLayout.VERTICAL);
		_llQuick.setOrientation(LinearLayout.HORIZONTAL);
		_llFrom.setOrientation(LinearLayout.HORIZONTAL);
		_llTo.setOrientation(LinearLayout.HORIZONTAL);
		_llDateTime.setOrientation(LinearLayout.HORIZONTAL);
		_llDate.setOrientation(LinearLayout.HORIZONTAL);
		_llTime.setOrientation(LinearLayout.HORIZONTAL);
		_llButton.setOrientation(LinearLayout.HORIZONTAL);
        
        // Pads size the panel in physical units: pixels divided by dpi give inches, and the
        // diagonal decides the width. For example, 1280x800 at 160 dpi gives 8 and 5 inches, a
        // diagonal of about 9.4, so the width becomes the average of 8.5 cm (160*8.5/2.54 = 535
        // px) and the minimum screen width (800), which is 667 px.
        if (_isPad) {
			WindowManager wm = (WindowManager) _app.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			double x = Math.pow(dm.widthPixels/dm.xdpi,2);
			double y = Math.pow(dm.heightPixels/dm.ydpi,2);
			if (Math.sqrt(x+y) < 8) {
				_width = _app.getScreenWidthMin();
			} else {
				_width = (int) (dm.xdpi * 8.5 / 2.54f);
				_width = (_width + _app.getScreenWidthMin())/2;
			}
			// Continuing the 160 dpi example, 6.5 cm gives a height of 409 px, the offset centres
			// an 8 cm (503 px) block as (667-503)/2 = 82, and the pickers get 3.5 cm, about 220
			// px.
			_height = (int) (dm.xdpi * 6.5f / 2.54f);
			_offset = (_width - (int)(dm.xdpi * 8f / 2.54f)) / 2;
			_timeHeight = (int) (dm.xdpi * 3.5 / 2.54f);
		} else {
			// Phones use screen metrics instead: picker height is the screen height minus 4.2
			// toolbar heights, and the panel is the longer screen side wide and the shorter side
			// minus two toolbars high.
			_timeHeight = _app.getScreenHeight() - _app.getToolBarHeight() * 42 / 10;
			_width = _app.getScreenHeightMax();
			_height = _app.getScreenWidthMin() - _app.getToolBarHeight() * 2;
			_offset = _app.getToolBarHeight();
			
			// Only phones get a title row, so the null checks on _llTitle in adjustUI also skip it
			// on pads.
			_llTitle = new LinearLayout(_context);
			_llTitle.setOrientation(LinearLayout.HORIZONTAL);

			_titleTopSpace = new TextView(_context);
			_titleIndent = new TextView(_context);
			_title = new TextView(_context);
			_titleLine = new ImageView(_context);

			// Integer division runs first, so a 96 px toolbar gives 96/7 = 13, times 3 = 39 px of
			// title text.
			int quickSize = _app.getToolBarHeight()/7*3;
			String str = _context.getResources().getString(R.string.playbackSelectPeriod);
			if (_netInfo == null) {
				str = _context.getResources().getString(R.string.posSelectPeriod);
			}
			SpannableString spannableString = new SpannableString(str);
			// The span fixes the title's pixel size over the whole string, whatever the TextView's
			// default size is.
			spannableString.setSpan(new AbsoluteSizeSpan(quickSize), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			_title.setText(spannableString);
			_title.setTextColor(_context.getResources().getColor(R.color.playbackTitleLine));
			_llTitle.addView(_titleIndent, _app.getToolBarHeight()/2, _app.getToolBarHeight()/2);
			_llTitle.addView(_title);
			_titleLine.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
		}
		
		if (_isBig) {
			_titleBottomSpace = new TextView(_context);			
		}
		_quickIndent = new TextView(_context);
		_quickBottomSpace = new TextView(_context);
		_quick = new TextView(_context);
		_quickMs = new TextView(_context);
		_button1 = new Button(_context);
		_button3 = new Button(_context);
		_button5 = new Button(_context);
		_button10 = new Button(_context);
		_button15 = new Button(_context);
		// Each quick button carries its own minute count, which QuickButtonListener subtracts from
		// the DVR's current time.
		_button1.setOnClickListener(new QuickButtonListener(1));
		_button3.setOnClickListener(new QuickButtonListener(3));
		_button5.setOnClickListener(new QuickButtonListener(5));
		_button10.setOnClickListener(new QuickButtonListener(10));
		_button15.setOnClickListener(new QuickButtonListener(15));
		_quick.setText(R.string.playbackQuick);
		_quickMs.setText(R.string.playbackUnit);
		_quick.setTextColor(Color.BLACK);

		_fromIndent = new TextView(_context);
		_from = new TextView(_context);
		_from.setText(R.string.playbackSelectFrom);
		_from.setTextColor(Color.BLACK);
		_timeFrom = new EditText(_context);
		// With no key listener the field cannot be typed into, so its text only changes through
		// the pickers or the code here. The touch listener returns false so the EditText still
		// handles the touch and takes focus.
		_timeFrom.setKeyListener(null);
		_timeFrom.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_isFrom = true;
					showTimeOnPicker();
				}
				return false;
			}
		});

		// The clock is shifted by the DVR's time difference in milliseconds, so both default times
		// are in the DVR's time rather than the phone's.
		Calendar c = Calendar.getInstance();
		if (_netInfo == null) {
			c.add(Calendar.MILLISECOND,(int)_app.getSettings().getDvrList(cloudIndex).get(dvrIndex).getTimeDifference());
		} else {
			c.add(Calendar.MILLISECOND,(int)_netInfo.getDvr().getTimeDifference());
		}
		// The yyyy-MM-dd HH:mm:ss layout is fixed-width; showTimeOnPicker depends on these exact
		// character positions.
		String timeTo = String.format("%tY-%tm-%td %tH:%tM:%tS",c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime());

		_toIndent = new TextView(_context);
		_to = new TextView(_context);
		_to.setText(R.string.playbackSelectTo);
		_to.setTextColor(Color.BLACK);
		_timeTo = new EditText(_context);
		_timeTo.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_isFrom = false;
					showTimeOnPicker();
				}
				return false;
			}
		});
		_timeTo.setKeyListener(null);
		_timeTo.setText(timeTo);

		_dateIndent = new TextView(_context);
		_timeIndent = new TextView(_context);

		_datePicker = new DatePicker(_context);
		if (VigilClientApp.hasHoneycombMR1()) {
			// The latest date the picker offers is the DVR's current time; on older platforms this
			// call and the hidden calendar view are skipped.
			_datePicker.setMaxDate(c.getTimeInMillis());
			_datePicker.setCalendarViewShown(false);
		}

		// The Calendar now holds To minus one hour, so the default window is the last hour and the
		// pickers below start on the From value, matching _isFrom's initial true.
		c.add(Calendar.HOUR, -1);
		String timeFrom = String.format("%tY-%tm-%td %tH:%tM:%tS",c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime());
		_timeFrom.setText(timeFrom);

		_year = c.get(Calendar.YEAR);
		_monthOfYear = c.get(Calendar.MONTH);
		_dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		_hour = c.get(Calendar.HOUR_OF_DAY);
		_minute = c.get(Calendar.MINUTE);
		_second = c.get(Calendar.SECOND);
		_datePicker.init(_year, _monthOfYear, _dayOfMonth, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				_year = year;
				_monthOfYear = monthOfYear;
				_dayOfMonth = dayOfMonth;
				showTimeOnText();
			}
		});
		_timePicker = new TimePicker(_context);
		_timePicker.setIs24HourView(true);
		_timePicker.setCurrentHour(_hour);
		_timePicker.setCurrentMinute(_minute);
		// The second picker reuses a TimePicker's minute column to show seconds
		_secondPicker = new TimePicker(_context);
		_secondPicker.setIs24HourView(true);
		// %tS yields a two-digit second that parses to 0–59, which is loaded into the minute
		// column that stands for seconds.
		String second = String.format("%tS", c.getTime());
		_secondPicker.setCurrentMinute(Integer.parseInt(second));
		// Hide the hour column of the second picker
		if (VigilClientApp.hasJellyBeanMR1()) {
			((ViewGroup) ((ViewGroup) _secondPicker.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);  
		} else {
			((ViewGroup) _secondPicker.getChildAt(0)).getChildAt(0).setVisibility(View.GONE);  
		}
		_timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				_hour = hourOfDay;
				_minute = minute;
				showTimeOnText();
			}
		});
		// The minute argument is the seconds value here. Setting minutes on _timePicker fires its
		// own listener, which rewrites the text with the old _second, so the final showTimeOnText
		// below rewrites it with the new second.
		_secondPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Carry second wrap-around into the minute/hour picker
				if (_second == 59 && minute == 0) {
					_timePicker.setCurrentMinute(_timePicker.getCurrentMinute() + 1);
					if (_timePicker.getCurrentMinute() == 0) {
						_timePicker.setCurrentHour(_timePicker.getCurrentHour() + 1);
					}
				}
				// A jump from 0 to 59 is the backward wrap, handled the same way: the minute goes
				// down by one, and if it then reads 59 the hour goes down.
				if (_second == 0 && minute == 59) {
					_timePicker.setCurrentMinute(_timePicker.getCurrentMinute() - 1);
					if (_timePicker.getCurrentMinute() == 59) {
						_timePicker.setCurrentHour(_timePicker.getCurrentHour() - 1);
					}
				}
				_second = minute;
				showTimeOnText();
			}
		});
		
		// Pads get no Cancel/POS/OK bar, so these views and their listeners exist only on phones.
		if (!_isPad) {
			_btnLine = new ImageView(_context);
			_btnLine.setBackgroundColor(_context.getResources().getColor(R.color.playbackButtonLine));
			_cancel = new TextView(_context);
			_cancel.setGravity(Gravity.CENTER);
			_cancel.setText(R.string.btnCancel);
			// Highlights the label while pressed and restores white on release; returning false
			// lets the click listener still fire.
			_cancel.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
						break;
					}
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.WHITE);
						break;
					}
					return false;
				}
			});
			// Cancel resets both dialog flags and the playback flag so later requests are not
			// blocked, dismisses the dialog given to setSelectPeriodDialog, and clears any POS
			// results.
			_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						_app._isShowingSearchDialog = false;
						_app._isShowingSelectPeriodDialog = false;
						_app.getSettings().setIsShowingPlayback(false);
						_selectPeriodDialog.dismiss();
						_app.getSettings().getPosInfoVector().clear();
					}
				}
			});
			if (!_cameraNo.isEmpty()) {
				_pos = new TextView(_context);
				_pos.setGravity(Gravity.CENTER);
				_pos.setText(R.string.btnPOS);
				_pos.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN: {
							v.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
							break;
						}
						case MotionEvent.ACTION_UP:
							v.setBackgroundColor(Color.WHITE);
							break;
						}
						return false;
					}
				});
				_pos.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// _isShowingSearchDialog is set before searching so repeated taps cannot
						// start a second search; Cancel is what resets it here.
						if (!Utils.isFastDoubleClick() && !_app._isShowingSearchDialog) {
							_app._isShowingSearchDialog = true;
							searchPosInfo();
						}
					}
				});
				_btnLine2 = new ImageView(_context);
				_btnLine2.setBackgroundColor(_context.getResources().getColor(R.color.playbackButtonLine));
			}
			_ok = new TextView(_context);
			_ok.setGravity(Gravity.CENTER);
			_ok.setText(R.string.btnOK);
			_ok.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
						break;
					}
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.WHITE);
						break;
					}
					return false;
				}
			});
			_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The playback flag is raised before starting so a second OK is ignored;
					// cancelling the progress dialog lowers it again.
					if (!Utils.isFastDoubleClick() && !_app.getSettings().isShowingPlayback()) {
						_app.getSettings().setIsShowingPlayback(true);
						startPlaybackThread();
					}
				}
			});
			_btnLine1 = new ImageView(_context);
			_btnLine1.setBackgroundColor(_context.getResources().getColor(R.color.playbackButtonLine));
		}
		adjustUI();
	}

	public void setSelectPeriodDialog(SelectPeriodDialog selectPeriodDialog) {
		_selectPeriodDialog = selectPeriodDialog;
	}

	/**
	 * Every child is detached from its parent first because Android refuses to add a view that
	 * already has a parent, and this method re-adds the same view objects on each call.
	 */
	private void adjustUI() {
		_llQuick.removeAllViews();
		_llQuick2.removeAllViews();
		_llFrom.removeAllViews();
		_llTo.removeAllViews();
		_llDateTime.removeAllViews();
		_llTime.removeAllViews();
		_llDate.removeAllViews();
		_llButton.removeAllViews();
		this.removeView(_llQuick);
		this.removeView(_llQuick2);
		this.removeView(_llFrom);
		this.removeView(_llTo);
		this.removeView(_quickBottomSpace);
		this.removeView(_llDateTime);
		this.removeView(_llDate);
		this.removeView(_llTime);
		this.removeView(_btnLine);
		this.removeView(_llButton);

		// Sums the heights of the rows placed above the pickers so the pickers get what remains.
		int totalHeight = 0;
		if (_isBig) {
			totalHeight = _app.getToolBarHeight()/5;			
		}
		// Row height is three times the default TextView text size.
		int textHeight = (int) _quickIndent.getTextSize() * 3;
		int titleTextSize = _app.getToolBarHeight()/7*3;	
		// Portrait phone layout: stacked rows with the date picker on its own row above the time
		// row.
		if ((_app.getScreenHeight() >= _app.getScreenWidth()) && !_isPad) {
			if (!_isPad && _llTitle != null) {
				this.removeView(_llTitle);
				this.removeView(_titleLine);
				this.removeView(_titleBottomSpace);
				this.removeView(_titleTopSpace);
				// The spacer centres the title text in a row 0.8 toolbar tall; with a 96 px
				// toolbar that is (72-39)/2 = 16 px.
				this.addView(_titleTopSpace, 0, (_app.getToolBarHeight() / 10 * 8 - titleTextSize)/2);
				this.addView(_llTitle, _app.getScreenWidth(), _app.getToolBarHeight() / 10 * 8);
				this.addView(_titleLine, _app.getScreenHeightMax(), _app.getToolBarHeight() / 30);
				if (_isBig) {
					this.addView(_titleBottomSpace, _app.getScreenWidth(), _app.getToolBarHeight() / 5);
				}
			}
			
			// Portrait uses bare numbers and shows the unit once in _quickMs, keeping five buttons
			// on one row.
			_button1.setText("1");
			_button3.setText("3");
			_button5.setText("5");
			_button10.setText("10");
			_button15.setText("15");

			// After 1.5 toolbars for the indent and label, each button gets 10/62 of the width.
			// For a 1080 px screen and 96 px toolbar, (1080-144)*10/62 = 150 px, so five buttons
			// use 750 px.
			LayoutParams layoutParamsbtn = new LayoutParams((_app.getScreenWidth() - (int)(_app.getToolBarHeight() * 1.5f))*10/62, textHeight);
			_llQuick.addView(_quickIndent, _app.getToolBarHeight() / 2, textHeight);
			_llQuick.addView(_quick, _app.getToolBarHeight(), textHeight);
			_llQuick.addView(_button1, layoutParamsbtn);
			_llQuick.addView(_button3, layoutParamsbtn);
			_llQuick.addView(_button5, layoutParamsbtn);
			_llQuick.addView(_button10, layoutParamsbtn);
			_llQuick.addView(_button15, layoutParamsbtn);
			_llQuick.addView(_quickMs);
			this.addView(_llQuick);
			totalHeight += textHeight;

			if (_isBig) {
				this.addView(_quickBottomSpace, _app.getToolBarHeight(), (int)_quickIndent.getTextSize());
				totalHeight += (int)_quickIndent.getTextSize();
			}

			_llFrom.addView(_fromIndent, _app.getToolBarHeight()/2, textHeight);
			_llFrom.addView(_from, _app.getToolBarHeight(), textHeight);
			int timeWidth = _app.getScreenWidth() - _app.getToolBarHeight()*2;
			_llFrom.addView(_timeFrom, _app.getScreenWidth() - _app.getToolBarHeight()*2, textHeight);
			this.addView(_llFrom);
			totalHeight += textHeight;
			_llTo.addView(_toIndent, _app.getToolBarHeight()/2, textHeight);
			_llTo.addView(_to, _app.getToolBarHeight(), textHeight);
			_llTo.addView(_timeTo, _app.getScreenWidth() - _app.getToolBarHeight()*2, textHeight);
			this.addView(_llTo);
			totalHeight += textHeight;
			// The height left after two toolbar heights and the rows above is split evenly between
			// the date row and the time row.
			_timeHeight = (_app.getScreenHeight() - _app.getToolBarHeight()*2 - totalHeight) / 2;

			// Big screens indent the date picker and give it the field width; smaller ones centre
			// it at its natural width.
			if (_isBig) {
				_llDate.addView(_dateIndent, _app.getToolBarHeight(), _app.getToolBarHeight());
				_llDate.addView(_datePicker, timeWidth, _timeHeight);
			} else {
				_llDateTime.setGravity(Gravity.CENTER);
				_llDate.addView(_datePicker, LayoutParams.WRAP_CONTENT, _timeHeight);
			}
			_llTime.addView(_timeIndent, _app.getToolBarHeight(), _app.getToolBarHeight());
			// The hour/minute picker takes two thirds of the width and the seconds picker one
			// third.
			_llTime.addView(_timePicker, timeWidth*2/3, _timeHeight);
			_llTime.addView(_secondPicker, timeWidth/3, _timeHeight);
			_llDateTime.addView(_llDate);
			this.addView(_llDateTime);
			this.addView(_llTime);
		} else {
			if (!_isPad && _llTitle != null) {
				this.removeView(_llTitle);
				this.removeView(_titleLine);
				this.removeView(_titleTopSpace);
				// When the app reports a title height, that height is taken from the title row and
				// the top spacer's height is added into the row instead.
				if (_app.getTitleHeight() == 0) {
					this.addView(_titleTopSpace, 0, (_app.getToolBarHeight() / 10 * 8 - titleTextSize)/2);
					this.addView(_llTitle, _app.getScreenWidth(), _app.getToolBarHeight() / 10 * 8 - _app.getTitleHeight());
				} else {
					this.addView(_llTitle, _app.getScreenWidth(), _app.getToolBarHeight() / 10 * 8 - _app.getTitleHeight() + (_app.getToolBarHeight() / 10 * 8 - titleTextSize)/2);
				}
				this.addView(_titleLine, _app.getScreenHeightMax(), _app.getToolBarHeight() / 30);
			}

			_button1.setText(R.string.playback1minute);
			_button3.setText(R.string.playback3minutes);
			_button5.setText(R.string.playback5minutes);
			_button10.setText(R.string.playback10minutes);
			_button15.setText(R.string.playback15minutes);
			// Label widths are measured at the real text size so the fields and buttons can share
			// what is left of _width.
			Paint paint = new Paint();
			paint.setTextSize(_quickIndent.getTextSize());
			float quickSize = paint.measureText(_context.getResources().getString(R.string.playbackQuick));
			float toSize = paint.measureText(_context.getResources().getString(R.string.playbackSelectTo));
			// On big screens the label column reserves two quick-label widths, or three on pads,
			// and the two fields split the rest after the To label. For example, with _width 1920,
			// quick 100 and To 60 on a phone, each field gets (1920-200-50-72)/2 = 799 px and each
			// button (1920-200)/5 = 344 px.
			int tmp = (int)quickSize * (_isPad ? 3 : 2);
			int fromToSize = (_width - tmp - (int)quickSize/2 - (int)(toSize * 1.2f))/2;
			if (_isBig) {
				this.removeView(_titleBottomSpace);
				this.addView(_titleBottomSpace, _app.getScreenWidth(), _app.getToolBarHeight() / 5);
				_llQuick.addView(_quickIndent, (int)quickSize/2, textHeight);				
			} else {
				// Without the big-screen indents only the label itself (1.2 widths) is reserved,
				// so with the same numbers each field gets (1920-120-72)/2 = 864 px.
				tmp = (int)(quickSize * 1.2f);
				fromToSize = (_width - tmp - (int)(toSize * 1.2f))/2;
			}
			LayoutParams layoutParamsbtn = new LayoutParams((_width - tmp)/5, textHeight);
			_llQuick.addView(_quick, (int)(quickSize * 1.2f), textHeight);
			_llQuick.addView(_button1, layoutParamsbtn);
			_llQuick.addView(_button3, layoutParamsbtn);
			_llQuick.addView(_button5, layoutParamsbtn);
			_llQuick.addView(_button10, layoutParamsbtn);
			_llQuick.addView(_button15, layoutParamsbtn);
			this.addView(_llQuick);
			totalHeight += textHeight;

			if (_isBig) {
				// The spacer under the quick row appears only on Jelly Bean and later, four text
				// heights tall on pads and one on phones.
				if (VigilClientApp.hasJellyBean()) {
					if (_isPad) {
						tmp = (int)_quickIndent.getTextSize()*4;
					} else {
						tmp = (int)_quickIndent.getTextSize();
					}
					this.addView(_quickBottomSpace, _app.getToolBarHeight(), tmp);
					totalHeight += tmp;
				}
				_llFrom.addView(_fromIndent, (int)quickSize/2, textHeight);
			}

			_llFrom.addView(_from, (int)(quickSize * 1.2f), textHeight);
			_llFrom.addView(_timeFrom, fromToSize, textHeight);
			this.addView(_llFrom);
			totalHeight += textHeight;

			if (_isBig) {
				_llTo.addView(_toIndent, (int)quickSize/2, textHeight);
			}
			_llTo.addView(_to, (int)(toSize * 1.2f), textHeight);
			_llTo.addView(_timeTo, fromToSize, textHeight);
			// _llTo goes inside _llFrom, so To sits on the same row to the right of From.
			_llFrom.addView(_llTo);
			// The pickers get all the height left below the quick row, the optional spacer and the
			// From/To row.
			_timeHeight = _height - totalHeight;

			if (_isBig) {
				_llDate.addView(_dateIndent, _offset, _app.getToolBarHeight());
				// Date and time columns each get half the width, less the pad's extra label width
				// and the indent.
				int timeWidth = (_width - (_isPad ? (int)quickSize : 0))/2 - _offset;
				_llDate.addView(_datePicker, timeWidth, _timeHeight);
				_llTime.addView(_timePicker, timeWidth*2/3, _timeHeight);
				_llTime.addView(_secondPicker, timeWidth/3, _timeHeight);
			} else {
				_llDate.addView(_datePicker, LayoutParams.WRAP_CONTENT, _timeHeight);
				_llTime.addView(_timePicker, LayoutParams.WRAP_CONTENT, _timeHeight);
				_llTime.addView(_secondPicker, LayoutParams.WRAP_CONTENT, _timeHeight);
			}
			_llDateTime.addView(_llDate);
			_llDateTime.addView(_llTime);
			this.addView(_llDateTime);
		}

		// After a rebuild, focus returns to whichever field the pickers were last editing.
		if (_isFrom) {
			_timeFrom.setFocusable(true);
			_timeFrom.setFocusableInTouchMode(true);
			_timeFrom.requestFocus();
		} else {
			_timeTo.setFocusable(true);
			_timeTo.setFocusableInTouchMode(true);
			_timeTo.requestFocus();
		}

		// The button bar splits the screen width among the buttons and thin separators: with two
		// buttons, 2*(W/2 - t/60) plus a t/30 separator comes to W before rounding.
		if (!_isPad) {
			this.addView(_btnLine, _app.getScreenWidth(), _app.getToolBarHeight()/30);
			if (_cameraNo.isEmpty()) {
				_llButton.addView(_cancel, _app.getScreenWidth()/2 - _app.getToolBarHeight()/60, _app.getToolBarHeight());
				_llButton.addView(_btnLine1, _app.getToolBarHeight()/30, _app.getToolBarHeight());
				_llButton.addView(_ok, _app.getScreenWidth()/2 - _app.getToolBarHeight()/60, _app.getToolBarHeight());
			} else {
				_llButton.addView(_cancel, _app.getScreenWidth()/3 - _app.getToolBarHeight()/60, _app.getToolBarHeight());
				_llButton.addView(_btnLine1, _app.getToolBarHeight()/30, _app.getToolBarHeight());
				_llButton.addView(_pos, _app.getScreenWidth()/3 - _app.getToolBarHeight()/60, _app.getToolBarHeight());
				_llButton.addView(_btnLine2, _app.getToolBarHeight()/30, _app.getToolBarHeight());
				_llButton.addView(_ok, _app.getScreenWidth()/3 - _app.getToolBarHeight()/60, _app.getToolBarHeight());
			}
			this.addView(_llButton, _app.getScreenWidth(), _app.getToolBarHeight());
		}
	}

	/**
	 * Starts playback, or a POS search, for the last _mins minutes of DVR time without using the
	 * picker values.
	 */
	private class QuickButtonListener implements OnClickListener {
		private int _mins = 0;

		public QuickButtonListener(int mins) {
			_mins = mins;
		}

		@Override
		public void onClick(View v) {
			// Same guard as OK: a fast double tap or a playback already in progress does nothing.
			if (!Utils.isFastDoubleClick() && !_app.getSettings().isShowingPlayback()) {
				_app.getSettings().setIsShowingPlayback(true);
				Calendar c = Calendar.getInstance();
				if (_netInfo == null) {
					c.add(Calendar.MILLISECOND,(int)_app.getSettings().getDvrList(_cloudIndex).get(_dvrIndex).getTimeDifference());
				} else {
					c.add(Calendar.MILLISECOND,(int)_netInfo.getDvr().getTimeDifference());
				}
				String timeTo = String.format("%tY-%tm-%td %tH:%tM:%tS",c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime());
				// The To string is formatted first, then the Calendar is moved back, so with 5
				// minutes a To of 12:30:00 gives a From of 12:25:00.
				c.add(Calendar.MINUTE, -_mins);
				String timeFrom = String.format("%tY-%tm-%td %tH:%tM:%tS",c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime());
				if (_netInfo == null) {
					searchPosInfo(timeFrom, timeTo);
				} else {
					// Cancelling the progress dialog lowers the playback flag so the buttons work
					// again; the thread receives the dialog object.
					_progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.waitForLoginDvr), true);
					_progressDialog.setCanceledOnTouchOutside(false);
					_progressDialog.setCancelable(true);
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							_progressDialog = null;
							_app.getSettings().setIsShowingPlayback(false);
						}
					});
					new StartPlaybackThread(_app, _context, _netInfo, timeFrom, timeTo, _progressDialog).start();
				} 
			}
		}
	}
	
	/**
	 * Writes the picker mirror into the field selected by _isFrom, in the same fixed-width format
	 * that showTimeOnPicker parses.
	 */
	private void showTimeOnText() {
		String time = String.format("%d-%02d-%02d %02d:%02d:%02d",_year, _monthOfYear + 1, _dayOfMonth,_hour,_minute, _second);
		if (_isFrom) {
			_timeFrom.setText(time);
		} else {
			_timeTo.setText(time);
		}
	}

	/**
	 * Parses the selected field by fixed character positions (year 0–3, month 5–6, day 8–9, hour
	 * 11–12, minute 14–15, second 17–18), so the text must keep the format written by this class.
	 */
	private void showTimeOnPicker() {
		String time = "";
		if (_isFrom) {
			time = _timeFrom.getText().toString();
		} else {
			time = _timeTo.getText().toString();
		}
		int year = Integer.parseInt(time.substring(0,  4));
		int month = Integer.parseInt(time.substring(5,  7));
		int day = Integer.parseInt(time.substring(8, 10));
		int hour = Integer.parseInt(time.substring(11, 13));
		int minute = Integer.parseInt(time.substring(14, 16));
		int second = Integer.parseInt(time.substring(17, 19));
		// The month is converted back to Calendar's zero-based form for the DatePicker.
		_datePicker.updateDate(year,  month - 1, day);
		_timePicker.setCurrentHour(hour);
		_timePicker.setCurrentMinute(minute);
		// Seconds go into the minute column of the seconds picker. _second is set first, so the
		// picker's listener sees no wrap-around from the other field's seconds.
		_second = second;
		_secondPicker.setCurrentMinute(second);
	}

	/**
	 * With no NetInformation this becomes a POS search over the field values; otherwise old POS
	 * results are cleared and playback starts for the From/To strings.
	 */
	public void startPlaybackThread() {
		if (_netInfo == null) {
			searchPosInfo();
		} else {
			_app.getSettings().getPosInfoVector().clear();

			String timeFrom = _timeFrom.getText().toString();
			String timeTo = _timeTo.getText().toString();
			_progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.waitForLoginDvr), true);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setCancelable(true);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_progressDialog = null;
					_app.getSettings().setIsShowingPlayback(false);
				}
			});

			new StartPlaybackThread(_app, _context, _netInfo, timeFrom, timeTo, _progressDialog).start();
		}
	}
	
	/**
	 * Public entry used by the POS and OK buttons; it reads the current field text as the search
	 * window.
	 */
	public void searchPosInfo() {
		String timeFrom = _timeFrom.getText().toString();
		String timeTo = _timeTo.getText().toString();
		searchPosInfo(timeFrom, timeTo);
	}
	
	/**
	 * Builds a SearchPosInfo for this DVR, camera number and window and calls its run method
	 * directly rather than start.
	 */
	private void searchPosInfo(String timeFrom, String timeTo) {
		SearchPosInfo searchPosInfo = new SearchPosInfo(_app,_context,null,_cloudIndex,_dvrIndex,_cameraNo,timeFrom,timeTo,"",true);
		searchPosInfo.run();
	}
	
	/**
	 * The context must be an Activity for the cast; the app re-measures the screen before adjustUI
	 * rebuilds the layout with the new dimensions.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		_app.initialize((Activity)_context);
		adjustUI();
	}
}
