/*
 * Supplies the pages of a ViewPager from a list of image file paths, one page per path. Each page
 * is a zoomable TouchImageView whose bitmap is decoded from the file at its position when the
 * pager asks for it. The view itself is the page's key object, so isViewFromObject compares
 * identity and destroyItem removes that same view.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    private ArrayList<String> filenames;
    private Context context;

    ImagePagerAdapter(Context context, ArrayList<String> filenames){
        this.context = context;
        this.filenames = filenames;
    }

    @Override
    public int getCount() {
        return filenames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ImageView)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView img = new TouchImageView(this.context);
        img.setImageBitmap(BitmapFactory.decodeFile(filenames.get(position)));
        ((ViewPager)container).addView(img, 0);
        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((TouchImageView)object);
    }
}
