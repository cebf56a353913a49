/*
 * Dialog preference that edits an integer from 0 to 100 with a SeekBar and saves it in shared
 * preferences. The platform creates the bar in onCreateDialogView, fills it in onBindDialogView
 * and reads it back in onDialogClosed.
 */
package ksm.plylab.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import ksm.plylab.Gaiawllp.R;

public final class SpeedPreference extends DialogPreference {
	private int value;
	private SeekBar seekBar;
	
	public SpeedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final Object onGetDefaultValue(TypedArray a, int index) {
		// A missing defaultValue attribute falls back to 0.
		return a.getInt(index, 0);
	}
	
	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int newValue = seekBar.getProgress();
			// A change listener can veto the new value; then nothing is stored.
			if (callChangeListener(newValue)) {
				value = newValue;
				persistInt(value);
			}
		}
	}
	
	@Override
	protected final View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout's root view must be a SeekBar, or the cast throws.
        seekBar = (SeekBar) inflater.inflate(R.layout.preference_speed, null);
		return seekBar;
	}
	
	@Override
	protected final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar.setMax(100);
		seekBar.setProgress(value);
	}
	
	@Override
	protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Without a stored value the XML default is used and persisted at once; otherwise the
		// stored int is read.
		value = (restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
        if (!restorePersistedValue) {
            persistInt(value);
        }
	}
}
