/*
 * Wraps a fixed 25-byte certificate in a binder stub that other processes can query. The
 * constructor records a content hash of the bytes, and onTransact answers code 1 with the
 * subclass's getCertificateBytes wrapped in a BinderWrapper and code 2 with that hash. equals and
 * hashCode reuse the same hash, so stubs compare by hash first and by bytes second.
 */
package app.certs;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import helper.ParcelHelper;

import wrapper.BinderWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class CertificateStub extends binder.BinderStub implements internal.ICertificateProvider {
    /**
     * Computed once from the constructor array, so later changes to that array do not alter it.
     */
    public final int bytesHash;

    public CertificateStub(byte[] bArr) {
        super("com.google.android.gms.common.internal.ICertData");
        // Any other length throws, and a null array throws NullPointerException here instead.
        if (bArr.length != 25) {
            throw new IllegalArgumentException();
        }
        this.bytesHash = Arrays.hashCode(bArr);
    }

    public static byte[] getIsoBytes(String str) {
        try {
            // One byte per char: "AB" gives {0x41, 0x42}.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e2) {
            // ISO-8859-1 is a standard charset on every Java platform.
            throw new AssertionError(e2);
        }
    }

    @Override
    public final boolean onTransact(int i2, Parcel parcel, Parcel parcel2) {
        if (i2 == 1) {
            byte[] certificateBytes = getCertificateBytes();
            BinderWrapper objectWrapper = new BinderWrapper(certificateBytes);
            // The no-exception marker must come before the binder so the caller's exception check
            // reads it first.
            parcel2.writeNoException();
            int i3 = ParcelHelper.MARKER;
            parcel2.writeStrongBinder(objectWrapper);
        } else if (i2 != 2) {
            return false;
        } else {
            parcel2.writeNoException();
            parcel2.writeInt(this.bytesHash);
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CertificateStub)) {
            return false;
        }
        try {
            // Never taken; keeps the RemoteException handler reachable.
            if (false) {
                throw (RemoteException) null;
            }
            // The hash is compared first as a cheap filter before the full byte comparison.
            if (((CertificateStub) ((internal.ICertificateProvider) obj)).bytesHash != this.bytesHash) {
                return false;
            }
            byte[] byteArrayExtra = ((CertificateStub) ((internal.ICertificateProvider) ((internal.ICertificateProvider) obj))).getCertificateBytes();
            return Arrays.equals(getCertificateBytes(), new BinderWrapper(byteArrayExtra).bytes);
        } catch (RemoteException e2) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e2);
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.bytesHash;
    }

    public abstract byte[] getCertificateBytes();
}
