package com.dorratra.util.feedback;

/**
 * This class is used to classify log message according to business logic component. The level of a Module can be set
 * via the WILY IModuleFeedbackChannel.
 * <p>
 * Modules can be defined anywhere.
 * <p>
 * Modules are implemented as strings, to enable writing Modules in arbitrary code hierarchies.
 * 
 */
public class Module {

    /**
     * Shared instances; equality still goes by name, so a new Module with the same name is equal
     * to these.
     */
    public static final Module kIsengardMessaging = new Module( "IsengardMessaging" );

    public static final Module kReporting = new Module( "Reporting" );

    public static final Module kAction = new Module( "Action" );

    /** The user specified name of the module */
    private String fModuleName;

    /**
     * Leaves the name null until setName is called; toString, getName and equals see null
     * meanwhile.
     */
    public Module() {}

    public Module( String module )
        {
        fModuleName = module;
        }

    public String toString()
    {
        return fModuleName;
    }

    /**
     * @return name of this Module
     */
    public String getName()
        {
        return fModuleName;
    }

    /**
     * set given name to the module - this is uses for late initialization of Module
     * 
     * @param name
     */
    public void setName( String name )
        {
        fModuleName = name;
    }

    /**
     * Two different instances are equal when they carry the same module name.
     * 
     * @param o
     * @return true in case of the 2 Modules represent the same Module.
     */
    public boolean equals( Object o )
        {
        if ( this == o ) {
            return true;
        }

        // Anything that is not a Module is not equal; two null names are equal.
        if ( !( o instanceof Module ) ) {
            return false;
        }
        Module m = (Module)o;

        if ( this.getName() == null ? m.getName() == null : this.getName().equals( m.getName() ) ) {
            return true;
        }

        return false;
    }

    public int hashCode()
        {
        return fModuleName == null ? 0 : fModuleName.hashCode();
    }

}
