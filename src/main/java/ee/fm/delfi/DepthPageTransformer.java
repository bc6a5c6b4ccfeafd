package ee.fm.delfi;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Tutorial page change: the page leaving to the left slides away as usual, the next one comes up
 * from below it, fading in and growing from MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // Pages in view have a position between -1 and 1; the others are hidden.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            // stays in place instead of sliding in
            page.setTranslationX(page.getWidth() * -position);
            // Example: position 0.5 gives scale 0.75 + 0.25 * 0.5 = 0.875 and alpha 0.5.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
