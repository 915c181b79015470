/*
 * Stores a recorded transaction's values in one map keyed by field name, with typed getters and
 * setters over it. Externalization writes a version int and then the whole map, and readExternal
 * reads them back in that same order, replacing the map. getAllParameters hands out the live map,
 * so changes made through it show in the getters.
 */
package com.dorratra.introscope.spec.common.bizrecording;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * This represents a recorded business transaction.
 * 
 */
public class BizTransactionRecordedComponent implements Externalizable {

    /**
     * Map keys shared by the setter and getter of each field.
     */
    private final static String kRecordingDate = "recordingDate";
    private final static String kSequenceNumber = "sequenceNumber";
    
    /**
     * Written ahead of the map; readExternal overwrites it with the value read from the stream.
     */
    private int fVersion = 1;

    private HashMap fields;

    /**
     * Initializes empty business transaction recorded component.
     */
    public BizTransactionRecordedComponent() {
        fields = new HashMap();
    }

    public long getRecordingDate() {
        // Unboxes without a null check, so calling this before setRecordingDate throws
        // NullPointerException.
        return ((Long) fields.get(kRecordingDate)).longValue();
    }

    public void setRecordingDate(long date) {
        fields.put(kRecordingDate, new Long(date));
    }

    public String getName() {
        return (String) fields.get("name");
    }

    public void setName(String name) {
        fields.put("name", name);
    }

    public String getRequestHeader() {
        return (String) fields.get("requestHeader");
    }

    public void setRequestHeader(String header) {
        fields.put("requestHeader", header);
    }

    public String getRequestBody() {
        return (String) fields.get("requestBody");
    }

    public void setRequestBody(String body) {
        fields.put("requestBody", body);
    }

    public String getResponseHeader() {
        return (String) fields.get("responseHeader");
    }

    public void setResponseHeader(String header) {
        fields.put("responseHeader", header);
    }

    public String getResponseBody() {
        return (String) fields.get("responseBody");
    }

    public void setResponseBody(String body) {
        fields.put("responseBody", body);
    }

    public String getServerIPAddress() {
        return (String) fields.get("serverIPAddress");
    }

    public void setServerIPAddress(String ipAddress) {
        fields.put("serverIPAddress", ipAddress);
    }

    public int getServerPort() {
        // Like getRecordingDate, this throws NullPointerException until setServerPort has stored a
        // value.
        return ((Integer) fields.get("serverPort")).intValue();
    }

    public void setServerPort(int port) {
        fields.put("serverPort", new Integer(port));
    }

    public String getPluginParams() {
        return (String) fields.get("pluginParams");
    }

    public void setPluginParams(String params) {
        fields.put("pluginParams", params);
    }
    
    public String getPathParams() {
        return (String) fields.get("pathParams");
    }

    public void setPathParams(String params) {
        fields.put("pathParams", params);
    }
    
    /**
     * Sets the sequence number field used as a simple/customized primary key.
     */
    public void setSequenceNumber(long sequenceNumber){
        fields.put(kSequenceNumber, new Long(sequenceNumber));
    }
    
    /**
     * Returns compressed record's sequence number field or 0 if not set.
     */
    public long getSequenceNumber(){
        // Unlike the other primitive getters, a missing key gives 0. For example, a freshly
        // constructed instance returns 0.
        Long seq = (Long)fields.get(kSequenceNumber);
        if (seq!=null) 
            return seq.longValue();
        else 
            return 0;
    }
    
    /**
     * Returns the fields/values Map.
     */
    public Map getAllParameters() {
        return fields;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal: the int first, then the map object.
        out.writeInt(fVersion);
        out.writeObject(fields);

    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        fVersion = in.readInt();
        // Replaces the whole map, so values set on this instance before deserializing are
        // discarded.
        fields = (HashMap) in.readObject();

    }
}
