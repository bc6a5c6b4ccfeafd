/*
 * Shows a swipeable tutorial in a ViewPager and then returns to the parent activity.
 * TutorialPagerAdapter adds the four slides only while the TUTORIAL preference is true, which is
 * the default. It reports one page more than it has slides, and that extra last page is an empty
 * fragment. Swiping onto it, or pressing the close button, calls closeTutorial, which clears the
 * flag and starts the parent activity with its back stack. Each TutorialFragment builds its page
 * from Bundle arguments, reaches the activity's ViewPager for its next button, and draws one dot
 * per slide with the current one enlarged. Slide text marks highlighted parts with pairs of
 * asterisks.
 */
package ee.fm.delfi;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity {
    private ViewPager tutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        tutorial = (ViewPager) findViewById(R.id.tutorial);
        tutorial.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), this));
        tutorial.setPageTransformer(true, new DepthPageTransformer());
        tutorial.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getCount is slides + 1, so this fires only on the empty last page: with four
                // slides the count is 5 and position 4 closes.
                if (position > tutorial.getAdapter().getCount() - 2) {
                    closeTutorial();
                }
            }
        });
    }

    /**
     * apply saves the flag in the background. NavUtils gives the parent intent declared for this
     * activity, and TaskStackBuilder starts it together with its parents.
     */
    private void closeTutorial() {
        getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE).edit()
                .putBoolean("TUTORIAL", false)
                .apply();
        Intent intent = NavUtils.getParentActivityIntent(this);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent)
                .startActivities();
    }

    /**
     * Back steps to the previous slide; only on the first slide does the default back behaviour
     * run.
     */
    @Override
    public void onBackPressed() {
        if (tutorial.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            tutorial.setCurrentItem(tutorial.getCurrentItem() - 1);
        }
    }

    public static class TutorialFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The pager is read when the view is created and kept by the click listener below.
            final ViewPager tutorial = getTutorial();
            ViewGroup fragment = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial, container, false);

            ImageView image = (ImageView) fragment.findViewById(R.id.tutorial_image);
            // The image height is set to the display width in pixels, so the image area is as tall
            // as the screen is wide.
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDisplayWidth()));
            Glide.with(getContext()).load(getArguments().getInt("image")).into(image);

            TextView text = (TextView) fragment.findViewById(R.id.tutorial_text);
            text.setText(getFormattedText(getString(getArguments().getInt("text"))));

            Button button = (Button) fragment.findViewById(R.id.tutorial_button);
            int buttonText = getArguments().getInt("button");
            button.setText(buttonText);
            // The button's role comes from its string resource: tutorial_next moves to the next
            // page, and anything else (tutorial_close on slide 4) closes the tutorial.
            final boolean isNextPage = buttonText == R.string.tutorial_next;
            if (isNextPage)
                button.setCompoundDrawables(null, null, nextIcon(), null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNextPage) {
                        tutorial.setCurrentItem(tutorial.getCurrentItem() + 1);
                    } else {
                        ((TutorialActivity) getActivity()).closeTutorial();
                    }
                }
            });

            // Each dot is 24 dp square; at density 2.0 that is 48 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            ActionBar.LayoutParams pageDotSize = new ActionBar.LayoutParams((int) (density * 24), (int) (density * 24));
            LinearLayout tutorialPages = (LinearLayout) fragment.findViewById(R.id.tutorial_pages);
            for (int i = 0; i < getArguments().getInt("pages"); i++) {
                ImageView pageDot = new ImageView(getContext());
                pageDot.setLayoutParams(pageDotSize);
                // page is 1-based, so dot i is big when page equals i + 1, e.g. page 2 enlarges
                // the second dot.
                pageDot.setImageResource(getArguments().getInt("page") == i + 1 ? R.drawable.dot_big : R.drawable.dot_small);
                tutorialPages.addView(pageDot);
            }

            return fragment;
        }

        private int getDisplayWidth() {
            Point point = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(point);
            return point.x;
        }

        /**
         * Removes every asterisk, then colors each span between a pair of positions from
         * markupIndexes. Asterisks must come in pairs, because each loop step reads two entries.
         */
        private SpannableString getFormattedText(String rawText) {
            SpannableString result = new SpannableString(rawText.replaceAll("\\*", ""));
            List<Integer> markup = markupIndexes(rawText);
            for (int i = 0; i < markup.size(); i += 2) {
                int beginning = markup.get(i), end = markup.get(i + 1);
                result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                        R.color.tutorial_highlight)), beginning, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return result;
        }

        private ViewPager getTutorial() {
            return ((TutorialActivity) getActivity()).tutorial;
        }

        private Drawable nextIcon() {
            return new IconicsDrawable(getContext())
                    .icon(GoogleMaterial.Icon.gmd_navigate_next)
                    .color(ContextCompat.getColor(getContext(), R.color.tutorial_button))
                    .sizeDp(12);
        }

        /**
         * Each asterisk's index minus the number of asterisks before it gives its position in the
         * stripped text. Example: "a*bc*d" has asterisks at 1 and 4, giving 1 and 3, so "bc" in
         * "abcd" is highlighted.
         */
        public List<Integer> markupIndexes(String string) {
            List<Integer> result = new ArrayList<>();
            char[] chars = string.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '*') {
                    result.add(i - result.size());
                }
            }
            return result;
        }
    }

    public static class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        List<Slide> slides = new ArrayList<>();

        public TutorialPagerAdapter(FragmentManager fragmentManager, Context c) {
            super(fragmentManager);

            SharedPreferences sp = c.getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE);
            // Slides are added only while the TUTORIAL flag is unset or true; otherwise the pager
            // holds just the empty page.
            if (sp.getBoolean("TUTORIAL", true)){
                slides.add(new Slide(R.drawable.tutorial_slide1, R.string.tutorial_slide1_text, R.string.tutorial_next));
                slides.add(new Slide(R.drawable.tutorial_slide2, R.string.tutorial_slide2_text, R.string.tutorial_next));
                slides.add(new Slide(R.drawable.tutorial_slide3, R.string.tutorial_slide3_text, R.string.tutorial_next));
                slides.add(new Slide(R.drawable.tutorial_slide4, R.string.tutorial_slide4_text, R.string.tutorial_close));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Since getCount is slides + 1, the only position past the slides is the final empty
            // page.
            if (position >= slides.size()) {
                return new EmptyFragment();
            }

            Slide slide = slides.get(position);
            Fragment tutorial = new TutorialFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("image", slide.image);
            arguments.putInt("text", slide.text);
            arguments.putInt("button", slide.button);
            // Page numbers start at 1 to match the dot loop in TutorialFragment.
            arguments.putInt("page", position + 1);
            arguments.putInt("pages", slides.size());
            tutorial.setArguments(arguments);
            return tutorial;
        }

        @Override
        public int getCount() {
            return slides.size() + 1;
        }

        /**
         * Has no view; it exists only as the page whose selection closes the tutorial.
         */
        public static class EmptyFragment extends Fragment {
            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return null;
            }
        }
    }

    /**
     * Holds the resource ids for a slide's image, text and button label, which getItem copies into
     * the fragment's arguments.
     */
    public static class Slide {
        @DrawableRes
        int image;
        @StringRes
        int text;
        @StringRes
        int button;

        public Slide(@DrawableRes int image, @StringRes int text, @StringRes int button) {
            this.image = image;
            this.text = text;
            this.button = button;
        }
    }
}
