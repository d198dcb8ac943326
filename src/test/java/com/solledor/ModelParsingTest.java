/*
 * Robolectric tests that feed fixed JSON to each service's model parser and check the fields the
 * screens rely on: a Twitter status with a nested retweet, a Graph feed page, a Buzz item and a
 * Foursquare venue response. Each test parses one inline text block, then asserts on nested
 * objects, on dates turned into epoch milliseconds, and on some fields read back through org.json.
 * All times are checked against one shared constant, so a timezone mistake shows up as an offset.
 */
package com.solledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.solledor.buzz.Item;
import com.solledor.foursquare2.CheckinGroup;
import com.solledor.foursquare2.Venue;
import com.solledor.graph.Update;
import com.solledor.twitter.Entity;
import com.solledor.twitter.Status;
import com.solledor.util.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model classes read the services' JSON into what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {
	/**
	 * Epoch milliseconds; the other times in these tests are given as offsets from it.
	 */
	static final long MARCH_15_2011_10H = 1300183200000L; // 2011-03-15T10:00:00Z

	/**
	 * The outer status is the retweet, and the original sits under retweeted_status with its own
	 * user, time and entities.
	 */
	@Test public void twitter_retweet_with_entities_and_place() throws Exception {
		Status s = Status.one("""
			{"created_at": "Tue Mar 15 10:20:00 +0000 2011", "id": 47634017446977536, "source": "web",
			 "text": "RT @ana: Lunch at the market http://t.co/abc123", "favorited": false, "geo": null,
			 "user": {"id": 1001, "screen_name": "bob", "name": "Bob"},
			 "retweeted_status": {
			  "created_at": "Tue Mar 15 10:00:00 +0000 2011", "id": 47613888655499264, "in_reply_to_status_id": null,
			  "text": "Lunch at the market http://t.co/abc123 &amp; more http://t.co/pic9",
			  "user": {"id": 1002, "screen_name": "ana", "name": "Ana", "profile_image_url": "http://a0.twimg.com/p/ana_normal.png"},
			  "geo": {"type": "Point", "coordinates": [51.5074, -0.1278]},
			  "place": {"id": "c3f37afa9efcf94b", "name": "London", "full_name": "London, Greater London", "place_type": "city",
			   "country": "United Kingdom", "country_code": "GB",
			   "bounding_box": {"type": "Polygon", "coordinates": [[[-0.51, 51.28], [0.33, 51.28], [0.33, 51.69], [-0.51, 51.69]]]}},
			  "entities": {"hashtags": [], "user_mentions": [],
			   "urls": [{"url": "http://t.co/abc123", "expanded_url": "http://example.com/market", "display_url": "example.com/market", "indices": [20, 38]}],
			   "media": [{"id": 1, "type": "photo", "url": "http://t.co/pic9", "media_url": "http://p.twimg.com/Abc.jpg",
			     "display_url": "pic.twitter.com/Abc", "expanded_url": "http://twitter.com/ana/status/47613888655499264/photo/1",
			     "sizes": {"large": {"w": 1024, "h": 768, "resize": "fit"}, "thumb": {"w": 150, "h": 150, "resize": "crop"}}}]}}}
			""");
		assertEquals("bob", s.user.screen_name);
		// The outer created_at is 20 minutes after the original's, 20 × 60000 = 1,200,000 ms after
		// the constant; its +0000 offset must be honoured.
		assertEquals(MARCH_15_2011_10H + 20 * 60000, s.created_at.getTime());
		Status rt = s.retweeted_status;
		assertEquals("ana", rt.user.screen_name);
		assertEquals(MARCH_15_2011_10H, rt.created_at.getTime());
		// display_urls replaces both the link URL and the media URL by their display_url values,
		// and the text comes out with the HTML entity turned into a plain ampersand.
		assertEquals("Lunch at the market example.com/market & more pic.twitter.com/Abc", TextUtils.display_urls(rt.text, rt.entities));
		Entity photo = rt.entities.media.get(0);
		assertEquals("http://p.twimg.com/Abc.jpg", photo.media_url);
		assertEquals(1024, photo.sizes.large.w);
		// the map reads geo as [lat, lon] and the place's box as a ring of [lon, lat]
		assertEquals(51.5074, new JSONArray(rt.geo.coordinates).getDouble(0), 1e-9);
		assertEquals("London", rt.place.name);
		// Ring index 2 is the third corner; its second value is the north edge, 51.69.
		assertEquals(51.69, new JSONArray(rt.place.bounding_box.coordinates).getJSONArray(0).getJSONArray(2).getDouble(1), 1e-9);
	}

	@Test public void graph_feed_with_likes_comments_and_to() throws Exception {
		// The second argument names the array to read, so the paging object is not parsed as an
		// update.
		ArrayList<Update> feed = Update.list("""
			{"data": [
			 {"id": "100001_2002", "from": {"name": "Carol Diaz", "id": "100001"},
			  "to": {"data": [{"name": "Dan Ek", "id": "100002"}, {"name": "Eve Fox", "id": "100003"}]},
			  "message": "Dinner with Dan Ek tonight", "type": "status",
			  "place": {"id": "110", "name": "Cafe Nord", "location": {"city": "Oslo", "latitude": 59.91, "longitude": 10.75}},
			  "likes": {"data": [{"name": "Dan Ek", "id": "100002"}], "count": 3},
			  "comments": {"data": [{"id": "100001_2002_301", "from": {"name": "Eve Fox", "id": "100003"},
			    "message": "Enjoy!", "created_time": "2011-03-15T10:05:00+0000"}], "count": 1},
			  "created_time": "2011-03-15T10:00:00+0000", "updated_time": "2011-03-15T10:05:00+0000"},
			 {"id": "100002_3003", "from": {"name": "Dan Ek", "id": "100002"}, "type": "photo",
			  "picture": "http://photos.example/s.jpg", "link": "http://www.facebook.com/photo.php?fbid=3003&set=a.1.2.3",
			  "images": [{"height": 720, "width": 960, "source": "http://photos.example/n.jpg"}],
			  "likes": 5, "created_time": "2011-03-15T09:00:00+0000"}],
			 "paging": {"previous": "https://graph.facebook.com/me/home?since=1300183200"}}
			""", "data");
		Update u = feed.get(0);
		assertEquals("100001_2002", u.id);
		// The sender id arrives as the string "100001" and is read as a number.
		assertEquals(100001L, u.from.id);
		assertEquals("Carol Diaz", u.from.name);
		assertEquals(MARCH_15_2011_10H, u.created_time.getTime());
		assertEquals("Eve Fox", u.to.data.get(1).name);
		assertEquals("Cafe Nord", u.place.name);
		assertEquals(59.91, u.place.location.latitude, 1e-9);
		assertEquals("Eve Fox", u.comments.data.get(0).from.name);
		assertEquals(1, u.comments.count);
		// "likes" as an object: count and who; as a number: only the count
		assertEquals(3, u.likes_.count);
		assertEquals("Dan Ek", u.likes_.data.get(0).name);
		assertEquals(0, u.likes);
		Update photo = feed.get(1);
		assertEquals(5, photo.likes);
		// When likes is a plain number the object form stays null, and a missing comments block
		// gives null, not an empty list.
		assertNull(photo.likes_);
		assertNull(photo.comments);
		assertEquals("http://photos.example/n.jpg", photo.images.get(0).source);
		// params splits the link's query string, so fbid gives "3003" and set is a separate key.
		assertEquals("3003", TextUtils.params(photo.link).get("fbid"));
	}

	@Test public void buzz_item_with_attachments() throws Exception {
		// The activity is read from under the "data" key.
		Item item = Item.one("""
			{"data": {"kind": "buzz#activity", "id": "tag:google.com,2010:buzz:z12ab",
			 "published": "2011-03-15T10:00:00.000Z", "updated": "2011-03-15T10:30:00.000Z",
			 "actor": {"id": "1122", "name": "Kim Lee", "profileUrl": "http://www.google.com/profiles/kim",
			  "thumbnailUrl": "http://example.com/kim.jpg"},
			 "object": {"type": "note", "content": "Look at <b>this</b>", "originalContent": "Look at *this*",
			  "attachments": [{"type": "photo", "content": "Harbour", "links": {"enclosure": [{"href": "http://example.com/h.jpg"}]}},
			   {"type": "article", "content": "News", "links": {"alternate": [{"href": "http://example.com/news"}]}}],
			  "liked": [{"id": "3344", "name": "Mo"}], "comments": []},
			 "likes_count": 4, "comment_count": 2}}
			""", "data");
		assertEquals("Kim Lee", item.actor.name);
		assertEquals(MARCH_15_2011_10H, item.published.getTime());
		// content keeps the HTML markup; originalContent is not used here.
		assertEquals("Look at <b>this</b>", item.object.content);
		assertEquals(2, item.object.attachments.size());
		assertEquals("photo", item.object.attachments.get(0).type);
		assertEquals("http://example.com/h.jpg", new JSONObject(item.object.attachments.get(0).links)
				.getJSONArray("enclosure").getJSONObject(0).getString("href"));
		// Both counts are read from the activity level, not from inside object.
		assertEquals(4, item.likes_count);
		assertEquals(2, item.comment_count);
		assertEquals("Mo", item.object.liked.get(0).name);
	}

	@Test public void foursquare_venue_with_here_now_mayor_and_tips() throws Exception {
		String body = """
			{"meta": {"code": 200}, "response": {"venue": {"id": "4ab7e57cf964a5205f7b20e3", "name": "Cafe Nord",
			 "contact": {"twitter": "cafenord"}, "location": {"address": "Storgata 1", "city": "Oslo", "lat": 59.91, "lng": 10.75},
			 "categories": [{"id": "4bf58dd8d48988d16d941735", "name": "Cafe", "icon": "http://foursquare.com/img/categories/food/cafe.png", "primary": true}],
			 "stats": {"checkinsCount": 120, "usersCount": 80},
			 "hereNow": {"count": 2, "groups": [
			  {"type": "friends", "name": "friends here", "count": 1, "items": [{"id": "c1", "createdAt": 1300183200, "type": "checkin",
			   "shout": "Coffee!", "user": {"id": "31", "firstName": "Gus", "lastName": "Holm", "relationship": "friend"}}]},
			  {"type": "others", "name": "other people here", "count": 1, "items": [{"id": "c2", "createdAt": 1300183100, "type": "checkin",
			   "shout": "", "user": {"id": "35", "firstName": "Liv", "lastName": "Berg"}}]}]},
			 "mayor": {"count": 12, "user": {"id": "32", "firstName": "Ida", "lastName": "Jensen", "homeCity": "Oslo"}},
			 "tips": {"count": 1, "groups": [{"type": "others", "name": "Tips from others", "count": 1,
			  "items": [{"id": "t1", "createdAt": 1300000000, "text": "Try the cinnamon buns", "user": {"id": "33", "firstName": "Ola", "lastName": "Nor"}}]}]}}}}
			""";
		// Venue.one gets the response object as text plus the key "venue", so the meta envelope is
		// stripped first.
		Venue v = Venue.one(new JSONObject(body).getJSONObject("response").toString(), "venue");
		assertEquals("Cafe Nord", v.name);
		assertEquals(10.75, v.location.lng, 1e-5);
		assertEquals(2, v.hereNow.count);
		ArrayList<String> here = new ArrayList<String>();
		// Takes the first checkin of each hereNow group in order: friends, then others.
		for (CheckinGroup g : v.hereNow.groups) here.add(g.items.get(0).user.firstName + ":" + g.items.get(0).shout);
		// An empty shout stays an empty string; null would have printed as "null".
		assertEquals("[Gus:Coffee!, Liv:]", here.toString());
		// createdAt is given in seconds, 1300183200, and becomes a Date of 1300183200 × 1000 ms,
		// the shared constant.
		assertEquals(new Date(MARCH_15_2011_10H), v.hereNow.groups.get(0).items.get(0).createdAt);
		assertEquals("Jensen", v.mayor.user.lastName);
		assertEquals(120, v.stats.checkinsCount);
		assertEquals("Try the cinnamon buns", v.tips.groups.get(0).items.get(0).text);
		assertEquals(true, v.categories.get(0).primary);
	}
}
