package com.dorbevan.host;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the system's node lookups in another app's window (Robolectric's node asks a
 * window connection that does not exist here): findAccessibilityNodeInfosByText finds the nodes of
 * the subtree whose text or description contains the text (ignoring case), and
 * findAccessibilityNodeInfosByViewId those whose view id name equals the id, as the system does.
 */
@Implements(AccessibilityNodeInfo.class)
public class ShadowDeviceAccessibilityNodeInfo extends ShadowAccessibilityNodeInfo {

	@RealObject
	private AccessibilityNodeInfo realNode;

	@Implementation
	protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
		List<AccessibilityNodeInfo> found = new ArrayList<>();
		collect(realNode, text.toLowerCase(), null, found);
		return found;
	}

	@Implementation
	protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
		List<AccessibilityNodeInfo> found = new ArrayList<>();
		collect(realNode, null, viewId, found);
		return found;
	}

	private static void collect(AccessibilityNodeInfo node, String text, String viewId, List<AccessibilityNodeInfo> found) {
		if (text != null && (contains(node.getText(), text) || contains(node.getContentDescription(), text))) {
			found.add(node);
		}
		if (viewId != null && viewId.equals(node.getViewIdResourceName())) {
			found.add(node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo child = node.getChild(i);
			if (child != null) {
				collect(child, text, viewId, found);
			}
		}
	}

	private static boolean contains(CharSequence s, String lowerText) {
		return s != null && s.toString().toLowerCase().contains(lowerText);
	}
}
