package com.dorbevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat app on the phone (a host program). post(NAME, TEXT) is a message that
 * arrives: its notification ("NAME: TEXT", with the intent that opens the chat with NAME) reaches
 * the app's enabled accessibility service as the system gives it, an event of
 * TYPE_NOTIFICATION_STATE_CHANGED from WeChat's package. Firing that intent opens the chat window:
 * the system tells the service (TYPE_WINDOW_STATE_CHANGED of com.tencent.mm.ui.LauncherUI) and its
 * nodes are the active window: the chat's name (the view id of WeChat 1000's name view), the
 * input box and the 发送 button. A click on 发送 sends what the input box holds to NAME: the
 * stand-in prints it and closes the chat window.
 */
public class WeChatStandIn {

	public static final String PACKAGE = "com.tencent.mm";
	private static final int VERSION_CODE = 1000;
	private static final String NAME_VIEW_ID = PACKAGE + ":id/afa";
	private static final String SERVICE = "com.dorbevan.carrobot.service.AutoReplyService";

	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceHost host;
	private final List<String> received = new ArrayList<>();
	private int notifications;

	public WeChatStandIn(DeviceHost host) {
		this.host = host;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = VERSION_CODE;
		info.versionName = "6.5.7";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		host.installApp(PACKAGE, this::open);
	}

	/** The messages sent in WeChat so far, as "NAME: TEXT". */
	public List<String> received() {
		return received;
	}

	/** A message from name arrives: its notification goes to the accessibility service. */
	public void post(String name, String text) {
		Intent chat = new Intent().setComponent(new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI")).putExtra("Chat_User", name);
		PendingIntent pi = PendingIntent.getActivity(app, ++notifications, chat, PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(app, "wechat").setContentTitle(name).setContentText(text)
				.setTicker(name + ": " + text).setContentIntent(pi).build();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(PACKAGE);
		event.setClassName(Notification.class.getName());
		event.getText().add(name + ": " + text);
		event.setParcelableData(n);
		System.out.println("wechat stand-in: notification " + name + ": " + text);
		service().onAccessibilityEvent(event);
		host.settle();
	}

	/** The notification's intent was fired: the chat with its user opens. */
	private void open(Intent intent) {
		final String name = intent.getStringExtra("Chat_User");
		AccessibilityNodeInfo root = node("android.widget.LinearLayout", null, null);
		final AccessibilityNodeInfo title = node("android.widget.TextView", NAME_VIEW_ID, name);
		final AccessibilityNodeInfo input = node("android.widget.EditText", PACKAGE + ":id/aep", null);
		AccessibilityNodeInfo send = node("android.widget.Button", PACKAGE + ":id/aev", "发送");
		shadowOf(root).addChild(title);
		shadowOf(root).addChild(input);
		shadowOf(root).addChild(send);
		shadowOf(input).setOnPerformActionListener((action, args) -> {
			if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
				input.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
			}
			return true;
		});
		shadowOf(send).setOnPerformActionListener((action, args) -> {
			if (action == AccessibilityNodeInfo.ACTION_CLICK && input.getText() != null && input.getText().length() > 0) {
				received.add(name + ": " + input.getText());
				System.out.println("wechat stand-in: " + input.getText() + " received for " + name);
				input.setText(null);
				shadowOf(service()).setRootInActiveWindow(null);
			}
			return true;
		});
		System.out.println("wechat stand-in: chat with " + name + " opened");
		shadowOf(service()).setRootInActiveWindow(root);
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(PACKAGE);
		event.setClassName(PACKAGE + ".ui.LauncherUI");
		event.setContentDescription("当前所在页面,与" + name + "的聊天");
		service().onAccessibilityEvent(event);
	}

	private static AccessibilityNodeInfo node(String className, String viewId, String text) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setClassName(className);
		node.setViewIdResourceName(viewId);
		node.setText(text);
		return node;
	}

	private AccessibilityService service() {
		return (AccessibilityService) host.systemService(SERVICE);
	}
}
