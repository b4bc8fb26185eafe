/*
 * Fills AaylaIntroFragment1's two view fields from an inflated layout on bind, and clears both on
 * unbind so the fragment keeps no views once its view is destroyed.
 */
package ralbelor.aayla.fragments;

import android.view.View;

import butterknife.ButterKnife;

public class AaylaIntroFragment1$$ViewBinder<T extends ralbelor.aayla.fragments.AaylaIntroFragment1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name only labels the error raised when this id is missing from source.
    view = finder.findRequiredView(source, ralbelor.aayla.R.id.tvFearlessIntro1Title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, ralbelor.aayla.R.id.tvFearlessIntro1Title, "field 'tvTitle'");
    view = finder.findRequiredView(source, ralbelor.aayla.R.id.ivIntroImg, "field 'ivIntroImg'");
    target.ivIntroImg = finder.castView(view, ralbelor.aayla.R.id.ivIntroImg, "field 'ivIntroImg'");
  }

  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.ivIntroImg = null;
  }
}
