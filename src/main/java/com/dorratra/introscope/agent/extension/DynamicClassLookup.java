package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * A <code>DynamicClassLookup</code> abstracts the details regarding the way in which custom classes must be registered and loaded.
 * 
 * @see com.dorratra.introscope.agent.extension.DynamicClassLookup.DynamicClassEntry
 */
public abstract class DynamicClassLookup
{
	/**
	 * A dedicated lock type used for synchronizing access to the registered classes.
	 */
	private static final class Lock
	{
	}

	/**
	 * A private lock object, so outside code cannot synchronize on it and block registration.
	 */
	private final Lock fLock = new Lock();
	
	private final IAgent fAgent;
	private final Class fExpectedType;
	private final Class[] fConstructorParameterTypes;
	/**
	 * Maps each registered name to its DynamicClassEntry. Every access holds fLock, except
	 * addAllExtensions.
	 */
	private final Map fDynamicClasses;
	
	/**
	 * Constructor
	 * 
	 * @param arg_agent The agent to which the class lookup belongs.
	 * @param arg_expectedType The expected type for all classes.
	 * @param arg_constructorParameterTypes The expected parameter types for any constructors.
	 */
	public DynamicClassLookup(final IAgent arg_agent, final Class arg_expectedType, final Class[] arg_constructorParameterTypes)
	{
		// Assertions here take a constant false argument.
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);

		fAgent = arg_agent;
		fExpectedType = arg_expectedType;
		fConstructorParameterTypes = arg_constructorParameterTypes;
		fDynamicClasses = new HashMap();
	}
	
	private final Lock getLock()
	{
		return fLock;
	}

	/**
	 * Get the agent to which this dynamic class lookup belongs.
	 * 
	 * @return The agent to which this dynamic class lookup belongs.
	 */
	protected final IAgent getAgent()
	{
		return fAgent;
	}

	/**
	 * Get the expected type for all classes in this dynamic class lookup.
	 * 
	 * @return The expected type for all classes in this dynamic class lookup.
	 */
	protected final Class getExpectedType()
	{
		return fExpectedType;
	}

	/**
	 * Get the expected parameter types for any constructor in this dynamic class lookup.
	 * 
	 * @return The expected parameter types for any constructor in this dynamic class lookup.
	 */
	protected final Class[] getConstructorParameterTypes()
	{
		return fConstructorParameterTypes;
	}

	/**
	 * Get the module feedback channel for this dynamic class lookup.
	 * A convenience method.
	 * 
	 * @return The module feedback channel for this dynamic class lookup.
	 */
	protected final IModuleFeedbackChannel getModuleFeedback()
	{
		return this.getAgent().IAgent_getModuleFeedback();
	}

	
	/**
	 * Get the string localizer for this dynamic class lookup.
	 * A convenience method.
	 * 
	 * @return The string localizer for this dynamic class lookup.
	 */
	protected final IStringLocalizer getStringLocalizer()
	{
		return this.getAgent().IAgent_getStringLocalizer();
	}
	
	/**
	 * Register a dynamic class with the DynamicClassLookup.
	 * 
	 * @param dynamicName The name under which the class is to be registered.
	 * @param dynamicClass The class to be registered.
	 * @param dynamicLocalizer The IStringLocalizer used for the dynamic class.
	 * 
	 * @throws DuplicateDynamicClassException If the class has already been registered.
	 * @throws InvalidDynamicClassException If the class is not assignable to the expected type or if the class does not have an appropriate constructor.
	 */
	public final void register(final String dynamicName, final Class dynamicClass, final IStringLocalizer dynamicLocalizer) throws DuplicateDynamicClassException,
			InvalidDynamicClassException
	{
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		
		// We have to do some common pre-registration validation on the class.
		if (!this.getExpectedType().isAssignableFrom(dynamicClass))
		{
			// The type is checked before the constructor, so a class failing both reports the type
			// error.
			throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", dynamicName));
		}

		try
		{
			// The class must have a public constructor taking exactly the configured parameter
			// types; a missing one becomes InvalidDynamicClassException.
			dynamicClass.getConstructor(this.getConstructorParameterTypes());
		}
		catch (final NoSuchMethodException nsme)
		{
			throw new InvalidDynamicClassException(nsme.getMessage(), new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", dynamicName));
		}
		catch (final SecurityException se)
		{
			throw new InvalidDynamicClassException(se.getMessage(), new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", dynamicName));
		}

		// Validation runs before the lock is taken; only the duplicate check and the insert run
		// under it.
		addDynamicClassEntry(dynamicName, dynamicClass, dynamicLocalizer);
	}

	/**
	 * Update the dynamic class lookup with the details regarding a new class.
	 * 
	 * @param dynamicName The name under which the class is to be registered.
	 * @param dynamicClass The class to be registered.
	 * @param dynamicLocalizer The IStringLocalizer used for the dynamic class.
	 * 
	 * @throws DuplicateDynamicClassException If the class has already been registered.
	 */
	private final void addDynamicClassEntry(final String dynamicName, final Class dynamicClass, final IStringLocalizer dynamicLocalizer) throws DuplicateDynamicClassException
	{
		synchronized (this.getLock())
		{
			// A duplicate name is rejected even when it maps to the same class, and the first
			// registration stays in place.
			if (fDynamicClasses.containsKey(dynamicName))
			{
				throw new DuplicateDynamicClassException("Attempting to register an dynamic class that is already registered", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Duplicate_Registration_Error",
						dynamicName));
			}
			else
			{
				// We want to package up all relevant information regarding extensions and deposit them into a DynamicClassEntry which is saved for later.
				fDynamicClasses.put(dynamicName, new DynamicClassEntry(dynamicClass, AgentAdapter.createAdapter(this.getAgent(), dynamicLocalizer)));
			}
		}
	}

	/**
	 * Load a DynamicClassEntry.
	 * If the specified className has already been registered, the appropriate DynamicClassEntry is loaded.
	 * Otherwise the class is actually loaded, and an entry is returned with a link to the current agent instead of an extension specific one.
	 * 
	 * @param className The name of the class to be loaded.
	 * @return A DynamicClassEntry for the appropriate class.
	 * @throws Exception If there was a problem loading the dynamic class.
	 * 
	 * @see com.dorratra.introscope.agent.extension.DynamicClassLookup.DynamicClassEntry
	 */
	protected final DynamicClassEntry loadDynamicClassEntry(final String className) throws Exception
	{
		// The lock is held for the whole lookup, including the Class.forName call.
		synchronized (this.getLock())
		{
			// First we check to see if the class has already been registered.
			DynamicClassEntry result = (DynamicClassEntry)(fDynamicClasses.get(className));

			if (result == null)
			{
				// The dynamic class has not been registered with an extension, so we attempt to load it using the current agent.
				result = new DynamicClassEntry(Class.forName(className), this.getAgent());
			}
			return result;
		}
	}

	/**
	 * A <code>DynamicClassEntry</code> packages together the common state required to support dynamic classes.
	 *
	 */
	public static final class DynamicClassEntry
	{
		private final Class fDynamicClass;
		private final IAgent fDynamicAgent;

		/**
		 * Constructor
		 * 
		 * @param agent_class The dynamic class.
		 * @param agent_agent The agent to be passed to new instances of the dynamic class.
		 */
		public DynamicClassEntry(final Class agent_class, final IAgent agent_agent)
		{
			fDynamicClass = agent_class;
			fDynamicAgent = agent_agent;
		}

		/**
		 * Get the dynamic class.
		 * 
		 * @return The dynamic class.
		 */
		public Class getDynamicClass()
		{
			return fDynamicClass;
		}
		
		/**
		 * Get the agent to use with the dynamic class.
		 * 
		 * @return The agent to use with the dynamic class.
		 */
		public IAgent getDynamicAgent()
		{
			return fDynamicAgent;
		}
	}

	/**
	 * Add all extensions from the provided dynamic class lookup.
	 * 
	 * @param other The dynamic class lookup to incorporate.
	 */
	protected void addAllExtensions(final DynamicClassLookup other)
	{
		// Copies without taking either lock. A name in both lookups takes the other's entry.
		fDynamicClasses.putAll(other.fDynamicClasses);
	}
}
