package com.dorratra.introscope.extensions.agent.socketfactory;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** SocketFactoryAdministrator provides controls for loading socket factory classes
 */
public final class SocketFactoryAdministrator
{
    /** The plugin type used to include socket factory plugins */
    private static final String kSocketFactoryPluginType = "socketfactory"; //NOI18N
    private static final int kExpectedVersion  = 1;


    /**
     * Return the list of socket factory classes that have been found
     * @return the list of socket factory classes found by the administrator
     */
    final public List getSocketFactoryClasses() { return fClasses; }


    /**
     * SocketFactoryAdministrator constructor
     * @param agent the accosciated agent
     */
    public SocketFactoryAdministrator( IAgent agent ) 
    {
        fAgent = agent;
        // Loaded once at construction and wrapped read-only, so callers of getSocketFactoryClasses
        // cannot change the list.
        fClasses = Collections.unmodifiableList( loadSocketFactoryPlugins() );
    }


    //
    // private methods that delegate to the  agent
    //
    private final IAgent getAgent() { return fAgent; }
    private final IModuleFeedbackChannel getModuleFeedback() { return this.getAgent().IAgent_getModuleFeedback(); }
    private final IStringLocalizer getStringLocalizer() { return this.getAgent().IAgent_getStringLocalizer(); }
    private final ExtensionAdministrator getExtensionAdministrator() { return this.getAgent().IAgent_getExtensionAdministrator(); }

    //
    // Load any socket factory class plugins
    //
    private List loadSocketFactoryPlugins()
    {
        ExtensionAdministrator extensionAdministrator = this.getExtensionAdministrator();
        // The agent is expected to supply an extension administrator for the plugin lookup below.
        Assertion.wilyAssert( extensionAdministrator != null );

        List classes = new ArrayList();

        IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType( kSocketFactoryPluginType );
        // A null or empty plugin list gives an empty list, never null.
        if( plugins == null || plugins.length <= 0 ) return classes;

        try {
            // Only the first plugin of this type is loaded, and it must match kExpectedVersion and
            // implement ISocketFactory. Any further plugins are ignored.
            Class  clazz = 
                ExtensionUtilities.loadEntryPointClass( this.getModuleFeedback(), this.getStringLocalizer(),
                    plugins[0], kExpectedVersion, ISocketFactory.class );
            if( clazz != null ) {
                classes.add( clazz );
                this.getModuleFeedback().verbose( 
                	this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Agent_SocketFactory_Class_Loaded_Message", clazz.getName() ) );
            }
        } catch( Throwable t ) {
            this.getModuleFeedback().error( t );
        }  

        return classes;
    }


    private final IAgent fAgent;
    private final List fClasses;
}
