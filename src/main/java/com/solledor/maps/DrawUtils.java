/*
 * Shared bitmaps, paints and drawing routines for map markers: speech bubbles, square markers,
 * directional edge pinpointers and a downward pin with a count badge. The bitmaps are static and
 * reference-counted. allocate_bitmaps increments ref and decodes resources only when none are
 * loaded, and release_bitmaps decrements it and recycles everything once it reaches zero, so the
 * calls must be paired. The drawing methods index the arrays by theme and, for pinpointers, by
 * direction, and draw relative to the canvas's current origin.
 */
package com.solledor.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.dorrozo.android.app.R;
import com.solledor.app.App;

public class DrawUtils {
  
  public static final int THEME_4SQ = 0;
  public static final int THEME_GRAY = 1;
  
  /**
   * Height reserved for the bubble's pointer tip, added to the bubble height in drawBubble.
   */
  public static final int tip_h = App.dp(20);
  
  /**
   * Direction indices; they also select the column in pinpointer, whose decode order is up, down,
   * left, right.
   */
  public static int UP;
  public static int DOWN;
  public static int LEFT;
  public static int RIGHT;
  
  static Bitmap[][] pinpointer;
  static Bitmap[] square;
  static Bitmap[] down;
  static Bitmap[] circle;

  /**
   * Nine-patch bubble backgrounds, indexed by theme.
   */
  static int[] npd_id = { R.drawable.map_venuebubble, R.drawable.map_tweetbubble };
  
  /**
   * Number of allocate_bitmaps calls not yet matched by release_bitmaps.
   */
  public static int ref = 0;
  
  static {
    UP = 0;
    DOWN = 1;
    LEFT = 2;
    RIGHT = 3;    
  }
  
  
  static final TextPaint text_paint;
  static {
    text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    text_paint.setTextSize(App.dp(27));
    text_paint.setColor(0xffffffff);
  }

  static final TextPaint fsq_venue_paint;
  static {
    fsq_venue_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    fsq_venue_paint.setTextSize(App.dp(30));
    fsq_venue_paint.setColor(0xffffffff);
  }
  
  static final TextPaint circle_text_paint;
  static {
    circle_text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    circle_text_paint.setTextSize(App.dp(20));
    circle_text_paint.setColor(0xffffffff);
    // Centred alignment makes drawText's x the middle of the number, which drawDownPinpointer
    // places at the badge centre.
    circle_text_paint.setTextAlign(Paint.Align.CENTER);
  }
  
  /**
   * Draws the bubble so its bottom centre sits on the canvas origin and undoes the translation
   * before returning. With 1 dp = 1 px and a 100 x 40 layout, w = 132 and h = 40 + 20 + 37 = 97,
   * so the canvas first shifts by (-66, -97). The returned rect is in the bubble's own
   * coordinates, origin at its top-left.
   */
  public static Rect drawBubble(final Context c, Canvas canvas, ChirpOverlayItem coi) {
    int h = coi.sl.getHeight() + tip_h + App.dp(37);
    int w = coi.sl.getWidth() + App.dp(32);
    canvas.translate(-w/2, -h);

    Rect npd_rect = new Rect(0, 0, w, h);
    NinePatchDrawable npd = (NinePatchDrawable)c.getResources().getDrawable(npd_id[coi.theme]);
    npd.setBounds(npd_rect);
    
    npd.draw(canvas);
    // Text inset inside the nine-patch, reversed right after drawing so the final shift lands back
    // on the original origin.
    canvas.translate(App.dp(16), App.dp(17));
    coi.sl.draw(canvas);
    canvas.translate(App.dp(-16), App.dp(-17));
    
    canvas.translate(w/2, h);    
    return npd_rect;
  }
  
  public static void drawSquare(Canvas canvas, Bitmap avatar, int theme, ChirpOverlayItem.Specification s) {

    // Centres the avatar horizontally and raises it 2 dp: with w 60 and avatar 40, offset = 10 and
    // the avatar sits at (10, 8) in pixels at 1 dp = 1 px.
    int offset = (s.w - s.avatar_size)/2;
    
    if (square[theme] != null)
      canvas.drawBitmap(square[theme], 0, 0, null);
    
    if (avatar != null)
      canvas.drawBitmap(avatar, offset, offset-App.dp(2), null);
  }
  
  public static void drawEdgePinpointer(Canvas canvas, Bitmap edge_avatar, int mode, int theme, ChirpOverlayItem.Specification s) {

    // so is the avatar's side inset, bo its inset from the far end along the height; with edge_w
    // 60, edge_avatar_size 40 and edge_h 70, so = 10 and bo = 70 - 40 - 10 = 20.
    int so = (s.edge_w - s.edge_avatar_size)/2;
    int bo = s.edge_h - s.edge_avatar_size - so;
    float dx = 0;
    float dy = 0;
    
    // Only UP and LEFT shift the avatar by bo less a small adjustment; DOWN, RIGHT and any other
    // mode leave it at (so, so).
    if (mode == DOWN) {
      dx += so;
      dy += so;
    } else if (mode == UP) {
      dx += so;
      dy += bo-App.dp(4);
    } else if (mode == LEFT) {
      dx += bo-App.dp(2);
      dy += so;
    } else if (mode == RIGHT) {
      dx += so;
      dy += so;
    }
    
    if (pinpointer != null)
      canvas.drawBitmap(pinpointer[theme][mode], 0, 0, null);
    
    if (edge_avatar != null)
      canvas.drawBitmap(edge_avatar, dx, dy, null);
  }
  
  public static void drawDownPinpointer(Canvas canvas, Bitmap avatar, int theme, ChirpOverlayItem.Specification s, int number) {
    int so = (s.w - s.avatar_size)/2;
    float dx = 0;
    float dy = 0;
    dx += so;
    dy += so-App.dp(2);
    
    if (down != null)
      canvas.drawBitmap(down[theme], 0, 0, null);
    
    if (avatar != null)
      canvas.drawBitmap(avatar, dx, dy, null);
    
    // The badge appears only for two or more items. With avatar_size 60 at 1 dp = 1 px, cdx = 30 -
    // 18 = 12 and cdy = 60 - 27 = 33 from the avatar's corner. The number is centred 18 dp into
    // the disc, and half the text size is added to the baseline to lower the digits to its middle.
    if (number > 1) {
      int cdx = (s.avatar_size/2) - App.dp(18);
      int cdy = s.avatar_size - App.dp(27);
      if (circle[theme] != null)
        canvas.drawBitmap(circle[theme], cdx+dx, cdy+dy, null);
      canvas.drawText(String.valueOf(number), cdx+dx+App.dp(18), cdy+dy+App.dp(18)+( circle_text_paint.getTextSize()/2.0f ), circle_text_paint);
    }
  }
  
  public static void allocate_bitmaps(final Context c) {
    ref++;
    // Only the first allocation decodes; later calls just raise ref. The gray theme has no
    // pinpointer, down or circle bitmaps, hence its null entries.
    if (pinpointer == null) {
      pinpointer = new Bitmap[][]{
              { 
                BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkinup),
                BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkindown),
                BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkinleft),
                BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkinright),
              },
              {
                null, null, null , null
              }
              };
      square = new Bitmap[]{
              BitmapFactory.decodeResource(c.getResources(), R.drawable.map_fsqvenue),
              BitmapFactory.decodeResource(c.getResources(), R.drawable.map_geotweet),
              };
      down = new Bitmap[]{
              BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkin),
              null,
              };
      circle = new Bitmap[]{
              BitmapFactory.decodeResource(c.getResources(), R.drawable.map_checkindisc),
              null,
              };
    }
  }
  
  public static void release_bitmaps() {
    ref--;
    // Each slot is nulled after recycling and each array is then nulled, so no recycled bitmap
    // stays reachable and the next allocate_bitmaps decodes afresh.
    if (ref <= 0) {
      if (pinpointer != null) {
        for (Bitmap[] bx : pinpointer) {
          int i;
          for (i = 0; i < bx.length; i++) {
            if ((bx[i] != null) && (!bx[i].isRecycled())) {
              bx[i].recycle();
            }
            bx[i] = null;
          }
        }
        pinpointer = null;
      }
      if (square != null) {
        int i;
        for (i = 0; i < square.length; i++) {
          if ((square[i] != null) && (!square[i].isRecycled())) {
            square[i].recycle();
          }
          square[i] = null;
        }
        square = null;
      }
      if (down != null) {
        int i;
        for (i = 0; i < down.length; i++) {
          if ((down[i] != null) && (!down[i].isRecycled())) {
            down[i].recycle();
          }
          down[i] = null;
        }
        down = null;
      }
      if (circle != null) {
        int i;
        for (i = 0; i < circle.length; i++) {
          if ((circle[i] != null) && (!circle[i].isRecycled())) {
            circle[i].recycle();
          }
          circle[i] = null;
        }
        circle = null;
      }
    }
  }
  
}
