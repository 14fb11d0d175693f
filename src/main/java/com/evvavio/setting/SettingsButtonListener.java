/*
 * Opens a settings dialog when the bound view is clicked. The dialog wraps a new SettingsView
 * built from the stored context and the clicked view, and has one button that closes it. Both the
 * click and the button do nothing when Utils.isFastDoubleClick reports a rapid repeat.
 */
package com.evvavio.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.evvavio.common.Utils;
import com.evvavio.vigilclientview.R;

/**
 * 监听设置按钮的单击事件
 */
public class SettingsButtonListener implements View.OnClickListener
{
	private Context _context = null;

	/**
	 * 初始化
	 * 
	 * @param context 上下文
	 */
	public SettingsButtonListener(Context context)
	{
		_context = context;
	}

	/**
	 * 处理设置按钮的单击事件
	 * @param v 显示自定义视图
	 */
	@Override
	public void onClick(final View v)
	{	
		if (!Utils.isFastDoubleClick())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_context).setTitle(R.string.titleSettings)
					.setView(new SettingsView(_context, v));
	
			// 创建监听确定按钮被单击时的事件
			builder.setNegativeButton(R.string.btnOK,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (!Utils.isFastDoubleClick())
					{
						dialog.dismiss();
					}
				}
			});
	
			AlertDialog dialog = builder.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
		}
	}

}
