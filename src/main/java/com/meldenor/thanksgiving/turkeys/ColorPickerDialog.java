/*
 * Wraps a ColorPickerView in an AlertDialog built from the dialog_color_picker layout. The
 * constructor gives the picker and both panels the starting colour, then registers the dialog as
 * the picker's listener, so each pick repaints only the new panel. The dialog keeps no colour of
 * its own: getColor asks the picker.
 */
package com.meldenor.thanksgiving.turkeys;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog with a ColorPickerView; the old panel shows the colour it opened with and the new
 * panel follows the pick.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {
	private final ColorPickerView mColorPicker;
	private final View mNewColor;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(layout);
		mColorPicker = layout.findViewById(R.id.color_picker_view);
		mNewColor = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		mNewColor.setBackgroundColor(initialColor);
		mColorPicker.setColor(initialColor);
		// Set after setColor, which never calls the listener, so the new panel's first colour
		// comes from the line above.
		mColorPicker.setOnColorChangedListener(this);
	}

	@Override
	public void onColorChanged(int color) {
		mNewColor.setBackgroundColor(color);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mColorPicker.setAlphaSliderVisible(visible);
	}

	public int getColor() {
		return mColorPicker.getColor();
	}
}
