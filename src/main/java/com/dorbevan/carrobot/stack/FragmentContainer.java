/*
 * Keeps a stack of NodeFragment pages inside a pager: the list fragments is the stack, its last
 * element is the top, and FragmentNodeAdapter reads the count, each entry and each item's new
 * position back through getFragmentSize, getFragment and findItemPosition. A push either reuses an
 * instance that takeFragmentOfClass pulls out according to the launch-mode interface the class
 * implements, or creates one by reflection, then appends it, notifies the adapter and updates the
 * pages. Pops and removals shorten the list, pass the removed fragment's result to the new top
 * through transferResult, notify the adapter and fire a one-shot PopCallback. attachActivity must
 * run before any push or pop, because the adapter is only created there.
 */
package com.dorbevan.carrobot.stack;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.stack.StackContracts.Callback;
import com.dorbevan.carrobot.stack.StackContracts.Marker;
import com.dorbevan.carrobot.stack.StackContracts.Observer;
import com.dorbevan.carrobot.stack.StackContracts.ValueSupplier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentContainer extends HackyViewPager {
   private ArrayList<NodeFragment> fragments;
   private FragmentActivity activity;
   private FragmentNodeAdapter adapter;
   private boolean pagingEnabled = true;
   private FragmentContainer.PopCallback popCallback;
   /**
    * Weak reference to the most recently pushed fragment that implements TrackedFragment;
    * popFragmentsAndNotify, removeFragment and removeFragmentOfClass clear it before they change
    * the stack.
    */
   private WeakReference<FragmentContainer.TrackedFragment> trackedFragment;

   public FragmentContainer(Context context) {
      this(context, null);
   }

   public FragmentContainer(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.fragments = new ArrayList<NodeFragment>();
      // Lets child pages draw outside their own bounds.
      this.setClipChildren(false);
   }

   public void setPagingEnabled(boolean pagingEnabled) {
      this.pagingEnabled = pagingEnabled;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      // With paging disabled the container never intercepts, so touches always reach the current
      // page and a swipe cannot move the pager.
      return this.pagingEnabled?super.onInterceptTouchEvent(ev):false;
   }

   private void popFragmentsAndNotify(int count) {
      this.clearTrackedFragment();
      if(this.popFragments(count)) {
         this.adapter.notifyDataSetChanged();
      }

   }

   /**
    * Answers the adapter's getItemPosition. The argument is cast to BaseViewPager.ItemInfo and its
    * object is looked up by identity. The same index as recorded gives POSITION_UNCHANGED, a
    * different index is returned as the new position, and absence gives POSITION_NONE so the pager
    * drops that page. Example: in stack [A,B,C], B recorded at 2 yields 1.
    */
   public int findItemPosition(Object o) {
      for(int i = 0; i < fragments.size(); i++) {
         Object fragment = fragments.get(i);
         if(fragment == ((BaseViewPager.ItemInfo)o).object) {
            return i == ((BaseViewPager.ItemInfo)o).position?PagerAdapter.POSITION_UNCHANGED:i;
         }
      }

      return PagerAdapter.POSITION_NONE;
   }

   public NodeFragment getFragment(int index) {
      // An index at or past the end returns null instead of throwing, but a negative index still
      // throws from ArrayList.
      return this.fragments.size() <= index?null:this.fragments.get(index);
   }

   public NodeFragment pushFragment(Class<? extends NodeFragment> fragment, NodeFragmentBundle data) {
      return this.pushFragment(fragment, data, -1);
   }

   public NodeFragment pushFragment(Class<? extends NodeFragment> fragment, NodeFragmentBundle data, int requestCode) {
      return this.pushFragment(fragment, data, requestCode, true, false);
   }

   public NodeFragment pushFragment(Class<? extends NodeFragment> fragment, NodeFragmentBundle data, int requestCode, boolean pagingEnabled, boolean smoothScroll) {
      NodeFragment targetFragment;
      // While pages are animating the push is ignored and null is returned, so callers must handle
      // a null result.
      if(this.isAnimating()) {
         targetFragment = null;
      } else {
         // The paging flag is applied on every accepted push, so the two- and three-argument
         // overloads turn swiping back on.
         this.pagingEnabled = pagingEnabled;
         targetFragment = this.takeFragmentOfClass(fragment);
         AILog.d("FragmentContainer", "targetFragment="+targetFragment);
         if(targetFragment == null) {
            try {
               // A newly created class needs an accessible no-argument constructor, and any
               // reflective failure is rethrown unchecked.
               targetFragment = fragment.newInstance();
               targetFragment.setNodeFragmentBundleArguments(data);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         } else {
            targetFragment.setNodeFragmentBundleArguments(data);
         }

         // A reused instance also has its activity and request code overwritten, so it answers the
         // latest requester.
         targetFragment.mBaseActivity = this.activity;
         targetFragment.mRequestCode = requestCode;

         if(targetFragment instanceof TrackedFragment) {
            this.trackedFragment = new WeakReference<>((TrackedFragment)targetFragment);
         }
         AILog.d("FragmentContainer", "targetFragment2222="+targetFragment);
         this.fragments.add(targetFragment);
         this.adapter.notifyDataSetChanged();
         this.updatePages(this.fragments.size(), smoothScroll);
      }

      return targetFragment;
   }

   // Takes an existing instance out of the stack according to the launch mode the class implements.
   private NodeFragment takeFragmentOfClass(Class<? extends NodeFragment> clazz) {
      NodeFragment fragment = null;
      int i;
      // ValueSupplier caps the number of instances. When the top is already this class, its
      // getValue() is the limit, and once the stack holds that many instances the lowest one is
      // removed and reused. Example: with limit 2, pushing X onto [A,X,B,X] returns the X from
      // index 1. Below the limit null is returned without checking the other modes, while a top of
      // another class falls through to the checks below.
      if(ValueSupplier.class.isAssignableFrom(clazz)) {
         NodeFragment lastFragment = this.fragments.get(this.fragments.size() - 1);
         if(lastFragment != null && lastFragment.getClass() == clazz) {
            int fragmentCount = ((ValueSupplier)lastFragment).getValue();
            if(this.fragments.size() >= fragmentCount) {
               int firstIndex = -1;
               int count = 0;

               for(i = 0; i < this.fragments.size(); ++i) {
                  NodeFragment tempFragment = this.fragments.get(i);
                  if(tempFragment != null && tempFragment.getClass() == clazz) {
                     if(firstIndex == -1) {
                        firstIndex = i;
                     }

                     ++count;
                  }
               }

               if(count >= fragmentCount) {
                  return this.fragments.remove(firstIndex);
               }
            }

            return fragment;
         }
      }

      // Observer reuses the top fragment only when its class is exactly this one; otherwise null
      // is returned and a new instance gets created.
      if(Observer.class.isAssignableFrom(clazz)) {
         fragment = this.fragments.get(this.fragments.size() - 1);
         if(fragment != null && fragment.getClass() == clazz) {
            this.fragments.remove(this.fragments.size() - 1);
         } else {
            fragment = null;
         }
      } else if(Callback.class.isAssignableFrom(clazz)) {
         boolean found = false;

         // Removes everything from the first matching instance to the top.
         i = 0;
         while(i < this.fragments.size()) {
            NodeFragment tempFragment = this.fragments.get(i);
            if(tempFragment != null && tempFragment.getClass() == clazz) {
               found = true;
               // Each later match overwrites fragment, so the topmost matching instance is
               // returned. Example: [A,X1,B,X2,C] leaves [A] and returns X2.
               fragment = this.fragments.get(i);
            }

            if(found) {
               this.fragments.remove(i);
            } else {
               ++i;
            }
         }
      } else if(Marker.class.isAssignableFrom(clazz)) {
         // Marker moves the lowest instance to the top.
         for(i = 0; i < this.fragments.size(); ++i) {
            NodeFragment tempFragment = this.fragments.get(i);
            if(tempFragment != null && tempFragment.getClass() == clazz) {
               return this.fragments.remove(i);
            }
         }
      }

      return fragment;
   }

   private void clearTrackedFragment() {
      if(this.trackedFragment != null) {
         this.trackedFragment.clear();
         this.trackedFragment = null;
      }

   }

   private void popAndInvokeCallback(int count) {
      this.popFragmentsAndNotify(count);
      this.invokePopCallback();
   }

   private void invokePopCallback() {
      if(this.popCallback != null) {
         this.popCallback.onComplete();
         // Cleared after the call so that a later pop does not fire the same callback again.
         this.popCallback = null;
      }

   }

   /**
    * Delegates with position size-1 and no animation. The non-smooth path of popToPosition passes
    * that position to popFragments as a count, so from [A,B,C] two fragments are removed.
    */
   public boolean popFragment() {
      return this.popToPosition(this.fragments.size() - 1, null, false);
   }

   public boolean popToPosition(int position, FragmentContainer.PopCallback callback, boolean smooth) {
      // An ongoing animation makes the call report true without changing anything.
      if(this.isAnimating()) {
         return true;
      } else {
         boolean successful;
         // A one-fragment stack is never popped, and position must be below the stack size.
         // Otherwise false is returned and the callback is not stored.
         if(this.fragments.size() != 1 && this.fragments.size() > position) {
            this.popCallback = callback;
            if(smooth) {
               // The smooth path gives updatePages the number of pages above position, floored at
               // zero, and does not invoke the stored callback here. Example: size 4 and position
               // 1 give 2.
               int count = Math.max(this.fragments.size() - position - 1, 0);
               this.updatePages(count, smooth);
            } else {
               // The non-smooth path removes position fragments from the top at once and then runs
               // the stored callback.
               this.popAndInvokeCallback(position);
            }
            successful = true;

         } else {
            successful = false;
         }

         return successful;
      }
   }

   /**
    * Removes one given instance from anywhere in the stack. A lone fragment is never removed, and
    * on success the new top receives its result and any stored PopCallback fires.
    */
   public boolean removeFragment(NodeFragment fragment) {
      this.clearTrackedFragment();
      if(this.removeAndTransfer(fragment)) {
         this.adapter.notifyDataSetChanged();
         this.invokePopCallback();
         return true;
      } else {
         return false;
      }
   }

   /**
    * takeFragmentOfClass picks the instance and already takes it, and under Callback every
    * fragment above it too, out of the list according to the class's launch-mode interface.
    */
   public boolean removeFragmentOfClass(Class<? extends NodeFragment> clazz) {
      this.clearTrackedFragment();
      NodeFragment fragment = this.takeFragmentOfClass(clazz);
      if(fragment != null && this.removeAndTransfer(fragment)) {
         this.adapter.notifyDataSetChanged();
         this.invokePopCallback();
         return true;
      } else {
         return false;
      }
   }

   /**
    * popFragments runs without notifying the adapter, and the push that follows notifies once for
    * both changes. With fewer than two fragments nothing is popped. If pages are animating, the
    * pop still happens while the push returns null.
    */
   public NodeFragment replaceFragment(Class<? extends NodeFragment> fragment, NodeFragmentBundle data, int requestCode) {
      this.popFragments(1);
      return this.pushFragment(fragment, data, requestCode);
   }

   /**
    * Must run after fragment has left the list, so that the last element is the new top. A result
    * with a request code other than -1 goes to onFragmentResult at once and is cleared; otherwise
    * the new top is registered as the removed fragment's result receiver.
    */
   void transferResult(NodeFragment fragment) {
      if(fragment != null) {
         NodeFragment currentFragment = this.fragments.get(this.fragments.size() - 1);
         if(currentFragment != null) {
            if(fragment.mRequestCode != -1 && fragment.hasResult()) {
               currentFragment.onFragmentResult(fragment.getClass(), fragment.getRequestCode(), fragment.getResultType(), fragment.getResult());
               fragment.cleanResult();
            } else {
               fragment.setResultReceiver(currentFragment);
            }
         }
      }

   }

   private boolean popFragments(int count) {
      NodeFragment fragmentToPop;
      // Refuses a one-fragment stack or a count not below the size, so at least one fragment
      // always remains. The old top, removed first, is the one whose result is transferred. A
      // count of 0 removes nothing and still returns true.
      if(this.fragments.size() != 1 && this.fragments.size() > count) {
         fragmentToPop = null;

         for(int i = 0; i < count; ++i) {
            NodeFragment fragment = this.fragments.remove(this.fragments.size() - 1);
            if(fragmentToPop == null) {
               fragmentToPop = fragment;
            }
         }

         this.transferResult(fragmentToPop);
         return true;
      } else {
         return false;
      }
   }

   private boolean removeAndTransfer(NodeFragment fragment) {
      // A lone fragment is never removed. ArrayList.remove(Object) matches by equals and drops
      // only the first equal entry.
      if(this.fragments.size() == 1) {
         return false;
      } else {
         boolean successful = this.fragments.remove(fragment);
         if(successful) {
            this.transferResult(fragment);
         }

         return successful;
      }
   }

   public int getFragmentSize() {
      return this.fragments.size();
   }

   public NodeFragment getLastFragment() {
      return this.fragments.size() == 0?null:this.fragments.get(this.fragments.size() - 1);
   }

   public boolean isFragmentPopped(NodeFragment fragment) {
      int index = this.fragments.indexOf(fragment);
      return index != -1 && this.isPageRemoving(index) || this.getLastFragment() == fragment || !this.fragments.contains(fragment);
   }

   /**
    * Must be called before any push or pop, because the adapter those methods use is created here
    * from the activity's support FragmentManager.
    */
   public void attachActivity(FragmentActivity activity) {
      this.activity = activity;
      this.adapter = new FragmentNodeAdapter(this.activity.getSupportFragmentManager(), this);
      this.setAdapter(this.adapter);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      // Touches are dropped while pages animate, and an exception thrown during dispatch is
      // printed and reported as not handled.
      boolean isDispatched = false;

      try {
         if(!this.isAnimating()) {
            isDispatched = super.dispatchTouchEvent(ev);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return isDispatched;
   }

   public static enum CleanMode {
      CLEAN_TOP;
   }

   public interface FragmentContainerHost {
      FragmentContainer getFragmentContainer();
   }

   /**
    * Stored by popToPosition and invoked at most once, after a non-smooth pop or a removal
    * completes.
    */
   public interface PopCallback {
      void onComplete();
   }

   /**
    * Marker interface: pushing a fragment that implements it stores a weak reference to it in
    * trackedFragment.
    */
   public interface TrackedFragment {
   }
}
