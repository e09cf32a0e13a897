/*
 * Extends the support-library checkbox preference, passing every constructor straight to the
 * superclass and changing only view binding, where the bound title view is switched out of
 * single-line mode.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap over several lines.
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
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    /**
     * Calls the superclass first so the standard binding is complete before the title is adjusted;
     * this runs on every bind, including recycled holders.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
	    super.onBindViewHolder(holder);
        // allow the title to wrap
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // findViewById returns null when the layout has no view with the platform title id; the
        // title then keeps the layout's own line setting.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }

}
