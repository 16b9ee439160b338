package cloud.torviria.nasseralghamidi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service instance itself, within this process. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
