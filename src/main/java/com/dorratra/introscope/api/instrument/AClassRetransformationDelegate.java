/*
 * Retransforms one class through the Instrumentation API and reads its current bytes back. It
 * checks the class-file magic number, saves the bytes through the ClassRedefinitionWriter and
 * passes them to the redefinition callback. If the JVM rejects retransformation with
 * UnmodifiableClassException, the parent class's redefinition path takes over. Other failures
 * while retransforming or reading bytes are logged as a warning, with debug detail, and not
 * rethrown; ThreadDeath is the exception.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

/**
 * Redefines classes by retransforming them, falling back to redefinition when the JVM
 * refuses the retransformation.  The retransformed class bytes are handed to a
 * ClassRedefinitionWriter.
 */
public class AClassRetransformationDelegate extends AClassRedefinitionDelegate {
	/**
	 * Feedback module used for this class's messages and for the debug-enabled check.
	 */
	private static final Module kModule = new Module("ClassRetransformationDelegate]");
	/**
	 * Writer obtained from the agent in the constructor; it receives every set of class bytes that
	 * passes the magic-number check.
	 */
	private final ClassRedefinitionWriter fClassRedefinitionWriter;
	
	/**
	 * Requires an Instrumentation entry and the IAgent
	 * 
	 * @param instrumentation Instrumentation Entry
	 * @param agent IAgent
	 */
	public AClassRetransformationDelegate(Instrumentation instrumentation, IAgent agent) {
    	super(instrumentation, agent);
		fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
    }

	/**
	 * Works on a single class; classFileSizeLimit is passed to ByteClassUtil when the bytes are
	 * read back after retransformation.
	 */
	protected void doClassRedefinition(final Instrumentation instrumentation, final IModuleFeedbackChannel feedback, final IStringLocalizer localizer, final int classFileSizeLimit, final Class cls, final IClassRedefinitionCallback callback) throws IOException, ClassNotFoundException, UnmodifiableClassException {
		final boolean isModifiableClass = instrumentation.isModifiableClass(cls);
		final boolean isDebugEnabled = feedback.isDebugEnabled(kModule);
		
		// An unmodifiable class is rejected up front only when debug is enabled. With debug off it
		// goes on to retransformClasses, and an UnmodifiableClassException from there sends it to
		// the parent's redefinition.
		if (!isModifiableClass && isDebugEnabled){
			feedback.debug(kModule, "Class " + cls.getName() + " is not going to be retransformed, because the class is unmodifiable.");
			throw new UnmodifiableClassException(cls.getName());
		}
		try {
			try {
				instrumentation.retransformClasses(new Class[]{cls});
			} catch (UnmodifiableClassException uce) {
			  feedback.info(kModule, "Class " + cls.getName() + " has not been retransformed, because the JVM threw UnmodifiableClassException. Using redefinition.");	
				// The return keeps the byte-reading steps below from running once the parent has
				// handled the class.
				super.doClassRedefinition(instrumentation, feedback, localizer, classFileSizeLimit, cls, callback);
			  return;
			}
		
			try {
				byte[] classFileBuffer = null;
				classFileBuffer = ByteClassUtil.getBytesForClass(cls, classFileSizeLimit, feedback);
				if (classFileBuffer != null) {
					// The int built from the first bytes of the buffer is compared with the magic
					// number; anything that is not a class file skips both the save and the
					// callback.
					final int value = ByteClassUtil.byteArrayToInt(classFileBuffer, 0);
					// 0xCAFEBABE is the class file magic number
					if (value == 0xCAFEBABE){
						final ByteArrayInputStream input = new ByteArrayInputStream(classFileBuffer);
						// The bytes are saved before the callback runs, so the writer holds them
						// even if the callback throws; that throw is caught below and only logged.
						fClassRedefinitionWriter.saveRetransformedClass(cls, classFileBuffer);
						 callback.executeOnRedefinition(cls, input);
						if (isDebugEnabled) {
							feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName()));
						}
					}
					else {
						if (isDebugEnabled) {
							feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped", cls.getName()));
						}
					}
				}
				else {
					if (isDebugEnabled) {
						feedback.debug(kModule, "Could not obtain class bytes for the class -" + cls.getName());
					}
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				// The class loader is included because the same class name can be loaded by
				// several loaders.
				final String message = "Unexpected exception when getting bytes for " + cls.getName() + ";" + cls.getClassLoader();
				feedback.warn(kModule, message);
				feedback.debug(kModule, message, t);
			}
		}
		catch (ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
		  final String message = "Unexpected exception when retransforming " + cls.getName() + ";" + cls.getClassLoader();
		  feedback.warn(kModule, message);
		  feedback.debug(kModule, message, t);
		}
	}
}
