/*
 * Serializes a group instrumentation result holding one group, reads it back with plain object
 * streams, and checks that the group's permanent-instrumentation flag arrives set.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class GroupInstrumentationInfoTest {

    /** The permanent-group flag a group result is built with reaches the receiving side. */
    @Test
    public void permanentGroupFlagSurvivesSerialization() throws Exception {
        GroupInstrumentationInfoResult sent = new GroupInstrumentationInfoResult(DynamicInstrumentationResult.kNormalStatus);
        // The group is stored under its name, "Servlets", which is the key used to find it again
        // after the round trip.
        sent.addGroupIntrumentationInfo(3, "Servlets", true, true, false, "Label", true, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(sent);
        out.close();
        // A plain ObjectInputStream with no class filtering reads the copy back, so only the
        // result's own serialized form is tested.
        GroupInstrumentationInfoResult received = (GroupInstrumentationInfoResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(((GroupInstrumentationInfo) received.getIntrumentationInfo().get("Servlets")).hasPermanentGroupInstrumentation());
    }
}
