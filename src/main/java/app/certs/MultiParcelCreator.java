/*
 * Reconstructs one of twelve parcelable kinds from a Parcel, chosen by the type given at
 * construction, and builds matching typed arrays in newArray. For types 0 to 9 and the default,
 * createFromParcel walks a bounded region whose end comes from k0_2.G. Each pass reads a header
 * int, picks the field from it and stores the value, and fields that never appear keep their
 * initial values. Type 10 instead hands the parcel to ParcelImpl. writeClientParams is the write
 * side for type 9: it emits ids 1 to 15 except 9 inside one object header.
 */
package app.certs;

import internal.ClientParams;
import internal.ClientSettings;
import internal.ConfigParams;
import internal.ExtraOptions;
import internal.ResultHolder;
import internal.SignInMetadata;

import android.accounts.Account;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.datastore.preferences.protobuf.k0_2;
import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

import bundles.BundleParcel;

import parcel.ParcelWriter;

public final class MultiParcelCreator implements Parcelable.Creator {
    /**
     * Selects both the kind read in createFromParcel and the array type in newArray, and stays
     * fixed for the life of the creator.
     */
    public final int type;
    public MultiParcelCreator(int type) {
        this.type = type;
    }
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each type reads its fields by id; unknown ids are skipped.
        switch (type) {
            case 0:
            // Builds a ConnectionDetail from ints at ids 1 and 2, a PendingIntent at id 3 and a
            // string at id 4, so an empty region gives (0, 0, null, null).
            int G = k0_2.G(parcel);
            int i = 0;
            int i3 = 0;
            PendingIntent pendingIntent = null;
            String str = null;
            while (parcel.dataPosition() < G) {
                int readInt = parcel.readInt();
                // The cast to char keeps the low 16 bits of the header int as the field id, while
                // the full int is still passed to each read call.
                char c = (char) readInt;
                if (c == 1) {
                    i = k0_2.w(parcel, readInt);
                } else if (c == 2) {
                    i3 = k0_2.w(parcel, readInt);
                } else if (c == 3) {
                    pendingIntent = (PendingIntent) k0_2.b(parcel, readInt, PendingIntent.CREATOR);
                } else if (c != 4) {
                    k0_2.D(parcel, readInt);
                } else {
                    str = k0_2.c(parcel, readInt);
                }
            }
            k0_2.l(parcel, G);
            return new ConnectionDetail(i, i3, pendingIntent, str);
            
            case 1:
            // j starts at -1, so an ApiFeature without id 3 carries -1 rather than 0. The
            // constructor takes the int, then the long, then the string, unlike the id order of 1
            // string, 2 int and 3 long.
            int G2 = k0_2.G(parcel);
            String str2 = null;
            int i4 = 0;
            long j = -1;
            while (parcel.dataPosition() < G2) {
                int readInt2 = parcel.readInt();
                char c2 = (char) readInt2;
                if (c2 == 1) {
                    str2 = k0_2.c(parcel, readInt2);
                } else if (c2 == 2) {
                    i4 = k0_2.w(parcel, readInt2);
                } else if (c2 != 3) {
                    k0_2.D(parcel, readInt2);
                } else {
                    // A long field is checked against size 8 before the raw readLong, since a long
                    // occupies eight bytes.
                    k0_2.H(parcel, readInt2, 8);
                    j = parcel.readLong();
                }
            }
            k0_2.l(parcel, G2);
            return new ApiFeature(i4, j, str2);
            
            case 2:
            // Scope takes an int at id 1 and a string at id 2.
            int G3 = k0_2.G(parcel);
            int i5 = 0;
            String str3 = null;
            while (parcel.dataPosition() < G3) {
                int readInt3 = parcel.readInt();
                char c3 = (char) readInt3;
                if (c3 == 1) {
                    i5 = k0_2.w(parcel, readInt3);
                } else if (c3 != 2) {
                    k0_2.D(parcel, readInt3);
                } else {
                    str3 = k0_2.c(parcel, readInt3);
                }
            }
            k0_2.l(parcel, G3);
            return new Scope(i5, str3);
            
            case 3:
            // Status combines an int, a string, a PendingIntent and a nested ConnectionDetail,
            // each read from its own id through the matching CREATOR.
            int G4 = k0_2.G(parcel);
            int i6 = 0;
            String str4 = null;
            PendingIntent pendingIntent2 = null;
            ConnectionDetail connectionDetail = null;
            while (parcel.dataPosition() < G4) {
                int readInt4 = parcel.readInt();
                char c4 = (char) readInt4;
                if (c4 == 1) {
                    i6 = k0_2.w(parcel, readInt4);
                } else if (c4 == 2) {
                    str4 = k0_2.c(parcel, readInt4);
                } else if (c4 == 3) {
                    pendingIntent2 = (PendingIntent) k0_2.b(parcel, readInt4, PendingIntent.CREATOR);
                } else if (c4 != 4) {
                    k0_2.D(parcel, readInt4);
                } else {
                    connectionDetail = (ConnectionDetail) k0_2.b(parcel, readInt4, ConnectionDetail.CREATOR);
                }
            }
            k0_2.l(parcel, G4);
            return new Status(i6, str4, pendingIntent2, connectionDetail);
            
            case 4:
            int G5 = k0_2.G(parcel);
            int i7 = 0;
            ArrayList list = null;
            while (parcel.dataPosition() < G5) {
                int readInt5 = parcel.readInt();
                char c5 = (char) readInt5;
                if (c5 == 1) {
                    i7 = k0_2.w(parcel, readInt5);
                } else if (c5 != 2) {
                    k0_2.D(parcel, readInt5);
                } else {
                    Parcelable.Creator<SignInMetadata> creator = SignInMetadata.CREATOR;
                    // The value from k0_2.y is treated as the field's byte length. A length of 0
                    // yields a null list. Otherwise the list is read and the position is reset to
                    // start plus length, so reading resumes at the next header whatever the list
                    // consumed: a start of 100 and a length of 40 resumes at 140.
                    int y = k0_2.y(parcel, readInt5);
                    int dataPosition = parcel.dataPosition();
                    if (y == 0) {
                        list = null;
                    } else {
                        ArrayList createTypedArrayList = parcel.createTypedArrayList(creator);
                        parcel.setDataPosition(dataPosition + y);
                        list = createTypedArrayList;
                    }
                }
            }
            k0_2.l(parcel, G5);
            return new ResultHolder(i7, list);
            
            case 5:
            // SignInMetadata reads ids 1 to 9. i9 starts at -1, so a missing id 9 gives -1, while
            // every other absent field gives 0 or null.
            int G6 = k0_2.G(parcel);
            long j2 = 0;
            long j3 = 0;
            int i8 = 0;
            String str5 = null;
            String str6 = null;
            int i9 = -1;
            int i10 = 0;
            int i11 = 0;
            int i12 = 0;
            while (parcel.dataPosition() < G6) {
                int readInt6 = parcel.readInt();
                switch ((char) readInt6) {
                    case 1:
                    i11 = k0_2.w(parcel, readInt6);
                    break;
                    
                    case 2:
                    i12 = k0_2.w(parcel, readInt6);
                    break;
                    
                    case 3:
                    i10 = k0_2.w(parcel, readInt6);
                    break;
                    
                    case 4:
                    // Both long fields at ids 4 and 5 are read the same way, checked against size
                    // 8 before readLong.
                    k0_2.H(parcel, readInt6, 8);
                    j2 = parcel.readLong();
                    break;
                    
                    case 5:
                    k0_2.H(parcel, readInt6, 8);
                    j3 = parcel.readLong();
                    break;
                    
                    case 6:
                    str5 = k0_2.c(parcel, readInt6);
                    break;
                    
                    case 7:
                    str6 = k0_2.c(parcel, readInt6);
                    break;
                    
                    case 8:
                    i8 = k0_2.w(parcel, readInt6);
                    break;
                    
                    case 9:
                    i9 = k0_2.w(parcel, readInt6);
                    break;
                    
                    default:
                    k0_2.D(parcel, readInt6);
                    break;
                }
            }
            k0_2.l(parcel, G6);
            return new SignInMetadata(i11, i12, i10, j2, j3, str5, str6, i8, i9);
            
            case 6:
            // ConfigParams takes ints at ids 1, 4 and 5 and booleans at ids 2 and 3.
            int G7 = k0_2.G(parcel);
            int i13 = 0;
            boolean z = false;
            boolean z2 = false;
            int i14 = 0;
            int i15 = 0;
            while (parcel.dataPosition() < G7) {
                int readInt7 = parcel.readInt();
                char c6 = (char) readInt7;
                if (c6 == 1) {
                    i13 = k0_2.w(parcel, readInt7);
                } else if (c6 == 2) {
                    z = k0_2.v(parcel, readInt7);
                } else if (c6 == 3) {
                    z2 = k0_2.v(parcel, readInt7);
                } else if (c6 == 4) {
                    i14 = k0_2.w(parcel, readInt7);
                } else if (c6 != 5) {
                    k0_2.D(parcel, readInt7);
                } else {
                    i15 = k0_2.w(parcel, readInt7);
                }
            }
            k0_2.l(parcel, G7);
            return new ConfigParams(i13, z, z2, i14, i15);
            
            case 7:
            // Unlike the other types, ClientSettings is built with its no-argument constructor and
            // filled in after the loop, so absent ids leave extras, features and extraOptions null
            // and sessionId 0.
            int G8 = k0_2.G(parcel);
            Bundle bundle = null;
            ApiFeature[] featureArr = null;
            ExtraOptions extraOptions = null;
            int i16 = 0;
            while (parcel.dataPosition() < G8) {
                int readInt8 = parcel.readInt();
                char c7 = (char) readInt8;
                if (c7 == 1) {
                    bundle = k0_2.a(parcel, readInt8);
                } else if (c7 == 2) {
                    featureArr = (ApiFeature[]) k0_2.d(parcel, readInt8, ApiFeature.CREATOR);
                } else if (c7 == 3) {
                    i16 = k0_2.w(parcel, readInt8);
                } else if (c7 != 4) {
                    k0_2.D(parcel, readInt8);
                } else {
                    extraOptions = (ExtraOptions) k0_2.b(parcel, readInt8, ExtraOptions.CREATOR);
                }
            }
            k0_2.l(parcel, G8);
            ClientSettings clientSettings = new ClientSettings();
            clientSettings.extras = bundle;
            clientSettings.features = featureArr;
            clientSettings.sessionId = i16;
            clientSettings.extraOptions = extraOptions;
            return clientSettings;
            
            case 8:
            // ExtraOptions nests a ConfigParams at id 1 and reads int arrays at ids 4 and 6, plus
            // two booleans and one int.
            int G9 = k0_2.G(parcel);
            ConfigParams configParams = null;
            int[] iArr = null;
            int[] iArr2 = null;
            boolean z3 = false;
            boolean z4 = false;
            int i17 = 0;
            while (parcel.dataPosition() < G9) {
                int readInt9 = parcel.readInt();
                switch ((char) readInt9) {
                    case 1:
                    configParams = (ConfigParams) k0_2.b(parcel, readInt9, ConfigParams.CREATOR);
                    break;
                    
                    case 2:
                    z3 = k0_2.v(parcel, readInt9);
                    break;
                    
                    case 3:
                    z4 = k0_2.v(parcel, readInt9);
                    break;
                    
                    case 4:
                    // Same length-and-reposition pattern as the SignInMetadata list: a length of 0
                    // gives null, otherwise the position is moved past the array.
                    int y2 = k0_2.y(parcel, readInt9);
                    int dataPosition2 = parcel.dataPosition();
                    if (y2 == 0) {
                        iArr = null;
                    } else {
                        int[] createIntArray = parcel.createIntArray();
                        parcel.setDataPosition(dataPosition2 + y2);
                        iArr = createIntArray;
                    }
                    break;
                    
                    case 5:
                    i17 = k0_2.w(parcel, readInt9);
                    break;
                    
                    case 6:
                    int y3 = k0_2.y(parcel, readInt9);
                    int dataPosition3 = parcel.dataPosition();
                    if (y3 == 0) {
                        iArr2 = null;
                    } else {
                        int[] createIntArray2 = parcel.createIntArray();
                        parcel.setDataPosition(dataPosition3 + y3);
                        iArr2 = createIntArray2;
                    }
                    break;
                    
                    default:
                    k0_2.D(parcel, readInt9);
                    break;
                }
            }
            k0_2.l(parcel, G9);
            return new ExtraOptions(configParams, z3, z4, iArr, i17, iArr2);
            
            case 9:
            int G10 = k0_2.G(parcel);
            int i18 = 0;
            int i19 = 0;
            int i20 = 0;
            String str7 = null;
            IBinder iBinder = null;
            // Scopes, extras and both feature arrays start from ClientParams defaults and a new
            // empty Bundle rather than null, so a parcel that omits those ids keeps the defaults,
            // and an explicit field replaces them.
            Scope[] scopeArr = ClientParams.DEFAULT_SCOPES;
            Bundle bundle2 = new Bundle();
            ApiFeature[] featureArr2 = ClientParams.DEFAULT_FEATURES;
            // featureArr3 gets the same starting default as featureArr2, so ids 10 and 11 each
            // fall back to DEFAULT_FEATURES independently.
            ApiFeature[] featureArr3 = featureArr2;
            Account account = null;
            String str8 = null;
            boolean z5 = false;
            int i21 = 0;
            boolean z6 = false;
            while (parcel.dataPosition() < G10) {
                int readInt10 = parcel.readInt();
                switch ((char) readInt10) {
                    case 1:
                    i18 = k0_2.w(parcel, readInt10);
                    break;
                    
                    case 2:
                    i19 = k0_2.w(parcel, readInt10);
                    break;
                    
                    case 3:
                    i20 = k0_2.w(parcel, readInt10);
                    break;
                    
                    case 4:
                    str7 = k0_2.c(parcel, readInt10);
                    break;
                    
                    case 5:
                    // A zero length leaves the callback binder null. Otherwise one strong binder
                    // is read and the position is moved to the end of the field.
                    int y4 = k0_2.y(parcel, readInt10);
                    int dataPosition4 = parcel.dataPosition();
                    if (y4 == 0) {
                        iBinder = null;
                    } else {
                        iBinder = parcel.readStrongBinder();
                        parcel.setDataPosition(dataPosition4 + y4);
                    }
                    break;
                    
                    case 6:
                    scopeArr = (Scope[]) k0_2.d(parcel, readInt10, Scope.CREATOR);
                    break;
                    
                    case 7:
                    bundle2 = k0_2.a(parcel, readInt10);
                    break;
                    
                    // The character literals in this switch equal ids 8, 10, 12 and 13. Id 9 has
                    // no case and goes to default like any unknown id.
                    case '\b':
                    account = (Account) k0_2.b(parcel, readInt10, Account.CREATOR);
                    break;
                    
                    default:
                    k0_2.D(parcel, readInt10);
                    break;
                    
                    case '\n':
                    featureArr2 = (ApiFeature[]) k0_2.d(parcel, readInt10, ApiFeature.CREATOR);
                    break;
                    
                    case 11:
                    featureArr3 = (ApiFeature[]) k0_2.d(parcel, readInt10, ApiFeature.CREATOR);
                    break;
                    
                    case '\f':
                    z5 = k0_2.v(parcel, readInt10);
                    break;
                    
                    case '\r':
                    i21 = k0_2.w(parcel, readInt10);
                    break;
                    
                    case 14:
                    z6 = k0_2.v(parcel, readInt10);
                    break;
                    
                    case 15:
                    str8 = k0_2.c(parcel, readInt10);
                    break;
                    
                }
            }
            k0_2.l(parcel, G10);
            // Argument order differs from id order: account (id 8) comes before the feature arrays
            // (ids 10 and 11).
            return new ClientParams(i18, i19, i20, str7, iBinder, scopeArr, bundle2, account, featureArr2, featureArr3, z5, i21, z6, str8);
            
            case 10:
            // No header loop runs here, because ParcelImpl's constructor reads the parcel itself.
            return new ParcelImpl(parcel);
            
            default:
            // Every type outside 0 to 10, including negatives, reads a BundleParcel holding only
            // id 2, and all other ids are skipped.
            int G11 = k0_2.G(parcel);
            Bundle bundle3 = null;
            while (parcel.dataPosition() < G11) {
                int readInt11 = parcel.readInt();
                if ((char) readInt11 != 2) {
                    k0_2.D(parcel, readInt11);
                } else {
                    bundle3 = k0_2.a(parcel, readInt11);
                }
            }
            k0_2.l(parcel, G11);
            return new BundleParcel(bundle3);
            
        }
    }
    @Override
    public final Object[] newArray(int size) {
        // Mirrors the type mapping in createFromParcel, including BundleParcel for every other
        // type, so arrays match the objects created.
        switch (type) {
            case 0:
            return new ConnectionDetail[size];
            
            case 1:
            return new ApiFeature[size];
            
            case 2:
            return new Scope[size];
            
            case 3:
            return new Status[size];
            
            case 4:
            return new ResultHolder[size];
            
            case 5:
            return new SignInMetadata[size];
            
            case 6:
            return new ConfigParams[size];
            
            case 7:
            return new ClientSettings[size];
            
            case 8:
            return new ExtraOptions[size];
            
            case 9:
            return new ClientParams[size];
            
            case 10:
            return new ParcelImpl[size];
            
            default:
            return new BundleParcel[size];
            
        }
    }
    
    // Field ids match the ones read for type 9 in createFromParcel.
    public static void writeClientParams(ClientParams clientParams, Parcel parcel, int i) {
        // The value l returned here goes to endObjectHeader after the last field, so every field
        // write must come between the two calls.
        int l = ParcelWriter.beginObjectHeader(parcel, 20293);
        int i3 = clientParams.versionCode;
        // Fixed-size fields write a header with size 4 and then the raw int, matching the int
        // reads for ids 1 to 3.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(i3);
        int i4 = clientParams.clientVersion;
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(i4);
        int i5 = clientParams.targetVersion;
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(i5);
        ParcelWriter.writeString(parcel, 4, clientParams.packageName);
        IBinder iBinder = clientParams.callbackBinder;
        // A null binder leaves id 5 out entirely, and the reader then keeps iBinder null.
        if (iBinder != null) {
            int l2 = ParcelWriter.beginObjectHeader(parcel, 5);
            parcel.writeStrongBinder(iBinder);
            ParcelWriter.endObjectHeader(parcel, l2);
        }
        // The flags value i is passed on to each nested array and parcelable write.
        ParcelWriter.writeTypedArray(parcel, 6, clientParams.scopes, i);
        ParcelWriter.writeBundle(parcel, 7, clientParams.extras);
        ParcelWriter.writeParcelable(parcel, 8, clientParams.account, i);
        ParcelWriter.writeTypedArray(parcel, 10, clientParams.features, i);
        ParcelWriter.writeTypedArray(parcel, 11, clientParams.extraFeatures, i);
        // Booleans are written as int 1 or 0 with size 4, matching the boolean reads for ids 12
        // and 14.
        boolean z = clientParams.useDefault;
        ParcelWriter.writeHeader(parcel, 12, 4);
        parcel.writeInt(z ? 1 : 0);
        int i6 = clientParams.sessionFlags;
        ParcelWriter.writeHeader(parcel, 13, 4);
        parcel.writeInt(i6);
        boolean z2 = clientParams.requestFlag;
        ParcelWriter.writeHeader(parcel, 14, 4);
        parcel.writeInt(z2 ? 1 : 0);
        ParcelWriter.writeString(parcel, 15, clientParams.rootPackage);
        ParcelWriter.endObjectHeader(parcel, l);
    }
}
