/*
 * Holds a string-to-string mapping table together with its Meta record.
 */
package eu.ixmevik.offline.model;

import java.util.HashMap;

public class IssueMappings {
    public HashMap<String, String> mappings;
    public Meta meta;
}
