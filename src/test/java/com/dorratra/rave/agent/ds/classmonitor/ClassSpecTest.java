/*
 * Checks the assembly path and version on specs from ClassSpec.getClassSpec, and that repeating
 * the same arguments yields an equal spec.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ClassSpecTest {
	@Test
	public void keepsTheAssemblyOfEachInternedSpec() {
		ClassLoader loader = getClass().getClassLoader();
		assertNull(ClassSpec.getClassSpec("a.b.Plain", loader).getAssemblyPath());
		ClassSpec first = ClassSpec.getClassSpec("lib/one.dll", "1.0", "a.b.Plain", loader);
		assertEquals("lib/one.dll", first.getAssemblyPath());
		assertEquals("1.0", first.getAssemblyVersion());
		// Same class name and loader as first but another assembly: the spec must carry the second
		// assembly, not the first.
		ClassSpec second = ClassSpec.getClassSpec("lib/two.dll", "2.0", "a.b.Plain", loader);
		assertEquals("lib/two.dll", second.getAssemblyPath());
		assertEquals("2.0", second.getAssemblyVersion());
		assertEquals(first, ClassSpec.getClassSpec("lib/one.dll", "1.0", "a.b.Plain", loader));
	}
}
