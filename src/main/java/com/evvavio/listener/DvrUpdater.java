/*
 * Runs the dialog flow for adding, editing and deleting entries in the app's DVR list 0:
 * showDvrList lists the entries with a cloud index of 0, and tapping one opens a login form. The
 * form's buttons all go to SaveDvrIpPort, which validates the input through checkInputDvrInfo,
 * starts a LoginDvrServerThread and handles its reply on a Handler, or asks before deleting. The
 * anonymous listeners share their state only through the instance fields, so the order of calls
 * matters. showDvrList must inflate _loginLayout before the form's views are read, and
 * SaveDvrIpPort must put a fresh VigilDvr in _currentDvr before checkInputDvrInfo writes to it.
 */
package com.evvavio.listener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvavio.common.LoginDvrServerThread;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.vigilclientview.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class DvrUpdater {
	/**
	 * Login form inflated anew on each tap in the list; showAlias, checkInputDvrInfo and
	 * SaveDvrIpPort all read their views from it, so it must be set before any of them runs.
	 */
	private View _loginLayout = null;
	private Context _context = null;
	private DialogInterface _loginDvrDialog = null;
	private ProgressDialog _progressDialog = null;
	private AlertDialog _selectDvrDialog = null;
	private VigilClientApp _app = null;
	private AlertDialog _loginDvrInfoDialog = null;
	/**
	 * Points at the listed entry while the form is filled, then is replaced by a new VigilDvr on
	 * each button click and filled from the form before it goes to the login thread.
	 */
	private VigilDvr _currentDvr = null;
	/**
	 * List 0 size taken when the delete prompt opens, compared again when the user confirms.
	 */
	private int _dvrSize = 0;
	/**
	 * msg.what of the last login reply, kept for the version prompt's OK button, which runs after
	 * handleMessage has returned.
	 */
	private int _what = 0;

	public DvrUpdater(Context c, VigilClientApp app) {
		this._context = c;
		this._app = app;
	}

	public void showDvrList() {

		// Only entries whose cloud index is 0 are listed; the loop keeps their names and positions
		// side by side.
		List<String> lstDvrName = new ArrayList<String>();
		// Where each listed DVR stands in list 0.
		final List<Integer> lstDvrIndex = new ArrayList<Integer>();
		int i = 0;
		for (i = 0; i < _app.getSettings().getDvrList(0).size(); i++) {
			if (_app.getSettings().getDvrList(0).get(i).getCloudIndex() == 0) {
				lstDvrName.add(_app.getSettings().getDvrList(0).get(i)
						.getDvrName());
				lstDvrIndex.add(i);
			}
		}

		// Slot 0 is the "Add DVR" item, so listed entry k sits at slot k + 1.
		String[] sDvrName = new String[lstDvrName.size() + 1];
		sDvrName[0] = _context.getResources().getString(R.string.AddDVR);
		for (i = 0; i < lstDvrName.size(); i++) {
			sDvrName[i + 1] = lstDvrName.get(i);
		}
		_selectDvrDialog = new AlertDialog.Builder(_context)
				.setTitle(R.string.settingsDVR)
				.setIcon(R.drawable.title_dvr)
				.setSingleChoiceItems(sDvrName, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								if (Utils.isFastDoubleClick()) {
									return;
								}
								// From here on, which - 1 is the tapped DVR's position in list 0.
								if (which > 0) {
									// Example: list 0 holds A (cloud 0), B (cloud 1) and C (cloud
									// 0), so the items are [Add, A, C]; tapping C gives which 2,
									// lstDvrIndex.get(1) is 2, and which becomes 3, and
									// getDvrList(0).get(3 - 1) is C.
									which = lstDvrIndex.get(which - 1) + 1;
								}
								String sTitle = "";
								final LayoutInflater inflater = ((Activity) _context)
										.getLayoutInflater();
								_loginLayout = inflater
										.inflate(R.layout.login,
												(ViewGroup) ((Activity) _context)
														.findViewById(R.id.logindvr));
								
								
								final CheckBox chkVigilConnect = (CheckBox) _loginLayout
										.findViewById(R.id.checklogindvrconnect);
								// Runs after the layout is inflated, because showAlias looks its
								// rows up in _loginLayout; the listener below keeps the rows in
								// step with later toggles.
								showAlias(chkVigilConnect
										.isChecked());
								chkVigilConnect
										.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											@Override
											public void onCheckedChanged(
													CompoundButton buttonView,
													boolean isChecked) {
												showAlias(isChecked);
											}
										});
								if (which == 0) {
									/* add dvr */
									sTitle = _context
											.getResources().getString(
													R.string.titleAddDvr);
								} else {
									/* show current DVR info */
									_currentDvr = _app
											.getSettings().getDvrList(0)
											.get(which - 1);
									// Demo entries open no form; the tap is ignored.
									if (_currentDvr.isDemo()) {
										return;
									}
									final EditText etUserName = (EditText) _loginLayout
											.findViewById(R.id.etLoginUserName);
									final EditText etPassWord = (EditText) _loginLayout
											.findViewById(R.id.etloginassword);
									final EditText etDvrName = (EditText) _loginLayout
											.findViewById(R.id.etdvrname);
									final EditText etAlias = (EditText) _loginLayout
											.findViewById(R.id.etloginDVRAlias);
									final EditText etDvrIp = (EditText) _loginLayout
											.findViewById(R.id.etloginDvrIp);
									final EditText etDvrPort = (EditText) _loginLayout
											.findViewById(R.id.etloginDvrPort);
									etUserName.setText(_currentDvr
											.getUserName());
									etPassWord.setText(_currentDvr
											.getPassword());
									etDvrName
											.setText(_currentDvr
													.getDvrName());
									etAlias.setText(_currentDvr
											.getAlias());
									etDvrIp.setText(_currentDvr
											.getIP());
									etDvrPort.setText(_currentDvr
											.getPort());
									sTitle = _currentDvr
											.getDvrName();
									chkVigilConnect
											.setChecked(_currentDvr
													.isVigilConnect());
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										_context)
										.setTitle(sTitle)
										.setView(_loginLayout)
										.setIcon(R.drawable.title_dvr)
										.setPositiveButton(R.string.btnSave,
												new SaveDvrIpPort(which));

								// Only an existing entry gets a Delete button; adding (which 0)
								// offers just Save and Cancel.
								if (which > 0) {
									builder.setNeutralButton(
											R.string.btnDelete,
											new SaveDvrIpPort(which));
								}

								// Each button gets its own SaveDvrIpPort carrying the adjusted
								// which, so the listener knows whether it is adding (0) or editing
								// position which - 1.
								builder.setNegativeButton(R.string.btnCancel,
										new SaveDvrIpPort(which));
								builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(
											DialogInterface dialog, int keyCode,
											KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											// The back key makes the same
											// controlDialogButton(dialog, true) call that Cancel
											// makes, then closes the form; returning false leaves
											// the key event unconsumed.
											_app.controlDialogButton(dialog, true);
											dialog.dismiss();
										}
										return false;
									}
								});
								_loginDvrInfoDialog = builder.create();
								_loginDvrInfoDialog.setCanceledOnTouchOutside(false);
								_loginDvrInfoDialog.show();
							}
						}).setNegativeButton(R.string.btnOK, null).create();
		
		_selectDvrDialog.setCanceledOnTouchOutside(false);
		_selectDvrDialog.show();
	}

	/**
	 * Returns false after a toast at the first failed check, in this order: name empty, name
	 * taken, user name empty, password empty, then the alias when connecting by alias, or else the
	 * IP and then the port. On success it copies the form into _currentDvr, so it must run after
	 * SaveDvrIpPort has replaced that object.
	 */
	private boolean checkInputDvrInfo(boolean isVigilConnect, int which) {
		final EditText etUserName = (EditText) _loginLayout
				.findViewById(R.id.etLoginUserName);
		final EditText etPassWord = (EditText) _loginLayout
				.findViewById(R.id.etloginassword);
		final EditText etDvrName = (EditText) _loginLayout
				.findViewById(R.id.etdvrname);
		if (!etDvrName.getText().toString().isEmpty()) {
			int i = 0;
			/* check if exist the same dvrname */
			for (; which == 0
					&& i < _app.getSettings().getDvrList(0).size(); i++) {
				if (etDvrName
						.getText()
						.toString()
						.equals(_app.getSettings().getDvrList(0).get(i)
								.getDvrName())) {
					_app.ToastMessage(R.string.messageDvrNameExists);
					return false;
				}
			}
			for (; which > 0
					&& i < _app.getSettings().getDvrList(0).size(); i++) {
				if (i == which - 1) {
					continue;
				}
				if (etDvrName
						.getText()
						.toString()
						.equals(_app.getSettings().getDvrList(0).get(i)
								.getDvrName())) {
					_app.ToastMessage(R.string.messageDvrNameExists);
					return false;
				}
			}
			if (etUserName.getText().toString().isEmpty()) {
				_app.ToastMessage(R.string.messageMustInputUserName);
				return false;
			}
			if (etPassWord.getText().toString().isEmpty()) {
				_app.ToastMessage(R.string.messageMustInputPassword);
				return false;
			}

			// Only the fields of the chosen connection mode are checked and stored; the other
			// mode's fields are left unset on the new object.
			if (isVigilConnect) {
				final EditText etAlias = (EditText) _loginLayout
						.findViewById(R.id.etloginDVRAlias);
				if (etAlias.getText().toString().isEmpty()) {
					_app.ToastMessage(R.string.messageMustInputAlias);
					return false;
				}
				_currentDvr.setAlias(etAlias.getText().toString());
			} else {
				final EditText etDvrIp = (EditText) _loginLayout
						.findViewById(R.id.etloginDvrIp);
				final EditText etDvrPort = (EditText) _loginLayout
						.findViewById(R.id.etloginDvrPort);
				if (etDvrIp.getText().toString().isEmpty()) {
					_app.ToastMessage(R.string.messageMustInputDvrIp);
					return false;
				}
				if (etDvrPort.getText().toString().isEmpty()) {
					_app.ToastMessage(R.string.messageMustInputDvrPort);
					return false;
				}
				_currentDvr.setIP(etDvrIp.getText().toString());
				_currentDvr.setPort(etDvrPort.getText().toString());
			}
			_currentDvr.setDvrName(etDvrName.getText().toString());
			_currentDvr.setUserName(etUserName.getText().toString());
			_currentDvr.setPassword(etPassWord.getText().toString());
		} else {
			_app.ToastMessage(R.string.messageMustInputDvrDescription);
			return false;
		}
		return true;
	}
	/**
	 * Shows the alias row when checked, or the host and port rows otherwise, never both groups at
	 * once.
	 */
	private void showAlias(boolean isShow) {
		final LinearLayout linearLayoutAlias = (LinearLayout) _loginLayout
				.findViewById(R.id.llAlias);
		final LinearLayout linearLayoutHost = (LinearLayout) _loginLayout
				.findViewById(R.id.llHost);
		final LinearLayout linearLayoutPort = (LinearLayout) _loginLayout
				.findViewById(R.id.llPort);
		if (isShow) {
			linearLayoutAlias.setVisibility(View.VISIBLE);
			linearLayoutHost.setVisibility(View.GONE);
			linearLayoutPort.setVisibility(View.GONE);
		} else {
			linearLayoutAlias.setVisibility(View.GONE);
			linearLayoutHost.setVisibility(View.VISIBLE);
			linearLayoutPort.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * One listener type serves all three buttons of the form and tells them apart by the clicked
	 * button constant. _which is the list position carried from showDvrList: 0 means add, n means
	 * entry n - 1.
	 */
	private class SaveDvrIpPort implements DialogInterface.OnClickListener {
		private int _which = 0;

		public SaveDvrIpPort(int which) {
			this._which = which;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			if (Utils.isFastDoubleClick()) {
				return;
			}
			// Every click first calls controlDialogButton with false; Cancel and the back key make
			// the matching true call.
			_app.controlDialogButton(dialog, false);
			_currentDvr = new VigilDvr(_app);
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				final CheckBox chkVigilConnect = (CheckBox) _loginLayout
						.findViewById(R.id.checklogindvrconnect);
				if (checkInputDvrInfo(
						chkVigilConnect.isChecked(), this._which)) {
					// Kept so the handler, which runs after this click has returned, can close the
					// form.
					_loginDvrDialog = dialog;
					// Created with no looper argument, so it binds to this thread's looper, and
					// the login thread's replies run on this thread.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(final Message msg) {
							// If the progress dialog was cancelled, its cancel listener has
							// already nulled it and decremented the counter, so a late reply is
							// ignored here and the count drops only once.
							if (_progressDialog != null) {
								_progressDialog.dismiss();
								_what = msg.what;
								// The version message's id opens a confirmation prompt instead of
								// finishing at once.
								if (msg.obj.toString().equals(String.valueOf(R.string.messageVersion))) {
									// show version information
									AlertDialog.Builder builder = new AlertDialog.Builder(
											_context);
									builder.setMessage(R.string.messageVersion);
									builder.setTitle(R.string.titleAddDvr);
									builder.setPositiveButton(
											R.string.btnOK,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The entry index is the low three digits of the
													// reply code: a what of 1003 gives index 3.
													int index = _what % 1000;
													try {
														DatabaseHelper db = new DatabaseHelper(
																_app,
																_context);
														// The first argument is 0 when adding and 1 when
														// editing, the same values as in the "OK" branch.
														db.saveDvrInfo(
																SaveDvrIpPort.this._which != 0 ? 1 : 0,
																0, index);
														Field field = _loginDvrDialog
																.getClass()
																.getSuperclass()
																.getDeclaredField(
																		"mShowing");
														field.setAccessible(true);
														// mark the dialog as showing so that
														// dismiss() closes it.
														field.set(
																_loginDvrDialog,
																true);
													} catch (Exception e) {
														e.printStackTrace();
													}
													_app.ToastMessage(R.string.messageLoginDvrSuccess);
													_loginDvrDialog.dismiss();
													_selectDvrDialog
															.dismiss();
													showDvrList();

												}
											});

									builder.setNegativeButton(
											R.string.btnCancel,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													// Cancelling the version prompt drops the last entry
													// of list 0 and saves nothing.
													_app.getSettings().getDvrList(0)
															.remove(_app.getSettings().getDvrList(0).size() - 1);
												}
											});
									builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
										public boolean onKey(
												DialogInterface dialog,
												int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												return true;
											}
											return false;
										}
									});
									AlertDialog dialog1 = builder.create();
									dialog1.setCanceledOnTouchOutside(false);
									dialog1.show();
								} else if (msg.obj.toString().equals("OK")) {
									// Same decoding as in the version prompt: msg.what % 1000.
									int index = msg.what % 1000;
									try {
										DatabaseHelper db = new DatabaseHelper(
												_app,
												_context);
										db.saveDvrInfo(
												SaveDvrIpPort.this._which == 0 ? 0
														: 1, 0, index);
										Field field = _loginDvrDialog
												.getClass().getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// mark the dialog as showing so that dismiss() closes it.
										field.set(_loginDvrDialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
									_app.ToastMessage(R.string.messageLoginDvrSuccess);
									// Only an edited entry triggers refreshUI; a newly added one
									// only reopens the list below.
									if (SaveDvrIpPort.this._which > 0) {
										((MainActivity) _context)
												.refreshUI(0, index);
									}
									_loginDvrDialog.dismiss();
									_selectDvrDialog.dismiss();
									// The list is closed and rebuilt so that it shows the saved
									// name.
									showDvrList();
								} else if (msg.obj.toString().equals("NG")) {
									_app.ToastMessage(R.string.messageLoginDvrFaild);
								}else if(!msg.obj.toString().equals(String.valueOf(R.string.messageVersion))){
									// Any other reply is taken as a string resource id, so the
									// thread must send a number here; parseInt throws on text.
									_app.ToastMessage(Integer.parseInt(msg.obj.toString()));
								}
								// Decremented once per handled reply; the cancel listener covers
								// the case where no reply is handled.
								_app._refreshingDvrCount--;
							}
						}
					};
					// The progress dialog is shown before the thread starts, so a reply always
					// finds it set unless the user cancelled it first.
					_progressDialog = ProgressDialog.show(
							_context,
							"",
							_context.getResources().getString(
									R.string.waitForLoginDvr), true);
					_progressDialog
							.setCanceledOnTouchOutside(false);
					_progressDialog.setCancelable(true);
					_progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									_progressDialog = null;
									_app._refreshingDvrCount--;
								}
							});
					_currentDvr.setIsVigilConnect(chkVigilConnect.isChecked());
					// A new entry gets the next free position: with 4 entries, adding gives ID 4,
					// while editing from which 2 gives ID 1.
					_currentDvr.setDvrID(this._which == 0 ? _app.getSettings()
							.getDvrList(0).size() : this._which - 1);
					// When adding, the index passed is -1 and the flag is true; when editing, they
					// are the entry's position and false.
					new LoginDvrServerThread(_app,
							_currentDvr, handler, 0,
							this._which - 1, this._which == 0,
							false).start();
				}
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				/* delete dvr ,index is 0 based */
				_dvrSize = _app
						.getSettings().getDvrList(0).size();
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						_context)
						.setTitle(R.string.titleDeleteDvr)
						.setIcon(R.drawable.title_dvr)
						.setMessage(R.string.messageDeleteDvr);
				builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int whichButton) {
										/*
										 * only delete if the dvr list size
										 * has not changed meanwhile, else
										 * discard
										 */
										if (_dvrSize == _app
												.getSettings()
												.getDvrList(0).size()) {
											((MainActivity) _context)
													._currentDvrIndex = SaveDvrIpPort.this._which - 1;
											((MainActivity) _context)
													.refreshUIForDeleteDvr(true);
											DatabaseHelper db = new DatabaseHelper(
													_app,
													_context);
											// The database row is removed using the same position
											// before removeDvrFromList shifts the later entries
											// down.
											db.saveDvrInfo(2, 0,
													SaveDvrIpPort.this._which - 1);
											_app
													.getSettings()
													.removeDvrFromList(
															0,SaveDvrIpPort.this._which - 1);
											((MainActivity) _context)
													.refreshUIForDeleteDvr(false);
											_selectDvrDialog
													.dismiss();
											showDvrList();
											// The form is dismissed only after the list has been
											// rebuilt, with the same true call that Cancel makes.
											_app.controlDialogButton(_loginDvrInfoDialog,true);
											_loginDvrInfoDialog
													.dismiss();
										}
									}
								});
				builder.setNegativeButton(R.string.btnNo, null);
				final AlertDialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Cancel only makes the true call that pairs with the false call at the top of
				// onClick.
				_app.controlDialogButton(dialog, true);
				break;
			default:
				break;
			}
		}
	};
}
