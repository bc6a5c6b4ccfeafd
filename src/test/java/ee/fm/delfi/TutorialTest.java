/*
 * Checks the first-run tutorial. With fresh preferences DelfiLiteMain opens TutorialActivity,
 * whose ViewPager shows four slides, each with a picture, text with one coloured word, a next or
 * close button and page dots. Closing it by the last button or by swiping one page past the last
 * slide stores TUTORIAL as false and opens the main screen, so later starts skip it. Tests call
 * openTutorial first, which sets the tutorial and pager fields the helpers use.
 */
package ee.fm.delfi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the slide's picture Glide decodes has the drawable's pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest extends AppTestBase {
    private TutorialActivity tutorial;
    private ViewPager pager;

    /** DelfiLiteMain from the launcher intent, preferences as they are; returns what it opened. */
    private static Intent startMainAsIs() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Null when the main screen opened nothing, which is how a start with the tutorial already
        // seen shows.
        return shadowOf(Robolectric.buildActivity(DelfiLiteMain.class, launch).setup().get()).getNextStartedActivity();
    }

    private void openTutorial() {
        Intent opened = startMainAsIs();
        assertEquals(TutorialActivity.class.getName(), opened.getComponent().getClassName());
        tutorial = Robolectric.buildActivity(TutorialActivity.class, opened).setup().get();
        pager = tutorial.findViewById(R.id.tutorial);
    }

    /** The view of the slide at position, after going there. */
    private View slide(int position) {
        // Position 4 is one past the fourth slide and is how a swipe past the end is made.
        pager.setCurrentItem(position);
        // Idling lets the pager finish moving before the slide's fragment is asked for.
        idleMain();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private void assertOpensMain() {
        // The default true makes a missing TUTORIAL key fail, so closing must have written false.
        assertFalse(context().getSharedPreferences("ee.fm.delfi", 0).getBoolean("TUTORIAL", true));
        assertEquals(DelfiLiteMain.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTutorialUntilClosed() {
        openTutorial();
        // Moving past the last slide closes the tutorial; what it started is then cleared so the
        // next check sees only the main screen's own start.
        slide(4);
        shadowOf(tutorial).clearNextStartedActivities();
        assertNull(startMainAsIs());
    }

    @Test
    public void slidesShowPictureTextButtonAndDots() throws Exception {
        openTutorial();
        int[] texts = {R.string.tutorial_slide1_text, R.string.tutorial_slide2_text,
                R.string.tutorial_slide3_text, R.string.tutorial_slide4_text};
        int[] slides = {R.drawable.tutorial_slide1, R.drawable.tutorial_slide2,
                R.drawable.tutorial_slide3, R.drawable.tutorial_slide4};
        for (int i = 0; i < 4; i++) {
            View slide = slide(i);
            ImageView image = slide.findViewById(R.id.tutorial_image);
            // Glide loads the picture off the main thread, so this waits up to 15 s for the
            // drawable.
            awaitMain(() -> image.getDrawable() != null);
            assertNotNull(image.getDrawable());
            // Compares the top-left pixel of the resource with the one Glide decoded, which needs
            // the native graphics mode.
            assertEquals(BitmapFactory.decodeResource(tutorial.getResources(), slides[i]).getPixel(0, 0),
                    ((GlideBitmapDrawable) image.getDrawable().getCurrent()).getBitmap().getPixel(0, 0));
            // The stars that mark the coloured word in the string do not show on screen.
            assertEquals(tutorial.getString(texts[i]).replace("*", ""),
                    ((TextView) slide.findViewById(R.id.tutorial_text)).getText().toString());
            TextView button = slide.findViewById(R.id.tutorial_button);
            assertEquals(tutorial.getString(i < 3 ? R.string.tutorial_next : R.string.tutorial_close), button.getText());
            // Index 2 of getCompoundDrawables is the right-hand drawable; the last slide's close
            // button has none.
            IconicsDrawable icon = (IconicsDrawable) button.getCompoundDrawables()[2];
            if (i < 3) {
                assertEquals(GoogleMaterial.Icon.gmd_navigate_next, icon.getIcon());
                assertEquals(tutorial.getColor(R.color.tutorial_button), icon.getColor());
            } else {
                assertNull(icon);
            }
            LinearLayout dots = slide.findViewById(R.id.tutorial_pages);
            assertEquals(4, dots.getChildCount());
            for (int d = 0; d < 4; d++) {
                // Only the dot for the current slide uses the big drawable.
                assertEquals(d == i ? R.drawable.dot_big : R.drawable.dot_small,
                        shadowOf(((ImageView) dots.getChildAt(d)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void nextBackCloseAndSwipePast() {
        openTutorial();
        slide(0).findViewById(R.id.tutorial_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Back first steps one slide back, and only on the first slide does it finish the
        // tutorial.
        tutorial.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());

        openTutorial();
        slide(3).findViewById(R.id.tutorial_button).performClick();
        assertOpensMain();

        // Clearing the preferences makes the main screen open the tutorial again.
        context().getSharedPreferences("ee.fm.delfi", 0).edit().clear().commit();
        openTutorial();
        slide(3);
        // Reaching the last slide alone opens nothing; only the move past it closes the tutorial.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        slide(4);
        assertOpensMain();
    }

    @Test
    public void markedWordIsColouredWithoutStars() {
        openTutorial();
        String raw = tutorial.getString(R.string.tutorial_slide1_text);
        Spanned text = (Spanned) ((TextView) slide(0).findViewById(R.id.tutorial_text)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(tutorial.getColor(R.color.tutorial_highlight), spans[0].getForegroundColor());
        // The span covers the text between the first pair of stars: "Tap *here* now" splits into
        // "Tap ", "here" and " now", so it must be "here".
        assertEquals(raw.split("\\*")[1],
                text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }
}
