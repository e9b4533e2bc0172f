/*
 * Creates a Host before launching the real screen, waits until its track list has both adapter
 * items and laid-out row views, then prints the title and the numbered rows.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches AudioPlayerActivity under Robolectric and prints the tracks its screen
 * lists. The normal test run skips it; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        Host host = new Host();
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Both conditions are needed: the adapter count can be above zero before any row view
        // exists.
        host.runUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        System.out.println("== " + activity.getTitle());
        // Only rows laid out as children are printed, which can be fewer than the adapter's items.
        for(int i = 0; i < list.getChildCount(); i++)
        {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.track_title);
            TextView subtitle = (TextView) list.getChildAt(i).findViewById(R.id.track_subtitle);
            System.out.println((i + 1) + ". " + title.getText() + " - " + subtitle.getText());
        }
    }
}
