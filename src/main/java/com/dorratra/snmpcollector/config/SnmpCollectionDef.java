/*
 * Holds one collection definition as a tree of plain beans: a root with arrays of scalar and table
 * definitions, where each table carries its identifierOid entries, an optional row filter string
 * and its column definitions. SnmpCollectionDefReference.setDefinitionFile fills a root by having
 * Castor unmarshal a definition file into it. XMLParser then gives that same root object to every
 * SnmpCollectorConfig.SnmpCollection that names it. The classes hold no logic, and each getter
 * returns the stored reference or array as is, so a change made through one collection's
 * definition is seen by every collection sharing it.
 */
package com.dorratra.snmpcollector.config;

/**
 * The SnmpCollectionDef class represents the root element of a collection xml
 * unmarshalled by Castor.
 *
 */
public final class SnmpCollectionDef {    
    /**
     * Stays null when the source sets nothing, and nothing here turns a missing array into an
     * empty one, so readers must check for null before iterating.
     */
    private TableDef[] tableDef;
    private ScalarDef[] scalarDef;

    public ScalarDef[] getScalarDef()  {
        return scalarDef;
    }

    public void setScalarDef(ScalarDef[] scalarDef) {
        this.scalarDef = scalarDef;
    }

    public TableDef[] getTableDef() {
        return tableDef;
    }

    public void setTableDef(TableDef[] tableDef) {
        this.tableDef = tableDef;
    }

    /**
     * Carries one oid with three report strings, all kept exactly as set with no parsing, trimming
     * or validation, so an absent value leaves its field null.
     */
    public static final class ScalarDef {        
        private String oid;        
        private String reportMetricAs;        
        private String reportMetricTypeAs;        
        private String reportChangeAs;

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String getReportChangeAs() {
            return reportChangeAs;
        }

        public void setReportChangeAs(String reportChangeAs) {
            this.reportChangeAs = reportChangeAs;
        }

        public String getReportMetricAs() {
            return reportMetricAs;
        }

        public String getReportMetricTypeAs() {
            return reportMetricTypeAs;
        }

        public void setReportMetricAs(String reportMetricAs) {
            this.reportMetricAs = reportMetricAs;
        }

        public void setReportMetricTypeAs(String reportMetricTypeAs) {
            this.reportMetricTypeAs = reportMetricTypeAs;
        }
    }

    /**
     * Joins three parts, the identifierOid entries, the TableColumnDef entries and an optional
     * rowFilter string, along with the same three report strings that ScalarDef has.
     */
    public static final class TableDef {

        private identifierOid[] identifierOid;
        private String reportMetricAs;
        private String reportMetricTypeAs;
        private String reportChangeAs;
        /**
         * Kept as a raw string that no code here parses or applies, and null when the definition
         * gives none.
         */
        private String rowFilter;
        private TableColumnDef[] tableColumnDefs;

        public String getReportChangeAs() {
            return reportChangeAs;
        }

        public void setReportChangeAs(String reportChangeAs) {
            this.reportChangeAs = reportChangeAs;
        }

        public String getReportMetricAs() {
            return reportMetricAs;
        }

        public String getReportMetricTypeAs() {
            return reportMetricTypeAs;
        }

        public String getRowFilter()  {
            return rowFilter;
        }

        public void setRowFilter(String rowFilter) {
            this.rowFilter = rowFilter;
        }

        public void setReportMetricAs(String reportMetricAs) {
            this.reportMetricAs = reportMetricAs;
        }

        public void setReportMetricTypeAs(String reportMetricTypeAs) {
            this.reportMetricTypeAs = reportMetricTypeAs;
        }

        /**
         * Callers reach the tableColumnDefs field only through this singular-named accessor pair.
         */
        public TableColumnDef[] getTableColumnDef() {
            return tableColumnDefs;
        }

        public void setTableColumnDef(TableColumnDef[] tableColumnDefs) {
            this.tableColumnDefs = tableColumnDefs;
        }

        /**
         * @return Returns the identifierOid.
         */
        public identifierOid[] getIdentifierOid() {
            // Returns the stored array itself, so changing an element through it changes the
            // definition for every holder of this TableDef.
            return identifierOid;
        }

        /**
         * @param identifierOid The identifierOid to set.
         */
        public void setIdentifierOid(identifierOid[] identifierOid) {
            this.identifierOid = identifierOid;
        }
    }

    /**
     * Same shape as ScalarDef, but reached only through a TableDef's column array rather than from
     * the root.
     */
    public static final class TableColumnDef {

        private String         oid;
        private String         reportMetricAs;
        private String         reportMetricTypeAs;
        private String         reportChangeAs;

        /**
         * @return Returns the oid.
         */
        public String getOid() {
            return this.oid;
        }
        /**
         * @param oid
         *            The oid to set.
         */
        public void setOid(String oid) {
            this.oid = oid;
        }
        /**
         * @return Returns the reportChangeAs.
         */
        public String getReportChangeAs() {
            return this.reportChangeAs;
        }
        /**
         * @param reportChangeAs
         *            The reportChangeAs to set.
         */
        public void setReportChangeAs(String reportChangeAs) {
            this.reportChangeAs = reportChangeAs;
        }
        /**
         * @return Returns the reportMetricAs.
         */
        public String getReportMetricAs() {
            return this.reportMetricAs;
        }
        /**
         * @return Returns the reportMetricTypeAs.
         */
        public String getReportMetricTypeAs() {
            return this.reportMetricTypeAs;
        }
        /**
         * @param reportMetricAs
         *            The reportMetricAs to set.
         */
        public void setReportMetricAs(String reportMetricAs) {
            this.reportMetricAs = reportMetricAs;
        }
        /**
         * @param reportMetricTypeAs
         *            The reportMetricTypeAs to set.
         */
        public void setReportMetricTypeAs(String reportMetricTypeAs) {
            this.reportMetricTypeAs = reportMetricTypeAs;
        }
    }

    /**
     * Each entry pairs an oid with one report string and, unlike the other definitions here, has
     * no metric type or change string.
     */
    public static final class identifierOid {

        private String                 oid;
        private String                 reportMetricAs;

        /**
         * @return Returns the oid.
         */
        public String getOid() {
            return this.oid;
        }
        /**
         * @param oid
         *            The oid to set.
         */
        public void setOid(String oid) {
            this.oid = oid;
        }
        /**
         * @return Returns the reportMetricAs.
         */
        public String getReportMetricAs() {
            return this.reportMetricAs;
        }
        /**
         * @param reportMetricAs
         *            The reportMetricAs to set.
         */
        public void setReportMetricAs(String reportMetricAs) {
            this.reportMetricAs = reportMetricAs;
        }
    }
}
