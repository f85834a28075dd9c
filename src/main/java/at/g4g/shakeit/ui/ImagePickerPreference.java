package at.g4g.shakeit.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A preference that shows an image path as its summary and the image itself as its widget. The
 * screen that hosts it picks the image and sets the path with setImagePath.
 */
public class ImagePickerPreference extends Preference {

    private String imagePath;

    public ImagePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(at.g4g.shakeit.R.layout.preference_image);
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        setSummary(imagePath);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView image = (ImageView) view.findViewById(at.g4g.shakeit.R.id.imgPreference);
        image.setImageBitmap(imagePath == null ? null : BitmapFactory.decodeFile(imagePath));
    }
}
