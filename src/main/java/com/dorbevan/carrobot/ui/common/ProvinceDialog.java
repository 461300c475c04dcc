/*
 * Shows a bottom-anchored grid of province abbreviations in a dialog, reports the tapped one, and
 * forwards the dialog's show and dismiss events. One shared object comes from getInstance. Each
 * show call rebuilds the item list through setProvinces, then binds a new grid adapter over that
 * same list and checks the preselected position. The show and dismiss listeners read the listener
 * field, so events go to the DialogListener given to the latest show call.
 */
package com.dorbevan.carrobot.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.LabeledFlag;
import com.dorbevan.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ProvinceDialog {
    public static ProvinceDialog instance = null;

    private String provinces[] = {"京", "沪", "粤", "浙", "津", "冀", "晋", "蒙", "辽", "吉", "黑", "苏", "闽", "皖", "赣",
            "鲁", "豫", "鄂", "湘", "桂", "琼", "渝", "川", "贵", "云", "藏", "陕", "甘", "青", "宁", "新"};
    /**
     * Shared by reference with each ProvinceAdapter, so when setProvinces refills it, what the
     * adapter shows changes too.
     */
    private List<LabeledFlag> items = new ArrayList<>();

    private static Dialog dialog;

    private DialogListener listener;

    /**
     * Index of the entry matching the selected text, or -1 when none matched.
     */
    private int selectedIndex = -1;

    private ProvinceDialog(Context context) {
    }

    /**
     * Double-checked creation: the outer test skips locking once the object exists, and the inner
     * test stops a waiting thread from building a second one. The context only reaches the
     * constructor, which ignores it.
     */
    public static ProvinceDialog getInstance(Context context) {
        if (instance == null) {
            synchronized (ProvinceDialog.class) {
                if (instance == null) {
                    instance = new ProvinceDialog(context);
                }
            }
        }
        return instance;
    }

    public Dialog show(Context context, String selected,
                       final ProvinceSelectListener selectListener, final DialogListener dialogListener) {
        listener = dialogListener;

        final Dialog dialog = new Dialog(context, R.style.province_dialog);
        dialog.setContentView(R.layout.layout_province_dialog);

        // Runs before the adapter is built so that items and selectedIndex match the selected
        // text; a null or unknown text leaves nothing checked.
        setProvinces(provinces, selected);

        GridView gridView = (GridView) dialog.findViewById(R.id.grid_view_province);
        ProvinceAdapter adapter = new ProvinceAdapter(context, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the province text; dismissing after the callback also fires
                // onDismiss.
                String province = (String) parent.getAdapter().getItem(position);
                selectListener.onProvinceSelected(province);
                dialog.dismiss();
            }
        });
        if (selectedIndex != -1) {
            gridView.requestFocusFromTouch();
            gridView.setItemChecked(selectedIndex, true);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                listener.onShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDismiss();
            }
        });

        // Pins the dialog to the screen bottom at the full screen width before showing it.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = DeviceUtils.getScreenWidth(context);
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.bottom_dialog);
        dialog.show();
        return dialog;
    }

    /**
     * Builds one LabeledFlag per label and flags each label equal to selected; TextUtils.equals
     * treats two nulls as equal. The loop runs this.provinces.length times but reads the
     * parameter, so the passed array needs at least that many entries. A repeated label is flagged
     * at every position, and selectedIndex keeps the last one.
     */
    public void setProvinces(String[] provinces, String selected) {
        selectedIndex = -1;
        if (!items.isEmpty()) {
            items.clear();
        }
        LabeledFlag flag;
        for (int i = 0; i < this.provinces.length; i++) {
            flag = new LabeledFlag();
            flag.setText(provinces[i]);
            if (TextUtils.equals(provinces[i], selected)) {
                flag.setFlag(true);
                selectedIndex = i;
            } else {
                flag.setFlag(false);
            }
            items.add(flag);
        }
    }

    /**
     * getItem returns the label text rather than the LabeledFlag, which is what the click handler
     * casts to String.
     */
    public class ProvinceAdapter extends BaseAdapter {

        final class ViewHolder {
            private TextView label;
        }

        private List<LabeledFlag> items = new ArrayList<>();
        private LayoutInflater inflater;

        public ProvinceAdapter(Context context, List<LabeledFlag> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getText();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cells are recycled through the ViewHolder tag, so both text and selected state are reset
         * on every call; otherwise a recycled cell would keep another item's highlight.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_grid_province, null);
                holder.label = (TextView) convertView.findViewById(R.id.tv_car_type_string);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(items.get(position).getText());
            holder.label.setSelected(items.get(position).getFlag());
            return convertView;
        }
    }

    public interface ProvinceSelectListener {
        void onProvinceSelected(String province);
    }

    public interface DialogListener {
        void onShow();

        void onDismiss();
    }
}
