package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.Collection;

/**
 * The calls the registry makes on an ongoing query's notification. The collections hold
 * {@link com.dorratra.isengard.util.tree.DirectoryPathAndEntry DirectoryPathAndEntry} items.
 */
public interface IQueryNotification {
    /**
     * Any of these calls can fail with ConnectionException when the notification's mailbox cannot
     * be reached.
     */
    void dataAdded(Collection data) throws ConnectionException;

    void dataRemoved(Collection data) throws ConnectionException;

    void dataChanged(Collection data) throws ConnectionException;

    void initialMatchesFinished() throws ConnectionException;

    void noticeException(Exception e) throws ConnectionException;
}
