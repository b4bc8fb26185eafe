/*
 * Converts a User to and from an Android Parcel so it can be passed between components, and acts
 * as the Parceler wrapper for it. The Parcel constructor and writeToParcel each begin with a
 * presence int, where -1 means the wrapped user is null, and then defer to readUser or writeUser.
 * Those two methods must read and write the same fields in the same order with the same markers.
 * Each nullable Long is preceded by an int marker (-1 for null, 1 for present), and the
 * acknowledge list is preceded by its size or -1.
 */
package ralbelor.aayla.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class User$$Parcelable implements Parcelable, ParcelWrapper<User> {

    private User user;

    /**
     * Android finds this static field when unmarshalling; createFromParcel defers to the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<User$$Parcelable> CREATOR = new Parcelable.Creator<User$$Parcelable>() {
        @Override
        public User$$Parcelable createFromParcel(Parcel parcel) {
            return new User$$Parcelable(parcel);
        }

        @Override
        public User$$Parcelable[] newArray(int size) {
            return new User$$Parcelable[size];
        }
    };

    public User$$Parcelable(Parcel parcel) {
        // When the marker is -1 nothing more is read, so a parcel holding a null user yields a
        // wrapper whose getParcel returns null.
        this.user = parcel.readInt() == -1 ? null : readUser(parcel);
    }

    public User$$Parcelable(User user) {
        this.user = user;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (user == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeUser(user, parcel, flags);
        }
    }

    /**
     * The reads follow writeUser step for step; reordering one side without the other shifts every
     * later read onto the wrong field.
     */
    private User readUser(Parcel parcel) {
        User user = new User();
        // The marker is read first: a negative value leaves the field null and consumes no long,
        // matching the -1 that writeUser writes for null.
        user.reports = parcel.readInt() < 0 ? null : parcel.readLong();
        user.latitude = parcel.readDouble();
        user.questions = parcel.readInt() < 0 ? null : parcel.readLong();
        user.rating = parcel.readFloat();
        user.userId = parcel.readString();
        user.tags = parcel.readString();
        user.token = parcel.readString();
        user.createdAt = parcel.readInt() < 0 ? null : parcel.readLong();
        user.phoneNumber = parcel.readString();
        // The size doubles as a null marker: -1 gives a null list, 0 gives an empty list, and 2 is
        // followed by exactly two strings.
        int size = parcel.readInt();
        ArrayList<String> acknowledge;
        if (size < 0) {
            acknowledge = null;
        } else {
            acknowledge = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                acknowledge.add(parcel.readString());
            }
        }
        user.acknowledge = acknowledge;
        user.name = parcel.readString();
        user.responses = parcel.readInt() < 0 ? null : parcel.readLong();
        user.profileImageUri = parcel.readString();
        user.location = parcel.readString();
        user.longitude = parcel.readDouble();
        user.likes = parcel.readInt() < 0 ? null : parcel.readLong();
        user.mId = parcel.readString();
        // mUpdatedAt is a plain long with no marker, so it is always read.
        user.mUpdatedAt = parcel.readLong();
        return user;
    }

    private void writeUser(User user, Parcel parcel, int flags) {
        if (user.reports == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(user.reports);
        }
        parcel.writeDouble(user.latitude);
        if (user.questions == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(user.questions);
        }
        parcel.writeFloat(user.rating);
        parcel.writeString(user.userId);
        parcel.writeString(user.tags);
        parcel.writeString(user.token);
        if (user.createdAt == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(user.createdAt);
        }
        parcel.writeString(user.phoneNumber);
        if (user.acknowledge == null) {
            parcel.writeInt(-1);
        } else {
            // The size is written in place of the 1 marker, so a list of three strings writes 3
            // and then three strings.
            parcel.writeInt(user.acknowledge.size());
            for (String value : user.acknowledge) {
                parcel.writeString(value);
            }
        }
        parcel.writeString(user.name);
        if (user.responses == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(user.responses);
        }
        parcel.writeString(user.profileImageUri);
        parcel.writeString(user.location);
        parcel.writeDouble(user.longitude);
        if (user.likes == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(user.likes);
        }
        parcel.writeString(user.mId);
        parcel.writeLong(user.mUpdatedAt);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public User getParcel() {
        return user;
    }
}
