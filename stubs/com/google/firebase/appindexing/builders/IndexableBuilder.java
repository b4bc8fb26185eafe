/*
 * Stand-in for Firebase App Indexing (not served): common part of the Indexable builders; an
 * Indexable is identified by its URL.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {
    private final Map<String, Object> mProperties = new LinkedHashMap<>();

    public T setName(String name) {
        return put("name", name);
    }

    public T setUrl(String url) {
        return put("url", url);
    }

    /**
     * Only the URL reaches the built item here; a real Indexable carries every property set on the
     * builder.
     */
    public Indexable build() {
        return new Item((String) mProperties.get("url"));
    }

    @SuppressWarnings("unchecked")
    T put(String property, Object value) {
        mProperties.put(property, value);
        return (T) this;
    }

    private static final class Item implements Indexable {
        private final String mUrl;

        Item(String url) {
            mUrl = url;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Item && ((Item) other).mUrl.equals(mUrl);
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }
    }
}
