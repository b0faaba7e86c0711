/*
 * Test setup for Robolectric, not a stand-in: Robolectric's own ResultReceiver shadow calls
 * onReceiveResult on the receiver it is given, so a receiver rebuilt from a Parcel, as one that
 * crossed processes is (HostCompatibility.remoteReceiver), never reaches the original. With this
 * shadow (@Config(shadows = RealResultReceiver.class)) send runs Android's own code.
 */
package io.github.rallavan.xhsmodule;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ResultReceiver.class)
public class RealResultReceiver {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int code, Bundle data) {
        reflector(Android.class, real).send(code, data);
    }

    @ForType(ResultReceiver.class)
    interface Android {
        @Direct
        void send(int code, Bundle data);
    }
}
