/*
 * Shows a bitmap cropped to its centered square and stretched to fill the view, with an optional
 * emblem in the bottom-right corner and a border drawn on top. The composite is built once in
 * onSizeChanged into scaled, and onDraw only copies it to the screen. setBitmap clears scaled and
 * calls onSizeChanged itself so that a new bitmap is rebuilt at the current size. load fetches
 * through ImageCache and passes the result to setBitmap.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorrozo.android.app.R;
import com.solledor.util.ImageCache;
import com.solledor.util.Log;

public class FramedImageView extends View{
	
	/**
	 * -1 means the emblem is drawn at its drawable's intrinsic size; any other value is used for
	 * both its width and its height.
	 */
	public int emblem_size = -1;
	/**
	 * Drawable resource id of the emblem; 0 means no emblem.
	 */
	public int emblem;

	public FramedImageView(Context context) {this(context, null);}
	public FramedImageView(Context context, AttributeSet attrs) {super(context, attrs);}
	
	// get centered square bounding rect
	private static Rect square(Bitmap bmp){
		int w = bmp.getWidth(), h = bmp.getHeight(), x = 0, y = 0;
		// Crops the longer side to the shorter one, centered: a 200x100 bitmap gives x=50, w=100,
		// so the rect is (50,0,150,100); an odd difference rounds down.
		if(w > h){
			x = (w - h)/2;
			w = h;
		}else if(w < h){
			y = (h - w)/2;
			h = w;
		}
		return new Rect(x, y, x+w, y+h);
	}
	
	/**
	 * hasalpha decides both whether the mask is applied here and whether onDraw overlays the
	 * border.
	 */
	Bitmap original, scaled;
	boolean hasalpha;
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		try{
			if(original != null && w > 0 && h > 0 && 
					(scaled == null || w != scaled.getWidth() || h != scaled.getHeight())
			){
				hasalpha = original.hasAlpha();
		        // The composite is 2 pixels shorter than the view, and the emblem's y subtracts
		        // the same 2 pixels so it sits on the composite's bottom edge.
		        scaled = Bitmap.createBitmap(w, h-2, Bitmap.Config.ARGB_8888);
		        Rect src = square(original);
		        Rect dst = new Rect(0, 0, w, h-2);
		        Canvas canvas = new Canvas(scaled);
		        Paint paint = new Paint();
		        // For an opaque source, the mask is drawn first and SRC_IN then keeps image pixels
		        // only where the mask has coverage, so the photo takes the border's shape.
		        if(!hasalpha){
			        // mask
		        	NinePatchDrawable mask = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.avatar_border_mask);
		        	mask.setBounds(dst);
		        	mask.draw(canvas);
		        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        }
		        // Bitmap filtering smooths the scaling of the cropped square to the destination
		        // rect.
		        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
		        // image
		        canvas.drawBitmap(original, src, dst, paint);
		        // emblem
		        if(emblem != 0){
		        	Drawable e = getResources().getDrawable(emblem);
		        	int ew = emblem_size == -1 ? e.getIntrinsicWidth() : emblem_size;
		        	int eh = emblem_size == -1 ? e.getIntrinsicHeight() : emblem_size;
		        	int ex = w-ew, ey = h-eh-2;
		        	e.setBounds(ex, ey, ex+ew, ey+eh);
		        	e.draw(canvas);
		        }
			}
		}catch(OutOfMemoryError e){
			Log.w(e);
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		if(scaled != null) canvas.drawBitmap(scaled, 0, 0, null);
        // The border covers opaque images and also serves as the placeholder while no composite
        // exists.
        if(!hasalpha || scaled == null){
			Drawable d = getResources().getDrawable(R.drawable.avatar_border);
			d.setBounds(0, 0, getWidth(), getHeight());
			d.draw(canvas);
        }
	}
	
	public void load(String url){
		ImageCache.get_image(url, new ImageCache.Listener() {
			@Override protected void onDownloadComplete(Bitmap bmp) {
				setBitmap(bmp);
			}
		});
	}
	
	public void setBitmap(Bitmap bmp){
		// Clearing scaled forces a rebuild even when the size is unchanged; before layout, width
		// and height are 0, so nothing is built until the real onSizeChanged runs.
		scaled = null;
		original = bmp;
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}
	
	public void setImageResource(int id){
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(id);
		setBitmap(bd.getBitmap());
	}
}
