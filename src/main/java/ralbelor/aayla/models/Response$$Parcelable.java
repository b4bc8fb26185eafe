/*
 * Packs a Response into an Android Parcel and rebuilds it again. The outer object and the two
 * nullable Long fields are each preceded by an int flag, -1 for null and 1 for present.
 * writeResponse and readResponse must visit fields in exactly the same order, because the Parcel
 * carries no field names.
 */
package ralbelor.aayla.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

// Class name is fixed: Parceler looks up the wrapper by "<Model>$$Parcelable"
@SuppressWarnings("unused")
public class Response$$Parcelable implements Parcelable, ParcelWrapper<Response> {
    private Response response;

    public Response$$Parcelable(Parcel in) {
        // A leading -1 means that a null Response was written, so no fields follow it.
        response = in.readInt() == -1 ? null : readResponse(in);
    }

    public Response$$Parcelable(Response input) {
        this.response = input;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (response == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            writeResponse(response, dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild wrappers from a Parcel and to allocate arrays
     * of them.
     */
    public static final Creator CREATOR = new Creator();

    @Override
    public Response getParcel() {
        return response;
    }

    private Response readResponse(Parcel in) {
        Response output = new Response();
        output.setOriginalQuestionUid(in.readString());
        // Any negative flag reads as null and skips the long. For example, a null createdAt is
        // written as just -1, and the reader sees -1 < 0, sets null and moves straight on to the
        // uid string.
        output.setCreatedAt(in.readInt() < 0 ? null : in.readLong());
        output.setUid(in.readString());
        output.setPhotoUrl(in.readString());
        output.setShowReply(in.readString());
        output.setResponse(in.readString());
        output.setName(in.readString());
        output.setId(in.readString());
        output.setqId(in.readString());
        output.setPoints(in.readInt() < 0 ? null : in.readLong());
        // Response overrides setId to store its own id field, so the inherited mId is carried
        // separately and read back directly.
        output.mId = in.readString();
        output.mUpdatedAt = in.readLong();
        return output;
    }
    private void writeResponse(Response input, Parcel parcel, int flags) {
        parcel.writeString(input.getOriginalQuestionUid());
        if (input.getCreatedAt() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(input.getCreatedAt());
        }
        parcel.writeString(input.getUid());
        parcel.writeString(input.getPhotoUrl());
        parcel.writeString(input.getShowReply());
        parcel.writeString(input.getResponse());
        parcel.writeString(input.getName());
        parcel.writeString(input.getId());
        parcel.writeString(input.getqId());
        if (input.getPoints() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(input.getPoints());
        }
        parcel.writeString(input.mId);
        parcel.writeLong(input.mUpdatedAt);
    }

    private static final class Creator implements Parcelable.Creator<Response$$Parcelable> {
        @Override
        public Response$$Parcelable createFromParcel(Parcel in) {
            return new Response$$Parcelable(in);
        }

        @Override
        public Response$$Parcelable[] newArray(int size) {
            return new Response$$Parcelable[size];
        }
    }
}
