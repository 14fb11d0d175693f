/*
 * Builds a scrollable settings screen whose rows (a divider line, an icon and a label) are placed
 * at absolute pixel positions computed from toolbar and screen sizes held by the application
 * object, and opens a dialog or help page when a row is tapped. The two-argument constructor lays
 * out the rows and gives each icon and label a listener that carries the row's item index. That
 * listener switches on the index. The settings dialogs prefill from the app's settings, write
 * changes back only on OK, and persist them through DatabaseHelper. onConfigurationChanged
 * re-reads the metrics and resizes this view and the row container.
 */
package com.evvavio.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.listener.CloudUpdater;
import com.evvavio.listener.DvrUpdater;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

public class SettingsView extends ScrollView {

	/**
	 * Shared application object that supplies screen and toolbar metrics, the free/paid flag and
	 * the settings being edited.
	 */
	private VigilClientApp _app = null;
	private Context _context = null;
	/**
	 * Kept as a field so the mail dialog's OK listener can read what was typed.
	 */
	private EditText _editText = null;
	/**
	 * Radio buttons of the auto-disconnect dialog; 3G indexes 0 to 4 map in order to _min1 through
	 * _min60.
	 */
	private RadioButton _min1 = null;
	private RadioButton _min5 = null;
	private RadioButton _min10 = null;
	private RadioButton _min30 = null;
	private RadioButton _min60 = null;
	
	/**
	 * WIFI indexes 0 to 4 map in order to _min5w, _min10w, _min30w, _min60w and _never.
	 */
	private RadioButton _min5w = null;
	private RadioButton _min10w = null;
	private RadioButton _min30w = null;
	private RadioButton _min60w = null;
	private RadioButton _never = null;

	private CheckBox _chkClearLayout = null;
	private CheckBox _checkFullScreen = null;
	private CheckBox _checkNotSave = null;
	
	private LinearLayout _ll = null;

    /**
     * Number of rows hidden in the free build (the cloud row), subtracted when sizing the row
     * container.
     */
    private int _pay2freeDiff = 1;
	
	/**
	 * Icon for each row, in the same order as the constructor's label array, so one index selects
	 * both the icon and the switch case in itemSelection.
	 */
	private int[] _resId = { R.drawable.setting_dvr, R.drawable.setting_cloud, R.drawable.setting_mail_adress,
		R.drawable.setting_auto_disconnect, R.drawable.setting_others, R.drawable.setting_help, R.drawable.setting_contact,
		R.drawable.setting_version };

	/**
	 * Builds no rows and leaves _app and _ll null; only the two-argument constructor sets up the
	 * screen.
	 */
	public SettingsView(Context context) 
	{
		super(context);
	}

	@SuppressLint("ResourceAsColor")
	public SettingsView(Context context, View v) {
		super(context);

		_context = context;
		String[] itemName = { context.getResources().getString(R.string.settingsDVR),
				context.getResources().getString(R.string.settingsCloud),
				context.getResources().getString(R.string.settingsMailUrl),
				context.getResources().getString(R.string.settingsAutoDisconnect),
				context.getResources().getString(R.string.settingsOthers),
				context.getResources().getString(R.string.settingsHelp),
				context.getResources().getString(R.string.settingsContact),
				context.getResources().getString(R.string.settingsVersion) };

		_app = (VigilClientApp) _context.getApplicationContext();
		// Must run before the metric getters below, which size every row.
		_app.initialize((Activity) context);
		_ll = new ToolbarLayout(context);
		_ll.setOrientation(LinearLayout.VERTICAL);

		// Setting the proper layout's parameters
		LinearLayout.LayoutParams fillParent = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(fillParent);

		// Label left edge: past the icon, which starts 10 px in and spans one toolbar button
		// width, plus another 10 px gap.
		int x = _app.getToolBarButtonWidth() + 20;
		int yOffset = _app.getScreenHeightMax()/160;
		int textSize = _app.getToolBarHeight()*5/12;
		// Example: toolbar height 48 and maximum screen height 800 give yOffset 5, textSize 20 and
		// viewHeight 58.
		int viewHeight = _app.getToolBarHeight() + yOffset*2;

		// With viewHeight 58, eight rows give a 464 px container, or 406 px in the free build
		// where one row is dropped.
		_ll.layout(0, 0, _app.getScreenHeightMax(), viewHeight*itemName.length - (_app.isFree() ? _pay2freeDiff*viewHeight : 0));

		// k counts rows actually placed and sets vertical position, while i stays the item index;
		// after the cloud row is skipped they differ, so the rows stay contiguous without
		// renumbering the click cases.
		int k = 0;
		for (int i = 0; i < itemName.length; i++) 
		{   // skip the cloud item in free
			if(i == 1 && _app.isFree())
				continue;
			// Line
			ImageView line = new ImageView(context);
			line.setBackgroundColor(context.getResources().getColor(R.color.settings_view_line));
			// A 1 px divider at the top edge of each row.
			line.layout(0, viewHeight*k, _app.getScreenHeightMax(), viewHeight*k
					+ 1);
			_ll.addView(line);
			// Icon
			ImageView icon = new ImageView(context);
			icon.setBackgroundResource(_resId[i]);
			// The icon is inset yOffset from the row top and is one toolbar height tall, so it is
			// centred in the row.
			icon.layout(10, viewHeight*k + yOffset,
					_app.getToolBarButtonWidth() + 10, viewHeight*k + yOffset
							+ _app.getToolBarHeight());
			// Passes i rather than k so the switch cases match the item whatever is skipped.
			icon.setOnClickListener(new itemSelection(i));
			_ll.addView(icon);
			// Item name
			TextView settingItem = new TextView(context);
			SpannableString spannableString = new SpannableString(itemName[i]);

			// The version row is found by comparing its text and gets three-quarter size text (20
			// becomes 15) centred vertically; the other labels sit 10 px higher.
			if (itemName[i].equals(context.getResources().getString(R.string.settingsVersion))) 
			{
				spannableString.setSpan(new AbsoluteSizeSpan(textSize*3/4), 0,
						itemName[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                settingItem.layout(x, viewHeight*k + (viewHeight - textSize)/2,
						_app.getScreenWidth(), viewHeight*(k + 1));
			} 
			else 
			{
				spannableString.setSpan(
						new AbsoluteSizeSpan(textSize), 0, itemName[i].length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                settingItem.layout(x, viewHeight*k + (viewHeight - textSize)/2 - 10,
						_app.getScreenWidth(), viewHeight*(k + 1));
			}
			// Incremented only for rows that were laid out, after their positions are set.
			k++;

			settingItem.setText(spannableString);
			settingItem.setTextColor(Color.BLACK);
			settingItem.setOnClickListener(new itemSelection(i));

			_ll.addView(settingItem);
		}
		addView(_ll);
	}

	/**
	 * Click handler bound to one item index; the icon and the label of a row share the same index.
	 */
	private class itemSelection implements OnClickListener 
	{
		int _index = 0;
		public itemSelection(int index) {
			_index = index;
		}

		public void onClick(View v) 
		{
            // Drops taps that Utils judges too close to a previous one.
            if (Utils.isFastDoubleClick()) 
                return;
			switch (_index) 
			{
			case 0: // DVR
				DvrUpdater dvrUpdater = new DvrUpdater(_context, _app);
				dvrUpdater.showDvrList();
				break;
			case 1: // Cloud
		        CloudUpdater cloudUpdater = new CloudUpdater(_context, _app);
		        cloudUpdater.showCloudList(); 
				break;
			 case 2: // Mail Address
			 {
				// Dialog prefilled with the stored mail address; the text is saved only when OK is
				// pressed, and Cancel leaves the setting as it was.
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setTitle(R.string.titleInputMailAddress).setIcon(R.drawable.title_mail_adress);
				// Set an EditText view to get user input
				_editText = new EditText(_context);
				_editText.setText(_app.getSettings().getMailUrl());
				builder.setView(_editText);
				builder.setPositiveButton(R.string.btnOK,
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
                        if (Utils.isFastDoubleClick()) 
                            return;
						// The new address is set in memory first, then the whole settings record
						// is saved.
						_app.getSettings().setMailUrl(_editText.getText().toString());
						DatabaseHelper helper = new DatabaseHelper(_app, _context);
						helper.saveSettingInfo();
					}
				});
				builder.setNegativeButton(R.string.btnCancel, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				break;
			 }
			 case 3: // AutoDisconnect
			 {
				LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
				// The inflated layout becomes the dialog content, and its radio buttons are stored
				// in fields for the OK handler.
				View layout = inflater.inflate(R.layout.autodisconnect,
						(ViewGroup) ((Activity) _context).findViewById(R.id.autodisconnect));
				
				_min1 = (RadioButton) layout.findViewById(R.id.radioButton1);
				_min5 = (RadioButton) layout.findViewById(R.id.radioButton5);
				_min10 = (RadioButton) layout.findViewById(R.id.radioButton10);
				_min30 = (RadioButton) layout.findViewById(R.id.radioButton30);
				_min60 = (RadioButton) layout.findViewById(R.id.radioButton60);
				
				_min5w = (RadioButton) layout.findViewById(R.id.radioButton5w);
				_min10w = (RadioButton) layout.findViewById(R.id.radioButton10w);
				_min30w = (RadioButton) layout.findViewById(R.id.radioButton30w);
				_min60w = (RadioButton) layout.findViewById(R.id.radioButton60w);
				_never = (RadioButton) layout.findViewById(R.id.radioButtonNever);

				// Each button is checked when the stored index equals its position.
				_min1.setChecked(_app.getSettings().getDisconnectIndex3G() == 0);
				_min5.setChecked(_app.getSettings().getDisconnectIndex3G() == 1);
				_min10.setChecked(_app.getSettings().getDisconnectIndex3G() == 2);
				_min30.setChecked(_app.getSettings().getDisconnectIndex3G() == 3);
				_min60.setChecked(_app.getSettings().getDisconnectIndex3G() == 4);
				
				_min5w.setChecked(_app.getSettings().getDisconnectIndexWIFI() == 0);
				_min10w.setChecked(_app.getSettings().getDisconnectIndexWIFI() == 1);
				_min30w.setChecked(_app.getSettings().getDisconnectIndexWIFI() == 2);
				_min60w.setChecked(_app.getSettings().getDisconnectIndexWIFI() == 3);
				_never.setChecked(_app.getSettings().getDisconnectIndexWIFI() == 4);
				
				AlertDialog alertDialog = new AlertDialog.Builder(_context)
				.setTitle(R.string.settingsAutoDisconnect)
				.setView(layout)
				.setIcon(R.drawable.title_auto_disconnect)
				.setPositiveButton(R.string.btnOK,
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
                        if (Utils.isFastDoubleClick()) 
                            return;
						// Independent checks, so if more than one button in a group reads checked,
						// the last matching one sets the index.
						if (_min1.isChecked())
							_app.getSettings().setDisconnectIndex3G(0);
						if (_min5.isChecked())
							_app.getSettings().setDisconnectIndex3G(1);
						if (_min10.isChecked())
							_app.getSettings().setDisconnectIndex3G(2);
						if (_min30.isChecked())
							_app.getSettings().setDisconnectIndex3G(3);
						if (_min60.isChecked())
							_app.getSettings().setDisconnectIndex3G(4);
						
						if (_min5w.isChecked())
							_app.getSettings().setDisconnectIndexWIFI(0);
						if (_min10w.isChecked())
							_app.getSettings().setDisconnectIndexWIFI(1);
						if (_min30w.isChecked())
							_app.getSettings().setDisconnectIndexWIFI(2);
						if (_min60w.isChecked())
							_app.getSettings().setDisconnectIndexWIFI(3);
						if (_never.isChecked())
							_app.getSettings().setDisconnectIndexWIFI(4);
						
						DatabaseHelper helper = new DatabaseHelper(_app, _context);
						helper.saveSettingInfo();
						// Called after the new indexes are stored and saved.
						_app.startAutoDisconnectTimer();
					}
				}).setNegativeButton(R.string.btnCancel, null).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				break;
			 }
			 case 4: // Others
			 {
				LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
				View otherSettingLayout  = inflater.inflate(R.layout.othersetting,
						(ViewGroup) ((Activity) _context).findViewById(R.id.othersetting));
				
				_chkClearLayout	 = (CheckBox) otherSettingLayout.findViewById(R.id.checkClearLayout);
				_checkFullScreen = (CheckBox) otherSettingLayout.findViewById(R.id.checkFullScreen);
				_checkNotSave	 = (CheckBox) otherSettingLayout.findViewById(R.id.checkNotSaveAfterClose);

				// Checkboxes start from the current settings; nothing changes unless OK is
				// pressed.
				_chkClearLayout.setChecked(_app.getSettings().isClearLayout());
				_checkFullScreen.setChecked(_app.getSettings().isFullScreen());
				_checkNotSave.setChecked(_app.getSettings().isNotSave());
				
				AlertDialog alertDialog = new AlertDialog.Builder(_context)
					.setTitle(R.string.otherSettingsTitile)
					.setIcon(R.drawable.title_others)
					.setView(otherSettingLayout)
					.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            if (Utils.isFastDoubleClick()) 
                                return;
							// All three flags are copied back together, then saved in one call.
							_app.getSettings().setClearLayout(_chkClearLayout.isChecked());
							_app.getSettings().setFullScreen(_checkFullScreen.isChecked());
							_app.getSettings().setNotSave(_checkNotSave.isChecked());
							DatabaseHelper helper = new DatabaseHelper(_app, _context);
							helper.saveSettingInfo();
						}
					}).setNegativeButton(R.string.btnCancel, null).create();
						
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				break;
		     }
			 case 5: // Help
			 {
				// Help and Contact each open a fixed page in a HelpWebView built on the hosting
				// Activity.
				String url = "http://www.vendor-eng.example/mobile/Advanced/Default.htm";
				HelpWebView hw = new HelpWebView((Activity) _context, url);
				hw.show();
		        break;
			 }
			 // The last case, so leaving out break has no effect; the version row (index 7) has no
			 // case, and tapping it does nothing.
			 case 6: // Contact
			 {
				String url = "http://www.vendor.example/support-home";
				HelpWebView hw = new HelpWebView((Activity) _context, url);
				hw.show();
			 }
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Refreshes the app's metrics for the new configuration before any size is recomputed.
		_app.initialize((Activity) _context);
		
		int yOffset = _app.getScreenHeightMax()/160;
		int viewHeight = _app.getToolBarHeight() + yOffset*2;
		// The view keeps the screen height minus two toolbar heights and 95% of the screen width.
		int height = _app.getScreenHeight() - _app.getToolBarHeight() - _app.getToolBarHeight();
		layout(0,0, (int)(_app.getScreenWidth() * 0.95), height);
		
		// Same row count as in the constructor, but the width now follows the current screen width
		// instead of the maximum screen height.
		int maxHeight = (_app.isFree() ? _resId.length - _pay2freeDiff : _resId.length)*viewHeight;
		_ll.layout(0,0, _app.getScreenWidth(), maxHeight);
		// Returns to the top, since the old scroll offset may not fit the new size.
		scrollTo(0,0);
	}

	// Children are positioned manually; no layout pass here
	@SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
	}
}
