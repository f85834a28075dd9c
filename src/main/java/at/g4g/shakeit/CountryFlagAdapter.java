/*
 * Adapts parallel arrays of ISO codes and country names to a spinner whose rows show a flag image
 * beside "ISO name" text. The ISO codes array is handed to the superclass, so its length sets the
 * row count, and countryNames and the CountryFlags array resource must be at least that long. The
 * closed spinner and its dropdown rows are both built by createView.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CountryFlagAdapter extends ArrayAdapter {

    Context context;
    int[] flagIds;
    String[] countryNames;
    String[] isoCodes;
    LayoutInflater inflater;

    public CountryFlagAdapter(Context context,
									int textViewResourceId,
									String[] isoCodes,
									int[] flagIds,
									String[] countryNames) {
        super(context, textViewResourceId, isoCodes);
        this.context = context;
        this.isoCodes = isoCodes;
        this.flagIds = flagIds;
        this.countryNames = countryNames;
        inflater = (LayoutInflater.from(this.context));
    }

    // SpinnerItem is created
    public View createView(int position, View convertView, ViewGroup parent){
		// A new row is inflated on every call; convertView is not reused.
		View v = inflater.inflate(R.layout.spinner_country_list_item, parent, false);

		ImageView imgFlag = (ImageView) v.findViewById(R.id.imgFlag);
		// Flag drawables come from the CountryFlags array resource, which is read into resIDs on
		// each call; an entry without a resource gives 0. The TypedArray is recycled once the id
		// has been taken.
		TypedArray imgs = context.getResources().obtainTypedArray(R.array.CountryFlags);
        int[] resIDs = new int[imgs.length()];
        for (int i = 0; i < resIDs.length; i++) {
            resIDs[i] = imgs.getResourceId(i, 0);
        }
        imgFlag.setImageResource(resIDs[position]);
        imgs.recycle();

        TextView txtKeyVal = (TextView) v.findViewById(R.id.txtCountryISO);
        // For example, code "AT" with name "Austria" at the same position gives the label "AT
        // Austria".
        txtKeyVal.setText(isoCodes[position] + " " + countryNames[position]);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }
}
