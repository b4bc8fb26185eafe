/*
 * Holds one stored question on top of Model's id and update time. Database bean mapping and
 * Parceler use its public fields, getters and empty constructor. toMap builds the keyed map that
 * Dao.upsert writes, using the FIELD_ constants as the stored child names.
 */
package ralbelor.aayla.models;

import java.util.Map;

import org.parceler.Parcel;

/**
 * A question routed to the users in usersTargeted and listed for the users in active. Question$$Parcelable
 * serializes this type field by field, so a field added here also needs a read and write there.
 */
@Parcel
public class Question extends Model {

    public static final String FIELD_QUESTION = "question";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PHOTOURL = "photoUrl";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_USERS_TARGETED = "usersTargeted";
    public static final String FIELD_CREATEDAT = "createdAt";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_POINTS = "points";
    public static final String FIELD_ANONYMOUS = "anonymous";
    public static final String FIELD_ACTIVE = "active";

    public String question;
    public String name;
    public String photoUrl;
    public String uid;
    public Map<String, String> usersTargeted;
    /**
     * createdAt and points are boxed so an absent value stays null, which Question$$Parcelable
     * marks with -1.
     */
    public Long createdAt;
    public String location;
    public Long points;
    /**
     * A primitive, so a record without this child reads as false.
     */
    public boolean anonymous;
    public Map<String, String> active;

    /**
     * A no-argument constructor is needed by database bean mapping and by Question$$Parcelable,
     * which fills the fields after creating an empty instance.
     */
    public Question() {
    }

    /**
     * mId is left null here, so Dao.upsert would route such a question to insert rather than
     * overwrite an existing record.
     */
    public Question(String question, String name, String photoUrl, String uid,
                    Map<String, String> usersTargeted, Long createdAt, String location, Long points,
                    boolean anonymous, Map<String, String> active) {
        this.question = question;
        this.name = name;
        this.photoUrl = photoUrl;
        this.uid = uid;
        this.usersTargeted = usersTargeted;
        this.createdAt = createdAt;
        this.location = location;
        this.points = points;
        this.anonymous = anonymous;
        this.active = active;
    }

    public String getQuestion() {
        return question;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getUsersTargeted() {
        return usersTargeted;
    }

    public void setUsersTargeted(Map<String, String> usersTargeted) {
        this.usersTargeted = usersTargeted;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getLocation() {
        return location;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Map<String, String> getActive() {
        return active;
    }

    public void setActive(Map<String, String> active) {
        this.active = active;
    }

    /**
     * Starts from the base map's id and updatedAt, then adds all ten fields under the FIELD_ keys,
     * nulls included, so the map always has twelve entries.
     */
    @Override
    public Map<String, Object> toMap() {
        // These keys are the stored child names that the routed and "my questions" queries order
        // by: usersTargeted/<uid> and active/<uid>.
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_QUESTION, question);
        map.put(FIELD_NAME, name);
        map.put(FIELD_PHOTOURL, photoUrl);
        map.put(FIELD_UID, uid);
        map.put(FIELD_USERS_TARGETED, usersTargeted);
        map.put(FIELD_CREATEDAT, createdAt);
        map.put(FIELD_LOCATION, location);
        map.put(FIELD_POINTS, points);
        map.put(FIELD_ANONYMOUS, anonymous);
        map.put(FIELD_ACTIVE, active);
        return map;
    }
}
