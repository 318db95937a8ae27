/*
 * Collects string values under keys param1, param2 and so on, and renders them as brace-wrapped
 * items for error details.
 */
package jp.obnotia.vamp.util;

import java.util.HashMap;

public final class ParamBuilder {
    private HashMap params = null;

    public final ParamBuilder addParam(String value) {
        if (this.params == null) {
            this.params = new HashMap();
        }

        // Key numbering follows the map size, so the third value added is stored as param3.
        String key = new StringBuilder().append("param").append(
                this.params.size() + 1).toString();
        this.params.put(key, value);
        return this;
    }

    @Override
    public final String toString() {
        if ((this.params != null) && (this.params.size() > 0)) {
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            // Items come out in HashMap iteration order, which need not match the order they were
            // added; a builder with no values gives an empty string.
            for (Object key : this.params.keySet()) {
                if (i > 0) buffer.append(", ");
                buffer.append("{");
                buffer.append((String) this.params.get(key));
                buffer.append("}");
                i++;
            }
            return buffer.toString();
        }

        return "";
    }
}
