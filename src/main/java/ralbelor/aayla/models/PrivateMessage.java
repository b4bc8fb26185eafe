package ralbelor.aayla.models;

/**
 * A message of the private chat about one response, stored under messages/&lt;response id&gt;.
 */
public class PrivateMessage {
    public String text;
    public String name;
    public String uid;
    public Long createdAt;

    public PrivateMessage() {
    }

    public PrivateMessage(String text, String name, String uid, Long createdAt) {
        this.text = text;
        this.name = name;
        this.uid = uid;
        this.createdAt = createdAt;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public Long getCreatedAt() {
        return createdAt;
    }
}
