/*
 * Flattens a Question into an Android Parcel and rebuilds it; Parceler uses this wrapper when a
 * Question travels in an Intent extra. The Parcel constructor and writeToParcel each start with a
 * -1 or 1 marker for the whole object. readQuestion and writeQuestion then walk the fields in one
 * fixed order, using the same marker scheme for nullable Longs and a size prefix for the two maps.
 */
package ralbelor.aayla.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.parceler.ParcelWrapper;

// Class name is fixed: Parceler looks up the wrapper by "<Model>$$Parcelable"
@SuppressWarnings("unused")
public class Question$$Parcelable implements Parcelable, ParcelWrapper<Question> {
    private Question question;

    public Question$$Parcelable(Parcel in) {
        // A leading -1 means the wrapped Question was null.
        question = in.readInt() == -1 ? null : readQuestion(in);
    }

    public Question$$Parcelable(Question input) {
        this.question = input;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (question == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            writeQuestion(question, dest);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires a public static CREATOR field on a Parcelable to rebuild instances when
     * unparcelling.
     */
    public static final Creator CREATOR = new Creator();

    @Override
    public Question getParcel() {
        return question;
    }

    /**
     * Reads must follow writeQuestion's order exactly.
     */
    private Question readQuestion(Parcel in) {
        Question output = new Question();
        output.question = in.readString();
        output.name = in.readString();
        output.photoUrl = in.readString();
        output.uid = in.readString();
        output.usersTargeted = readMap(in);
        // The marker int is read first; only a non-negative marker is followed by a long to read.
        output.createdAt = in.readInt() < 0 ? null : in.readLong();
        output.location = in.readString();
        output.points = in.readInt() < 0 ? null : in.readLong();
        // The boolean travels as an int, 1 for true and 0 for false.
        output.anonymous = in.readInt() == 1;
        output.active = readMap(in);
        // The id and update time from Model come last because writeQuestion writes them last.
        output.mId = in.readString();
        output.mUpdatedAt = in.readLong();
        return output;
    }

    private void writeQuestion(Question input, Parcel parcel) {
        parcel.writeString(input.question);
        parcel.writeString(input.name);
        parcel.writeString(input.photoUrl);
        parcel.writeString(input.uid);
        writeMap(input.usersTargeted, parcel);
        // The -1 or 1 marker lets a null Long survive the round trip.
        if (input.createdAt == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(input.createdAt);
        }
        parcel.writeString(input.location);
        if (input.points == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(input.points);
        }
        parcel.writeInt(input.anonymous ? 1 : 0);
        writeMap(input.active, parcel);
        parcel.writeString(input.mId);
        parcel.writeLong(input.mUpdatedAt);
    }

    // The size is -1 for a null map, then each key is followed by its value.
    private static Map<String, String> readMap(Parcel in) {
        // For example, a null map arrives as -1 and yields null, an empty map arrives as 0 and
        // yields an empty HashMap, and {"u1": "x"} arrives as 1, "u1", "x".
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    private static void writeMap(Map<String, String> map, Parcel parcel) {
        if (map == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(map.size());
        // Entries go out in the map's iteration order, so a rebuilt map holds the same entries but
        // not necessarily in the same order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    private static final class Creator implements Parcelable.Creator<Question$$Parcelable> {
        @Override
        public Question$$Parcelable createFromParcel(Parcel in) {
            return new Question$$Parcelable(in);
        }

        @Override
        public Question$$Parcelable[] newArray(int size) {
            return new Question$$Parcelable[size];
        }
    }
}
