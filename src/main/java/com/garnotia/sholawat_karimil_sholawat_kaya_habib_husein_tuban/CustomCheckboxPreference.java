/*
 * A checkbox preference that, after the normal binding, turns off single-line mode on the title
 * view so long titles wrap instead of being cut to one line. Apart from that, each constructor
 * only passes its arguments to the matching CheckBoxPreference constructor.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference allowing multi-line titles.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                     int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        TextView titleText = ((TextView)holder.findViewById(android.R.id.title));
        // The title view is looked up by the framework's id; layouts without it are left as they
        // are.
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
