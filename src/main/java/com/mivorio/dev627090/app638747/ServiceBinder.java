package com.mivorio.dev627090.app638747;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends android.os.Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
