/*
 * One selectable row that shows a BaseInfo with its 1-based position and reports clicks through
 * the inherited listener. Child views are found in onFinishInflate, so bind must follow inflation.
 * ContactInfo shows index, name, phone number and caller location; any other type shows a
 * formatted name line.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.ContactInfo;

import java.util.List;

public class SelectorBasePageItemView extends CommonSelectorLinearView {


    private TextView indexText, nameText,numberText, callLocText;
    /**
     * Selects which of the contact's phone entries is shown; nothing here assigns it, so it stays
     * 0, the first entry.
     */
    private int phoneIndex;
    private BaseInfo info;
    private int position;

    public SelectorBasePageItemView(Context context) {
        this(context, null);
    }
    public SelectorBasePageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(BaseInfo info, int position){
        this.info = info;
        this.position = position;
        updateContent();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }
    private void bindViews() {
        indexText = (TextView)findViewById(R.id.selector_base_page_item_index);
        nameText = (TextView)findViewById(R.id.selector_base_page_item_name);
        numberText = (TextView)findViewById(R.id.selector_base_page_item_number);
        callLocText = (TextView)findViewById(R.id.selector_base_page_item_callloc);

        // info and position are read when the click happens, so a later bind changes what is
        // reported.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    itemClickListener.onItemInfoClick(info, position);
                }
            }
        });
    }

    private void updateContent(){
        // A null info clears only the name, and the other texts keep their previous values.
        if (info == null) {
            nameText.setText("");
        } else if (info instanceof ContactInfo) {
            List<ContactInfo.PhoneInfo> infos = ((ContactInfo) info).getPhoneInfos();
            // A contact with no phone entries leaves all four texts unchanged.
            if (phoneIndex < infos.size()) {
                indexText.setText(String.valueOf(position+1));
                nameText.setText(info.getName());
                numberText.setText(infos.get(phoneIndex).getNumber());
                callLocText.setText(infos.get(phoneIndex).getCallerLoc());
            }
        }else{
            // For example, position 2 fills the format with 3 and the name.
            nameText.setText(String.format(getContext().getResources().getString(R.string.navigation_pager_item_format), (position+1), info.getName()));
        }
    }
}
