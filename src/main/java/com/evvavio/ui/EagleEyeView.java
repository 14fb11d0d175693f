/*
 * ImageView that draws a dark gray two-pixel frame just inside its edges, plus a red outline
 * rectangle whose corners drawRect gives as fractions of the view size.
 */
package com.evvavio.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class EagleEyeView extends ImageView {
	private float _left = 0;
	private float _top = 0;
	private float _right = 0;
	private float _bottom = 0;
	
	public EagleEyeView(Context context){
		super(context);
	}
	
	public float getL() {
		return _left;
	}
	
	public float getT() {
		return _top;
	}
	
	public float getR() {
		return _right;
	}
	
	public float getB() {
		return _bottom;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeWidth(2);
		canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		
		paint.setColor(Color.RED);
		canvas.drawRect(_left, _top, _right, _bottom, paint);
	}
	
	/**
	 * Stores pixel corners, not fractions: on a 400 by 300 view, 0.25, 0.5, 0.75, 1 gives 100,
	 * 150, 300, 300. Called before layout, every corner is 0.
	 */
	public void drawRect(float l,float t,float r, float b) {
		_left = getWidth()*l;
		_top = getHeight()*t;
		_right = getWidth()*r;
		_bottom = getHeight()*b;
		invalidate();
	}
}
