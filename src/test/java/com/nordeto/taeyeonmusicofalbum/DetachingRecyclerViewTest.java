/*
 * Checks that DetachingRecyclerView drops its adapter once it leaves the window. The list gets a
 * one-item adapter and is shown as an activity's content; after layout the adapter is still set,
 * and after the list is removed from its parent it is null.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void dropsItsAdapterWhenDetachedFromTheWindow() {
        // setup takes the activity to resumed, so the list can be attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter only has to supply one item, so binding does nothing.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(activity)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        // Idling the main looper lets the attach and layout pass finish before the first check.
        TestSupport.idle();
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the view from its parent detaches it from the window, and that alone clears the
        // adapter.
        assertNull(list.getAdapter());
    }
}
