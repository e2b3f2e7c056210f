/*
 * A preference row that pairs a SeekBar with a value label and stores an int through Preference's
 * own persistence. The SeekBar runs from 0 to max minus min. onBindView therefore shifts the
 * stored value down by mMin, and onProgressChanged shifts the progress back up, updating the label
 * and the stored int together.
 */
package com.meldenor.thanksgiving.turkeys;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that shows its title, its summary and a SeekBar with the current value, and
 * stores the chosen value as an int. Its range is android:min to android:max in prefs.xml.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final int mMin;
	private final int mMax;
	private int mValue;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 is max and index 1 is min, in the order of this attribute array. Unset, they
		// fall back to 100 and 0.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max, android.R.attr.min });
		mMax = a.getInt(0, 100);
		mMin = a.getInt(1, 0);
		a.recycle();
		setLayoutResource(R.layout.seek_bar_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// With nothing persisted yet the value starts at mMin.
			mValue = getPersistedInt(mMin);
		} else {
			mValue = (Integer) defaultValue;
			// The default is written at once, so the key exists in storage as soon as the
			// preference is first set up.
			persistInt(mValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.seekBarPrefTitle)).setText(getTitle());
		((TextView) view.findViewById(R.id.seekBarPrefSummary)).setText(getSummary());
		mValueText = view.findViewById(R.id.seekBarPrefValue);
		mValueText.setText(String.valueOf(mValue));
		SeekBar bar = view.findViewById(R.id.seekBarPrefBar);
		// The listener is detached while max and progress are set, so rebinding a row does not
		// call onProgressChanged and re-persist.
		bar.setOnSeekBarChangeListener(null);
		bar.setMax(mMax - mMin);
		// Example: min 5, max 60 and value 12 give a bar max of 55 and a progress of 7.
		bar.setProgress(mValue - mMin);
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so changes made in code persist just as drags do.
		mValue = progress + mMin;
		persistInt(mValue);
		mValueText.setText(String.valueOf(mValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
