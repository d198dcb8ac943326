/*
 * Checks the text helpers of TextUtils and TimeDifference on fixed input: display urls replacing
 * short links, the colour spans over them, the list of url and media entities, query parameters,
 * regex quoting of a link and "ago" times. ENTITIES is parsed once from JSON and shared by the
 * first two tests, with one url that has no display_url and one media item. The ago() helper sets
 * a TimeDifference's then a given number of seconds before now and returns both its long and
 * compact forms.
 */
package com.solledor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.solledor.twitter.Entities;
import com.solledor.twitter.Entity;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules that the screens rest on: display urls, link parameters and "ago" times. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
	static final Entities ENTITIES = entities("""
		{"urls": [{"url": "http://t.co/a1", "expanded_url": "http://example.com/long/path", "display_url": "example.com/long/\u2026"},
		          {"url": "http://t.co/b2", "expanded_url": null, "display_url": null}],
		 "media": [{"url": "http://t.co/c3", "media_url": "http://p.twimg.com/C.jpg", "display_url": "pic.twitter.com/C"}]}
		""");

	private static Entities entities(String json) {
		try {
			return new Entities(new JSONObject(json));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test public void display_urls_replace_short_links_and_are_coloured() {
		String shown = TextUtils.display_urls("see http://t.co/a1 and http://t.co/b2 http://t.co/c3", ENTITIES);
		// a link without a display_url stays as it is
		assertEquals("see example.com/long/\u2026 and http://t.co/b2 pic.twitter.com/C", shown);
		assertEquals("plain http://t.co/a1", TextUtils.display_urls("plain http://t.co/a1", null));

		SpannableStringBuilder b = new SpannableStringBuilder(shown);
		TextUtils.display_urls_colorify(b, ENTITIES);
		ForegroundColorSpan[] spans = b.getSpans(0, b.length(), ForegroundColorSpan.class);
		// Two spans: one per replaced link; the short link left as it is gets none.
		assertEquals(2, spans.length);
		for (ForegroundColorSpan s : spans) {
			assertEquals(0x99FFFFFF, s.getForegroundColor());
			assertTrue(b.subSequence(b.getSpanStart(s), b.getSpanEnd(s)).toString().matches("example.com/long/\u2026|pic.twitter.com/C"));
		}
	}

	@Test public void entities_array_takes_urls_then_media_once() {
		// Index 2 is the media item, placed after the two urls.
		assertEquals("http://t.co/c3", TextUtils.entities_array(ENTITIES).get(2).url);
		// the no-arg Entities shares one list for urls and media
		Entities shared = new Entities();
		shared.urls.add(new Entity());
		// Because urls and media are the same list here, its one entity is counted once, not
		// twice.
		assertEquals(1, TextUtils.entities_array(shared).size());
		assertEquals(0, TextUtils.entities_array(null).size());
	}

	@Test public void params_reads_the_query_decoded() {
		HashMap<String, String> p = TextUtils.params("http://www.facebook.com/photo.php?fbid=10150&set=a.1.2.3&name=Cafe%20Nord&type#x=y");
		assertEquals("10150", p.get("fbid"));
		assertEquals("a.1.2.3", p.get("set"));
		assertEquals("Cafe Nord", p.get("name"));
		// A key with no "=" maps to the empty string, and the "#x=y" fragment is not read as a
		// parameter, which leaves 4 entries.
		assertEquals("", p.get("type"));
		assertEquals(4, p.size());
		assertTrue(TextUtils.params("http://www.facebook.com/profile.php").isEmpty());
		assertTrue(TextUtils.params(null).isEmpty());
	}

	@Test public void for_regex_matches_the_link_itself() {
		String old = "http://bit.ly/a?b=1+2";
		// Quoted, "?" and "+" match themselves; unquoted they would act as quantifiers and the
		// literal link would not match.
		assertEquals("see http://deck.ly/x or httpX//bit.ly/a?b=1+2",
				"see http://bit.ly/a?b=1+2 or httpX//bit.ly/a?b=1+2".replaceAll(TextUtils.forRegex(old), "http://deck.ly/x"));
	}

	private static String[] ago(long seconds) {
		TimeDifference td = new TimeDifference();
		// A negative count puts then in the future, which the last assertion uses.
		td.then.setTimeInMillis(System.currentTimeMillis() - seconds * 1000);
		return new String[] { td.ago(), td.compact() };
	}

	@Test public void time_difference_in_the_largest_whole_unit() {
		assertEquals("[30 seconds ago, 30s]", Arrays.toString(ago(30)));
		assertEquals("[1 minute ago, 1m]", Arrays.toString(ago(60)));
		// Values are cut down, not rounded: 59 minutes 30 seconds gives 59 minutes, and 5 hours
		// 100 seconds gives 5 hours.
		assertEquals("[59 minutes ago, 59m]", Arrays.toString(ago(59 * 60 + 30)));
		assertEquals("[5 hours ago, 5h]", Arrays.toString(ago(5 * 3600 + 100)));
		assertEquals("[1 day ago, 1d]", Arrays.toString(ago(86400)));
		assertEquals("[12 days ago, 12d]", Arrays.toString(ago(12 * 86400)));
		// a clock that is behind gives now, not a negative time
		assertEquals("[0 seconds ago, 0s]", Arrays.toString(ago(-90)));
	}
}
