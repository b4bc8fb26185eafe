/*
 * Stand-in for Firebase App Indexing (not served): builds a Message, with its sender and
 * recipients, for the on-device index.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.ArrayList;
import java.util.List;

public final class MessageBuilder extends IndexableBuilder<MessageBuilder> {
    public MessageBuilder setSender(PersonBuilder sender) {
        return put("sender", sender.build());
    }

    public MessageBuilder setRecipient(PersonBuilder... recipients) {
        List<Indexable> built = new ArrayList<>();
        for (PersonBuilder recipient : recipients) {
            built.add(recipient.build());
        }
        return put("recipient", built);
    }
}
