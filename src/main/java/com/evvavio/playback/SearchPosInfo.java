/*
 * Collects search criteria in a dialog, queries a DVR's /pos HTTP endpoint off the calling thread
 * and hands the parsed records to a Handler. The OK button of the form shown by run() calls
 * makeSearchString() to rebuild _searchString, opens a progress dialog and starts
 * GetPosInfoThread, which calls getNewPosInfo(). getNewPosInfo() builds the URL from the DVR
 * address, row count, criteria, camera and time range, stores the parsed rows in _posInfo and
 * posts a message. When no Handler is supplied, the built-in one closes the progress dialog and
 * either shows the rows in ShowPosInfoDialog or shows a toast saying nothing was found.
 * runForCamera() and runForNewPage() skip the form and reuse the stored criteria.
 */
package com.evvavio.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;

import com.evvavio.common.Base64;
import com.evvavio.common.ParseXml;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.vigilclientview.R;

import java.io.InputStream;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SearchPosInfo {

	/**
	 * Set only when a search is started from run(). The default handler acts only while this is
	 * non-null, so cancelling the progress dialog (which nulls it) makes a late result be dropped.
	 */
	private ProgressDialog _progressDialog;
    /**
     * Rows parsed from the last response. Reset to null at the start of every request, so null or
     * empty means the latest request produced nothing.
     */
    private Vector<Vector<String>> _posInfo = null;
	/**
	 * Resolved once in the constructor, so replacing the settings list entry later does not change
	 * which DVR this instance queries.
	 */
	private VigilDvr _dvr = null;
	/**
	 * _from and _to are inserted verbatim into the query as from= and to=, and runForCamera
	 * replaces them.
	 */
	private String _from = null;
	private String _to = null;
	/**
	 * Receives exactly one message per getNewPosInfo call.
	 */
	private Handler _handler = null;
	private VigilClientApp _app;
	/**
	 * Query fragment made of "&key=value" pairs, appended right after NumRecords. The caller
	 * passes it in, and makeSearchString rebuilds it when the form is used.
	 */
	private String _searchString = "";
	private Context _context = null;
	/**
	 * When non-empty, adds camera= to the query and makes run() hide the register and terminal
	 * rows.
	 */
	private String _cameraNo = null;
    private int _cloudIndex = 0;
    private int _dvrIndex = 0;
	/**
	 * Holds the inflated form so the checkbox listeners and makeSearchString can look fields up
	 * after run() returns.
	 */
	private View _posSettingLayout = null;
	/**
	 * Records requested, recomputed at the start of each request.
	 */
	private int _rowNumber = 0;
	/**
	 * Chooses the row limit (the app maximum or the configured line count) and is also passed to
	 * the XML parser.
	 */
	private boolean _isForSearch = false;
	private boolean _isLive = false;

	public SearchPosInfo(VigilClientApp app, Context context, Handler handler, int cloudIndex, int dvrIndex, String cameraNo,
						 String from, String to, String searchString, boolean isForSearch) {
		_app = app;
		_context = context;
        _cloudIndex = cloudIndex;
        _dvrIndex = dvrIndex;
		_cameraNo = cameraNo;
		_from = from;
		_to = to;
		_searchString = searchString;
		_isForSearch = isForSearch;
        _dvr = _app.getSettings().getDvrList(_cloudIndex).get(_dvrIndex);

		if (handler == null) {
			// The no-argument Handler constructor binds to the Looper of the thread running this
			// constructor, so build this instance on the UI thread when the default handler is
			// used. It ignores msg.what and decides from _posInfo, so a failure and a reply with
			// no rows both show the toast.
			_handler = new Handler() {
				public void handleMessage(Message msg) {
					// When _progressDialog is null, for example after the user cancelled it or
					// when no search was started from run(), the result is dropped without any
					// message.
					if (_progressDialog != null) {
						_progressDialog.dismiss();
						if (_posInfo == null || _posInfo.isEmpty()) {
							_app.ToastMessage(R.string.messageNoPosInfo);
						} else {
							// The pages ask with these criteria, the camera filter included.
							ShowPosInfoDialog newDialog = new ShowPosInfoDialog(_app, _context, _posInfo, _cloudIndex, _dvrIndex, _from, _to,
									_searchString + (_cameraNo != null && !_cameraNo.isEmpty() ? "&camera=" + _cameraNo : ""));
							newDialog.show();
						}
					}
				}
			};
		} else
			_handler = handler;

	}

	/**
	 * Same as the other constructor, plus the live flag that getNewPosInfo passes to the parser.
	 */
	public SearchPosInfo(VigilClientApp app, Context context, Handler handler, int cloudIndex, int dvrIndex, String cameraNo,
						 String from, String to, String searchString, boolean isForSearch, boolean isLive) {
		this(app, context, handler, cloudIndex, dvrIndex, cameraNo, from, to, searchString, isForSearch);
		_isLive = isLive;
	}

	/**
	 * Runs the request synchronously on the calling thread with a new time range and the stored
	 * criteria. The result still arrives through _handler.
	 */
	public void runForCamera(String from, String to) {
		_from = from;
		_to = to;
		getNewPosInfo();
	}

	/**
	 * Repeats the request on a new worker thread with the stored range and criteria.
	 */
	public void runForNewPage() {
		new GetPosInfoThread().start();
	}

	/**
	 * Requires _context to be an Activity. Every field starts disabled and is enabled only while
	 * its checkbox is ticked, and makeSearchString reads only ticked fields.
	 */
	public void run() {
		LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
		_posSettingLayout = inflater.inflate(R.layout.possearch, (ViewGroup) ((Activity) _context).findViewById(R.id.possearch));
		TableRow chkReg = (TableRow) _posSettingLayout.findViewById(R.id.register_num_row);
		TableRow chkTerm = (TableRow) _posSettingLayout.findViewById(R.id.terminal_num_row);
		EditText editQuantity = (EditText) _posSettingLayout.findViewById(R.id.editQuantity);
		EditText editItem = (EditText) _posSettingLayout.findViewById(R.id.editItem);
		EditText editAmountFrom = (EditText) _posSettingLayout.findViewById(R.id.editAmountFrom);
		EditText editAmountTo = (EditText) _posSettingLayout.findViewById(R.id.editAmountTo);
		EditText editCode = (EditText) _posSettingLayout.findViewById(R.id.editCode);
		EditText editCashier = (EditText) _posSettingLayout.findViewById(R.id.editCashier);
		EditText editReceiptNum = (EditText) _posSettingLayout.findViewById(R.id.editReceiptNum);
		EditText editIdx = (EditText) _posSettingLayout.findViewById(R.id.editIdx);
		EditText editTerminalNum = (EditText) _posSettingLayout.findViewById(R.id.editTerminalNum);
		EditText editRegisterNum = (EditText) _posSettingLayout.findViewById(R.id.editRegisterNum);
		editQuantity.setEnabled(false);
		editItem.setEnabled(false);
		editAmountFrom.setEnabled(false);
		editAmountTo.setEnabled(false);
		editCode.setEnabled(false);
		editCashier.setEnabled(false);
		editReceiptNum.setEnabled(false);
		editIdx.setEnabled(false);
		editTerminalNum.setEnabled(false);
		editRegisterNum.setEnabled(false);
		CheckBox check_quantity = (CheckBox) _posSettingLayout.findViewById(R.id.check_quantity);
		CheckBox check_item = (CheckBox) _posSettingLayout.findViewById(R.id.check_item);
		CheckBox check_value_num = (CheckBox) _posSettingLayout.findViewById(R.id.check_value_num);
		CheckBox check_value_char = (CheckBox) _posSettingLayout.findViewById(R.id.check_value_char);
		CheckBox check_register_num = (CheckBox) _posSettingLayout.findViewById(R.id.check_register_num);
		CheckBox check_cashier = (CheckBox) _posSettingLayout.findViewById(R.id.check_cashier);
		CheckBox check_receipt_num = (CheckBox) _posSettingLayout.findViewById(R.id.check_receipt_num);
		CheckBox check_idx = (CheckBox) _posSettingLayout.findViewById(R.id.check_idx);
		CheckBox check_terminal_num = (CheckBox) _posSettingLayout.findViewById(R.id.check_terminal_num);
		check_quantity.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editQuantity = (EditText) _posSettingLayout.findViewById(R.id.editQuantity);
				editQuantity.setEnabled(isChecked);
			}
		});
		check_item.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editItem = (EditText) _posSettingLayout.findViewById(R.id.editItem);
				editItem.setEnabled(isChecked);
			}
		});
		// Ticking clears a field only when its text equals the min or max placeholder string.
		// Unticking refills only an empty field, so numbers the user typed survive toggling.
		check_value_num.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editAmountFrom = (EditText) _posSettingLayout.findViewById(R.id.editAmountFrom);
				EditText editAmountTo = (EditText) _posSettingLayout.findViewById(R.id.editAmountTo);
				editAmountFrom.setEnabled(isChecked);
				editAmountTo.setEnabled(isChecked);

				if (isChecked) // clear Min & Max
				{
					if (editAmountFrom.getText().toString()
							.equals(_context.getResources().getString(R.string.pos_value_min)))
						editAmountFrom.setText("");
					if (editAmountTo.getText().toString()
							.equals(_context.getResources().getString(R.string.pos_value_max)))
						editAmountTo.setText("");
				} else // set to default value
				{
					if (editAmountFrom.getText().toString().isEmpty())
						editAmountFrom.setText(_context.getResources().getString(R.string.pos_value_min));
					if (editAmountTo.getText().toString().isEmpty())
						editAmountTo.setText(_context.getResources().getString(R.string.pos_value_max));
				}
			}
		});
		check_value_char.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editCode = (EditText) _posSettingLayout.findViewById(R.id.editCode);
				editCode.setEnabled(isChecked);
			}
		});
		check_register_num.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editRegisterNum = (EditText) _posSettingLayout.findViewById(R.id.editRegisterNum);
				editRegisterNum.setEnabled(isChecked);
			}
		});
		check_cashier.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editCashier = (EditText) _posSettingLayout.findViewById(R.id.editCashier);
				editCashier.setEnabled(isChecked);
			}
		});
		check_receipt_num.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editReceiptNum = (EditText) _posSettingLayout.findViewById(R.id.editReceiptNum);
				editReceiptNum.setEnabled(isChecked);
			}
		});
		check_idx.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editIdx = (EditText) _posSettingLayout.findViewById(R.id.editIdx);
				editIdx.setEnabled(isChecked);
			}
		});
		check_terminal_num.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText editTerminalNum = (EditText) _posSettingLayout.findViewById(R.id.editTerminalNum);
				editTerminalNum.setEnabled(isChecked);
			}
		});

		// hide register and terminal rows when searching for a single camera
		if (!_cameraNo.isEmpty()) {
			chkReg.setVisibility(View.GONE);
			chkTerm.setVisibility(View.GONE);
		}
		// Touching outside does not close this dialog; only OK, Cancel or Back do.
		AlertDialog searchPosDialog = new AlertDialog.Builder(_context)
		  .setTitle(R.string.posSearchTitile).setIcon(R.drawable.title_pos).setView(_posSettingLayout)
		  .setPositiveButton(R.string.btnOK, new OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
					if (! Utils.isFastDoubleClick()) {
						// prevent double click
						_app.controlDialogButton(dialog, false);
						// Must run before the thread starts, because getNewPosInfo reads
						// _searchString on the worker thread.
						makeSearchString();
						_progressDialog = ProgressDialog.show(_context, "",
								_context.getResources().getString(R.string.waitForLoginDvr), true);
						_progressDialog.setCanceledOnTouchOutside(false);
						_progressDialog.setCancelable(true);
						// Nulling the field is the only way cancellation reaches the default
						// handler; the request itself keeps running.
						_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								_progressDialog = null;
							}
						});
						new GetPosInfoThread().start();
					}
				}}).setNegativeButton(R.string.btnCancel, new OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
					if (!Utils.isFastDoubleClick()) {
						// Cancel and Back both clear the app's search-dialog and playback flags
						// and call controlDialogButton(dialog, true).
						_app._isShowingSearchDialog = false;
						_app.getSettings().setIsShowingPlayback(false);
						_app.controlDialogButton(dialog, true);
					}
				}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			  public void onCancel(DialogInterface dialog) {
				_app._isShowingSearchDialog = false;
				_app.getSettings().setIsShowingPlayback(false);
				_app.controlDialogButton(dialog, true);

			}}).create();
		searchPosDialog.setCanceledOnTouchOutside(false);
		searchPosDialog.show();
	}

	/**
	 * Rebuilds _searchString from scratch in a fixed order using only ticked fields, always ending
	 * with andor=AND or andor=OR. Example: Quantity ticked and empty, amount ticked with from "10"
	 * and to empty, and AND selected gives "&Quantity=0&MinValue=10&MaxValue=99999.99&andor=AND".
	 */
	private void makeSearchString()
	{
        CheckBox chkQuantity = (CheckBox) _posSettingLayout.findViewById(R.id.check_quantity);
		CheckBox chkItem = (CheckBox) _posSettingLayout.findViewById(R.id.check_item);
		CheckBox chkAmount = (CheckBox) _posSettingLayout.findViewById(R.id.check_value_num);
		CheckBox chkCode = (CheckBox) _posSettingLayout.findViewById(R.id.check_value_char);
		CheckBox chkRegisterNum = (CheckBox) _posSettingLayout.findViewById(R.id.check_register_num);
		CheckBox chkCashier = (CheckBox) _posSettingLayout.findViewById(R.id.check_cashier);
		CheckBox chkReceiptNum = (CheckBox) _posSettingLayout.findViewById(R.id.check_receipt_num);
		CheckBox chkIdx = (CheckBox) _posSettingLayout.findViewById(R.id.check_idx);
		CheckBox chkTerminal = (CheckBox) _posSettingLayout.findViewById(R.id.check_terminal_num);
		RadioButton radioAnd = (RadioButton) _posSettingLayout.findViewById(R.id.radioAnd);
		_searchString = "";
		String tmp = "";
		if (chkQuantity.isChecked()) {
			EditText evQuantity = (EditText)_posSettingLayout.findViewById(R.id.editQuantity);
			tmp = evQuantity.getText().toString();
			if (tmp.isEmpty())
				tmp = "0";
			_searchString = _searchString + "&Quantity=" + tmp;
		}
		// Item, Action, Cashier and ReceiptNo text is URI-encoded. Quantity, the amounts,
		// RegisterNo, idx and TerminalNo are appended as typed, and only their spaces are replaced
		// later in getNewPosInfo.
		if (chkItem.isChecked()) {
			EditText evItem = (EditText)_posSettingLayout.findViewById(R.id.editItem);
			_searchString = _searchString + "&Item=" + Uri.encode(evItem.getText().toString());
		}
		if (chkAmount.isChecked()) {
			tmp = ((EditText) _posSettingLayout.findViewById(R.id.editAmountFrom)).getText().toString();
			// Empty bounds fall back to -99999.99 and 99999.99, so both bounds are always sent
			// once the amount box is ticked.
			if (tmp.isEmpty())
				tmp = "-99999.99";
			_searchString = _searchString + "&MinValue=" + tmp;

			tmp = ((EditText) _posSettingLayout.findViewById(R.id.editAmountTo)).getText().toString();
			if (tmp.isEmpty())
				tmp = "99999.99";
			_searchString = _searchString + "&MaxValue=" + tmp;
		}
		if (chkCode.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editCode)).getText().toString();
			_searchString = _searchString + "&Action=" + Uri.encode(tmp);
		}
		if (chkRegisterNum.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editRegisterNum)).getText().toString();
			_searchString = _searchString + "&RegisterNo=" + tmp;
		}
		if (chkCashier.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editCashier)).getText().toString();
			_searchString = _searchString + "&Cashier=" + Uri.encode(tmp);
		}
		if (chkReceiptNum.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editReceiptNum)).getText().toString();
			_searchString = _searchString + "&ReceiptNo=" + Uri.encode(tmp);
		}
		if (chkIdx.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editIdx)).getText().toString();
			_searchString = _searchString + "&idx=" + tmp;
		}
		if (chkTerminal.isChecked()) {
			tmp = ((EditText)_posSettingLayout.findViewById(R.id.editTerminalNum)).getText().toString();
			_searchString = _searchString + "&TerminalNo=" + tmp;
		}
		if (radioAnd.isChecked())
			_searchString = _searchString + "&andor=AND";
		else
			_searchString = _searchString + "&andor=OR";
	}
	
	private void getNewPosInfo() {
		String urlString = "";
		Message toMain = new Message();
		// A failed search leaves nothing behind, so no earlier result is shown for it.
		_posInfo = null;
		if (_isForSearch) {
			// The search path asks for the app's maximum row count; other paths use the configured
			// number of lines.
			_rowNumber = _app.getMaxRowCount();
		} else {
			_rowNumber = _app.getSettings().getNumberOfLines();
		}
		try
        {
            urlString = "http://" + _dvr.getIP() + ":" + _dvr.getPort() +
						"/pos?NumRecords=" + _rowNumber;
			urlString += _searchString;
			if (_cameraNo != null && !_cameraNo.isEmpty()) {
				urlString += "&camera=" + _cameraNo;
			}

			urlString += "&from=" + _from + "&to=" + _to;
			// dstmac and dstport are added only when both are non-null and non-empty.
			if (_dvr.getDstMac() != null && !_dvr.getDstMac().isEmpty() &&
					_dvr.getDstPort() != null && !_dvr.getDstPort().isEmpty())
				urlString += "&dstmac=" + _dvr.getDstMac() + "&dstport=" + _dvr.getDstPort();

	    	// encode spaces in the URL
	    	urlString = urlString.replaceAll(" ", "%20");

	    	HttpGet httpRequest = new HttpGet(urlString);
	    	String name = _dvr.getUserName();
			String password = _dvr.getPassword();
	    	// The header is omitted only when both name and password are empty. A null name or
	    	// password throws, and the outer catch turns it into the -1 message.
	    	if (!(name.equals("") && password.equals("")))
	    	{
				String authString = name + ":" + password;
				String encoding = Base64.encode(authString).trim();
				httpRequest.addHeader("Authorization", "Basic " + encoding);
			}
			try 
			{
				HttpParams httpParameters = new BasicHttpParams();
				// The connect and read timeouts are each 10000 ms, so an unreachable DVR ends in
				// the -1 message after about 10 s.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = httpResponse.getEntity();
					InputStream inputStream = entity.getContent();
					// Parsing finishes before abort() releases the connection. A non-200 status
					// skips this block and falls through to the -1 message.
					_posInfo = ParseXml.getPosInfo(_app, inputStream, _isForSearch, _isLive);
					toMain.what = 0;
					toMain.obj = _posInfo;
					_handler.sendMessage(toMain);
					httpRequest.abort();
					return;
				}
				httpRequest.abort();
			} catch (Exception e) { }

			httpRequest.abort();
		} catch (Exception e) { }
		toMain.what = -1;
		_handler.sendMessage(toMain);
	}

	/**
	 * Lets run() and runForNewPage() keep the request off the calling thread. It reads and writes
	 * this instance's fields, which the UI thread also uses.
	 */
	private class GetPosInfoThread extends Thread{

		public void run() {
			getNewPosInfo();
		}
	}

}
