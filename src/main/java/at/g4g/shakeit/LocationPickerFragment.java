package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.util.Locale;

/**
 * Picks a position on the map, starting at the "Latitude"/"Longitude" arguments. A tap moves the
 * position by the tap's offset from the map's centre (the map spans MAP_SPAN_METERS across); OK
 * hands it to the target fragment's onActivityResult as the extras "latitude" and "longitude".
 */
public class LocationPickerFragment extends Fragment {

    static final float MAP_SPAN_METERS = 20000;
    static final double METERS_PER_DEGREE = 111320;

    private double latitude;
    private double longitude;
    private TextView locationText;
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);
        latitude = getArguments().getDouble("Latitude");
        longitude = getArguments().getDouble("Longitude");
        locationText = (TextView) rootView.findViewById(R.id.txtLocation);
        showLocation();

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0) {
                    double metersPerPixel = MAP_SPAN_METERS / v.getWidth();
                    double north = (v.getHeight() / 2f - event.getY()) * metersPerPixel;
                    double east = (event.getX() - v.getWidth() / 2f) * metersPerPixel;
                    latitude += north / METERS_PER_DEGREE;
                    longitude += east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
                    showLocation();
                }
                return true;
            }
        });

        Button okButton = (Button) rootView.findViewById(R.id.btnSave);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("latitude", latitude);
                data.putExtra("longitude", longitude);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        getActivity().setTitle(R.string.action_show_map);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    private void showLocation() {
        locationText.setText(String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
    }
}
