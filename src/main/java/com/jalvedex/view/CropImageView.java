/*
 * Scales its drawable uniformly so it covers the whole frame each time layout sets the frame. It
 * centers the image horizontally when it overflows sideways and keeps its top edge pinned when it
 * overflows vertically.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
    }
    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setScaleType(ScaleType.MATRIX);
    }
    public CropImageView(Context context) {
    	super(context);
    	setScaleType(ScaleType.MATRIX);
    }
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if (getDrawable() == null)
			return super.setFrame(l, t, r, b);
		Matrix m = getImageMatrix();
		int w = r - l;
		int h = b - t;
		float scaleWidth = (float)w / (float)getDrawable().getIntrinsicWidth();
		float scaleHeight = (float)h / (float)getDrawable().getIntrinsicHeight();
		// The larger factor makes the image cover both axes; a 200x100 drawable in a 100x100 view
		// gets scale 1.0 and width 200, shifted left by (200-100)/2 = 50.
		float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
		m.setScale(scale, scale, 0, 0);
		if (scale == scaleHeight){
			float tanslateX = (scale * getDrawable().getIntrinsicWidth() - w) / 2;
			m.postTranslate(-tanslateX, 0);
		}
		setImageMatrix(m);
		return super.setFrame(l, t, r, b);
	}
}
