package ralbelor.aayla.models;

/**
 * A message of the private chat about one response, stored under messages/&lt;response id&gt;.
 */
public class PrivateMessage {
    public String text;
    public String name;
    public Long createdAt;

    public PrivateMessage() {
    }

    public PrivateMessage(String text, String name, Long createdAt) {
        this.text = text;
        this.name = name;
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
