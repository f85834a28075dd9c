// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library. A plain, empty view: no map tiles here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    // The lifecycle calls a fragment forwards; the plain view has nothing to start or release.
    public void onCreate(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }
}
