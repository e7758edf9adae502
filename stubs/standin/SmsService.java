package standin;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * STAND-IN for the phone's SMS service ("isms"), part of the device that Robolectric lacks. It
 * names subscription 1 as the preferred SMS subscription, which SmsManager.divideMessage asks
 * for; sending stays with Robolectric's SmsManager shadow.
 */
public class SmsService {
	public static void install() {
		Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getPreferredSmsSubscription")) {
						return 1;
					}
					if (method.getName().equals("asBinder")) {
						return binder;
					}
					Class<?> t = method.getReturnType();
					if (t == boolean.class) {
						return false;
					}
					if (t == int.class) {
						return 0;
					}
					return t == long.class ? (Object) 0L : null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}
}
