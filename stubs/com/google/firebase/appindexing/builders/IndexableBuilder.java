/*
 * Stand-in for Firebase App Indexing (not served): common part of the Indexable builders; an
 * Indexable is a typed set of properties identified by its URL.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {
    private final String mType;
    private final Map<String, Object> mProperties = new LinkedHashMap<>();

    IndexableBuilder(String type) {
        mType = type;
    }

    public T setName(String name) {
        return put("name", name);
    }

    public T setUrl(String url) {
        return put("url", url);
    }

    public Indexable build() {
        return new Item(mType, (String) mProperties.get("url"), new LinkedHashMap<>(mProperties));
    }

    @SuppressWarnings("unchecked")
    T put(String property, Object value) {
        mProperties.put(property, value);
        return (T) this;
    }

    private static final class Item implements Indexable {
        private final String mType;
        private final String mUrl;
        private final Map<String, Object> mProperties;

        Item(String type, String url, Map<String, Object> properties) {
            mType = type;
            mUrl = url;
            mProperties = properties;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Item && ((Item) other).mUrl.equals(mUrl);
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }

        @Override
        public String toString() {
            return mType + mProperties;
        }
    }
}
