package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.g4g.shakeit.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Black-and-white, sepia and film-grain filters for the picture in "tempImagePath" (the flags of
 * an earlier edit come as "chkBlackWhite", "chkSepia", "chkFilmGrain"). OK hands a filtered copy
 * to the host (null when it cannot be written); discard hands back the unedited file.
 */
public class ImagePickerFilterFragment extends Fragment {

    public interface Listener {
        void onImageEdited(File image, boolean chkBlackWhite, boolean chkSepia, boolean chkFilmGrain, boolean chkDiscard);
    }

    private Listener listener;
    private File source;
    private Bitmap preview;
    private ImageView imageView;
    private CheckBox blackWhiteBox, sepiaBox, filmGrainBox;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ImagePickerFilterFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        source = new File(args.getString("tempImagePath"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        preview = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(getActivity());
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        CompoundButton.OnCheckedChangeListener update = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPreview();
            }
        };
        blackWhiteBox = addCheckBox(layout, R.string.filter_black_white, args.getBoolean("chkBlackWhite"), update);
        sepiaBox = addCheckBox(layout, R.string.filter_sepia, args.getBoolean("chkSepia"), update);
        filmGrainBox = addCheckBox(layout, R.string.filter_film_grain, args.getBoolean("chkFilmGrain"), update);

        LinearLayout buttons = new LinearLayout(getActivity());
        Button discard = new Button(getActivity());
        discard.setText(R.string.filter_discard);
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(source, true);
            }
        });
        Button ok = new Button(getActivity());
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(saveFiltered(), false);
            }
        });
        buttons.addView(discard);
        buttons.addView(ok);
        layout.addView(buttons);
        showPreview();
        return layout;
    }

    private CheckBox addCheckBox(LinearLayout layout, int label, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = new CheckBox(getActivity());
        box.setText(label);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
        layout.addView(box);
        return box;
    }

    private void showPreview() {
        if (preview != null) {
            imageView.setImageBitmap(filter(preview));
        }
    }

    private void answer(File image, boolean discard) {
        listener.onImageEdited(image, blackWhiteBox.isChecked(), sepiaBox.isChecked(), filmGrainBox.isChecked(), discard);
    }

    /**
     * The filtered picture in full size as a new JPEG, or null when it cannot be written.
     */
    private File saveFiltered() {
        Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (original == null) {
            return null;
        }
        try {
            File dest = Utils.createMediaFile(getActivity(), "jpg");
            FileOutputStream out = new FileOutputStream(dest);
            try {
                filter(original).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap filter(Bitmap bitmap) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (blackWhiteBox.isChecked() || sepiaBox.isChecked()) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            if (sepiaBox.isChecked()) {
                ColorMatrix tone = new ColorMatrix();
                tone.setScale(1f, 0.89f, 0.71f, 1f);
                matrix.postConcat(tone);
            }
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        }
        if (filmGrainBox.isChecked()) {
            int width = result.getWidth(), height = result.getHeight();
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            Random random = new Random();
            for (int i = 0; i < pixels.length; i++) {
                int noise = random.nextInt(41) - 20;
                int p = pixels[i];
                pixels[i] = (p & 0xff000000) | clamp(((p >> 16) & 0xff) + noise) << 16
                        | clamp(((p >> 8) & 0xff) + noise) << 8 | clamp((p & 0xff) + noise);
            }
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return result;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
