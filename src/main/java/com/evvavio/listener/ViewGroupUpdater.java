package com.evvavio.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.ViewGroups;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.setting.DatabaseHelper;
import com.evvavio.vigilclientview.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Drives the view group list dialog. Menu position 0 is the "add" entry, so menu position n maps
 * to settings index n - 1.
 */
public class ViewGroupUpdater
{
	private Context _context = null;
	private VigilClientApp _app = null;
	private EditText _viewGroupName = null;
	private AlertDialog _selectViewGroupDialog = null;
	private AlertDialog.Builder _builder = null;
	private LinearLayout _liveViewLayout = null;
	/**
	 * Last tapped menu position, read by the Select and Delete buttons. -1 means nothing tapped
	 * yet, 0 means the add entry, and n > 0 means view group n - 1.
	 */
	private int _which = -1;

	// Create new updater instance
	public ViewGroupUpdater(VigilClientApp app, Context context, LinearLayout liveViewLayout)
	{
		_app = app;
		_context = context;
		_liveViewLayout = liveViewLayout;
	}

	// Show view group list
	public void showViewGroupList()
	{
		// Get view group list
		List<ViewGroups> viewGroups = _app.getSettings().getViewGroups();
		// The list opens with no item picked, so Select and Delete act on nothing until a tap.
		_which = 0;

		// Initialize menu
		String[] viewGroupName = new String[viewGroups.size() + 1];

		// Initialize first menu item
		viewGroupName[0] = _context.getResources().getString(R.string.AddView);

		// Set all view group
		for (int i = 1; i < viewGroupName.length; i++)
		{
			// Shifted by one because slot 0 holds the add entry. With three groups the array has 4
			// items, and settings index 2 shows at position 3.
			viewGroupName[i] = viewGroups.get(i - 1).getName();
		}

		// -1 starts the list with no item checked, so the buttons do nothing until an item is
		// tapped.
		_builder = new AlertDialog.Builder(_context).setTitle(R.string.titleSelectViewGroup).setSingleChoiceItems(viewGroupName, -1, new DialogInterface.OnClickListener()
		{
			// Show selection dialog
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Check if click too fast
				if (Utils.isFastDoubleClick())
					return;

				// Check if click first item
				if (which == 0)
				{
					// Show add new view group dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setTitle(R.string.titleInputViewName);

					// Initialize edit text
					_viewGroupName = new EditText(_context);

					// Show dialog
					builder.setView(_viewGroupName);
					// EditViewGroups reads the _viewGroupName field, which is replaced each time
					// this dialog is built.
					builder.setPositiveButton(R.string.btnOK, new EditViewGroups());
					builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (!Utils.isFastDoubleClick())
							{
								// Control dialog button
								_app.controlDialogButton(dialog, true);
							}
						}
					});

					// Show dialog
					AlertDialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}

				// Set selected index
				_which = which;
			}
		}).setPositiveButton(R.string.btnSelect, new DialogInterface.OnClickListener()
		{
			// Get selected view group
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Check if click too fast
				if (Utils.isFastDoubleClick())
					return;

				// Check if selected index is greater than 0
				if (_which > 0 && _app.getSettings().getViewGroups().size() != 0)
				{
					// Get selected view group
					ViewGroups viewGroups = _app.getSettings().getViewGroups().get(_which - 1);

					// Get layout string
					String layoutString = viewGroups.getLayoutString();

					// Get net informations
					Vector<NetInformation> netInfoVector = viewGroups.getNetInfoVector();

					// Set live view net information map
					_app.getSettings().setLiveViewNetInfoMap((HashMap<String, Integer>) viewGroups.getLiveViewNetInfoMap().clone());

					// Set net information vector
					_app.getSettings().setNetInfoVector((Vector<NetInformation>) netInfoVector.clone());

					// Set layout string
					_app.getSettings().setCurrentLayout(layoutString);

					// Set grid value
					boolean hasBigGrid = ((MainActivity) _context).setGridValueFromLayoutString(layoutString);
					// Settings get the clones before the layout is cleared and redrawn. Clones are
					// shallow: the map and vector are new, but the NetInformation objects are
					// shared with the stored group.
					_app.getSettings().setHasBigGrid(hasBigGrid);

					// Rotate grid
					((MainActivity) _context).rotateGrid(hasBigGrid);

					// Remove all view
					_liveViewLayout.removeAllViews();

					// Draw live view
					((MainActivity) _context).drawLiveView();
				}
			}
		}).setNeutralButton(R.string.btnDelete, new DialogInterface.OnClickListener()
		{
			// AlertDialog buttons close the list when clicked, so the Yes and No paths below
			// reopen it with showViewGroupList.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Check if click too fast
				if (Utils.isFastDoubleClick())
					return;

				// Check if selected index is greater than 0
				if (_which > 0 && _app.getSettings().getViewGroups().size() != 0)
				{
					// Initialize dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(_context).setMessage(R.string.messageDeleteViewGroup).setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Check if click too fast
							if (Utils.isFastDoubleClick())
								return;

							// Check if selected index is greater than 0
							if (_which > 0)
							{
								// Control dialog button
								_app.controlDialogButton(dialog, true);

								// Delete selected view group
								DatabaseHelper helper = new DatabaseHelper(_app, _context);
								// Both stores are updated by the same zero-based position, _which
								// - 1.
								helper.deleteViewGroup(_which - 1);

								// Delete selected view group
								_app.getSettings().removeViewGroup(_which - 1);

								// Dismiss dialog
								_selectViewGroupDialog.dismiss();

								// Show view group list again
								showViewGroupList();
							}
						}
					}).setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener()
					{
						// The list was already closed by the Delete click, so No has to show it
						// again.
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Check if click too fast
							if (Utils.isFastDoubleClick())
								return;

							// Show view group list again
							showViewGroupList();
						}
					});

					// Show dialog
					AlertDialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}

			}
		});

		// Show dialog
		_selectViewGroupDialog = _builder.create();
		_selectViewGroupDialog.setCanceledOnTouchOutside(false);
		_selectViewGroupDialog.show();
	}

	// Add/Edit view groups
	private class EditViewGroups implements DialogInterface.OnClickListener
	{
		// Add/Edit view group
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Check if click too fast
			if (Utils.isFastDoubleClick())
				return;

			// Control dialog button
			_app.controlDialogButton(dialog, false);

			// Check if view group name is empty
			if (_viewGroupName.getText().toString().isEmpty())
			{
				// Show toast message
				_app.ToastMessage(R.string.messageViewNameEmpty);
				return;
			}

			// Get view group list
			List<ViewGroups> viewGroups = _app.getSettings().getViewGroups();

			// Find out view group name is already exist
			for (int i = 0; i < viewGroups.size(); i++)
			{
				// Check if view group name is already exist
				if (viewGroups.get(i).getName().equals(_viewGroupName.getText().toString()))
				{
					// The match is exact and case-sensitive, so names differing only in case are
					// both kept.
					_app.ToastMessage(R.string.messageViewNameExist);
					return;
				}
			}

			// Initialize view group
			ViewGroups viewGroup = new ViewGroups();

			// Set view group name
			viewGroup.setName(_viewGroupName.getText().toString());

			// Set view group layout
			viewGroup.setLayoutString(_app.getSettings().getCurrentLayout());

			// Initialize view group net information map
			HashMap<String, Integer> liveViewNetInfoMap = new HashMap<String, Integer>();

			// Initialize view group net information vector
			Vector<NetInformation> netInfoVector = new Vector<NetInformation>();

			// Set live view net information map
			for (int i = 0; i < _liveViewLayout.getChildCount(); i++)
			{
				// Every child of the layout is assumed to be a LiveView. Any other view type
				// throws ClassCastException here.
				LiveView liveView = (LiveView) _liveViewLayout.getChildAt(i);
				liveViewNetInfoMap.put(liveView.getIndexKey(), liveView.getNetInfoVectorIndex());
				// Padding with nulls gives the vector one slot per pane. Without it, set() at the
				// indexed position below would throw.
				netInfoVector.add(null);
			}

			// Set net information vector
			for (int i = 0; i < _liveViewLayout.getChildCount(); i++)
			{
				LiveView liveView = (LiveView) _liveViewLayout.getChildAt(i);
				NetInformation netInfo = new NetInformation();
				netInfo.setKey(liveView.getIndexKey());
				// A pane with no DVR is stored with cloud and DVR index -1 and a null camera.
				if (liveView.getDvr() == null)
				{
					netInfo.setLiveViewNetInfo(_app, -1, -1, null);
				}
				else
				{
					netInfo.setLiveViewNetInfo(_app, liveView.getCloudIndex(), liveView.getDvrIndex(), liveView.getCamera());
				}
				// Each pane's getNetInfoVectorIndex must fall within 0 to childCount - 1. With 4
				// panes, the valid indexes are 0 to 3.
				netInfoVector.set(liveView.getNetInfoVectorIndex(), netInfo);
			}

			// Set live view net information map
			viewGroup.setLiveViewNetInfoMap((HashMap<String, Integer>) liveViewNetInfoMap.clone());

			// Set net information vector
			viewGroup.setNetInfoVector((Vector<NetInformation>) netInfoVector.clone());

			// Add the view group
			_app.getSettings().addViewGroup(viewGroup);

			// Add view group to database
			DatabaseHelper helper = new DatabaseHelper(_app, _context);
			// Runs after the group is added to settings, since addViewGroup is given no argument.
			helper.addViewGroup();

			// Control dialog button
			_app.controlDialogButton(dialog, true);

			// Dismiss dialog
			_selectViewGroupDialog.dismiss();

			// Show view group list again
			showViewGroupList();
		}
	};
}
