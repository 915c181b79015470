/*
 * Holds the bytes of the named classes, read from a second loader when constructed, and defines
 * those classes itself when asked. Standard parent delegation means findClass runs only after the
 * parent fails to find a class.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** This classloader can read class files when set up
 *
 */
public class BytecodeClassLoader extends ClassLoader {

	private final Map repository = new HashMap();	

	public BytecodeClassLoader( ClassLoader parent,ClassLoader classLoader,String[] classNames,IModuleFeedbackChannel feedback) { 
		super(parent);
		if ( classNames != null) {
			for (int i = 0; i < classNames.length; i++) {
				try {
					byte[] code = ByteClassUtil.getBytesForClass( classLoader, classNames[i],Integer.MAX_VALUE, feedback);
					repository.put(classNames[i], code);
				} catch (IOException e) {
					// A class whose bytes cannot be read is left out of the repository, so a later
					// request for it falls through to the superclass.
					e.printStackTrace();
				}
			}	
		}
	}
	
	protected Class findClass(String name) throws ClassNotFoundException 
	{
		if (repository.containsKey(name)) {
			byte[] code = (byte[])repository.get(name); 
			return defineClass(name , code, 0, code.length);
		}
		// The base ClassLoader.findClass throws ClassNotFoundException.
		return super.findClass(name);
	}
}
