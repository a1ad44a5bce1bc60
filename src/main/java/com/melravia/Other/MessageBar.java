/*
 * Wraps one message bar view per activity. getInstance finds or inflates the view and returns a
 * new wrapper over it, so any state lives in the view and not in the wrapper. init sets how the
 * bar fits the system windows. show fills in the text, the icon and the button, then makes the bar
 * visible above its siblings. A click on the button hides the bar again and calls the listener
 * given to the latest show.
 */
package com.melravia.Other;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melravia.R;

/**
 * A bar at the bottom of the activity with a message and one button. The button hides the bar,
 * then calls the listener, if any.
 */
public class MessageBar {

    public interface OnMessageClickListener {
	void onMessageClick();
    }

    private final View mView;

    private MessageBar(View view) {
	mView = view;
    }

    /**
     * Each activity has one bar, inflated into its content view on first use and reused after.
     */
    public static MessageBar getInstance(Activity activity) {
	// findViewById searches the whole activity, so a bar inflated earlier is found and reused.
	View view = activity.findViewById(R.id.messagebar);
	if (view == null) {
	    // Inflating with a root attaches the layout to the content view and returns that root,
	    // hence the second lookup for the bar itself.
	    view = activity.getLayoutInflater().inflate(R.layout.messagebar, activity.findViewById(android.R.id.content)).findViewById(R.id.messagebar);
	}
	return new MessageBar(view);
    }

    /**
     * In immersive mode there are no system bars to keep clear of, so the bar sits at the very
     * bottom of the screen.
     */
    public void init(Activity activity, boolean immersive) {
	mView.setFitsSystemWindows(!immersive);
    }

    /**
     * icon is a drawable resource shown before the message, or -1 for none.
     */
    public void show(String message, String button, int icon, final OnMessageClickListener listener) {
	TextView messageView = mView.findViewById(R.id.mbMessage);
	messageView.setText(message);
	// Passing null for the left drawable clears any icon left by an earlier show.
	messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? null : mView.getContext().getDrawable(icon), null, null, null);
	TextView buttonView = mView.findViewById(R.id.mbButton);
	buttonView.setText(button);
	// Each show replaces the click listener, so only the listener from the latest call runs.
	buttonView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		mView.setVisibility(View.GONE);
		if (listener != null) {
		    listener.onMessageClick();
		}
	    }
	});
	mView.setVisibility(View.VISIBLE);
	// Raises the bar above views added after it, such as the login view.
	mView.bringToFront();
    }
}
