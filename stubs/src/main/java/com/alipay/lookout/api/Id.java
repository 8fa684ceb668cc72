/* Stand-in for the metrics library's metric id: a name and its tags. */
package com.alipay.lookout.api;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class Id {

    private final String              name;
    private final Map<String, String> tags;

    public Id(String name, Map<String, String> tags) {
        this.name = name;
        this.tags = Collections.unmodifiableMap(new TreeMap<String, String>(tags));
    }

    public String name() {
        return name;
    }

    public Map<String, String> tags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && name.equals(((Id) o).name) && tags.equals(((Id) o).tags);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + tags.hashCode();
    }

    @Override
    public String toString() {
        return name + tags;
    }
}
