/*
 * Checks how SearchFilter matches. The like operator should read '%' as any run of characters,
 * including none, and '_' as exactly one character. A boolean equals or not-equals filter should
 * match an enabled flag that has been through Java serialization.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SearchFilterTest implements IBizDefinitionConstants {
  @Test
  public void likeMatchesSqlPatterns() {
    SearchFilter filter = new SearchFilter(kFieldNameBusinessTransactionName, kFieldTypeString, kOperatorTypeLike, "Check%");
    assertTrue(filter.passes("Checkout"));
    assertTrue(filter.passes("Check"));
    assertFalse(filter.passes("Login"));
    filter.setFieldMatchValue("_ogin.jsp");
    assertTrue(filter.passes("login.jsp"));
    // The '.' in the pattern is taken literally, so '-' in its place does not match.
    assertFalse(filter.passes("login-jsp"));
    // '_' stands for exactly one character, so the two characters 'bl' before 'ogin.jsp' do not
    // match.
    assertFalse(filter.passes("blogin.jsp"));
  }

  @Test
  public void booleanFilterMatchesAReadTransaction() throws Exception {
    BusinessTransaction bt = new BusinessTransaction();
    bt.setEnabled(Boolean.TRUE);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(bt);
    out.close();
    // The flag is read back from a serialized copy, so the filter is tested on a Boolean that came
    // out of deserialization and not on the Boolean.TRUE constant set above.
    Boolean enabled = ((BusinessTransaction)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getEnabled();
    assertTrue(new SearchFilter(kFieldNameBusinessTransactionEnabled, kFieldTypeBoolean, kOperatorTypeEquals, "true").passes(enabled));
    assertFalse(new SearchFilter(kFieldNameBusinessTransactionEnabled, kFieldTypeBoolean, kOperatorTypeNotEquals, "true").passes(enabled));
  }
}
