/*
 * Shows one intro page whose image resource id reaches the fragment through its arguments.
 * newInstance packs a title and an image id into a Bundle. onCreate reads them back into fields.
 * onCreateView inflates fragment_aayla_intro1, binds the views and asks Glide to load the image,
 * and onDestroyView unbinds the views. Passing values as arguments lets them survive when the
 * framework recreates the fragment with its empty constructor.
 */
package ralbelor.aayla.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import ralbelor.aayla.R;

public class AaylaIntroFragment1 extends Fragment {

    private static final String TITLE_KEY = "Title";
    private static final String IMAGE_KEY = "Image";

    private String mTitle;
    private int mImage;

    @Bind(R.id.tvFearlessIntro1Title) TextView tvTitle;
    @Bind(R.id.ivIntroImg) ImageView ivIntroImg;

    /**
     * Must stay public with no parameters, because the framework recreates fragments through it;
     * any values come only from the arguments.
     */
    public AaylaIntroFragment1()
    {
        //blank constructor
    }

    public static AaylaIntroFragment1 newInstance(String title, int image) {
        AaylaIntroFragment1 f = new AaylaIntroFragment1();

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putInt(IMAGE_KEY, image);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(TITLE_KEY)) {
                mTitle = getArguments().getString(TITLE_KEY);
            }
            // With no Image key, mImage keeps its default of 0.
            if (getArguments().containsKey(IMAGE_KEY)) {
                mImage = getArguments().getInt(IMAGE_KEY);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                ralbelor.aayla.R.layout.fragment_aayla_intro1, container, false);
        // Binding has to follow inflation because the views are looked up inside view; ivIntroImg
        // is null until this call.
        ButterKnife.bind(this, view);

        Glide.with(getContext())
                .load(mImage)
                .into(ivIntroImg);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
