/*
 * Holds one user's like state for a question as four strings and flattens it into a map for the
 * database. toMap adds these under the keys qId, uId, clicked and mergeId on top of whatever
 * getBaseMap supplies.
 */
package ralbelor.aayla.models;

import java.util.Map;

public class QuestionLike extends Model {
    private static final String FIELD_CLICKED = "clicked";
    private static final String FIELD_USER_ID = "uId";
    private static final String FIELD_QUESTION_ID = "qId";
    private static final String FIELD_MERGE_ID = "mergeId";


    private String qId;

    public String getqId() {
        return qId;
    }

    public void setqId(String qId) {
        this.qId = qId;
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
     * Leaves every field null, and callers fill it in through the setters.
     */
    public QuestionLike()
    {

    }

    /**
     * Arguments are taken in the order qId, uId, mergeId, clicked, which differs from the order
     * toMap writes them, so positional mix-ups are easy.
     */
    public QuestionLike(final String qId, final String uId, final String mergeId, final String clicked) {
        this.qId = qId;
        this.uId = uId;
        this.clicked = clicked;
        this.mergeId = mergeId;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = getBaseMap();
        map.put(FIELD_QUESTION_ID, qId);
        map.put(FIELD_USER_ID, uId);
        map.put(FIELD_CLICKED, clicked);
        map.put(FIELD_MERGE_ID, mergeId);
        return map;
    }
}
