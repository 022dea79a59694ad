/*
 * Robolectric tests of the launched screen's first state and of AspectRatioImageView's measuring.
 * The first test starts the manifest's launcher activity through AndroidHost and checks the title,
 * the track rows and the idle player controls. The second builds the view from an attribute set
 * for each case, puts it in a FrameLayout of the given size and reads back the measured size.
 */
package com.music.HimmatSandhuSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTitleTracksAndIdleControls() {
        Audio552480 activity = AndroidHost.launch().get();
        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio552480_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only rows that are laid out, so this equality needs every title's
        // row to fit on the screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void aspectRatioImageViewSizesFromItsXmlRules() {
        // A plain Activity is enough here, because the view under test is built by hand rather
        // than inflated from the app's layout.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // both ways: a 100x100 drawable in 200x300 scales by 2 to 200x200
        assertEquals("200x200", measure(activity, "width|height", null, 100, 100, 200, 300));
        // height follows width: 300 wide and a 400x200 drawable give 150 high
        assertEquals("300x150", measure(activity, "width", null, 400, 200, 300, 500));
        // a target ancestor 400 wide at ratio 0.5 caps the width at 200
        assertEquals("200x200", measure(activity, "width|height", "0.5", 100, 100, 400, 400));
        // a drawable with no size is measured as ImageView measures it
        assertEquals("1x1", measure(activity, "width|height", null, -1, -1, 200, 300));
        // no ancestor up to the window carries the target id: the ratio is not applied
        assertEquals("400x400", measure(activity, "width|height", "0.5", 100, 100, 400, 400, View.NO_ID));
    }

    /**
     * Shorthand whose target frame carries R.id.recycler, the id that the targetView attribute
     * names, so an ancestor with that id exists.
     */
    private static String measure(Activity activity, String adjust, String widthRatio,
                                  int drawableWidth, int drawableHeight, int width, int height) {
        return measure(activity, adjust, widthRatio, drawableWidth, drawableHeight, width, height, R.id.recycler);
    }

    /**
     * Returns the measured size as "WxH"; a non-positive drawableWidth switches to a
     * ColorDrawable, which reports no intrinsic size.
     */
    private static String measure(Activity activity, String adjust, String widthRatio,
                                  int drawableWidth, int drawableHeight, int width, int height, int targetId) {
        Robolectric.AttributeSetBuilder xml = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // The width ratio and its target view are added together, and the target names the same id
        // the frame gets in the shorthand.
        if (widthRatio != null)
            xml.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.targetView, "@+id/recycler");
        AttributeSet attrs = xml.build();
        FrameLayout target = new FrameLayout(activity);
        target.setId(targetId);
        // With NO_ID the frame becomes the activity's content, so the ancestor chain runs up to
        // the window without meeting the target id, as the last case expects; otherwise the frame
        // stays detached.
        if (targetId == View.NO_ID)
            activity.setContentView(target);
        // These layout params give the frame the case's size, and the measure specs below pass the
        // same numbers as limits.
        target.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        target.addView(view);
        if (drawableWidth > 0) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(drawableWidth);
            drawable.setIntrinsicHeight(drawableHeight);
            view.setImageDrawable(drawable);
        } else {
            view.setImageDrawable(new ColorDrawable(0xff000000));
        }
        // AT_MOST lets the view choose any size up to the given width and height, so the result
        // shows the size the view picks from its drawable and rules.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
