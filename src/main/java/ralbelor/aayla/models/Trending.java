/*
 * Holds one feed entry as plain public fields and turns it into the key/value map used to write
 * it. The full constructor fills every field except createdAt. toMap starts from the map
 * getBaseMap gives and adds each of the ten fields under its FIELD_ key. Those constants are
 * therefore the stored child names, and they must match what readers such as the tests'
 * getValue(Trending.class) expect.
 */
package ralbelor.aayla.models;

import java.util.Map;

/**
 * An entry of the public feed: someone asked (qId set, rId null) or responded (both set).
 * TrendingDao sets createdAt and id when it writes the entry.
 */
public class Trending extends Model {

    /**
     * The child names toMap writes each field under; each one spells the same as its field.
     */
    public static final String FIELD_TREND = "trend";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PHOTOURL = "photoUrl";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_POINTS = "points";
    public static final String FIELD_USERID = "userId";
    public static final String FIELD_ANONYMOUS = "anonymous";
    public static final String FIELD_QID = "qId";
    public static final String FIELD_RID = "rId";
    public static final String FIELD_CREATEDAT = "createdAt";

    public String trend;
    public String name;
    public String photoUrl;
    public String details;
    /**
     * Boxed so an entry can have no points, in which case toMap puts null under "points". The feed
     * tests strip this child and still expect liking to work.
     */
    public Long points;
    public String userId;
    /**
     * Primitive, so it is false unless set and is never null in the map.
     */
    public boolean anonymous;
    public String qId;
    public String rId;
    public Long createdAt;

    /**
     * No-argument constructor, needed when a stored record is read back into this class, as
     * DataSnapshot.getValue does in the tests.
     */
    public Trending() {
    }

    public Trending(String trend, String name, String photoUrl, String details, Long points,
                    String userId, boolean anonymous, String qId, String rId) {
        this.trend = trend;
        this.name = name;
        this.photoUrl = photoUrl;
        this.details = details;
        this.points = points;
        this.userId = userId;
        this.anonymous = anonymous;
        this.qId = qId;
        this.rId = rId;
    }

    public String getTrend() {
        return trend;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getDetails() {
        return details;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getqId() {
        return qId;
    }

    public String getrId() {
        return rId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    @Override
    public Map<String, Object> toMap() {
        // Every FIELD_ key is put even when its value is null, on top of whatever base entries
        // getBaseMap supplies.
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_TREND, trend);
        map.put(FIELD_NAME, name);
        map.put(FIELD_PHOTOURL, photoUrl);
        map.put(FIELD_DETAILS, details);
        map.put(FIELD_POINTS, points);
        map.put(FIELD_USERID, userId);
        map.put(FIELD_ANONYMOUS, anonymous);
        map.put(FIELD_QID, qId);
        map.put(FIELD_RID, rId);
        map.put(FIELD_CREATEDAT, createdAt);
        return map;
    }
}
