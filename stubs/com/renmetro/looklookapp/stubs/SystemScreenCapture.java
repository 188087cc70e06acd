// Stand-in for the system's screen-capture consent screen and projection service, which
// Robolectric lacks (see README). It plays the system's part in a run; the app never calls it.
package com.renmetro.looklookapp.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

public final class SystemScreenCapture {
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
    private static IMediaProjectionCallback callback;

    private SystemScreenCapture() {}

    /**
     * The data that the consent screen returns with RESULT_OK: a projection token that
     * MediaProjectionManager.getMediaProjection turns into a MediaProjection.
     */
    public static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": callback = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": end(); return null;
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(EXTRA_MEDIA_PROJECTION, token);
    }

    /** Ends the running capture as the system does, telling the projection that it stopped. */
    public static void end() throws RemoteException {
        if (callback != null) {
            IMediaProjectionCallback stopped = callback;
            callback = null;
            stopped.onStop();
        }
    }
}
