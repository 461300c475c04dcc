/*
 * Shows or hides an icon from the OBD connection flag carried in CarStatus updates. The view
 * subscribes to the StatusModel singleton for the device-connector topic when it is attached to a
 * window. It unsubscribes on detach, so updates arrive only while it is attached.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;

/**
 * @ClassName: DeviceConnectorView
 * @Description: 设备连接状态
 */

public class DeviceConnectorView extends ImageView implements UpdateListener {

    @Override
    public void update(String topic, Object data) {
        // The data is cast to CarStatus, so other payload types fail with ClassCastException. The
        // topic is passed along but not used.
        applyConnectorState(topic, (CarStatus) data);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StatusModel.getInstance().register(this,
                new TopicFilter("com.observer.action.DEVICE_CONNECTOR_CHANGED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        StatusModel.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    public void applyConnectorState(String topic, CarStatus carStatus) {
        if (carStatus != null) {
            // Visibility follows the device connection. A null status leaves it unchanged.
            setVisibility(carStatus.isObdConnected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The only constructor takes just a Context, and protected access limits creation to this
     * package and subclasses.
     */
    protected DeviceConnectorView(Context context) {
        super(context);
    }
}
