/*
 * Plain holder for one file entry, linked to its issue through issue_id.
 */
package eu.ixmevik.offline.model;

public class IssueFile  {
    public long _id;
    public long issue_id;
    public String url;
    public String filename;
}
