/*
 * Pager adapter that adds each page's fragment to the pager view through one FragmentTransaction.
 * The transaction is opened lazily by instantiateItem, destroyItem, showFragment or hideFragment,
 * and committed in finishUpdate. fragmentList caches the fragment placed at each position, padded
 * with nulls, and is what saveState and restoreState persist. Opening a page hides the one below,
 * except that a dialog fragment leaves a non-dialog page below untouched. Subclasses supply
 * fragments through getFragment.
 */
package com.dorbevan.carrobot.stack;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.StackFragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class NodeAdapter extends PagerAdapter {
   /**
    * Shared pending transaction; null means nothing has been queued since the last finishUpdate.
    */
   private FragmentTransaction currentTransaction = null;
   private final FragmentManager fragmentManager;
   private ArrayList<Fragment> fragmentList =  new ArrayList<Fragment>();
   private Fragment primaryFragment = null;

   public NodeAdapter(FragmentManager fragmentManager) {
      this.fragmentManager = fragmentManager;
   }

   @Override
   public void startUpdate(ViewGroup viewGroup) {

   }

   @Override
   public Object instantiateItem(ViewGroup viewGroup, int position) {
      Fragment fragment;
      // A fragment already cached at this position is returned with no transaction, so repeated
      // instantiation never adds it twice.
      if(this.fragmentList.size() > position) {
         fragment = this.fragmentList.get(position);
         if(fragment != null) {
            return fragment;
         }
      }

      if(this.currentTransaction == null) {
         this.currentTransaction = this.fragmentManager.beginTransaction();
      }

      fragment = this.getFragment(position);

      // Fill empty data.
      while (this.fragmentList.size() <= position) {
         this.fragmentList.add(null);
      }

      // Example: a dialog placed over a normal page leaves that page untouched, while every other
      // pairing passes the lower page to hideFragment.
      if(position > 0) {
         NodeFragment preFragment = this.getFragment(position - 1);
         if(!(fragment instanceof NodeDialogFragment) || (preFragment instanceof NodeDialogFragment)) {
            this.hideFragment(preFragment);
         }
      }

      // New fragments start with the menu and user-visible hint off, and setPrimaryItem turns them
      // on for the current page.
      fragment.setMenuVisibility(false);
      fragment.setUserVisibleHint(false);
      this.fragmentList.set(position, fragment);
      this.currentTransaction.add(viewGroup.getId(), fragment);
      return fragment;
   }

   @Override
   public void destroyItem(ViewGroup viewGroup, int position, Object object) {
      Fragment fragment = (Fragment)object;
      if(this.currentTransaction == null) {
         this.currentTransaction = this.fragmentManager.beginTransaction();
      }

      // Nulling the slot and then removing the first null entry shrinks the cache. Example:
      // [A,B,C] with position 2 destroyed becomes [A,B].
      this.fragmentList.set(position, null);
      this.fragmentList.remove(null);
      this.currentTransaction.remove(fragment);
   }

   public void showFragment(Fragment fragment) {
      if(fragment != null) {
         if(this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
         }

         this.currentTransaction.show(fragment);
      }
   }

   public void hideFragment(Fragment fragment) {
      if(fragment != null) {
         if(this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
         }

         // Every NodeFragment, dialogs included, gets onTurnPage, but a dialog fragment is never
         // hidden by the transaction.
         if(fragment instanceof NodeFragment) {
            ((NodeFragment)fragment).onTurnPage();
         }

         if(!(fragment instanceof NodeDialogFragment)) {
            this.currentTransaction.hide(fragment);
         }

      }
   }

   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object) {
      Fragment fragment = (Fragment)object;
      // primaryFragment holds the current primary item; only that item has its menu and
      // user-visible hint on.
      if(fragment != this.primaryFragment) {
         if(this.primaryFragment != null) {
            this.primaryFragment.setMenuVisibility(false);
            this.primaryFragment.setUserVisibleHint(false);
         }

         if(fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
         }

         this.primaryFragment = fragment;
      }

   }

   @Override
   public void finishUpdate(ViewGroup viewGroup) {
      // Commits with state loss allowed, so the commit does not throw after the activity saved its
      // state. Pending work then runs at once, unless StackFragment.isExecutingActions reports the
      // manager is already executing, since re-entering executePendingTransactions would throw.
      if(this.currentTransaction != null) {
         this.currentTransaction.commitAllowingStateLoss();
         this.currentTransaction = null;
         if(!StackFragment.isExecutingActions(this.fragmentManager)) {
            this.fragmentManager.executePendingTransactions();
         }
      }

   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      // Each item object is the fragment itself, so a view matches when it is that fragment's root
      // view.
      return ((Fragment)object).getView() == view;
   }

   @Override
   public Parcelable saveState() {
      Bundle state = null;

      for(int i = 0; i < this.fragmentList.size(); ++i) {
         Fragment fragment = this.fragmentList.get(i);
         // Only fragments for which StackFragment.getIndex is non-negative are saved, under keys
         // such as f3 for position 3. When none qualify, null is returned.
         if(fragment != null && StackFragment.getIndex(fragment) >= 0) {
            if(state == null) {
               state = new Bundle();
            }

            String key = "f" + i;
            this.fragmentManager.putFragment(state, key, fragment);
         }
      }

      return state;
   }

   @Override
   public void restoreState(Parcelable state, ClassLoader loader) {
      if(state != null) {
         Bundle bundle = (Bundle)state;
         bundle.setClassLoader(loader);
         // The cache is rebuilt from keys of the form f plus index, with gaps padded by null. A
         // fragment the manager cannot find is logged and skipped, and other errors are printed
         // per key.
         this.fragmentList.clear();

         for(String key : bundle.keySet()) {
            if(key.startsWith("f")) {
               int index = Integer.parseInt(key.substring(1));

               try {
                  Fragment f = this.fragmentManager.getFragment(bundle, key);
                  if(f != null) {
                     while (this.fragmentList.size() <= index) {
                        this.fragmentList.add(null);
                     }

                     f.setMenuVisibility(false);
                     this.fragmentList.set(index, f);
                  } else {
                     Log.w("FragmentPagerAdapter", "Bad fragment at key " + key);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

   }

   /**
    * Supplies the fragment for a position; instantiateItem also calls it for position-1 to find
    * the page to hide.
    */
   public abstract NodeFragment getFragment(int position);
}
