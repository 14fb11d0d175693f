package com.evvavio.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.vigilclientview.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Class:Snapshot
 * 
 * Overview:What can be done with the picture of one selected view: save it, mail it, clear the
 * view or play its camera back.
 */
public class Snapshot
{
	private VigilClientApp _app;
	private Context _context;
	private LiveView _view;
	private int _netInfoVectorIndex;

	public Snapshot(VigilClientApp app, Context context, LiveView view, int netInfoVectorIndex)
	{
		_app = app;
		_context = context;
		_view = view;
		_netInfoVectorIndex = netInfoVectorIndex;
	}

	public LiveView getLiveView()
	{
		return _view;
	}

	/**
	 * Writes the current picture as a JPEG under the image path; with showMessage the user is
	 * told. Returns the file, or null when there is no picture or it can't be written.
	 */
	public File savePicToFile(boolean showMessage)
	{
		Bitmap bmp = _view.getCurrentImage();
		if (bmp == null || bmp.isRecycled() || _view.getCamera() == null)
		{
			return null;
		}
		String path = _app.getSettings().getImagePath();
		File dir = path == null ? _app.getExternalFilesDir(null) : new File(path);
		dir.mkdirs();
		Date time = getTime();
		String name = (_view.getDvr() == null ? "" : _view.getDvr().getDvrName() + "_") + _view.getCamera().getName() + "_"
				+ String.format("%tY%tm%td%tH%tM%tS", time, time, time, time, time, time);
		File file = new File(dir, name.replaceAll("[^\\w.-]", "_") + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		if (showMessage)
		{
			_app.ToastMessage(R.string.messageSaveImage);
		}
		return file;
	}

	/**
	 * The DVR's current time (the phone's clock moved by the DVR's time difference), or the
	 * phone's time without a DVR.
	 */
	private Date getTime()
	{
		Calendar c = Calendar.getInstance();
		if (_view.getDvr() != null)
		{
			c.add(Calendar.MILLISECOND, (int) _view.getDvr().getTimeDifference());
		}
		return c.getTime();
	}

	/**
	 * Opens the mail app with the picture attached, addressed to the stored mail address.
	 */
	public void sendImage()
	{
		_app._isSending = true;
		try
		{
			File file = savePicToFile(false);
			if (file == null)
			{
				_app.ToastMessage(R.string.messageSendMailFail);
				return;
			}
			String time = _view._timeText.getText().toString();
			if (time.isEmpty())
			{
				Date now = getTime();
				time = String.format("%tY-%tm-%td %tH:%tM:%tS", now, now, now, now, now, now);
			}
			// A content address for the mail app where the media store takes the picture; the
			// file's own address otherwise.
			String uri = null;
			try
			{
				uri = MediaStore.Images.Media.insertImage(_context.getContentResolver(), file.getPath(), file.getName(), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			String mail = _app.getSettings().getMailUrl();
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mail == null ? "" : mail});
			intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.mailSubject));
			intent.putExtra(Intent.EXTRA_TEXT, _context.getString(R.string.mailImageFrom) + " " + _view.getCamera().getName()
					+ "\n" + _context.getString(R.string.mailDVR) + " " + _view.getDvr().getDvrName()
					+ "\n" + _context.getString(R.string.mailImageTime) + " " + time);
			intent.putExtra(Intent.EXTRA_STREAM, uri != null ? Uri.parse(uri) : Uri.fromFile(file));
			_context.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_app.ToastMessage(R.string.messageSendMailFail);
		}
		finally
		{
			_app._isSending = false;
		}
	}

	/**
	 * Unbinds the selected grid view from its camera.
	 */
	public void clearImage()
	{
		_app.getSettings().getNetInfoVector().set(_netInfoVectorIndex, null);
		_view.clear();
	}

	/**
	 * Opens the playback period dialog for the view's camera.
	 */
	public void selectPlaybackPeriod()
	{
		if (_app._isShowingSelectPeriodDialog)
		{
			return;
		}
		NetInformation netInfo = new NetInformation();
		netInfo.setLiveViewNetInfo(_app, _view.getCloudIndex(), _view.getDvrIndex(), _view.getCamera());
		_app.showSelectPeriodDialog((Activity) _context, netInfo, _view.getCloudIndex(), _view.getDvrIndex());
	}
}
