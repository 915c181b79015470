package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;

import java.lang.reflect.Constructor;

/**
 * <p>
 * Abstract superclass for instantiating dynamic classes.
 * </p>
 * 
 * <p>
 * Subclasses must implement getConstructorParameters which will be used when instantiating the
 * dynamic class.
 * </p>
 */

public abstract class InstantiableDynamicClassLookup extends DynamicClassLookup
{

  public InstantiableDynamicClassLookup(IAgent agent, Class expectedType, Class[] constructorParameterTypes)
  {
    super(agent, expectedType, constructorParameterTypes);
  }


  /**
   * Supplies the constructor arguments for the dynamic class.
   * 
   * @param agent
   *          Agent instance.
   * @return Constructor parameters to use for instantiating the dynamic class.
   * 
   */
  protected abstract Object[] getConstructorParameters(IAgent agent);


  /**
   * Loads the named dynamic class and creates an instance of it.
   * 
   * @param dynamicName
   * @return the new instance, or null if it could not be created
   */
  public final Object load(String dynamicName)
  {
    // Stays null unless the expected-type check passes and the constructor call succeeds, so
    // callers must treat null as "could not be created"; no exception escapes this method.
    Object instance = null;
    try
    {
      DynamicClassEntry entry = this.loadDynamicClassEntry(dynamicName);
      Class dynamicClass = entry.getDynamicClass();
      IAgent dynamicAgent = entry.getDynamicAgent();

      // A class that is not a subtype of the expected type is reported and skipped without looking
      // up a constructor.
      if (!this.getExpectedType().isAssignableFrom(dynamicClass))
      {
        this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Wrong_Type_Error", dynamicName)); //$NON-NLS-1$
      }
      else
      {
        try
        {
          // Create a instance of the dynamic class object
          Constructor constructor = dynamicClass.getConstructor(this.getConstructorParameterTypes());
          // The arguments come from the agent held by the loaded entry, not from this lookup's
          // agent, and must match the parameter types given to the constructor in number and
          // order.
          instance = constructor.newInstance(this.getConstructorParameters(dynamicAgent));
        }
        catch (NoSuchMethodException nsme)
        {
          this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", dynamicName)); //$NON-NLS-1$
        }
        catch (SecurityException se)
        {
          this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", dynamicName)); //$NON-NLS-1$
        }
        catch (Throwable e)
        {
          this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", dynamicName)); //$NON-NLS-1$
          this.getModuleFeedback().verbose(e);
        }
      }
    }
    catch (Throwable throwable)
    {
      this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Creation_Error", dynamicName)); //$NON-NLS-1$
      this.getModuleFeedback().verbose(throwable);
    }

    return instance;
  }
}
