/*
 * Gives subclasses of this abstract map activity the chirp_activity layout. onCreate inflates it,
 * and each accessor returns one view from it by id, cast to its declared type. Nothing is cached,
 * so each call repeats findViewById. Results are null before the layout is set or after onCreate
 * has failed and finished. A view whose real type differs from the cast throws ClassCastException.
 */
package com.solledor.app;

import android.os.Bundle;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;

abstract public class GeneratedChirpActivity extends AbstractMapActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        // A RuntimeException from super.onCreate or from inflating the layout is sent to
        // Log.track, and the activity finishes rather than crashing. Accessors then return null
        // because no layout was set.
        try {
            super.onCreate(icicle);
            setContentView(R.layout.chirp_activity);
        } catch (RuntimeException e) {
            Log.track(e);
            finish();
        }
    }

    public android.widget.EditText comment_box() {
        return (android.widget.EditText) findViewById(R.id.chirp_activity_comment_box);
    }
    /**
     * Text shown with progress_bar, which is a LinearLayout container and not a ProgressBar.
     */
    public android.widget.TextView progress_bar_text() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_progress_bar_text);
    }
    public android.widget.TextView walking_distance() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_walking_distance);
    }
    public android.widget.LinearLayout likes_list() {
        return (android.widget.LinearLayout) findViewById(R.id.chirp_activity_likes_list);
    }
    /**
     * map_frame is a plain FrameLayout, separate from the BetterMapView that map() returns.
     */
    public android.widget.FrameLayout map_frame() {
        return (android.widget.FrameLayout) findViewById(R.id.chirp_activity_map_frame);
    }
    public android.widget.ImageView fave() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_fave);
    }
    public android.widget.ImageView send_button() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_send_button);
    }
    /**
     * Typed as the app's DarkRelativeLayout, so this cast fails if the layout declares a plain
     * RelativeLayout under this id.
     */
    public com.solledor.widget.DarkRelativeLayout profile_layout() {
        return (com.solledor.widget.DarkRelativeLayout) findViewById(R.id.chirp_activity_profile_layout);
    }
    public android.widget.ImageView album_image() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_album_image);
    }
    public android.widget.TextView image_title() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_image_title);
    }
    public android.widget.LinearLayout background() {
        return (android.widget.LinearLayout) findViewById(R.id.chirp_activity_background);
    }
    public android.widget.LinearLayout progress_bar() {
        return (android.widget.LinearLayout) findViewById(R.id.chirp_activity_progress_bar);
    }
    public android.widget.ImageView reply() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_reply);
    }
    public android.widget.TextView vague_date() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_vague_date);
    }
    public android.widget.ScrollView scroller() {
        return (android.widget.ScrollView) findViewById(R.id.chirp_activity_scroller);
    }
    public android.widget.LinearLayout tweet_layout() {
        return (android.widget.LinearLayout) findViewById(R.id.chirp_activity_tweet_layout);
    }
    public android.widget.TextView fullname() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_fullname);
    }
    /**
     * conversation, link and image are DarkLinearLayout containers, and their casts need that
     * exact class.
     */
    public com.solledor.widget.DarkLinearLayout conversation() {
        return (com.solledor.widget.DarkLinearLayout) findViewById(R.id.chirp_activity_conversation);
    }
    public android.widget.TextView date() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_date);
    }
    public com.solledor.widget.FramedImageView avatar() {
        return (com.solledor.widget.FramedImageView) findViewById(R.id.chirp_activity_avatar);
    }
    public android.widget.ImageView image_image() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_image_image);
    }
    /**
     * Returns the BetterMapView found under chirp_activity_map, cast like the other views.
     */
    public com.solledor.maps.BetterMapView map() {
        return (com.solledor.maps.BetterMapView) findViewById(R.id.chirp_activity_map);
    }
    public android.widget.TextView foo() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_foo);
    }
    public com.solledor.widget.DarkRelativeLayout album() {
        return (com.solledor.widget.DarkRelativeLayout) findViewById(R.id.chirp_activity_album);
    }
    public android.widget.LinearLayout background_comments() {
        return (android.widget.LinearLayout) findViewById(R.id.chirp_activity_background_comments);
    }
    public android.widget.TextView comment_info() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_comment_info);
    }
    /**
     * send_bar is a real ProgressBar, unlike the progress_bar layout above.
     */
    public android.widget.ProgressBar send_bar() {
        return (android.widget.ProgressBar) findViewById(R.id.chirp_activity_send_bar);
    }
    public com.solledor.widget.DarkLinearLayout link() {
        return (com.solledor.widget.DarkLinearLayout) findViewById(R.id.chirp_activity_link);
    }
    public android.widget.TextView tweet() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_tweet);
    }
    /**
     * Attachments are shown in an android.widget.Gallery.
     */
    public android.widget.Gallery attachments() {
        return (android.widget.Gallery) findViewById(R.id.chirp_activity_attachments);
    }
    public com.solledor.widget.DarkLinearLayout image() {
        return (com.solledor.widget.DarkLinearLayout) findViewById(R.id.chirp_activity_image);
    }
    public android.widget.RelativeLayout comment_box_layout() {
        return (android.widget.RelativeLayout) findViewById(R.id.chirp_activity_comment_box_layout);
    }
    /**
     * more, retweet, reply, fave and send_button are all ImageViews, not Buttons.
     */
    public android.widget.ImageView more() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_more);
    }
    public android.widget.ImageView retweet() {
        return (android.widget.ImageView) findViewById(R.id.chirp_activity_retweet);
    }
    public android.widget.TextView album_meta() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_album_meta);
    }
    public android.widget.TextView album_title() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_album_title);
    }
    /**
     * link_title, album_title, album_meta and image_title are all plain TextViews.
     */
    public android.widget.TextView link_title() {
        return (android.widget.TextView) findViewById(R.id.chirp_activity_link_title);
    }
}
