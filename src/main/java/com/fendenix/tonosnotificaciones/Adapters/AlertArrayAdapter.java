/*
 * Shows a list of strings in the platform's dialog item layout, with an icon drawn before each
 * row's text. The strings and the icon resource ids are parallel lists matched by position, either
 * passed in directly or read from a pair of array resources. getView lets the parent class build
 * the text row and then attaches the icon for that position.
 */
package com.fendenix.tonosnotificaciones.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertArrayAdapter extends ArrayAdapter<String> {
	/**
	 * Drawable resource ids, one per string; a shown position with no entry here makes getView
	 * throw IndexOutOfBoundsException.
	 */
	private List<Integer> images;

	public AlertArrayAdapter(Context context, List<String> strings, List<Integer> images) {
		super(context, android.R.layout.select_dialog_item, strings);
		this.images = images;
	}

	public AlertArrayAdapter(Context context, String[] strings, Integer[] images) {
		super(context, android.R.layout.select_dialog_item, strings);
		this.images = Arrays.asList(images);
	}

	public AlertArrayAdapter(Context ctx, int strId, int imgId) {
		super(ctx, android.R.layout.select_dialog_item, ctx.getResources().getStringArray(strId));
		final TypedArray imgs = ctx.getResources().obtainTypedArray(imgId);
		images = new ArrayList<Integer>(){{
			for (int i=0;i<imgs.length();i++) {
				// An entry that isn't a resource reference yields -1; the ids are copied out
				// before the typed array is recycled below.
				add(imgs.getResourceId(i, -1));
			}
		}};
		imgs.recycle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView textView = view.findViewById(android.R.id.text1);
		// On API 17 and later the relative call puts the icon at the start side, so it moves to
		// the right in right-to-left layouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(images.get(position), 0, 0, 0);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
		}
		// Converts 11 dp to pixels for the current screen, e.g. 22 px at density 2.0.
		textView.setCompoundDrawablePadding(
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getContext().getResources().getDisplayMetrics())
		);

		return view;
	}
}
