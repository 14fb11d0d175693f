/*
 * Builds and drives the on-screen playback controls over a playback view: a bottom bar with a seek
 * bar and seven frame buttons, round Live and Others buttons at the top, and a rate label,
 * direction flag and frame counter. The handlers don't play frames themselves; they write _step,
 * _startFrame, _endFrame, _toPlayFrame, _isPlaying and _isChanged on the shared PlaybackDialog and
 * call its startPlaybackThread(0). The holder keeps _currentIndex current and calls
 * showProgress(), which moves the seek bar and counter and stops playback at either end or at a
 * requested frame. show() creates views lazily and lays them all out again on each call. Back
 * first hides the extra toolbar row, then removes the bottom bar, then stops playback and
 * dismisses the dialog.
 */
package com.evvavio.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.live.FullSizeView;
import com.evvavio.live.LiveView;
import com.evvavio.live.Snapshot;
import com.evvavio.ui.FullSizeToolbar;
import com.evvavio.ui.ImageButton;
import com.evvavio.ui.MainContainer;
import com.evvavio.ui.RoundButton;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

public class PlaybackToolbar {

	public LinearLayout _toolBar = null;
	public FullSizeView _playbackView = null;
	public LiveView _liveView = null;

	private Context _context = null;
	private MainContainer _mainContainer = null;
	private VigilClientApp _app = null;

	private ImageButton _toolBarFirst = null;
	private ImageButton _toolBarLeftOne = null;
	private ImageButton _toolBarLeft = null;
	private ImageButton _toolBarPlay = null;
	private ImageButton _toolBarRight = null;
	private ImageButton _toolBarRightOne = null;
	private ImageButton _toolBarLast = null;
	private RoundButton _toolBarLive = null;
	private RoundButton _toolBarOthers = null;

	private ImageView _playFlag = null;
	private ImageView _speed = null;
	private TextView _rate = null;
	private TextView _progress = null;
	private Snapshot _snapshot = null;
	private SeekBar _seekBar = null;
	private PlaybackDialog _playbackDialog = null;
	/**
	 * Public and never assigned here except at its declaration, so the holder must set it before
	 * showProgress() or any button handler reads it; the handlers treat 1 as the first frame and
	 * _total as the last.
	 */
	public int _currentIndex = 0;
	/**
	 * Frame count: the seek bar maximum and the end frame used for forward play.
	 */
	private int _total = 0;

	/**
	 * Index into _stepValue for the next backward or forward speed. Each fast-rewind or
	 * fast-forward press uses its own index and then advances it, wrapping to 0, so presses cycle
	 * 5, 10, 20, 50, 100, 5 and so on; the other controls reset both indexes.
	 */
	private int _stepNumLeft = 0;
	private int _stepNumRight = 0;
	private int _stepValue[] = { 5, 10, 20, 50, 100 };

	/**
	 * Pixel width of the counter text, used to right-align the counter against the screen edge.
	 */
	private float _textSize = 0;

	private ToolbarLayout _commonToolbar = null;
	private FullSizeToolbar _fullSizeToolbar = null;
	private ToolbarLayout _toolBarAll = null;

	/**
	 * Select which target frame PlayToFrameListener writes into _toPlayFrame.
	 */
	private static final int MODE_FIRST = 1;
	private static final int MODE_PREVIOUS = 2;
	private static final int MODE_NEXT = 3;
	private static final int MODE_LAST = 4;

	public PlaybackToolbar(Context context, PlaybackDialog playbackDialog,
			MainContainer mainContainer, FullSizeView playbackView,
			LiveView liveView, int total) {
		_context = context;
		_playbackDialog = playbackDialog;
		_liveView = liveView;
		_mainContainer = mainContainer;
		_playbackView = playbackView;
		_total = total;

		_app = (VigilClientApp) _context.getApplicationContext();
		// The cast needs the context to be an Activity, or it throws ClassCastException.
		_app.initialize((Activity) _context);

		_progress = new TextView(_context);
		_progress.setTextColor(Color.WHITE);

		_rate = new TextView(_context);
		_rate.setTextColor(Color.WHITE);

		_snapshot = new Snapshot(_app, _context, _playbackView, 0);

		_playFlag = new ImageView(_context);
		_speed = new ImageView(_context);
		_playFlag.setBackgroundResource(R.drawable.playback_play_flag);
		_speed.setBackgroundResource(R.drawable.playback_speed);

		_mainContainer.addView(_rate);
		_mainContainer.addView(_progress);
		_mainContainer.addView(_playFlag);
		_mainContainer.addView(_speed);

		Paint paint = new Paint();
		paint.setTextSize(_progress.getTextSize());
		// Width of a nine-character sample, so the counter's first box fits a
		// four-digit-by-four-digit count before any real text is set.
		_textSize = paint.measureText("1234/5678");
		_rate.setText("1X");

		// The rate label starts one toolbar height from the left and two camera-name text heights
		// from the top, below the camera name.
		_rate.layout(_app.getToolBarHeight(),
				(int) (_playbackView._cameraNameText.getTextSize() * 2),
				_app.getScreenWidth(), _app.getScreenHeight());

		// Right-aligned box whose bottom sits 1.6 toolbar heights above the screen bottom, above
		// the bottom bar.
		_progress.layout(_app.getScreenWidth() - (int) _textSize,
				_app.getScreenHeight() - (int) _progress.getTextSize() - 2
						- (int) (_app.getToolBarHeight() * 1.6f),
				_app.getScreenWidth(), _app.getScreenHeight()
						- (int) (_app.getToolBarHeight() * 1.6f));

		// One text line plus 2px gives the icon square. With text size 30, size is 32 and the flag
		// spans x 6 to 38. With toolbar height 100, the speed icon spans 60 to 92, ending just
		// left of the rate label. getTop() is valid here because layout() has just set the bounds.
		int size = (int) _rate.getTextSize() + 2;
		_playFlag.layout((int) (size * 0.2f), _rate.getTop(),
				(int) (size * 1.2f), _rate.getTop() + size);

		_speed.layout(_app.getToolBarHeight() - (int) (size * 1.25f),
				_rate.getTop(), _app.getToolBarHeight() - (int) (size * 0.25f),
				_rate.getTop() + size);

	}

	public void show() {
		int buttonNumber = 8;

		// Defaults to screen centre; when the extra row fits inline it becomes that row's right
		// edge, so Others sits just past it.
		int othersRight = _app.getScreenWidth() / 2;
		int offset;

		if (_toolBarLive == null) {
			if (_app.getSettings().isShowLive()) {
				_toolBarLive = new RoundButton(_context,
						R.drawable.playback_live_press,
						R.drawable.playback_live);
			} else {
				_toolBarLive = new RoundButton(_context,
						R.drawable.playback_live, R.drawable.playback_live_press);
			}
			_toolBarLive = new RoundButton(_context,
					R.drawable.playback_live, R.drawable.playback_live_press);
			_mainContainer.addView(_toolBarLive);
			// Flips the show-live setting and makes the button background and the live view's
			// visibility match it.
			_toolBarLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						_app.getSettings().setShowLive(!_app.getSettings().isShowLive());
						if (_app.getSettings().isShowLive()) {
							_toolBarLive.setBackgroundResource(R.drawable.playback_live_press);
							_liveView.setVisibility(View.VISIBLE);
						} else {
							_toolBarLive.setBackgroundResource(R.drawable.playback_live);
							_liveView.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
		// Re-applied on every call so the icon follows the setting even when the button already
		// existed.
		if (_app.getSettings().isShowLive()) {
			_toolBarLive.setBackgroundResource(R.drawable.playback_live_press);
		} else {
			_toolBarLive.setBackgroundResource(R.drawable.playback_live);
		}

		if (_toolBarOthers == null) {
			_toolBarOthers = new RoundButton(_context,
					R.drawable.playback_others,
					R.drawable.playback_others_press,
					R.drawable.playback_others_dis, true);
			_mainContainer.addView(_toolBarOthers);
			_toolBarOthers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int buttonNumber = 8;
					if (_liveView.getCamera().isPos()) {
						buttonNumber = buttonNumber + 2;
					}
					// The extra toolbar is only toggled here when the screen is too narrow to show it inline
					if (_app.getScreenWidth() <= _app.getToolBarHeight()
							* buttonNumber) {
						if (!Utils.isFastDoubleClick()) {
							// A second press while the row is showing acts like Back and hides it
							// through onKeyDown.
							if (_toolBarAll != null
									&& _toolBarAll.getVisibility() == View.VISIBLE) {
								onKeyDown(KeyEvent.KEYCODE_BACK, null);
							} else {
								_toolBarOthers
										.setBackgroundResource(R.drawable.playback_others_press);
								// Buttons are one toolbar height apart unless the width spreads
								// them evenly: width 720, height 100 and 4 buttons gives 720 >
								// 400, so the offset is 180.
								int offset = _app.getToolBarHeight();

								buttonNumber = 4;
								if (_liveView.getCamera().isPos()
										&& !_app.isFree())
									buttonNumber += 2;

								if (_app.getScreenWidth() > _app
										.getToolBarHeight() * buttonNumber) {
									offset = _app.getScreenWidth()
											/ buttonNumber;
								}

								createToolbar();
								_commonToolbar.layout(0, 0,
										_app.getScreenWidth(),
										_app.getToolBarHeight());

								_fullSizeToolbar.adjustToolbar(offset);
								_toolBarAll.setVisibility(View.VISIBLE);
								// Placed as a full-width second strip directly below the top row.
								_toolBarAll.layout(0, _app.getToolBarHeight(),
										_app.getScreenWidth(),
										_app.getToolBarHeight() * 2);
							}
						}
					}
				}
			});
		}

		// Inline test. With width 1280 and toolbar height 100, a camera whose isPos() is false
		// needs more than 800px and passes; one whose isPos() is true needs more than 1000px.
		buttonNumber = 8;
		if (_liveView.getCamera().isPos()) {
			buttonNumber = buttonNumber + 2;
		}
		if (_app.getScreenWidth() > _app.getToolBarHeight() * buttonNumber) {
			// The inline row holds 4 buttons, or 6 when the camera's isPos() is true and the app's
			// isFree() is false, and is centred. With width 1280, height 100 and 4 buttons, the
			// row spans 440 to 840.
			buttonNumber = 4;
			if (_liveView.getCamera().isPos() && !_app.isFree())
				buttonNumber += 2;
			offset = _app.getToolBarHeight();

			createToolbar();
			_commonToolbar.layout(0, 0, _app.getToolBarHeight() * buttonNumber,
					_app.getToolBarHeight());

			_fullSizeToolbar.adjustToolbar(offset);
			_toolBarAll.setVisibility(View.VISIBLE);
			_toolBarAll
					.layout(_app.getScreenWidth() / 2
							- _app.getToolBarHeight() * buttonNumber / 2, 0,
							_app.getScreenWidth() / 2
									+ _app.getToolBarHeight() * buttonNumber
									/ 2, _app.getToolBarHeight());
			// Reused as half the row width, so Live ends at 640 - 200 = 440, just left of the row,
			// and Others starts at 840.
			offset = _app.getToolBarHeight() * buttonNumber / 2;
			othersRight = _toolBarAll.getRight();
		} else {
			// Narrow screens: Live ends at the centre, Others starts there, and the extra row
			// stays hidden until Others is pressed.
			offset = 0;
			if (_toolBarAll != null && _toolBarAll.getVisibility() == View.VISIBLE) {
				_toolBarAll.setVisibility(View.INVISIBLE);
			}
		}

		if (_fullSizeToolbar != null) {
			_fullSizeToolbar.showQuality(false);
		}

		// Live is 1.1111 toolbar heights wide, for example 111px at height 100.
		_toolBarLive.layout(
				(int) (_app.getScreenWidth() / 2 - _app.getToolBarHeight()
						* 1.1111f - offset), 0, _app.getScreenWidth() / 2
						- offset, _app.getToolBarHeight());

		_toolBarOthers.layout(othersRight, 0, (int) (_app.getToolBarHeight()
				* 1.1111f) + othersRight, _app.getToolBarHeight());

		// Seven equal slots, one per button (width 700 gives 100px each). The bar covers the
		// bottom 1.7 toolbar heights, and the buttons start 0.7 heights down, below the seek bar.
		int buttonRange = _app.getScreenWidth() / 7;
		int top = _app.getScreenHeight() - (int) (_app.getToolBarHeight() * 1.7f);
		int bottom = _app.getScreenHeight();

		int imageTop = _app.getToolBarHeight() * 7 / 10;
		int imageBottom = imageTop + _app.getToolBarHeight();

		if (_toolBar == null) {
			_toolBar = new LinearLayout(_context);
			_toolBar.setBackgroundResource(R.drawable.playback_toolbar);
			_mainContainer.addView(_toolBar);
		}

		_toolBar.layout(0, top, _app.getScreenWidth(), bottom);

		if (_seekBar == null) {
			_seekBar = new SeekBar(_context);
			_seekBar.layout(0, 0, _app.getScreenWidth(),
					(int) (_app.getToolBarHeight() * 0.46f));
			_toolBar.addView(_seekBar);

			// Progress is the frame index on a 0.._total scale.
			_seekBar.setMax(_total);
			_seekBar.setProgress(_currentIndex);

			_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act. The counter tracks the thumb and _toPlayFrame is set so
					// showProgress() stops there.
					if (fromUser) {
						_progress.setText(progress + "/" + _total);
						_playbackDialog._toPlayFrame = progress;
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Pauses while the thumb is held.
					_playbackDialog._isPlaying = false;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// On release, plays a one-frame range at the chosen frame at step 1, with
					// _isChanged set, and restarts the thread.
					_playbackDialog._step = 1;
					_playbackDialog._isChanged = true;

					_playbackDialog._startFrame = _playbackDialog._toPlayFrame;
					_playbackDialog._endFrame = _playbackDialog._toPlayFrame;

					_playbackDialog._isPlaying = true;

					_speed.setVisibility(View.INVISIBLE);
					_rate.setVisibility(View.INVISIBLE);

					_playbackDialog.startPlaybackThread(0);
				}
			});
		}
		_seekBar.layout(0, 0, _app.getScreenWidth(),
				(int) (_app.getToolBarHeight() * 0.60f));
		// Secondary progress mirrors the frame shown, as in showProgress().
		_seekBar.setSecondaryProgress(_currentIndex);

		// cnt walks slots 0 to 6; each button spans cnt*buttonRange to (cnt+1)*buttonRange, with
		// the increment inside the layout call.
		int cnt = 0;
		if (_toolBarFirst == null) {
			_toolBarFirst = new ImageButton(_context,
					R.drawable.control_first_one, 0);
			_toolBarFirst.setOnClickListener(new PlayToFrameListener(MODE_FIRST));
			_toolBar.addView(_toolBarFirst);
		}
		_toolBarFirst.layout(cnt++ * buttonRange, imageTop, buttonRange * 1,
				imageBottom);
		if (_toolBarLeftOne == null) {
			_toolBarLeftOne = new ImageButton(_context,
					R.drawable.control_left_one, 0);
			_toolBarLeftOne.setOnClickListener(new PlayToFrameListener(MODE_PREVIOUS));
			_toolBar.addView(_toolBarLeftOne);
		}
		_toolBarLeftOne.layout(cnt * buttonRange, imageTop, buttonRange
				* (++cnt), imageBottom);
		if (_toolBarLeft == null) {
			_toolBarLeft = new ImageButton(_context, R.drawable.control_left,
					0);
			_toolBarLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fast rewind. It does nothing at frame 1; otherwise each press takes the next
					// negative speed, for example -5 with the label "-5X".
					if (!Utils.isFastDoubleClick()) {
						_stepNumRight = 0;
						if (1 == _currentIndex) {
							return;
						}
						_toolBarPlay.setButtonId(R.drawable.control_pause);
						_playFlag.setBackgroundResource(R.drawable.playback_backwards_flag);
						_speed.setVisibility(View.VISIBLE);
						_rate.setVisibility(View.VISIBLE);

						_playbackDialog._step = -_stepValue[_stepNumLeft];
						_rate.setText(_playbackDialog._step + "X");

						if (++_stepNumLeft >= _stepValue.length) {
							_stepNumLeft = 0;
						}

						// While playing, only the range is reset to run from _total down to 1 and
						// no thread start is requested. When stopped, it starts at current + step
						// clamped to 1: current 3 with step -5 gives 1.
						if (_playbackDialog._isPlaying) {
							_playbackDialog._startFrame = _total;
							_playbackDialog._endFrame = 1;
						} else {
							_playbackDialog._startFrame = _currentIndex
									+ _playbackDialog._step;
							if (_playbackDialog._startFrame < 1) {
								_playbackDialog._startFrame = 1;
							}
							_playbackDialog._endFrame = 1;
							_playbackDialog._isPlaying = true;
							_playbackDialog.startPlaybackThread(0);
						}
					}
				}
			});
			_toolBar.addView(_toolBarLeft);
		}
		_toolBarLeft.layout(cnt * buttonRange, imageTop, buttonRange * (++cnt),
				imageBottom);
		if (_toolBarPlay == null) {
			if (_playbackDialog._isPlaying) {
				_toolBarPlay = new ImageButton(_context,
						R.drawable.control_pause, 0);
			} else {
				_toolBarPlay = new ImageButton(_context,
						R.drawable.control_play, 0);
			}
			_toolBarPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Play/pause toggle. Either way the step returns to 1 and both speed cycles
					// restart.
					if (!Utils.isFastDoubleClick()) {
						_playbackDialog._step = 1;
						_stepNumLeft = 0;
						_stepNumRight = 0;
						// Pausing only clears _isPlaying and switches the icons.
						if (_playbackDialog._isPlaying) {
							_playbackDialog._isPlaying = false;
							((ImageButton) v)
									.setButtonId(R.drawable.control_play);
							_playFlag
									.setBackgroundResource(R.drawable.playback_pause_flag);
							_speed.setVisibility(View.INVISIBLE);
							_rate.setVisibility(View.INVISIBLE);
						} else {
							((ImageButton) v)
									.setButtonId(R.drawable.control_pause);
							_playFlag
									.setBackgroundResource(R.drawable.playback_play_flag);
							_speed.setVisibility(View.VISIBLE);
							_rate.setVisibility(View.VISIBLE);

							_playbackDialog._endFrame = _total;

							if (_total == _currentIndex) { // at the end frame, play
															// from frame 1
								_playbackDialog._startFrame = 1;
							} else {
								// Resumes from the next frame, clamped to the last.
								_playbackDialog._startFrame = _currentIndex + 1;

								if (_playbackDialog._startFrame > _playbackDialog._endFrame) {
									_playbackDialog._startFrame = _playbackDialog._endFrame;
								}
							}

							_rate.setText("1X");

							_playbackDialog._isPlaying = true;
							_playbackDialog.startPlaybackThread(0);
						}
					}
				}
			});
			_toolBar.addView(_toolBarPlay);
		}
		_toolBarPlay.layout(cnt * buttonRange, imageTop, buttonRange * (++cnt),
				imageBottom);
		if (_toolBarRight == null) {
			_toolBarRight = new ImageButton(_context,
					R.drawable.control_right, 0);
			_toolBarRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fast forward, the mirror of fast rewind. With _total 100, current 98 and
					// step 5, a stopped press starts at 100; a press while playing only resets the
					// range to 1.._total.
					if (!Utils.isFastDoubleClick()) {
						_stepNumLeft = 0;
						if (_total == _currentIndex) {
							return;
						}
						_toolBarPlay.setButtonId(R.drawable.control_pause);
						_playFlag.setBackgroundResource(R.drawable.playback_play_flag);
						_speed.setVisibility(View.VISIBLE);
						_rate.setVisibility(View.VISIBLE);

						_playbackDialog._step = _stepValue[_stepNumRight];
						_rate.setText(_playbackDialog._step + "X");

						if (++_stepNumRight >= _stepValue.length) {
							_stepNumRight = 0;
						}

						if (_playbackDialog._isPlaying) {
							_playbackDialog._startFrame = 1;
							_playbackDialog._endFrame = _total;
						} else {
							_playbackDialog._startFrame = _currentIndex
									+ _playbackDialog._step;
							if (_playbackDialog._startFrame > _total) {
								_playbackDialog._startFrame = _total;
							}
							_playbackDialog._endFrame = _total;
							_playbackDialog._isPlaying = true;
							_playbackDialog.startPlaybackThread(0);
						}
					}
				}
			});
			_toolBar.addView(_toolBarRight);
		}
		_toolBarRight.layout(cnt * buttonRange, imageTop, buttonRange * (++cnt),
				imageBottom);

		if (_toolBarRightOne == null) {
			_toolBarRightOne = new ImageButton(_context,
					R.drawable.control_right_one, 0);
			// Step one frame forward.
			_toolBarRightOne.setOnClickListener(new PlayToFrameListener(MODE_NEXT));
			_toolBar.addView(_toolBarRightOne);
		}
		_toolBarRightOne.layout(cnt * buttonRange, imageTop, buttonRange
				* (++cnt), imageBottom);

		if (_toolBarLast == null) {
			_toolBarLast = new ImageButton(_context,
					R.drawable.control_last_one, 0);
			// Jump to the last frame.
			_toolBarLast.setOnClickListener(new PlayToFrameListener(MODE_LAST));
			_toolBar.addView(_toolBarLast);
		}
		_toolBarLast.layout(cnt * buttonRange, imageTop, buttonRange
				* (++cnt), imageBottom);
	}

	/**
	 * Back is handled in three levels, one per press, and the method returns false in every case.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int buttonNumber = 8;
			if (_liveView.getCamera().isPos()) {
				buttonNumber = buttonNumber + 2;
			}
			// First level: on a narrow screen with the extra row showing, only that row is hidden
			// and the Others icon restored.
			if (_app.getScreenWidth() <= _app.getToolBarHeight() * buttonNumber
					&& _toolBarAll != null
					&& _toolBarAll.getVisibility() == View.VISIBLE) {
				_toolBarAll.setVisibility(View.INVISIBLE);
				_toolBarOthers
						.setBackgroundResource(R.drawable.playback_others);
				if (_fullSizeToolbar != null) {
					_fullSizeToolbar.showQuality(false);
				}
			} else {
				if (_toolBar != null) {
					if (_toolBarAll != null
							&& _toolBarAll.getVisibility() == View.VISIBLE) {
						_toolBarAll.setVisibility(View.INVISIBLE);
					}
					if (_fullSizeToolbar != null) {
						_fullSizeToolbar.showQuality(false);
					}

					// Second level: the bottom bar, its buttons and the Live and Others buttons
					// are removed and their references nulled, so the next show() rebuilds them
					// all.
					_toolBar.removeAllViews();
					_mainContainer.removeView(_toolBar);
					_toolBar = null;
					_toolBarFirst = null;
					_toolBarLeftOne = null;
					_toolBarLeft = null;
					_toolBarPlay = null;
					_toolBarRight = null;
					_toolBarRightOne = null;
					_toolBarLast = null;
					_seekBar = null;
					_playbackView._timeTextOffset = 0;

					_mainContainer.removeView(_toolBarLive);
					_mainContainer.removeView(_toolBarOthers);
					_toolBarLive = null;
					_toolBarOthers = null;

					_playbackView.adjustUI(false);

					Paint paint = new Paint();
					paint.setTextSize(_progress.getTextSize());
					_textSize = paint.measureText(_progress.getText()
							.toString());
					// The counter goes back to the bottom-right corner, sized from its current
					// text.
					_progress.layout(
							_app.getScreenWidth() - (int) _textSize,
							_app.getScreenHeight()
									- (int) _progress.getTextSize() - 2,
							_app.getScreenWidth(), _app.getScreenHeight());
				} else {
					// Third level, once the bottom bar is gone: stops playback, calls
					// startPlaybackThread with 1 rather than the 0 used elsewhere, and closes the
					// dialog, preferring the one held by the app and clearing that reference.
					_playbackDialog._isPlaying = false;
					_playbackDialog.startPlaybackThread(1);
					_playbackView.stopPosThread();
					_liveView.clear();
					if (_app._playbackDialog != null) {
						_app._playbackDialog.dismiss();
						_app._playbackDialog = null;
					} else {
						_playbackDialog.dismiss();
					}
					_app.getSettings().setIsShowingPlayback(false);
				}
			}
		}
		return false;
	}

	/**
	 * Syncs the seek bar and counter with _currentIndex, then ends playback if a stop condition
	 * holds.
	 */
	public void showProgress() {
		if (_seekBar != null) {
			_seekBar.setSecondaryProgress(_currentIndex);
			_seekBar.setProgress(_currentIndex);
		}

		_progress.setText(_currentIndex + "/" + _total);
		Paint paint = new Paint();
		paint.setTextSize(_progress.getTextSize());
		_textSize = paint.measureText(_progress.getText().toString());

		int top = 0;
		if (_toolBar == null) {
			top = 0;
		} else {
			// Lifts the counter above the bottom bar while it exists: height 100 puts its bottom
			// 180px above the screen edge.
			top = (int) (_app.getToolBarHeight() * 1.8f);
		}

		_progress.layout(_app.getScreenWidth() - (int) _textSize,
				_app.getScreenHeight() - top
						- (int) _progress.getTextSize() - 2,
				_app.getScreenWidth(), _app.getScreenHeight() - top);

		// Stops going backward at frame 1, going forward at _total, or on reaching a requested
		// target frame.
		if ((_currentIndex == 1 && _playbackDialog._step < 0)
				|| (_currentIndex == _total && _playbackDialog._step > 0)
				|| _currentIndex == _playbackDialog._toPlayFrame) {
			_playbackDialog._isPlaying = false;
			if (_toolBarPlay != null) {
				_toolBarPlay.setButtonId(R.drawable.control_play);
			}

			_playFlag.setBackgroundResource(R.drawable.playback_pause_flag);
			_speed.setVisibility(View.INVISIBLE);
			_rate.setVisibility(View.INVISIBLE);

			_stepNumLeft = 0;
			_stepNumRight = 0;
			// Cleared once playback stops, so a reached target is not matched again on a later
			// frame, while a target not reached yet is kept for the play loop.
			_playbackDialog._toPlayFrame = 0;
		}
	}

	/**
	 * Saves the current playback picture through the snapshot built for the playback view.
	 */
	public void savePicToFile() {
		_snapshot.savePicToFile(false);
	}

	/**
	 * Shared by the first, previous, next and last buttons.
	 */
	private class PlayToFrameListener implements View.OnClickListener {

		private int _mode = 0;

		public PlayToFrameListener(int mode) {
			_mode = mode;
		}

		@Override
		public void onClick(View v) {
			if (!Utils.isFastDoubleClick()) {
				// These resets, the play icon and _isChanged happen before the edge checks, so
				// they apply even when the switch returns early at frame 1 or _total.
				_stepNumLeft = 0;
				_stepNumRight = 0;

				_toolBarPlay.setButtonId(R.drawable.control_play);

				_playbackDialog._isChanged = true;

				switch (_mode) {
				case MODE_FIRST:
					if (_currentIndex == 1) {
						return;
					} else {
						_playbackDialog._toPlayFrame = 1;
					}
					break;
				case MODE_PREVIOUS:
					if (_currentIndex == 1) {
						return;
					} else {
						_playbackDialog._toPlayFrame = _currentIndex - 1;
					}
					break;
				case MODE_NEXT:
					if (_currentIndex == _total) {
						return;
					} else {
						_playbackDialog._toPlayFrame = _currentIndex + 1;
					}
					break;
				case MODE_LAST:
					if (_currentIndex == _total) {
						return;
					} else {
						_playbackDialog._toPlayFrame = _total;
					}
					break;
				}

				_playFlag.setBackgroundResource(R.drawable.playback_pause_flag);
				_speed.setVisibility(View.INVISIBLE);
				_rate.setVisibility(View.INVISIBLE);

				_playbackDialog._step = 1;

				// When stopped, plays a one-frame range at the target. When already playing, only
				// _toPlayFrame and _step change, and showProgress() stops playback once the target
				// frame is shown.
				if (!_playbackDialog._isPlaying) {
					_playbackDialog._startFrame = _playbackDialog._toPlayFrame;
					_playbackDialog._endFrame = _playbackDialog._toPlayFrame;

					_playbackDialog._isPlaying = true;
					_playbackDialog.startPlaybackThread(0);
				}
			}
		}

	}

	/**
	 * Creates the full-size toolbar and its row holder once and adds the holder to the container;
	 * callers run it before touching _fullSizeToolbar or _commonToolbar.
	 */
	private void createToolbar() {
		if (_fullSizeToolbar == null) {
			_fullSizeToolbar = new FullSizeToolbar(_app, _context,
					_mainContainer, _playbackView, this);
			_toolBarAll = new ToolbarLayout(_app.getApplicationContext());
			// Hidden until show() or Others lays it out, so Back counts only a row that is seen.
			_toolBarAll.setVisibility(View.INVISIBLE);

			_commonToolbar = _fullSizeToolbar.getToolbar();
			_toolBarAll.addView(_commonToolbar);

			_toolBarAll.setOrientation(LinearLayout.HORIZONTAL);
			_toolBarAll
					.setBackgroundResource(R.drawable.playback_backgroud);
			_mainContainer.addView(_toolBarAll);
		}
	}

	/**
	 * Makes sure the toolbar exists, so the position thread can start even before show() has run.
	 */
	public void startPlaybackPosThread() {
		createToolbar();

		_fullSizeToolbar.startGetPosThread();
	}

	/**
	 * Shows the paused indicators only; the Play icon and _isPlaying are left as they are.
	 */
	public void showPauseStatus() {
		_speed.setVisibility(View.INVISIBLE);
		_rate.setVisibility(View.INVISIBLE);
		_playFlag.setBackgroundResource(R.drawable.playback_pause_flag);
	}


}
