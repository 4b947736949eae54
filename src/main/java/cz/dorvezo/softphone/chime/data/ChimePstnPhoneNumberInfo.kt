/*
 * Holds one PSTN phone number and its description, built from native code and passed between
 * components as a Parcelable. writeToParcel and the creator must keep the same field order.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

class ChimePstnPhoneNumberInfo @JNI constructor(
    @JNI val phoneNumber: String,
    @JNI val description: String,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChimePstnPhoneNumberInfo> = PhoneNumberInfoParcelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(phoneNumber)
        out.writeString(description)
    }

    class PhoneNumberInfoParcelCreator : Parcelable.Creator<ChimePstnPhoneNumberInfo> {
        override fun createFromParcel(parcel: Parcel): ChimePstnPhoneNumberInfo {
            // Reads phoneNumber and then description, matching the write order. A null string in
            // the parcel throws.
            return ChimePstnPhoneNumberInfo(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ChimePstnPhoneNumberInfo?> {
            return arrayOfNulls(size)
        }
    }
}
