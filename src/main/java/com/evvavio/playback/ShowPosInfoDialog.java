/*
 * Shows one page of POS transaction rows as a hand-built table inside a dialog, with a fixed
 * header, vertical and horizontal scroll areas, row and page counters, and a six-button toolbar.
 * Every view gets absolute coordinates through layout() calls, derived from measured text widths
 * and the app's screen and toolbar sizes. Paging keeps a list of time ranges, one per known page.
 * Each toolbar request starts a SearchPosInfo with one range and _handler, and handleMessage then
 * redraws the body and moves the page index according to the pending mode. The playback button
 * finds the camera for the selected row's terminal and register and starts playback around that
 * row's time.
 */
package com.evvavio.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvavio.common.Camera;
import com.evvavio.common.NetInformation;
import com.evvavio.common.Utils;
import com.evvavio.common.VigilClientApp;
import com.evvavio.common.VigilDvr;
import com.evvavio.ui.HorizontalScrollLayout;
import com.evvavio.ui.ImageButton;
import com.evvavio.ui.ToolbarLayout;
import com.evvavio.vigilclientview.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ShowPosInfoDialog extends Dialog {

    private Context _context = null;
    private VigilClientApp _app;

    /**
     * Slots 0 to 9 hold the pixel width of each data column in display order; slot 10 is not a
     * column but the row height, which is copied into _lineHeight.
     */
    private int[] _posColumnWidth = new int[11];
    private int _cloudIndex = 0;
    private int _dvrIndex = 0;
    /**
     * Top offset of the header row, set to half the toolbar height.
     */
    private int _heightSpace = 0;
    private int _lineHeight = 0;
    /**
     * Header string ids in the same order as each row's fields, so header cell i sits above field
     * i.
     */
    private int[] _posHeaderId = new int[] {R.string.pos_quantity, R.string.pos_item, R.string.pos_value_num, R.string.pos_value_char,
        R.string.pos_register_num, R.string.pos_cashier, R.string.pos_receipt_num, R.string.pos_server_time, R.string.pos_idx, R.string.pos_terminal_num};

    private LinearLayout _posInfoAll = null;
    private LinearLayout _posInfoGroup = null;
    private LinearLayout _posHeader = null;
    private LinearLayout _posBody = null;
    private PosScrollView _scrollView = null;
    private HorizontalScrollLayout _horizontalScrollLayout = null;

    /**
     * The one cell currently highlighted by a tap.
     */
    private TextView _selectedItem = null;
    private TextView _selectedRow = null;
    private TextView _selectedPage = null;
    private ProgressDialog _progressDialog = null;

    private ToolbarLayout _toolBar = null;
    private ImageButton _toolBarFirst = null;
    private ImageButton _toolBarLeft = null;
    private ImageButton _toolBarPlayback = null;
    private ImageButton _toolBarRight = null;
    private ImageButton _toolBarLast = null;
    private ImageButton _toolBarGoto = null;
    /**
     * Start of the first page's range; every search for a next page not yet in _pageTime starts
     * here.
     */
    private String _firstFrom = null;
    /**
     * After showPosInfo runs, these hold the current page's last-row and first-row server times;
     * until then they hold the constructor's range.
     */
    private String _currentFrom = null;
    private String _currentTo = null;
    // The end a next page past the known ones was asked with; the DVR leaves that second out.
    private String _nextPageTo = null;

    private String _searchString = null;
    private TextView _background = null;
    /**
     * Suffix on the page counter: "+" while a further page may exist, cleared once a page comes
     * back shorter than the app's maximum row count, or empty.
     */
    private String _plus = null;
    /**
     * One from/to range per known page, where element i is page i + 1; it starts with the
     * constructor's range and grows only when a next page past the end loads.
     */
    private Vector<TimeStampFromTo> _pageTime = null;
    /**
     * Index of the selected row, set by touching a cell and reset to 0 whenever the body is
     * rebuilt; playback reads it.
     */
    private int _rowIndex = 0;
    private int _pageIndex = 0;
    /**
     * Target page index of a goto search, copied into _pageIndex when the search returns rows.
     */
    private int _gotoIndex = 0;
    /**
     * Mode of the request in flight, or 0 when none; a nonzero value makes the paging buttons
     * ignore further taps.
     */
    private int _newPageMode = 0;
    private Handler _handler = null;
    private HorizontalScrollView _gotoMenu = null;
    /**
     * Rows of the current page, each a list of field strings; playback reads index 7 as the server
     * time, 4 as the register, 8 as the idx and 9 as the terminal, matching the header order.
     */
    private Vector<Vector<String>> _vector = null;

    private static final int MODE_FIRST = 1;
    private static final int MODE_PREVIOUS = 2;
    private static final int MODE_NEXT = 3;
    private static final int MODE_LAST = 4;
    private static final int MODE_GOTO = 5;


    @SuppressLint("NewApi")
    public ShowPosInfoDialog(VigilClientApp app, Context context, Vector<Vector<String>> vector, int cloudIndex,
            int dvrIndex, String from, String to, String searchString)
    {
        super(context, R.style.Transparent1);
        _app = app;

        _context = context;
        _vector = vector;
        _cloudIndex = cloudIndex;
        _dvrIndex = dvrIndex;
        _firstFrom = from;
        _currentFrom = from;
        _currentTo = to;
        _searchString = searchString;


        if(_app.getSettings().isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // _plus and _pageTime must exist before showPosInfoFirst, which records the first range
        // and writes the page counter with the suffix.
        _plus = "+";
        _pageTime = new Vector<TimeStampFromTo>();
        showPosInfoFirst();
        // The toolbar is built after the table, so it is added to _posInfoAll after the scroll
        // area and counters.
        _toolBar = new ToolbarLayout(_context);
        _toolBar.layout(0, _app.getScreenHeight() - _app.getToolBarHeight(), _app.getScreenWidth(), _app.getScreenHeight());
        _toolBar.setBackgroundResource(R.drawable.toolbar_background);
        showToolbar();
        _posInfoAll.addView(_toolBar);
        setContentView(_posInfoAll);

        // Receives the result of a paging search. A null _progressDialog means the wait dialog was
        // canceled, so the result is dropped and the mode cleared. Otherwise a what of 0 carries
        // the new row vector in obj; any other value only shows a toast.
        _handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                if(_progressDialog == null){
                    _newPageMode = 0;
                    return;
                }
                _progressDialog.dismiss();

                if(msg.what == 0){
                    @SuppressWarnings("unchecked")
                    Vector<Vector<String>> resultVector = (Vector<Vector<String>>) msg.obj;
                    // An empty page keeps the rows on screen, and _vector stays the rows they show.
                    if(resultVector == null || resultVector.isEmpty()){
                        _app.ToastMessage(R.string.messageNoPosInfo);
                        _plus = "";
                    }
                    else{
                        _vector = resultVector;
                        showPosInfo();
                        // The page index moves only after a non-empty result, so a failed or empty
                        // request leaves it on the page still shown. For example, a previous
                        // request on page 3 moves _pageIndex from 2 to 1, and the counter reads
                        // "Page: 2 / 3+".
                        switch(_newPageMode){
                        case MODE_FIRST:
                            _pageIndex = 0;
                            break;
                        case MODE_PREVIOUS:
                            if(_pageIndex > 0){
                                _pageIndex--;
                            }
                            break;
                        // A next page past the end of the known list records its range, the end it
                        // was asked with, so later first, previous, last and goto jumps can reuse
                        // it without searching forward again.
                        case MODE_NEXT:
                            _pageIndex++;
                            if(_pageIndex >= _pageTime.size()){
                                _pageTime.add(new TimeStampFromTo(_currentFrom, _nextPageTo));
                            }
                            break;
                        case MODE_LAST:
                            _pageIndex = _pageTime.size() - 1;
                            break;
                        case MODE_GOTO:
                            _pageIndex = _gotoIndex;
                            break;
                        }
                        // showPosInfo has just reset _rowIndex to 0, so this reads "Row: 1 / n"
                        // for the new page.
                        _selectedRow.setText("Row: "+(_rowIndex + 1) + " / "+_vector.size());
                    }
                    // Rewritten even for an empty result, so a cleared suffix shows at once.
                    _selectedPage.setText("Page: "+(_pageIndex + 1) + " / "+_pageTime.size()+_plus);
                }
                else{
                    _app.ToastMessage(R.string.messageNoPosInfo);
                }
                // Reached on every path past the dismissal, so the toolbar accepts the next paging
                // tap.
                _newPageMode = 0;
            }

        };
    }

    // 显示POS字符窗口
    private void showPosInfoFirst()
    {
        _posInfoAll = new ToolbarLayout(_context);
        _posInfoGroup = new ToolbarLayout(_context);
        _posHeader = new ToolbarLayout(_context);

        // Initial column widths come from fixed sample strings measured at a default TextView's
        // text size; getNewTextWidth may widen them afterwards.
        float textSize = (new TextView(_context)) .getTextSize();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        _posColumnWidth[0] = (int) paint.measureText("Qty.ab");
        _posColumnWidth[1] = (int) paint.measureText("Credit Card");
        _posColumnWidth[2] = (int) paint.measureText("1234567.89");
        _posColumnWidth[3] = (int) paint.measureText("codeab");
        _posColumnWidth[4] = (int) paint.measureText("Reg #ab");
        _posColumnWidth[5] = (int) paint.measureText("cashierb");
        _posColumnWidth[6] = (int) paint.measureText("Receipt #ab");
        _posColumnWidth[7] = (int) paint.measureText("2012-12-22 22:22:2212");
        _posColumnWidth[8] = (int) paint.measureText("22343256");
        _posColumnWidth[9] = (int) paint.measureText("Term #ab");
        // Row height is the mean width of a two-character and a three-character sample; widths of
        // 20 and 30 give 25 px.
        _posColumnWidth[10] = ((int) paint.measureText("22") + (int) paint.measureText("222")) / 2;

        _heightSpace = _app.getToolBarHeight()/2;
        // Runs before _lineHeight is copied, since it can grow entries of _posColumnWidth.
        getNewTextWidth();
        _lineHeight = _posColumnWidth[10];
        int leftX = _app.getToolBarHeight()/2;
        int left = leftX;
        int right = 0;
        TextView headerBackground = new TextView(_context);
        headerBackground.setBackgroundColor(Color.BLACK);
        _posHeader.addView(headerBackground);
        // Header cells abut: each spans its width minus one pixel from its left edge, and the next
        // starts one pixel later. Starting at 40 with widths 60 and 90, the cells cover 40..99 and
        // 100..189. The loop bound comes from the settings' show/hide flag array, so a header id
        // and a width must exist for every index it reaches.
        for( int i = 0 ; i < _app.getSettings().getPosShowOrHideFlagArray().length ; i++){
            TextView posItem = new TextView(_context);
            posItem.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
            posItem.setTextColor(Color.WHITE);
            posItem.setSingleLine(true);

            String itemName = _context.getResources().getString(_posHeaderId[i]);
            posItem.setGravity(Gravity.CENTER);

            posItem.setText(itemName);
            right = _posColumnWidth[i] + left - 1;
            posItem.layout(left, _heightSpace, right, _heightSpace + _lineHeight);
            left= right+1;
            _posHeader.addView(posItem);

        }
        // The black view was added first so it draws beneath the cells, and it extends 3 px past
        // them on each side as a border.
        headerBackground.layout(leftX - 3, _heightSpace - 3 , right + 3, _heightSpace + _lineHeight + 3);

        _posHeader.layout(0, 0, _app.getToolBarHeight()/2 + left, _heightSpace + _lineHeight + 3);

        _background = new TextView(_context);
        _background.setBackgroundColor(Color.BLACK);

        // The constructor's range becomes page 1, recorded before showPosInfo overwrites
        // _currentFrom and _currentTo.
        _pageTime.add(new TimeStampFromTo(_currentFrom, _currentTo));

        _scrollView = new PosScrollView(_context);
        // The body scrolls vertically between the bottom of the header and the top of the toolbar.
        _scrollView.layout(0, _posHeader.getBottom(), _posHeader.getRight(), _app.getScreenHeight() - _app.getToolBarHeight());
        // This needs _background and _scrollView created first, because showPosInfo adds the
        // background to the body and the body to the scroll view.
        showPosInfo();
        _posInfoGroup.addView(_posHeader);
        _posInfoGroup.addView(_scrollView);
        _posInfoGroup.layout(0, 0, _posHeader.getRight(), _app.getScreenHeight() - _app.getToolBarHeight());
        // Header and body share one horizontal scroller, so they scroll sideways in step.
        _horizontalScrollLayout = new HorizontalScrollLayout(_context);
        _horizontalScrollLayout.addView(_posInfoGroup);
        _horizontalScrollLayout.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight() - _app.getToolBarHeight());
        _posInfoAll.addView(_horizontalScrollLayout);
        _selectedRow = new TextView(_context);
        _selectedRow.setText("Row: 1 / "+_vector.size());
        _selectedRow.layout(_app.getToolBarHeight()/2, 0, _app.getToolBarHeight()*3, _app.getToolBarHeight());
        _selectedPage = new TextView(_context);
        _selectedPage.setText("Page: 1 / 1"+_plus);
        // The page counter is right-aligned by measuring its initial text and placing its left
        // edge that width, plus half a toolbar height, in from the right screen edge.
        textSize = paint.measureText(_selectedPage.getText().toString());
        _selectedPage.layout(_app.getScreenWidth() - (int)textSize - _app.getToolBarHeight()/2, 0, _app.getScreenWidth(),
                             _app.getToolBarHeight() - _app.getToolBarHeight()/2);
        _selectedRow.setSingleLine(true);
        _selectedPage.setSingleLine(true);
        _posInfoAll.addView(_selectedRow);
        _posInfoAll.addView(_selectedPage);

    }

    /**
     * Rebuilds the table body from _vector. The old body is detached from the scroll view first,
     * and the shared _background view becomes the new body's first child so it draws under the
     * cells. It also leaves the first row's time in _currentTo and the last row's in _currentFrom,
     * which the next-page request uses.
     */
    private void showPosInfo()
    {
        if(_posBody != null){
            _posBody.removeAllViews();
            _scrollView.removeView(_posBody);
            _posBody = null;
        }

        _posBody = new ToolbarLayout(_context);
        _posBody.setOrientation(LinearLayout.VERTICAL);
        _scrollView.addView(_posBody);
        _posBody.addView(_background);

        _rowIndex = 0;
        boolean isWhite = false;
        int leftX = _app.getToolBarHeight()/2;
        int left = leftX;
        TextView posItem = null;
        _currentFrom = "";
        _currentTo = "";
        for(int i = 0; _vector != null && i < _vector.size(); i++){
            left = leftX;
            Vector<String> subVector = _vector.get(i);
            // The flag flips before each row, so row 0 is white, row 1 light gray, and so on; the
            // touch handler restores colors by the same even/odd rule.
            if(isWhite){
                isWhite = false;
            }
            else{
                isWhite = true;
            }
            for(int j = 0; j < subVector.size(); j++){
                    posItem = new TextView(_context);
                    posItem.setSingleLine();


                    String itemName;
                    // Fields 0 and 2 are right-aligned with two trailing spaces; the others get
                    // one leading space as padding.
                    if(j != 0 && j!= 2){
                        itemName = " "+subVector.get(j);
                    }
                    else{
                        itemName = subVector.get(j) +"  ";
                        posItem.setGravity(Gravity.RIGHT);
                    }
                    posItem.setTextColor(Color.BLACK);
                    posItem.setText(itemName);
                    if(isWhite){
                        posItem.setBackgroundColor(Color.WHITE);
                    }
                    else{
                        posItem.setBackgroundColor(Color.LTGRAY);
                    }
                    // Tapping a cell selects it: any open goto menu closes, the row index is taken
                    // from the cell's top edge, and the previously tapped cell gets its stripe
                    // color back. With 25 px rows, a cell at top 75 is row 3 and shows "Row: 4 /
                    // n". Only the tapped cell is highlighted, and returning false leaves the
                    // event to other handlers.
                    posItem.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(_gotoMenu != null){
                                    _posInfoAll.removeView(_gotoMenu);
                                    _gotoMenu = null;
                                    _newPageMode = 0;
                                }
                                _rowIndex = v.getTop() / _lineHeight;
                                _selectedRow.setText("Row: "+(_rowIndex + 1) + " / "+_vector.size());
                                if(_selectedItem != null){
                                    if((_selectedItem.getTop() / _lineHeight) % 2 == 0){
                                        _selectedItem.setBackgroundColor(Color.WHITE);
                                    }
                                    else{
                                        _selectedItem.setBackgroundColor(Color.LTGRAY);
                                    }
                                    _selectedItem.setTextColor(Color.BLACK);
                                }
                                _selectedItem = (TextView) v;
                                _selectedItem.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
                                _selectedItem.setTextColor(Color.WHITE);
                            }
                            return false;
                        }
                    });
                    int right = _posColumnWidth[j] + left - 1;
                    // Row i spans from _lineHeight * i to _lineHeight * (i + 1), which lets the
                    // touch handler divide a cell's top edge back into a row index.
                    posItem.layout(left, _lineHeight * i , right, _lineHeight * (i + 1));
                    left = right+1;
                    _posBody.addView(posItem);
            }
            // The first row's server time fills _currentTo once, while _currentFrom is overwritten
            // on each pass and ends with the last row's.
            if(_currentTo.isEmpty()){
                _currentTo = subVector.get(7);
            }
            _currentFrom = subVector.get(7);
        }
        // A page shorter than the maximum row count is taken as the last one, so the "+" suffix
        // goes away.
        if(_app.getMaxRowCount() > _vector.size()){
            _plus = "";
        }

        // Content height is the last cell's bottom plus a 3 px border, or just 3 when there are no
        // rows; the background spans from 3 px left of the table to 3 px past the last column's
        // right edge.
        int posHeight;
        if(posItem != null) {
            posHeight = posItem.getBottom() + 3;
        }
        else {
            posHeight = 3;
        }
        _background.layout(leftX - 3, 0 , left + 2, posHeight);
        _posBody.layout(0, 0, _posHeader.getRight(), _lineHeight + posHeight);
    }

    /**
     * Widens each column to fit the settings' longest known value for it plus "ab" as margin;
     * widths only grow, and entries past the settings array keep their sample widths. The settings
     * array may hold at most 11 entries, the size of _posColumnWidth.
     */
    private void getNewTextWidth()
    {
        Paint paint = new Paint();
        paint.setTextSize((new TextView(_context)).getTextSize());
        for(int i = 0; i < _app.getSettings()._posMaxLongColumn.length; i++){
            int tmp = (int)paint.measureText(_app.getSettings()._posMaxLongColumn[i]+"ab");
            if(_posColumnWidth[i] < tmp){
                _posColumnWidth[i] = tmp;
            }
        }
    }



    /**
     * Creates each of the six buttons once and lays all of them out on every call, so it also
     * re-places them after rotation. The screen width is split into sixths in the order first,
     * previous, goto, next, last, playback; on a 720 px width each button is 120 px, and goto
     * covers 240 to 360.
     */
    private void showToolbar()
    {
        int cnt = 0;

        _toolBar.layout(0, _app.getScreenHeight() - _app.getToolBarHeight(), _app.getScreenWidth(), _app.getScreenHeight());
        if (null == _toolBarFirst) {
            _toolBarFirst = new ImageButton(_context, R.drawable.toolbar_firstpage, 0);
            _toolBarFirst.setOnClickListener(new NewPageListener(MODE_FIRST));
            _toolBar.addView(_toolBarFirst);
        }
        int top = 0;
        int bottom = top + _app.getToolBarHeight();
        int buttonRange = (_app.getScreenWidth() / 6);
        _toolBarFirst.layout(cnt++ * buttonRange, top, buttonRange * 1, bottom);

        if (null == _toolBarLeft) {
            _toolBarLeft = new ImageButton(_context, R.drawable.toolbar_previoustpage, 0);
            _toolBarLeft.setOnClickListener(new NewPageListener(MODE_PREVIOUS));
            _toolBar.addView(_toolBarLeft);
        }
        _toolBarLeft.layout(cnt++ * buttonRange, top, buttonRange * 2, bottom);

        if (null == _toolBarGoto) {
            _toolBarGoto = new ImageButton(_context, R.drawable.toolbar_gotopage, 0);
            _toolBarGoto.setOnClickListener(new NewPageListener(MODE_GOTO));
            _toolBar.addView(_toolBarGoto);
        }
        _toolBarGoto.layout(cnt++ * buttonRange, top, buttonRange * 3, bottom);

        if (null == _toolBarRight) {
            _toolBarRight = new ImageButton(_context, R.drawable.toolbar_nextpage, 0);
            _toolBarRight.setOnClickListener(new NewPageListener(MODE_NEXT));
            _toolBar.addView(_toolBarRight);
        }
        _toolBarRight.layout(cnt++ * buttonRange, top, buttonRange * 4, bottom);

        if (null == _toolBarLast) {
            _toolBarLast = new ImageButton(_context, R.drawable.toolbar_lastpage, 0);
            _toolBarLast.setOnClickListener(new NewPageListener(MODE_LAST));
            _toolBar.addView(_toolBarLast);
        }
        _toolBarLast.layout(cnt++ * buttonRange, top, buttonRange * 5, bottom);

        if (null == _toolBarPlayback) {
            _toolBarPlayback = new ImageButton(_context, R.drawable.toolbar_playback, 0);
            setPlaybackListener();
            _toolBar.addView(_toolBarPlayback);
        }
        _toolBarPlayback.layout(cnt++ * buttonRange, top, buttonRange * 6, bottom);

    }

    /**
     * One listener per paging button, holding the mode it requests.
     */
    private class NewPageListener implements View.OnClickListener
    {
        private int _mode = 0;

        public NewPageListener(int mode)
        {
            _mode = mode;
        }

        /**
         * Ignores fast repeats and taps while another request is pending. The wait dialog and the
         * mode are set up front for every mode except goto, where only a two-page toggle goes
         * straight to a search. Each case then either returns early, undoing that setup when there
         * is nothing to load, or fills from and to for the search.
         */
        @Override
        public void onClick(View v) {
            if(Utils.isFastDoubleClick()){
                return;
            }

            if(_newPageMode > 0){
                return;
            }
            if((_mode != MODE_GOTO) || (_mode == MODE_GOTO && _pageTime.size() == 2)){
                showDialog();
                _newPageMode = _mode;
            }
            String from = null;
            String to = null;
            switch(_mode){
            case MODE_FIRST:
                // First and previous do nothing while page 1 is shown.
                if(_pageIndex <= 0){
                    if(_progressDialog != null){
                        _progressDialog.dismiss();
                    }
                    _newPageMode = 0;
                    return;
                }
                from = _pageTime.get(0).getFrom();
                to = _pageTime.get(0).getTo();
                break;
            case MODE_PREVIOUS:
                if(_pageIndex <= 0){
                    if(_progressDialog != null){
                        _progressDialog.dismiss();
                    }
                    _newPageMode = 0;
                    return;
                }
                from = _pageTime.get(_pageIndex -1).getFrom();
                to = _pageTime.get(_pageIndex - 1).getTo();
                break;
            case MODE_NEXT:
                // A current page shorter than the maximum row count means there is no next page,
                // the same test showPosInfo uses for the suffix.
                if(_app.getMaxRowCount() > _vector.size()){
                    if(_progressDialog != null){
                        _progressDialog.dismiss();
                    }
                    _newPageMode = 0;
                    return;
                }
                // A next page already in _pageTime reuses its stored range. Otherwise the search
                // runs from the first page's start up to the current page's last-row time, and
                // that end is kept for handleMessage to record.
                if(_pageIndex + 1 < _pageTime.size() && _pageIndex != -1){
                    from = _pageTime.get(_pageIndex+1).getFrom();
                    to = _pageTime.get(_pageIndex + 1).getTo();
                }
                else{
                    from = _firstFrom;
                    to = _currentFrom;
                    _nextPageTo = to;
                }
                break;
            case MODE_LAST:
                // Last only reaches pages already in _pageTime, and does nothing when the last
                // known page is already shown.
                if(_pageIndex == _pageTime.size() -1) {
                    if(_progressDialog != null){
                        _progressDialog.dismiss();
                    }
                    _newPageMode = 0;
                    return;
                }
                from = _pageTime.get(_pageTime.size() -1).getFrom();
                to = _pageTime.get(_pageTime.size() - 1).getTo();
                break;
            case MODE_GOTO:
                // A second goto tap closes an open menu instead of searching.
                if(_gotoMenu != null){
                    _posInfoAll.removeView(_gotoMenu);
                    _gotoMenu = null;
                    _newPageMode = 0;
                    return;
                }
                // More than two known pages open a page picker without a search, two pages just
                // toggle to the other page, and a single page does nothing.
                if(_pageTime.size() > 2){
                    drawGotoMenu();
                    return;
                }
                else if(_pageTime.size() == 2){
                    _gotoIndex = (_pageIndex == 0? 1:0);
                    from = _pageTime.get(_gotoIndex).getFrom();
                    to = _pageTime.get(_gotoIndex).getTo();
                }
                else{
                    _newPageMode = 0;
                    return;
                }
                break;
            default:
                break;
            }

            // Hands the chosen range and _handler to SearchPosInfo; handleMessage expects a what
            // of 0 with a row vector on success.
            SearchPosInfo searchPosInfo = new SearchPosInfo(_app,_context, _handler, _cloudIndex, _dvrIndex ,null, from, to, _searchString, true);
            searchPosInfo.runForNewPage();
        }
    }

    /**
     * A ScrollView whose children keep the coordinates set by layout(); it also handles rotation
     * for the whole dialog.
     */
    private class PosScrollView extends ScrollView
    {
        public PosScrollView(Context context) {
            super(context);
        }

        // Children are positioned manually, so the default layout pass is skipped
        @Override
        @SuppressLint({"NewApi", "DrawAllocation"})
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
        }

        /**
         * Rereads the screen metrics through the app, which requires _context to be an Activity,
         * then re-lays the scroll areas, page counter and toolbar for the new size and scrolls
         * both directions back to the origin.
         */
        @Override
        @SuppressLint("NewApi")
        // If screen is rotated
        public void onConfigurationChanged(Configuration newConfig)
        {
            _app.initialize((Activity) _context);

            // 为POS window
            _scrollView.scrollTo(0, 0);
            _scrollView.layout(0, _posHeader.getBottom(), _posHeader.getRight(), _app.getScreenHeight() - _app.getToolBarHeight());
            _posInfoGroup.layout(0, 0, _posHeader.getRight(), _app.getScreenHeight() - _app.getToolBarHeight());
            _horizontalScrollLayout.layout(0, 0, _app.getScreenWidth(), _app.getScreenHeight() - _app.getToolBarHeight());
            _horizontalScrollLayout.scrollTo(0, 0);


            // Reset the current positions
            float textSize = (new TextView(_context)).getTextSize();
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            textSize = paint.measureText(_selectedPage.getText().toString());
            _selectedPage.layout(_app.getScreenWidth() - (int)textSize - _app.getToolBarHeight()/2, 0, _app.getScreenWidth(),
                                 _app.getToolBarHeight() - _app.getToolBarHeight()/2);


            // 为Toolbar
            showToolbar();


            // Drops the goto menu state and any pending mode, so the next goto tap builds a menu
            // for the new screen size.
            if(_gotoMenu != null) {
                _gotoMenu.removeAllViews();
                _gotoMenu = null;
                _newPageMode = 0;
            }
        }
    }

    /**
     * The from and to time strings of one page's search range, fixed once built.
     */
    private class TimeStampFromTo
    {
        private String _from;
        private String _to;

        public TimeStampFromTo(String from, String to)
        {
            _from = from;
            _to = to;
        }

        public String getFrom() {
            return _from;
        }

        public String getTo() {
            return _to;
        }
    }

    /**
     * Gives the playback button a handler that starts playback for the selected row on the camera
     * mapped to that row's terminal and register.
     */
    private void setPlaybackListener() {
        _toolBarPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isFastDoubleClick()){
                    return;
                }
                // Guards against a row index that is not on the current page.
                if(_rowIndex >= _vector.size()){
                    return;
                }
                String timeStamp = _vector.get(_rowIndex).get(7);
                String terminal = _vector.get(_rowIndex).get(9);
                String register = _vector.get(_rowIndex).get(4);
                String idx = _vector.get(_rowIndex).get(8);
                // Pads the register to four digits, so "12" becomes "0012"; a register longer than
                // four characters makes substring throw.
                register = "0000".substring(0, 4 - register.length()) + register;
                // With terminal "3" the key is ";3:0012;". It is matched against each camera's POS
                // map wrapped in semicolons, so the map's first and last entries match like inner
                // ones.
                String map = ";" + terminal + ":" + register + ";";
                String from = null;
                String to = null;
                String startTime = null;
                try{
                    // The window spans 30 s on either side of the row's time, so 10:00:00 gives
                    // 09:59:30 to 10:00:30. A stamp that fails to parse leaves from, to and
                    // startTime null, and they are passed on as null.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = df.parse(timeStamp);
                    long time = date.getTime();
                    Date fromDate = new Date();
                    fromDate.setTime(time - 30000); // 向前30S
                    Date toDate = new Date();
                    toDate.setTime(time + 30000);   // 向后30S
                    from = df.format(fromDate);
                    to = df.format(toDate);
                    Date startDate = new Date();
                    startDate.setTime(time);
                    startTime = df.format(startDate);
                }
                catch(Exception e){
                }
                VigilDvr dvr = _app.getSettings().getDvrList(_cloudIndex).get(_dvrIndex);
                List<Camera> list = dvr.getCameraList();
                NetInformation netInfo = null;
                // Only the first camera whose map contains the key is used; the loop breaks after
                // starting that camera's playback thread, which is handed the wait dialog.
                for(int i = 0; i < list.size(); i++){
                    Camera camera = list.get(i);
                    if(!(";"+camera.getPosMap()+";").contains(map)) continue;

                    _progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.waitForLoginDvr), true);
                    _progressDialog.setCanceledOnTouchOutside(false);
                    _progressDialog.setCancelable(true);
                    _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _progressDialog = null;
                            }
                            }
                    );
                    netInfo = new NetInformation();
                    netInfo.setLiveViewNetInfo(_app, _cloudIndex, _dvrIndex, camera);
                    StartPlaybackThread startPlaybackThread = new StartPlaybackThread(_app, _context, netInfo, from, to, _progressDialog, idx, startTime);
                    startPlaybackThread.start();
                    break;
                }
                // netInfo stays null only when no camera matched.
                if(netInfo == null) {
                    _app.ToastMessage(R.string.messageNoCameraFound);
                }
            }
        });
    }

    /**
     * Toggles a strip of numbered page buttons just above the toolbar, one toolbar-height square
     * per known page. With an 80 px toolbar and 5 pages the strip is 400 px wide and the numbers
     * are drawn at 48 px.
     */
    private void drawGotoMenu()
    {
        if(null == _gotoMenu) {
            LinearLayout ll = new LinearLayout(_context);
            int layoutButtonRange = _app.getToolBarHeight();

            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.layout(0, 0, _pageTime.size() * layoutButtonRange, layoutButtonRange);

            int textSize = (int) (_app.getToolBarHeight() * 0.6f);
            for(int i = 0; i < _pageTime.size(); i++) {
                TextView tv = new TextView(_context);

                tv.setTextColor(Color.WHITE);
                String str = "" + (i +1);
                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString);

                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine();

                tv.setBackgroundResource(R.drawable.ptz_menu1);
                tv.layout(layoutButtonRange*i, 0, layoutButtonRange*(i+1), layoutButtonRange);
                tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // The cell stays highlighted while pressed or dragged, and gets its
                        // drawable back on release or cancel.
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            view.setBackgroundColor(_context.getResources().getColor(R.color.playbackTitleLine));
                        } else {
                            view.setBackgroundResource(R.drawable.ptz_menu1);
                        }

                        return false;
                    }
                });

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // The page index is read back from the label text, so labels must stay
                        // plain page numbers.
                        _gotoIndex = Integer.parseInt(((TextView) v).getText().toString()) - 1;
                        // Choosing the page already shown only closes the menu.
                        if (_pageIndex != _gotoIndex) {
                            showDialog();
                            _newPageMode = MODE_GOTO;
                            String from = _pageTime.get(_gotoIndex).getFrom();
                            String to = _pageTime.get(_gotoIndex).getTo();
                            SearchPosInfo searchPosInfo = new SearchPosInfo(_app, _context, _handler, _cloudIndex, _dvrIndex, null, from, to, _searchString, true);
                            searchPosInfo.runForNewPage();
                        } else {
                            _newPageMode = 0;
                        }
                        _posInfoAll.removeView(_gotoMenu);
                        _gotoMenu = null;

                    }
                });
                ll.addView(tv);
            }
            LinearLayout.LayoutParams  fillParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            _gotoMenu = new HorizontalScrollView(_context);
            _gotoMenu.setHorizontalScrollBarEnabled(false);
            _gotoMenu.setLayoutParams(fillParent);
            _gotoMenu.layout(0, _app.getScreenHeight() - _app.getToolBarHeight() * 2, _app.getScreenWidth(), _app.getScreenHeight() - _app.getToolBarHeight());
            _gotoMenu.addView(ll);


            _posInfoAll.addView(_gotoMenu);
        }
        else {
            _posInfoAll.removeView(_gotoMenu);
            _gotoMenu = null;
            _newPageMode = 0;
        }
    }

    /**
     * Shows the wait dialog for a paging search. It can be canceled with back but not by touching
     * outside; canceling nulls _progressDialog and clears the mode, so handleMessage drops the
     * late result. It also closes any open goto menu.
     */
    private void showDialog()
    {
        _progressDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.waitForLoginDvr), true);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _progressDialog = null;
                    _newPageMode = 0;

                }
            }
        );
        if(_gotoMenu != null ){
            _posInfoAll.removeView(_gotoMenu);
            _gotoMenu = null;
        }
    }

    /**
     * Back closes an open goto menu first; with no menu open, it clears the app's shared POS info
     * vector and closes the dialog. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: // 返回键
            if(_gotoMenu != null ) {
                _posInfoAll.removeView(_gotoMenu);
                _gotoMenu = null;
                _newPageMode = 0;
            }
            else {
                _app.getSettings().getPosInfoVector().clear();
                dismiss();
            }
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
}
