/*
 * Checks that a CustomCheckboxPreference placed in a preference screen lets its title wrap once it
 * is bound: the row is inflated through a PreferenceGroupAdapter, the title shows one line before
 * binding, and no line limit is expected after onBindViewHolder.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
    @Test
    public void boundTitleWrapsOverSeveralLines()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a phone screen");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Position 0 is the only preference on the screen, so its view type makes the adapter
        // inflate that preference's row into a holder that is not yet bound.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());
        adapter.onBindViewHolder(holder, 0);

        // Integer.MAX_VALUE is what getMaxLines reports when a TextView has no line limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
