/*
 * Supplies ClearingItemData's Parcelable.Creator: createFromParcel passes the parcel to the
 * ClearingItemData(Parcel) constructor, and newArray returns an array of the given size whose
 * slots are all null.
 */
package ralvolia.clearingapp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ClearingItemData from its parcel, as the item reaches httpService in an intent extra.
 */
class ClearingItemDataCreator implements Parcelable.Creator<ClearingItemData> {

    @Override
    public ClearingItemData createFromParcel(Parcel in) {
        return new ClearingItemData(in);
    }

    @Override
    public ClearingItemData[] newArray(int size) {
        return new ClearingItemData[size];
    }
}
