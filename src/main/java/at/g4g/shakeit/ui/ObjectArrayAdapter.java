package at.g4g.shakeit.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Array adapter for objects with an toString method.
 */
public class ObjectArrayAdapter<T> extends ArrayAdapter<T> {

	/**
	 * The resource is a layout holding a TextView; each item is shown by its toString().
	 */
	public ObjectArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}
}
