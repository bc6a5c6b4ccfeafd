/*
 * Plain holder for one issue's ids, name, zip URL, local path and download status.
 */
package eu.ixmevik.offline.model;

public class Issue  {
    public long _id;
    public long externalIssueId;
    public String issueName;
    public String issueZipUrl;
    public String filesystemPath;
    public long downloadStatus;
}
