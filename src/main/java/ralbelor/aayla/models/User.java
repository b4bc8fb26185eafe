/*
 * Holds one user's profile text, activity counters, rating, coordinates and acknowledge list as a
 * model derived from Model. It can be turned into JSON and back through one shared Gson instance.
 * toMap turns it into a flat map, starting from getBaseMap and adding each field under the FIELD_
 * keys, and UserDao writes that map to the database. The Long counters and createdAt can be null.
 * rating, latitude and longitude are primitives, so they default to 0.
 */
package ralbelor.aayla.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcel;

/**
 * User$$Parcelable in this package reads and writes these fields directly, including the
 * package-private latitude and longitude, so a new field needs a matching read and write there.
 */
@Parcel
public class User extends Model {
    public String phoneNumber;
    public String name;
    public String profileImageUri;
    public String userId;
    public String token;
    public String tags;
    /**
     * These boxed counters may be null, and toMap stores them as null rather than 0.
     */
    public Long createdAt;
    public Long likes;
    public String location;
    public Long questions;
    public Long responses;
    public float rating;
    public Long reports;

    /**
     * These are the map keys used by toMap, and each matches its field name, so the map and Gson's
     * JSON, which uses field names by default, use the same names.
     */
    public static final String FIELD_PHONENUMBER = "phoneNumber";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PROFILEIMAGEURI = "profileImageUri";
    public static final String FIELD_USERID = "userId";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_CREATEDAT = "createdAt";
    public static final String FIELD_LIKES = "likes";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_QUESTIONS = "questions";
    public static final String FIELD_RESPONSES = "responses";
    public static final String FIELD_RATING = "rating";
    public static final String FIELD_REPORTS = "reports";
    /**
     * These two lack the FIELD_ prefix but are used as keys in the same way.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String FIELD_ACKNOWLEDGE = "acknowledge";

    /**
     * Gson serializes non-transient fields whatever their access, so these appear in toJson output
     * even without public access.
     */
    double latitude;
    double longitude;
    public List<String> acknowledge;

    public List<String> getAcknowledge() {
        return acknowledge;
    }

    public void setAcknowledge(List<String> acknowledge) {
        this.acknowledge = acknowledge;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getQuestions() {
        return questions;
    }

    public void setQuestions(Long questions) {
        this.questions = questions;
    }

    public Long getResponses() {
        return responses;
    }

    public void setResponses(Long responses) {
        this.responses = responses;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public Long getReports() {
        return reports;
    }

    public void setReports(Long reports) {
        this.reports = reports;
    }

    public Long getLikes() {
        return likes;
    }

    public void setLikes(Long likes) {
        this.likes = likes;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * This is the only setter for userId; UserDao.insert calls it with the model's own userId,
     * which leaves the value unchanged.
     */
    public void setUid(String uid) {
        userId = uid;
    }

    /**
     * One shared instance serves toJson and fromJson for every User.
     */
    public static Gson gson = new Gson();

    /**
     * Both readUser and Gson construct users through this no-argument constructor and then fill in
     * the fields.
     */
    public User() {
    }

    /**
     * The parameter order differs from the field order: location comes before likes, so a call
     * passing ("Oslo", 5L, …) sets location to Oslo and likes to 5.
     */
    public User(String phoneNumber, String name, String profileImageUri,
                String userId, String token, String tags, Long createdAt
            , String location, Long likes, Long questions, Long responses,
                float rating, Long reports, double latitude, double longitude, List<String> acknowledge) {
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.profileImageUri = profileImageUri;
        this.userId = userId;
        this.token = token;
        this.tags = tags;
        this.createdAt = createdAt;
        this.likes = likes;
        this.location = location;
        this.questions = questions;
        this.responses = responses;
        this.rating = rating;
        this.reports = reports;
        this.latitude = latitude;
        this.longitude = longitude;
        this.acknowledge = acknowledge;
    }
    
    /**
     * Returns one name per user in list order; an empty list yields an empty list, a user with no
     * name yields a null entry, and a null list throws NullPointerException.
     */
    public static List<String> toNames(List<User> list) {
        List<String> nList = new ArrayList<>();
        for (User user : list) {
            nList.add(user.getName());
        }
        return nList;
    }

    /**
     * Fields missing from the JSON keep what the no-argument constructor leaves: null for objects
     * and 0 for rating, latitude and longitude.
     */
    public static User fromJson(String jsonUser) {
        return gson.fromJson(jsonUser, User.class);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUri() {
        return profileImageUri;
    }

    public void setProfileImageUri(String profileImageUri) {
        this.profileImageUri = profileImageUri;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_PHONENUMBER, phoneNumber);
        map.put(FIELD_NAME, name);
        map.put(FIELD_PROFILEIMAGEURI, profileImageUri);
        map.put(FIELD_USERID, userId);
        map.put(FIELD_TOKEN, token);
        map.put(FIELD_TAGS, tags);
        map.put(FIELD_CREATEDAT, createdAt);
        map.put(FIELD_LIKES, likes);
        map.put(FIELD_LOCATION, location);
        map.put(FIELD_QUESTIONS, questions);
        map.put(FIELD_RESPONSES, responses);
        map.put(FIELD_RATING, rating);
        map.put(FIELD_REPORTS, reports);
        map.put(LATITUDE, latitude);
        map.put(LONGITUDE, longitude);
        map.put(FIELD_ACKNOWLEDGE, acknowledge);
        return map;
    }
}
