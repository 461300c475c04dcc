/*
 * Adapts a list of contacts into list rows, each showing a 1-based index and either the contact's
 * name or the last four digits of the first phone number followed by caller location and operator.
 * setData swaps in the list, the display mode and a listener, then asks the list to redraw.
 * getView reuses or inflates a row and binds it, and the first row drawn after each setData fires
 * the listener once. Tapping a row passes that contact's first phone number to the listener given
 * through setInputListener.
 */
package com.dorbevan.carrobot.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.custominput.CustomInputListener;

import java.util.List;

/**
 * 联系人列表Adapter
 */
public class ContactListAdapter extends BaseAdapter {
    private List<ContactInfo> contacts;
    private Context context;
    /**
     * Chooses the row layout in bindView: true shows only the name, false shows the number tail
     * and makes the location line visible.
     */
    private boolean showName;// true 显示姓名   false 显示尾号和归属地
    private OnDataShownListener dataShownListener;
    /**
     * Cleared by setData and set by the first getView, so onDataShown fires once per data set, not
     * once per row.
     */
    private boolean notified;
    private CustomInputListener inputListener;

    public interface OnDataShownListener {
        void onDataShown();
    }

    public ContactListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ContactInfo> selectorDataItems,
            boolean show, OnDataShownListener listener) {
        notified = false;
        contacts = selectorDataItems;
        dataShownListener = listener;
        showName = show;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0, so the list asks for no rows and getItem and bindView are
        // only called on a non-null list.
        return contacts != null && contacts.size() > 0 ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // A recycled row is not re-inflated; bindView rewrites every text and visibility, so
            // nothing from the row's previous contact stays on screen.
            itemView = View.inflate(context,
                    R.layout.navigation_simplecall_base_item_view, null);
        }
        bindView(itemView, position);
        if (!notified) {
            notified = true;
            if (dataShownListener != null) {
                dataShownListener.onDataShown();
            }
        }
        return itemView;
    }

    private void bindView(final View itemView, int position) {
        TextView indexTv = (TextView) itemView
                .findViewById(R.id.selector_base_page_item_index);
        TextView contactNameTv = (TextView) itemView
                .findViewById(R.id.selector_base_page_item_name);
        TextView callLocTv = (TextView) itemView
                .findViewById(R.id.selector_base_page_item_callloc);

        final ContactInfo contact = contacts.get(position);
        // A null entry still takes a row, shown with blank text and the index "0".
        if (contact == null) {
            contactNameTv.setText("");
            callLocTv.setText("");
            indexTv.setText("0");
        } else {
            // Only the first phone entry is read, both for the text here and for the number sent
            // on click.
            ContactInfo.PhoneInfo phoneInfo = contact.getPhoneInfos()
                    .get(0);

            indexTv.setText((position + 1) + ". ");
            if (showName) {
                contactNameTv.setText(contact.getName());
            } else {
                String phoneNumber = phoneInfo.getNumber();
                if (phoneNumber != null) {
                    int len = phoneNumber.length();
                    // Keeps the last four characters, e.g. "13800001234" has length 11, so
                    // substring(7, 11) gives "1234"; numbers shorter than four are shown whole.
                    if (len >= 4) {
                        phoneNumber = phoneNumber.substring(len - 4,
                                len);
                    }
                }
                contactNameTv.setText("尾号  " + phoneNumber + "  ");
            }
            callLocTv.setText(
                    phoneInfo.getCallerLoc() + phoneInfo.getOperator());
        }
        if (showName) {
            callLocTv.setVisibility(View.GONE);
        } else {
            callLocTv.setVisibility(View.VISIBLE);
        }

        itemView.setFocusable(true);
        itemView.setFocusableInTouchMode(true);
        itemView.setClickable(true);
        // Blocking descendant focus keeps focus on the row itself, so the focus_selector
        // background highlights the whole row.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView)
                    .setDescendantFocusability(
                            ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        int padding = itemView.getResources().getDimensionPixelSize(
                R.dimen.comm_focus_padding);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setBackgroundResource(R.drawable.focus_selector);
        // Runs before the view's own touch handling. On the first tap the row has no focus yet, so
        // performClick fires here, and returning false lets default handling then give it focus.
        // On later taps the row already has focus and the default handling does the click, so each
        // tap clicks once.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.performClick();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With no input listener set, a tap does nothing beyond the focus change.
                if (inputListener != null) {
                    inputListener.onCustomInput(
                            contact.getPhoneInfos().get(0).getNumber());
                }

            }
        });
    }

    public void setInputListener(CustomInputListener inputListener) {
        this.inputListener = inputListener;
    }

}
