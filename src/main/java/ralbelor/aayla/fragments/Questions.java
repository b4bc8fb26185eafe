/*
 * Builds the Questions tab as a two-page pager with linked tabs titled from TITLES: page 0 is
 * AskQuestionFragment and page 1 is AllQuestionsFragment.
 */
package ralbelor.aayla.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ralbelor.aayla.R;

/**
 * The Questions tab: my questions with the ask box, and the questions routed to me, as two pages.
 */
public class Questions extends Fragment {

    /**
     * The array length sets the page count and each entry is a tab title, so adding a title adds a
     * page that getItem must also handle.
     */
    private static final String[] TITLES = {"Ask", "For me"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_questions, container, false);
        getActivity().setTitle("Questions");
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 1 is created with newInstance(position + 1), that is newInstance(2); every
                // position other than 0 takes that branch.
                return position == 0 ? new AskQuestionFragment() : AllQuestionsFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) v.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return v;
    }
}
