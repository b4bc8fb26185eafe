/*
 * Describes one reply to a question, with author details, text, a creation time and points. The
 * values are kept in public fields that also have accessors. toMap turns the reply into the
 * key-value form written to the database, using the FIELD_ constants as keys. The @Parcel
 * annotation pairs the class with Response$$Parcelable for passing between Android components.
 */
package ralbelor.aayla.models;

import java.util.Map;

import org.parceler.Parcel;

@Parcel
public class Response extends Model {

    public static final String FIELD_RESPONSE = "response";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_UID = "uid";
    /**
     * The stored key is "qId", the property name that reading a record maps back to the qId field.
     */
    public static final String FIELD_QID = "qId";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ORIGINALQUESTION_UID = "originalQuestionUid";
    public static final String FIELD_SHOW_REPLY = "showReply";
    public static final String FIELD_CREATEDAT = "createdAt";
    public static final String FIELD_POINTS = "points";
    public static final String FIELD_PHOTOURL="photoUrl";
    /**
     * The public fields and the accessors cover the same values, so a change made through either
     * one is seen by toMap and by the parcel wrapper.
     */
    public String response;
    public String name;
    public String uid;
    public String qId;
    public String id;
    public String originalQuestionUid;
    public String showReply;
    /**
     * Null means no value here. For it, the parcel wrapper writes a -1 flag instead of a number,
     * and toMap stores null under the key.
     */
    public Long createdAt;
    public Long points;
    public String photoUrl;

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public String getShowReply() {
        return showReply;
    }

    public void setShowReply(String showReply) {
        this.showReply = showReply;
    }

    public String getqId() {
        return qId;
    }

    public void setqId(String qId) {
        this.qId = qId;
    }

    public String getOriginalQuestionUid() {
        return originalQuestionUid;
    }

    public void setOriginalQuestionUid(String originalQuestionUid) {
        this.originalQuestionUid = originalQuestionUid;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Leaves every field null, and Response$$Parcelable relies on this before it calls the setters
     * one by one.
     */
    public Response(){}

    /**
     * Sets everything except id, which stays null until something assigns it, for example
     * ResponseDao.insert from a push key.
     */
    public Response(final String name, final String photoUrl,
                    final String uid, final String response, final String originalQuestionUid, final String qId, final String showReply, Long createdAt, Long points) {

        this.name = name;
        this.photoUrl = photoUrl;
        this.uid = uid;
        this.response = response;
        this.originalQuestionUid = originalQuestionUid;
        this.qId = qId;
        this.showReply = showReply;
        this.createdAt = createdAt;
        this.points = points;
    }

    /**
     * Overridden to use this class's own id field, so getId and setId here never touch the
     * inherited mId.
     */
    @Override
    public String getId() {
        return id;

    }

    @Override
    public void setId(final String id) {
        this.id = id;

    }

    @Override
    public Map<String, Object> toMap() {
        // Starts from the base map and then adds the nine fields of this class. A null field is
        // still put, with null as its value.
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_RESPONSE, response);
        map.put(FIELD_NAME, name);
        map.put(FIELD_UID, uid);
        map.put(FIELD_QID, qId);
        map.put(FIELD_ORIGINALQUESTION_UID, originalQuestionUid);
        map.put(FIELD_SHOW_REPLY, showReply);
        map.put(FIELD_CREATEDAT, createdAt);
        map.put(FIELD_POINTS, points);
        map.put(FIELD_PHOTOURL,photoUrl);
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
