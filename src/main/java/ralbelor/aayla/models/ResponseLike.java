/*
 * Holds one user's like state for a response as four strings and converts it into a database map.
 * Its shape matches QuestionLike, except that the target is a response id stored under rId.
 */
package ralbelor.aayla.models;

import java.util.Map;

public class ResponseLike extends Model {
    private static final String FIELD_CLICKED = "clicked";
    private static final String FIELD_USER_ID = "uId";
    private static final String FIELD_RESPONSE_ID = "rId";
    private static final String FIELD_MERGE_ID = "mergeId";


    private String rId;

    public String getrId() {
        return rId;
    }

    public void setrId(String rId) {
        this.rId = rId;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getMergeId() {
        return mergeId;
    }

    public void setMergeId(String mergeId) {
        this.mergeId = mergeId;
    }

    public String getClicked() {
        return clicked;
    }

    public void setClicked(String clicked) {
        this.clicked = clicked;
    }

    private String uId;
    private String clicked;
    private String mergeId;
    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public ResponseLike()
    {

    }

    /**
     * Arguments come in the order rId, uId, mergeId, clicked. Swapping the last two by mistake
     * would still compile, since all four are strings.
     */
    public ResponseLike(final String rId, final String uId, final String mergeId, final String clicked)
    {
        this.rId = rId;
        this.uId = uId;
        this.clicked = clicked;
        this.mergeId = mergeId;
    }

    @Override
    public Map<String, Object> toMap() {

        // Adds rId, uId, clicked and mergeId on top of the map that getBaseMap returns.
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_RESPONSE_ID, rId);
        map.put(FIELD_USER_ID, uId);
        map.put(FIELD_CLICKED, clicked);
        map.put(FIELD_MERGE_ID, mergeId);
        return map;
    }

}
