/*
 * Shows one shared modal dialog at a time for offline map actions and runs the chosen action on
 * confirm. Type 4 shows a single button that only closes the dialog. Any other type shows a
 * confirm/cancel pair: confirming type 3 starts a download for the province, and confirming type 5
 * records the province as removed and then removes its map. The dialog and the last requested type
 * live in static fields, so opening a new dialog closes one still showing, and the other static
 * methods query or dismiss that same instance.
 */
package com.dorbevan.carrobot.offlinemap;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.dorbevan.carrobot.R;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.SizedDialog;

public class OfflineMapDialog {

	private static SizedDialog dialog = null;
	/**
	 * Keeps the type of the latest showConfirmDialog call, starting at 4; closing the dialog does
	 * not reset it.
	 */
	private static int currentType = 4;

	interface OfflineDialogCallback {
		void onConfirm();

		void onCancel();
	}

	/**
	 * @Description: 确认对话框 type:3点击继续；4提示错误；5删除;
	 */
	public static void showConfirmDialog(final Context context,
			final OfflineMapProvince province, final int type, int contentId,
			final OfflineDialogCallback callback) {
		// A showing dialog is dismissed before the static reference is replaced, so it is not left
		// on screen with nothing referring to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		currentType = type;
		dialog = new SizedDialog(context, R.layout.dialog_common_view);
		((TextView) dialog.findViewById(R.id.id_tv_dialog_content))
				.setText(contentId);
		View groupTwoOptions = dialog.findViewById(R.id.id_ll_two_confirm);
		final View groupSingleOption = dialog
				.findViewById(R.id.id_ll_single_confirm);
		// Every type except 4, unknown values included, gets the two-button layout.
		if (type == 4) {
			groupSingleOption.setVisibility(View.VISIBLE);
			groupTwoOptions.setVisibility(View.GONE);
		} else {
			groupSingleOption.setVisibility(View.GONE);
			groupTwoOptions.setVisibility(View.VISIBLE);
		}
		// This button only dismisses; no callback runs for type 4.
		groupSingleOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView okText = (TextView) dialog.findViewById(R.id.id_offline_tv_ok);
		TextView cancelText = (TextView) dialog.findViewById(R.id.id_offline_tv_cancle);
		// Only types 3 and 5 relabel the buttons; other two-button types keep the layout's own
		// texts.
		if (type == 3) {
			okText.setText(R.string.set_offline_map_item_continue);
			cancelText.setText(R.string.set_offline_dialog_confirm_cancle);
		} else if (type == 5) {
			okText.setText(R.string.set_offline_map_item_delete);
			cancelText.setText(R.string.set_offline_dialog_confirm_cancle);
		}

		dialog.findViewById(R.id.id_ll_dialog_cancle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (type == 3) {

						} else if (type == 5) {

						}
						if (callback != null) {
							callback.onCancel();
						}
					}
				});
		dialog.findViewById(R.id.id_ll_dialog_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The callback is told of the confirm before any download or removal
						// starts.
						dialog.dismiss();
						if (callback != null) {
							callback.onConfirm();
						}

						if (type == 3) {
							try {
								// A province with more than one city downloads by province name. A
								// null province or one with at most one city passes the province
								// name to downloadByCityName.
								if (hasMultipleCities(province)) {
									OfflineMapManager2.getInstance().downloadByProvinceName(province
											.getProvinceName());
								} else {
									OfflineMapManager2.getInstance().downloadByCityName(province
											.getProvinceName());
								}
								// Reached only when the download call did not throw.
								PrefHelper.setOfflineMapUserPaused(context, false);
							} catch (AMapException e) {
								// A failed request is only logged, since the dialog is already
								// closed and the callback has already run.
								e.printStackTrace();
							}
						} else if (type == 5) {
							// With a null province, confirming type 5 does nothing beyond the
							// callback.
							if (null != province) {
								OfflineMapManager2.getInstance().addRemovedProvince(province
										.getProvinceName());
								OfflineMapManager2.getInstance().removeOfflineMap(province
										.getProvinceName());
							}
						}
					}
				});
		// Touching outside does not close the dialog; the buttons or dismissDialog do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static int getCurrentType() {
		return currentType;
	}

	/**
	 * @Description: 是否包含多个城市的省
	 */
	private static boolean hasMultipleCities(final OfflineMapProvince province) {
		// A null province or a null city list counts as not multiple; a list of size 1 returns
		// false and size 2 returns true.
		return (province != null && province.getCityList() != null && province
				.getCityList().size() > 1);
	}

	public static boolean isDialogShowing() {
		// False until the first dialog has been created.
		return dialog != null ? dialog.isShowing() : false;
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
