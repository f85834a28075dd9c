package at.g4g.shakeit;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import at.g4g.shakeit.util.Utils;

/**
 * The abuse report form that ReportAbuseActivity hosts. Its arguments name the reported content
 * (contentType, objectId, siteId) and what to show of it (name, imagePath). Sending hands the
 * report with the chosen reason (1-based) and the description to ShakeItService as task 32.
 */
public class ReportAbuseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_report_abuse, container, false);
        ((TextView) view.findViewById(R.id.txtReportName)).setText(args.getString("name"));
        String imagePath = args.getString("imagePath");
        if (imagePath != null)
            ((ImageView) view.findViewById(R.id.imgReport)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        final Spinner reason = (Spinner) view.findViewById(R.id.spinnerReportReason);
        reason.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.abuse_reasons,
                android.R.layout.simple_spinner_dropdown_item));
        final EditText description = (EditText) view.findViewById(R.id.txtReportDescription);
        view.findViewById(R.id.btnSendReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle(args);
                extras.putInt("abuseSubtype", reason.getSelectedItemPosition() + 1);
                extras.putString("abuseDesc", description.getText().toString());
                getActivity().startService(Utils.createServiceIntent(getActivity(), 32, extras));
                getActivity().finish();
            }
        });
        return view;
    }
}
