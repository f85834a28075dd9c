package at.g4g.shakeit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Picture;

import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;

/**
 * Pages through the profile pictures of one user and type, newest first, one zoomable picture a
 * page. pictureIds holds their row ids in page order; a picture whose file is not downloaded shows
 * the download icon.
 */
public class PictureSlideAdapter extends PagerAdapter {

    public final ArrayList<Long> pictureIds;
    private final Context context;
    private final ShakeItDatabase database;

    /**
     * pictureId is the picture the pager opens on; type, userId and siteId select the set (a
     * Picture read by getProfilePicture carries them as id, albumId and rating).
     */
    public PictureSlideAdapter(Context context, long pictureId, int type, Long userId, Integer siteId) {
        this.context = context;
        this.database = ShakeItDatabase.getInstance(context);
        this.pictureIds = database.getPictureIds(type, userId, siteId);
    }

    @Override
    public int getCount() {
        return pictureIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView image = new TouchImageView(context);
        Picture picture = database.getProfilePicture(pictureIds.get(position));
        if (picture != null && picture.getFile().getStatus() == 100) {
            image.setImageBitmap(BitmapFactory.decodeFile(picture.getFile().getFullPath(context)));
        } else {
            image.setImageResource(R.drawable.ic_action_download);
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
