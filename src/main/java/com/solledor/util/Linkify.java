package com.solledor.util;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.twitter.Entities;
import com.solledor.twitter.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Linkify {

	/**
	 * Matches # plus one or more characters from the class: ASCII letters, the extra characters
	 * listed inline, digits and underscore. Group 1 is the tag without the #.
	 */
	public static final String HASHTAG_REGEX = "#([A-Za-z\u221a\u00dc\u221a\u00ea\u2206\u00e9\u2206\u00e8\u2206\u00ea\u2206\u00ee\u0192\u2264\u2248\u00e4\u2248\u00ed\u00b7\u222b\u00fb\u221a\u00fb\u00ab\u2211\u00bb\u00fa\u221a\u00b6\u221a\u221e\u00ab\u00f9\u2026\u00f4\u2026\u00f5\u2026\u00a3\u0192\u2265\u2248\u00e3\u2248\u00ec\u0192\u220f\u2248\u00f8\u221a\u00fc\u221a\u00e6\u2206\u00f8\u00bb\u00f9\u0192\u00d1\u2206\u00c5\u221a\u00e1\u0192\u00ea\u2206\u00e4\u0192\u00f2\u0192\u00b6\u0192\u00c6\u2206\u00f2\u2248\u00c5\u221a\u00f2\u2206\u2020\u2248\u00fb\u00bb\u00f2\u2248\u00a2\u00bb\u00f6\u2248\u00b6\u2248\u2264\u2206\u00d8Y\u00c3\u00ae\u2206\u2265\u0192\u00d6\u2026\u00ec\u221a\u00df\u0192\u00eb\u2026\u00f3\u0192\u00f4\u0192\u00df\u0192\u00d8\u2206\u00f4\u2248\u00c7\u221a\u220f\u2206\u00b0\u2248\u00fc\u00bb\u00f4\u2248\u00a3\u00bb\u00f5\u2248\u00df\u2248\u2265\u2206\u221ey\u00c3\u00ae\u2206\u00a5\u221a\u00c5\u221a\u00c4\u221a\u00c7\u221a\u00d1\u00ab\u00e7\u0192\u00c7\u0192\u00c4\u221a\u00c9\u221a\u00d6\u00ab\u222b\u0192\u00d1\u221a\u00dc\u00ab\u00ba\u00ab\u00a2\u2206\u00c5\u0192\u00dc\u0192\u00e4\u0192\u00e0\u0192\u00e5\u221a\u00e1\u0192\u00e9\u00b7\u220f\u00e5\u0192\u00ea\u2206\u00e4\u221a\u00ea\u221a\u00e2\u221a\u00e0\u0192\u00f1\u221a\u00e4\u221a\u00e3\u0192\u00f6\u0192\u00ee\u0192\u00ed\u0192\u00f2\u00b7\u222b\u220f\u2206\u00e9\u2206\u00e8\u2206\u00ea\u0192\u2020\u0192\u00fa\u00ab\u00b6\u0192\u00fb\u0192\u00a2\u2206\u00ee\u221a\u00b0\u221a\u2020\u221a\u00a2\u221a\u00a7\u00ab\u00e9\u0192\u00c9\u0192\u00c5\u221a\u00a3\u221a\u2022\u00ab\u00aa\u0192\u00d6\u221a\u00b6\u00ab\u03a9\u00ab\u00a3\u2026\u00ec\u0192\u00e1\u0192\u00e3\u0192\u00e2\u0192\u00e7\u221a\u00df\u0192\u00e8\u00b7\u220f\u00e7\u0192\u00eb\u2026\u00f3\u221a\u221e\u221a\u00a9\u221a\u00ae\u0192\u00f3\u221a\u2122\u221a\u00b4\u0192\u00f5\u0192\u00ef\u0192\u00ec\u0192\u00f4\u00b7\u222b\u03c0\u00ab\u00f9\u2026\u00f4\u2026\u00f5\u0192\u00b0\u0192\u00f9\u00ab\u00df\u0192\u00fc\u0192\u00a3\u2026\u00a3\u0192\u00a7\u00b7\u220f\u00a7\u0192\u00b6I\u221a\u00e7\u221a\u00e5\u0192\u221e\u221a\u00e9\u221a\u00e8\u00ab\u00e8\u0192\u00a8\u0192\u2122\u0192\u00ae\u0192\u00c6\u00b7\u00aa\u00e4\u0192\u2264\u0192\u00a5\u0192\u2202\u2206\u00f2\u0192\u03c0\u0192\u00aa\u2248\u00c5\u0192\u03a9\u0192\u00f8\u00a0\u00baN\u2248\u00c9N\u00c3\u00e0\u2248\u00e1\u221a\u00eb\u2248\u00d6\u2248\u00e4\u221a\u00ec\u221a\u00ed\u221a\u00ee\u221a\u00f1\u00ab\u00eb\u2248\u00e9\u2248\u00e5\u221a\u00ef\u2248\u00ea\u00b7\u00aa\u00e5\u221a\u00f2\u00ab\u00e6\u2206\u2020\u2248\u00ed\u0192\u2022\u00b7\u220f\u2022\u0192\u00df\u0192\u00b1\u221a\u2260\u221a\u00a8i\u221a\u00c6\u221a\u00d8\u00ab\u00ea\u0192\u2260\u0192\u00b4\u0192\u00a9\u0192\u00d8\u00b7\u00aa\u00e3\u0192\u2265\u0192\u00b5\u0192\u2211\u2206\u00f4\u0192\u220f\u0192\u222b\u0192\u00ba\u2248\u00c7\u0192\u00e6\u2248\u00c4\u2248\u00e2\u2248\u00d1n\u00c3\u00e0\u2248\u00e0\u221a\u00b1\u2248\u00dc\u2248\u00e3\u221a\u2265\u221a\u2264\u221a\u00a5\u221a\u2202\u00ab\u00ed\u2248\u00e8\u2248\u00e7\u221a\u00b5\u2248\u00eb\u00b7\u00aa\u00e7\u221a\u220f\u00ab\u00f8\u2206\u00b0\u2248\u00ec\u2248\u00ee\u2248\u00f2\u2248\u00f1\u2248\u00f6\u2248\u00fa\u2248\u2020\u2248\u00fb\u00bb\u00f2\u00b7\u03c0\u00a2\u00b7\u222b\u00fb\u2248\u00a7\u2248\u00a2\u00b7\u03c0\u00a8\u2248\u00b6\u221a\u00fb\u221a\u00f6\u221a\u00f4\u221a\u00f5\u221a\u00fa\u00ab\u00ec\u2248\u00a8\u2248\u2122\u2248\u00ae\u2248\u221e\u2248\u00c6\u2248\u2264\u00b7\u00aa\u00a7\u2206\u00d8\u00b7\u222b\u00c7\u00b7\u222b\u00c4\u2248\u00a5\u00b7\u222b\u00d1\u00ab\u2211\u221a\u00f9\u00b7\u00aa\u2264\u2248\u2202\u2248\u220f\u00bb\u2264\u00b7\u00aa\u220f\u2206\u2265\u2248\u03c0\u2248\u00aa\u2248\u03a9\u00b7\u222b\u00ed\u2248\u00ef\u2248\u00f4\u2248\u00f3\u2248\u00f8\u2248\u00f5\u2248\u00f9\u2248\u00b0\u2248\u00fc\u00bb\u00f4\u00b7\u03c0\u00a3\u221a\u00fc\u2248\u2022\u2248\u00a3\u00b7\u03c0\u2260\u2248\u00df\u221a\u00e6\u221a\u222b\u221a\u03c0\u221a\u00aa\u221a\u00ba\u00ab\u00ee\u2248\u2260\u2248\u00b4\u2248\u00a9\u2248\u00b1\u2248\u00d8\u2248\u2265\u00b7\u00aa\u2022\u2206\u221e\u00b7\u222b\u00c9\u00b7\u222b\u00c5\u2248\u00b5\u00b7\u222b\u00d6\u2206\u00f8\u221a\u03a9\u00b7\u00aa\u2265\u2248\u2211\u221a\u00f8\u00bb\u2265\u00b7\u00aa\u03c0\u2206\u00a5\u2248\u222b\u2248\u00ba\u2248\u00e6\u00b7\u222b\u00ec0-9_]+)";
	public static final String USER_REGEX = "@([A-Za-z0-9_]+)";
	public static final String WEB_LINK_REGEX = "(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#!]*[\\w\\-\\@?^=%&amp;/~\\+#!])?";
	
	/**
	 * obj may be null; only an Entities instance triggers the entity pass. The casts to Spannable
	 * below rely on the text being made spannable first.
	 */
	public static void addLinks(TextView tv, Object obj) {
		
		tv.setLinksClickable(true);
        // LinkMovementMethod routes taps on clickable spans to their onClick; without it the links
        // are drawn but do not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
		if (tv.getText() instanceof Spannable) {
			
		}
		else {
			// The SPANNABLE buffer type makes getText return a Spannable, which the later casts
			// need.
			tv.setText( tv.getText(), TextView.BufferType.SPANNABLE);
		}
		
		// stock web, mail, phone & map links
		android.text.util.Linkify.addLinks(tv, android.text.util.Linkify.ALL);
		
		// remove underlines
		ununderline(tv);
		
		// text is a plain snapshot. Its match offsets still index the same characters in s,
		// because setting spans never changes the characters.
		Spannable s = (Spannable) tv.getText();
		String text = s.toString();
		
		Matcher matcher = Pattern.compile(HASHTAG_REGEX).matcher(text);
	    while (matcher.find()) {
	        String url = "solledor://tag/" + matcher.group(1);
	        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
	        s.setSpan(new NoUnderlineURLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    
	    matcher = Pattern.compile(USER_REGEX).matcher(text);
	    while (matcher.find()) {
	        String url = "solledor://at/" + matcher.group(1);
	        s.setSpan(new NoUnderlineURLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    
	    // Runs after ununderline, so the stock web links here are already NoUnderlineURLSpans, and
	    // the same range can end up carrying two spans.
	    matcher = Pattern.compile(WEB_LINK_REGEX).matcher(text);
	    while (matcher.find()) {
	        String url = matcher.group();
	        s.setSpan(new NoUnderlineURLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    
	    // The entity pass comes last, so its span removal clears whatever the earlier passes set
	    // over each display URL.
	    if (obj != null) {

		    if ( obj instanceof Entities ) {
		    	linkify_twitter_entites(tv, (Entities)obj);
		    }
	    }
	}
	
	/**
	 * An entity is used only if its expanded_url is non-null, non-blank and not the literal string
	 * "null". Each literal occurrence of its display_url is then relinked to expanded_url.
	 */
	private static void linkify_twitter_entites(TextView tv, Entities entites) {
		
		String text = tv.getText().toString();
		Spannable spannable = (Spannable) tv.getText();
		
		// entity is final so the anonymous ClickableSpan below can read its expanded_url when
		// clicked.
		for (final Entity entity : TextUtils.entities_array(entites)) {

			if (entity.expanded_url != null && entity.expanded_url.trim().length() != 0 && !entity.expanded_url.equals("null")) {
				
				// the display url is matched literally
				final Pattern url_regex = Pattern.compile(Pattern.quote(entity.display_url));
			    Matcher m = url_regex.matcher(text);
				
			    while (m.find()) {

			    	// getSpans with Object.class returns every span overlapping the match,
			    	// including ones that reach past it. Those are removed whole, not trimmed.
			    	Object[] spans = spannable.getSpans(m.start(), m.end(), Object.class);
			    	for (Object span : spans) {
			    		spannable.removeSpan(span);
			    	}
			    	
			        ClickableSpan click_span = new ClickableSpan() {
			            @Override public void onClick(View widget) {
			                // The expanded URL is parsed and viewed with ACTION_VIEW, started from
			                // the clicked view's context.
			                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.expanded_url));
			                widget.getContext().startActivity(i);
			            }
			            
						@Override
						public void updateDrawState(TextPaint ds) {
							// super applies the link colour and underline; only the underline is
							// then turned off.
							super.updateDrawState(ds);
							ds.setUnderlineText(false);
						}
			        };
			        
			        spannable.setSpan(click_span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			        // ARGB white at alpha 0x99 (153 of 255, about 60% opaque) over the same range
			        // as the click span.
			        spannable.setSpan(new ForegroundColorSpan(0x99FFFFFF), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    }
			} 
		}
	}
	
	/**
	 * Replaces every URLSpan with a NoUnderlineURLSpan of the same URL, range and flags; text that
	 * is not Spannable is left alone.
	 */
	public static void ununderline(TextView tv) {
		
		if (tv.getText() instanceof Spannable) {
			Spannable s = (Spannable)tv.getText();
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans) {
				// The replacement is set before the old span is removed, because the old span's
				// start, end and flags can no longer be read once it is removed.
				s.setSpan(
						new NoUnderlineURLSpan(span),
						s.getSpanStart(span),
						s.getSpanEnd(span),
						s.getSpanFlags(span)
				);
				s.removeSpan(span);
			}
		}
	}
	
	/**
	 * A URLSpan that keeps URLSpan's click handling but draws in a fixed grey with no underline.
	 */
	private static class NoUnderlineURLSpan extends URLSpan {
		
		NoUnderlineURLSpan(URLSpan span) {
			super(span.getURL());
		}
		
		NoUnderlineURLSpan(String url) {
			super(url);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			// Opaque light grey, set regardless of the paint's link colour.
			ds.setColor(0xFFC7C7C7); // text color
			ds.setUnderlineText(false);
		}
		
	    /**
	     * Loads the linkify_button drawable through the App context on each call and stretches it
	     * over the canvas's current clip bounds.
	     */
	    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
	    	
	    	Drawable btn = App.context().getResources().getDrawable(R.drawable.linkify_button);
	    	btn.setBounds(canvas.getClipBounds());
	    	btn.draw(canvas);
	    }
	}
}
