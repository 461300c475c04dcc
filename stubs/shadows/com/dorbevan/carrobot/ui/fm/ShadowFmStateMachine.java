package com.dorbevan.carrobot.ui.fm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Host stand-in for Android's reflection rule, as ShadowSubscriberMethod for EventBus: ART invokes a
 * public method through reflection whatever the access of its class, the JVM refuses the public
 * callbacks of the private listener classes FmStateMachine.notifyAllListeners calls. The listeners'
 * methods are found as the method does (by the arguments' runtime classes, zero or one argument) and
 * made accessible before the call, as on a device.
 */
@Implements(FmStateMachine.class)
public class ShadowFmStateMachine {

	@RealObject
	private FmStateMachine real;

	@Implementation
	protected void notifyAllListeners(String methodName, Object... params) {
		Class<?>[] types = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++) {
			types[i] = params[i].getClass();
		}
		List<FmStateMachine.FmStateListener> listeners = ReflectionHelpers.getField(real, "mOuterListeners");
		for (FmStateMachine.FmStateListener listener : listeners) {
			try {
				if (params.length <= 1) {
					Method method = listener.getClass().getMethod(methodName, types);
					method.setAccessible(true);
					method.invoke(listener, params);
				}
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
