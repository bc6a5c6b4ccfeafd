/*
 * Holds a single creation time, boxed so that a missing value can stay null.
 */
package eu.ixmevik.offline.model;

public class Meta {
    public Long created_at;
}
