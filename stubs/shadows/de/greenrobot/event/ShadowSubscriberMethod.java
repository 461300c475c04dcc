package de.greenrobot.event;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;

/**
 * Host stand-in for Android's reflection rule: ART invokes a public method through reflection
 * whatever the access of its class, the JVM refuses a public onEvent method of a package-private or
 * private subscriber class. The subscriber method EventBus keeps is made accessible, as on a device.
 */
@Implements(className = "de.greenrobot.event.SubscriberMethod")
public class ShadowSubscriberMethod {

	@RealObject
	private Object real;

	@Implementation
	protected void __constructor__(Method method, ThreadMode threadMode, Class<?> eventType) {
		method.setAccessible(true);
		Shadow.invokeConstructor(real.getClass(), real, from(Method.class, method),
				from(ThreadMode.class, threadMode), from(Class.class, eventType));
	}
}
