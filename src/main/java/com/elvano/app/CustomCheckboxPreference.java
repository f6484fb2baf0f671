/*
 * A CheckBoxPreference whose title is allowed to wrap across several lines, by switching off
 * single-line mode on the title view each time the preference is bound.
 */
package com.elvano.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends the {@link CheckBoxPreference} to support multi-line titles.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * super binds the standard views first; the title is then looked up by the platform's
     * android.R.id.title. The null check covers layouts that have no such view.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
