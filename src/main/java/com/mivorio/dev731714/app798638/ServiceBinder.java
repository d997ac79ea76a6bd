package com.mivorio.dev731714.app798638;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service returns from onBind. Clients in the same process reach the service
 * through serviceReference; the reference is weak, so it may be null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
