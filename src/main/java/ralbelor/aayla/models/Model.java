package ralbelor.aayla.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stored models. mId and mUpdatedAt are package-private so the $$Parcelable wrappers
 * in this package can write them.
 */
public abstract class Model {
    String mId;
    long mUpdatedAt;

    public Model() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * The children every record holds. Not public, so bean mapping does not take it for a
     * property.
     */
    protected Map<String, Object> getBaseMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", getId());
        map.put("updatedAt", mUpdatedAt);
        return map;
    }

    public abstract Map<String, Object> toMap();
}
