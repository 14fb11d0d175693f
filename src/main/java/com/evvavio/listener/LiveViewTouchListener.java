/*
 * Lets one live view in the grid be dragged to a new position. On press it records the view's
 * bounds and the pointer position. On move it shifts the view by the pointer delta. On release it
 * swaps the view with the one under the last recorded pointer position, or otherwise snaps it
 * back. A release near the screen edge also clears the view's device. A press counter kept on the
 * app is shared by every listener, and while two or more presses are counted, further drags are
 * held in place.
 */
package com.evvavio.listener;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvavio.common.NetInformation;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.LiveView;
import com.evvavio.live.MainActivity;
import com.evvavio.ui.MainToolbar;

public class LiveViewTouchListener implements View.OnTouchListener{
	
	private VigilClientApp _app = null;
	//这俩变量表示鼠标点下的空间的坐标
	private int _lastX = 0;
	private int _lastY = 0;
	//left,top,right,bottom分别表示鼠标所在控件的移动前的位移坐标
	private int _left = 0;
	private int _top = 0;
	private int _right = 0;
	private int _bottom = 0;
	//鼠标所在控件
	private LiveView _liveView = null;
	//画面布局的盒子
	private LinearLayout _liveViewLayout = null;
	
	private MainActivity _activity = null;
	
	private MainToolbar _mainToolbar = null;
	
	public LiveViewTouchListener(VigilClientApp app, MainActivity activity, LinearLayout liveViewLayout, LiveView liveView, MainToolbar mainToolbar) {
		_app = app;
		_activity = activity;
		_liveViewLayout = liveViewLayout;
		_liveView = liveView;
		_mainToolbar = mainToolbar;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		
		switch(action){
		case MotionEvent.ACTION_DOWN:
			//如果已经有一个LiveView在移动，则不允许移动别的LiveView
			if(_app._movedLiveViewNum >= 2) {
				_mainToolbar.adjustLiveView();
				_app._movedLiveViewNum++;
				break;
			} else if(event.getPointerCount() > 2){
				break;
			}else {
				// Each press increments the count, a refused one above too, as ACTION_UP
				// decrements it on every release.
				_app._movedLiveViewNum++;
				
				//记录鼠标此时的位置
				_lastX = (int) event.getRawX();
				_lastY = (int) event.getRawY();
				//记录控件移动前的位置
				_left = _liveView.getLeft();
				_top = _liveView.getTop();
				_right = _liveView.getRight();
				_bottom = _liveView.getBottom();
				_liveView._hasMoved = false;
				_liveViewLayout.bringChildToFront(v);
				((LiveView)v).setLongPressed(false);
				((LiveView)v).setNeedToAdjust(false);
				break;
			}
		case MotionEvent.ACTION_UP:
		
			_app._movedLiveViewNum--;
			// After a long press the drag is cancelled: the grid is either re-adjusted or the view
			// is restored to its saved bounds, and no swap is tried.
			if(((LiveView)v).hasLongPressed()) {				
					//如果鼠标放开的时候已经长按过，则恢复控件的位置(拖动取消)，重新调整视图结构
					if(((LiveView)v).isNeedToAdjust()) {
						_mainToolbar.adjustLiveView();
					} else {
						_liveView.layout(_left, _top, _right, _bottom);
					}
					break;
			}
			//循环遍历每个控件，如果鼠标移动的目标控件所占的区域在鼠标抬起时包括该鼠标像素点，则交换位置
			boolean hasSwitched = false;
			// _lastX/_lastY hold the position recorded on the last down or move event, not the up
			// event's own position, and each child's bounds are tested against it.
			for(int i = 0; i < _liveViewLayout.getChildCount(); i++) {
				LiveView liveView = (LiveView)_liveViewLayout.getChildAt(i);				
				
				Rect r = new Rect(liveView.getLeft(), liveView.getTop(), liveView.getRight(), liveView.getBottom());
				if(r.contains(_lastX, _lastY)) {
					//两控件左上角坐标都相等，则是点击,不是交换
					if(liveView.getLeft() != v.getLeft() || liveView.getTop() != v.getTop()) {
						exchange(liveView, _liveView);
						hasSwitched = true;
						break;
					} 
				}
			}
			if(!hasSwitched){
				_liveView.layout(_left, _top, _right, _bottom);
				int toolBarHeight = 0;
				if(_app._toolBar != null) {
					toolBarHeight = _app.getToolBarHeight();
				}
				int inset = 15;
				// Dropping within 15 px of the left, top or right edge falls outside this
				// rectangle. On a 1280 px wide screen, a release at x = 5 or x = 1270 clears the
				// view's device.
				Rect r = new Rect(inset, inset, _app.getScreenWidth() - inset, _app.getScreenHeight() + toolBarHeight);
				if(!r.contains(_lastX, _lastY)) {
					if(_liveView.getDvr() != null && _liveView.getDvr().getIP() != null) {
						// Emptying the view's slot in the shared vector detaches its device before
						// the view itself is cleared.
						_app.getSettings().getNetInfoVector().set(_liveView.getNetInfoVectorIndex(), null);
						_liveView.clear();
						if(_liveView._select.getVisibility() == View.VISIBLE) {
							_liveView.showImage(false);
							_activity._hasBeenSelected = false;
						}
						_liveView.showSelectFlag(false);
					}
				}
			}
			_mainToolbar.adjustLiveView();
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			if(_app._movedLiveViewNum >= 2) {				
				_liveView.layout(_left, _top, _right, _bottom);
				break;
			} 
			
			if(((LiveView)v).hasLongPressed()) {
				//如果已经长按过，则LiveView保持不动
				_liveView.layout(_left, _top, _right, _bottom);
				break;
			}
			
			//保存鼠标移动的横、纵坐标
			int dx = (int) event.getRawX() - _lastX;
			int dy = (int) event.getRawY() - _lastY;
			
			//鼠标移动，则在原位置上加上移动量,形成新的位置
			_liveView.layout(_liveView.getLeft() + dx, _liveView.getTop() + dy, _liveView.getRight() + dx, _liveView.getBottom() + dy);
			
			//记录鼠标新的位置
			_lastX = (int) event.getRawX();
			_lastY = (int) event.getRawY();
			
			
			// Counts as moved once the summed horizontal and vertical offset from the start
			// exceeds 10 px; for example, 6 right and 5 down gives 11.
			if(Math.abs(_liveView.getLeft() - _left) + Math.abs(_liveView.getTop() - _top) > 10) {
				_liveView._hasMoved = true;
			}			
			
			break;		
		default:
			_mainToolbar.adjustLiveView();
			break;
		}
		
		//必须返回false，否则外面的LiveViewClickListener或LiveViewLongClickListener不能收到消息
		return false;
	}
	
	/*
	 * function:当鼠标移动到的目标区域与鼠标按下时的区域相交，则交换两个区域的资源
	 * */
	private void exchange(LiveView v1, LiveView v2) {

		//获取两控件的坐标值
		int left1 = v1.getLeft();
		int top1 = v1.getTop();
		int right1 = v1.getRight();
		int bottom1 = v1.getBottom();
		
		//更新v1
		v1.layout(_left, _top, _right, _bottom);
		
		//更新v2
		v2.layout(left1, top1, right1, bottom1);
				
		
		//交换两区域的横纵合并值（数据本身值）
		int xNums1 = v1.getXNums();
		int xNums2 = v2.getXNums();
		int yNums1 = v1.getYNums();
		int yNums2 = v2.getYNums();
		// v1 is the target and v2 the dragged view. v1 has just taken v2's saved bounds and v2
		// took v1's, so their span counts, grid cells and keys are swapped to match.
		v1.setXNums(xNums2);
		v2.setXNums(xNums1);
		v1.setYNums(yNums2);
		v2.setYNums(yNums1);
		
		//交换两区域的网格坐标位置（数据变量位置）
		int x1 = v1.getGridX();
		int x2 = v2.getGridX();
		int y1 = v1.getGridY();
		int y2 = v2.getGridY();
		v1.setGridX(x2);
		v2.setGridX(x1);
		v1.setGridY(y2);
		v2.setGridY(y1);
		
		//交换两区域的下标数据值
		String key1 = v1.getIndexKey();
		String key2 = v2.getIndexKey();
		v1.setIndexKey(key2);
		v2.setIndexKey(key1);
		
		//交换两区域的DVR
		int index1 = v1.getNetInfoVectorIndex();
		int index2 = v2.getNetInfoVectorIndex();
		v1.setNetInfoVectorIndex(index2);
		v2.setNetInfoVectorIndex(index1);
		
		// The indices and the vector entries are both swapped, so each view keeps reading the same
		// NetInformation under its new index. With indices 3 and 7, v1 now holds 7, and slot 7
		// holds v1's former entry.
		NetInformation netInfo1 = _app.getSettings().getNetInfoVector().get(index1);
		NetInformation netInfo2 = _app.getSettings().getNetInfoVector().get(index2);
		_app.getSettings().getNetInfoVector().set(index1, netInfo2);
		_app.getSettings().getNetInfoVector().set(index2, netInfo1);
	}
	
}
