/*
 * Binds NodeAdapter to a FragmentContainer's stack: the page count, the fragment at each position
 * and each item's new position are all read from the container, so its list is the only source of
 * pages.
 */
package com.dorbevan.carrobot.stack;

import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

public final class FragmentNodeAdapter extends NodeAdapter {
   private FragmentContainer container;

   FragmentNodeAdapter(FragmentManager fm, FragmentContainer container) {
      super(fm);
      this.container = container;
   }

   @Override
   public int getCount() {
      return this.container.getFragmentSize();
   }

   @Override
   public NodeFragment getFragment(int index) {
      return this.container.getFragment(index);
   }

   @Override
   public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);
   }

   @Override
   public int getItemPosition(Object object) {
      return this.container.findItemPosition(object);
   }
}
