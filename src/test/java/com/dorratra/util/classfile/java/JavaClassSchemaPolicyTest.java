/*
 * Exercises the native class schema policy. It parses dotted class names and method names with JVM
 * descriptors, and it rejects both a package segment starting with a digit and an angle-bracketed
 * name other than "<init>".
 */
package com.dorratra.util.classfile.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;

import org.junit.Test;

public class JavaClassSchemaPolicyTest {

    private final IClassSchemaPolicy fPolicy = NativeClassSchemaPolicy.getNativeClassSchemaPolicy();

    @Test
    public void parsesAQualifiedMethodWithItsDescriptor() throws Exception {
        // The class is given with dots but comes back in slash form. The descriptor
        // "(Ljava/lang/String;I)I" gives two parameters, a String reference and an int, and an int
        // return.
        FullyQualifiedMethodName name = fPolicy.getFullyQualifiedMethodNameWithDescriptor("java.lang.String.indexOf(Ljava/lang/String;I)I");
        assertEquals("java/lang/String", name.getClassName().getPackageAndNameString());
        assertEquals("indexOf", name.getMethodName().getNameString());
        IMethodSignature signature = name.getMethodName().getSignature();
        assertEquals(2, signature.getParameterCount());
        assertTrue(signature.getParameterSignatureByIndex(0).isAnyReference());
        assertTrue(signature.getReturnSlotSignature().isSInt32());
        // A descriptor may follow a special name too; "<init>()V" yields the name "<init>" on its
        // own.
        assertEquals("<init>", fPolicy.getMethodName("<init>()V").getNameString());
    }

    @Test(expected = InvalidClassNameException.class)
    public void rejectsAClassNameWithASegmentThatIsNoIdentifier() throws Exception {
        fPolicy.getClassName("java.1lang.String");
    }

    @Test(expected = InvalidMethodNameException.class)
    public void rejectsASpecialNameThatIsNoConstructor() throws Exception {
        fPolicy.getMethodName("<init2>");
    }
}
