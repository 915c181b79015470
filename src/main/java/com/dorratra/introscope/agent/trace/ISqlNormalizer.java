package com.dorratra.introscope.agent.trace;

/**
 * This interface exists to provide a level of abstraction between the agent and
 * anything that may want to make use of SQL Normalization.  Rather than having
 * the agent dependent upon whatever entity provides the normalization service,
 * we provide an interface to the service and the agent is dependent only upon
 * the interface.
 */
public interface ISqlNormalizer {
    /**
     * This returns a normalized version of the SqlText.  The main problem is that
     * we can have very large numbers of symbolic SQL commands we wish to map to a
     * small number of counts.  Simple autoincrement identifiers are an example of
     * this.  One might thus insert 1,000,000 rows into a table, each with an
     * increment 'seq_no' field which would normally result in 1,000,000 unique
     * strings to be used as metric names.  We'd rather map these all to one name.
     * @param sqlText The SQL command/text that needs to be normalized.
     * @param methodKind An integer identifying the kind of method issuing the command.
     * @return The 'straight' text (limited renaming) that represents the command.
     */
    public String normalize(String sqlText, int methodKind) throws Exception;
}
