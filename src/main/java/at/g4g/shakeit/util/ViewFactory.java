/*
 * Builds Android views in code: a permission prompt, a loading screen and a styled button. It also
 * offers helpers to convert dp to pixels, read the screen size and swap a fragment for a fresh
 * instance of its own class. Layouts are RelativeLayouts whose children get fixed ids, so that
 * BELOW and ABOVE rules can refer to them.
 */
package at.g4g.shakeit.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.g4g.shakeit.R;

import java.util.ArrayList;

public class ViewFactory {

    /**
     * Creates default "No Permission" View for specified Fragment with permissions to observe.
     *
     * @param fragment    the fragment which should show the "No Permissions" View
     * @param permissions the permission that should be observed
     * @return created view
     */
    public static View createPermissionView(final Fragment fragment, final ArrayList<String> permissions) {
        // Create View
        Context context = fragment.getContext();
        final Activity activity = fragment.getActivity();
        RelativeLayout layout = new RelativeLayout(context);
        TextView tv = new TextView(context);
        Button rawButton = new Button(context);
        Button ib = new Button(context);
        RelativeLayout.LayoutParams fullWrapCenter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // getScreenSize gives the width in dp and dpToPx turns it into pixels, so the text spans
        // 70 percent of the screen; for example 400 dp at density 2.0 gives 800 px and a width of
        // 560 px.
        double screenWidth = getScreenSize(context).x;
        double screenWidthDp = ViewFactory.dpToPx((int) screenWidth, context);
        double mult = 0.7;

        screenWidthDp = screenWidthDp * mult;
        RelativeLayout.LayoutParams wrapCenter = new RelativeLayout.LayoutParams((int) Math.round(screenWidthDp), RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(ViewFactory.dpToPx(300, context), RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams ibParams = new RelativeLayout.LayoutParams(dpToPx(100, context), dpToPx(100, context));

        // Def paramters
        wrapCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv.setLayoutParams(wrapCenter);
        // This fixed id lets the button's BELOW rule place the button under the text.
        tv.setId(9997);
        tv.setPadding(ViewFactory.dpToPx(5, context), ViewFactory.dpToPx(5, context), ViewFactory.dpToPx(5, context), ViewFactory.dpToPx(10, context));

        // Grant permissions button
        rawButton.setId(9996);
        buttonLayout.addRule(RelativeLayout.BELOW, tv.getId());
        buttonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rawButton.setLayoutParams(buttonLayout);
        rawButton.setText(fragment.getResources().getString(R.string.grant_permissions));
        Button button = styleButton(rawButton, 0);
        // On click, each listed permission that is not yet granted is requested for this fragment,
        // and granted ones are skipped.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String current : permissions) {
                    if (!PermissionHelper.isPermissionGranted(current, activity)) {
                        PermissionHelper.requestPermission(current, activity, fragment, false, true);
                    }
                }
            }
        });
        ibParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ibParams.addRule(RelativeLayout.ABOVE, button.getId());
        ib.setBackground(context.getResources().getDrawable(R.drawable.ic_action_rotate_image));
        ib.setId(9995);
        ib.setLayoutParams(ibParams);
        tv.setText(getMissingPermissionsText(fragment, permissions));
        layout.setLayoutParams(fullWrapCenter);
        layout.addView(tv);
        layout.addView(button);
        return layout;
    }

    /**
     * Returns the missing_permissions string resource of the fragment.
     */
    private static String getMissingPermissionsText(Fragment current, ArrayList<String> missing) {
        String ret = current.getResources().getString(R.string.missing_permissions);
        return ret;
    }


    /**
     * Styles the given button in place and returns the same instance. Index 0 applies the styled
     * background, bold text, the styled text colour and 10 dp padding on every side; any other
     * index leaves the button as it is.
     */
    public static Button styleButton(Button button, int styleIndex) {
        Button ret = button;
        Context context = ret.getContext();
        switch (styleIndex) {
            case 0:
                ret.setBackground(context.getResources().getDrawable(R.drawable.btn_shakeit_styled));
                ret.setTypeface(Typeface.DEFAULT, R.style.ShakeItStyledButton);
                ret.setTypeface(ret.getTypeface(), Typeface.BOLD);
                ret.setTextColor(context.getResources().getColor(R.color.shakeit_styled_button_text_color));
                ret.setPadding(dpToPx(10, context), dpToPx(10, context), dpToPx(10, context), dpToPx(10, context));
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Puts a new instance of the current fragment's class, carrying params, into the container
     * that holds the current fragment's view. This needs a public no-argument constructor, an
     * attached activity and a created view. A failure at any step is printed and no transaction is
     * committed.
     */
    public static void replaceFragment(Fragment current, Bundle params) {
        try {
            FragmentTransaction ft = current.getActivity().getFragmentManager().beginTransaction();
            Fragment fragment = current.getClass().newInstance();
            fragment.setArguments(params);
            ft.replace(((ViewGroup) current.getView().getParent()).getId(), fragment);
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the parent with a white layout: the logo centered at the top and a 100 dp
     * indeterminate progress bar centered at the bottom. When message is non-null, the message
     * appears in bold, centered just above the progress bar.
     */
    public static View createLoadingView(Context ctx, String message) {
        ImageView logo = new ImageView(ctx);
        TextView msg = new TextView(ctx);
        ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout rl = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams pb_lp = new RelativeLayout.LayoutParams(dpToPx(100, ctx), dpToPx(100, ctx));
        pb_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pb_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Id 9999 lets the message's ABOVE rule refer to the progress bar.
        pb.setId(9999);
        pb.setIndeterminate(true);
        pb.setVisibility(View.VISIBLE);
        pb.setLayoutParams(pb_lp);
        pb.setPadding(ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(10, ctx));

        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.shakemelogoentwurf));
        logo.setLayoutParams(lp2);

        rl.addView(logo);
        rl.addView(pb);
        if (message != null) {
            RelativeLayout.LayoutParams msg_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            msg.setId(9998);
            msg_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            msg_lp.addRule(RelativeLayout.ABOVE, pb.getId());
            msg.setLayoutParams(msg_lp);
            msg.setText(message);
            msg.setVisibility(View.VISIBLE);
            msg.setPadding(ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(5, ctx), ViewFactory.dpToPx(5, ctx));
            msg.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            msg.setTextColor(ctx.getResources().getColor(R.color.normal_text));

            rl.addView(msg);
        }
        rl.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        rl.setLayoutParams(lp);
        return rl;
    }

    /**
     * Treats the argument as density-independent pixels and truncates the result; for example 10
     * gives 20 at density 2.0 and 15 at density 1.5.
     */
    public static int dpToPx(int px, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the current configuration's width and height in dp, not pixels, so callers that need
     * pixels convert with dpToPx.
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        Configuration configuration = context.getResources().getConfiguration();
        point.set(configuration.screenWidthDp, configuration.screenHeightDp);
        return point;
    }

}
