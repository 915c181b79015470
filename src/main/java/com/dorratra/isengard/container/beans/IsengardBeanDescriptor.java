/*
 * Describes one bean deployment: class name, instance name, container name, post office name
 * (default "main"), instance data and message service registrations, plus a transient Class and
 * optional live instance. Constructors and static factories fill the names, and createBean turns
 * the descriptor into a bean, reusing the live instance when there is one. Externalization writes
 * only the four names and the instance data, in a fixed order that readExternal reads back, so a
 * deserialized descriptor has the empty registration array, no Class and no instance, and
 * createBean must load the class by name.
 */
package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IsengardBeanDescriptor implements Externalizable {

    private static final long serialVersionUID = 4550248712957364951L;

    /**
     * Shared empty array that keeps fMessageServices from ever being null.
     */
    private final static MessageServiceRegistration[] kEmptyMessageServiceRegistrationArray = new MessageServiceRegistration[0];

    private String fBeanClassName;

    private String fInstanceName;

    private String fContainerName;

    private String fPostOfficeName = "main";

    private Object fInstanceData; // must be serializable

    private MessageServiceRegistration[] fMessageServices = kEmptyMessageServiceRegistrationArray;

    /**
     * Not serialized; filled by the constructors or on first use by createBean.
     */
    transient private Class fBeanClass;

    transient private AIsengardBean fInstance;

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills the fields
     * afterwards.
     */
    public IsengardBeanDescriptor() {
    }

    public IsengardBeanDescriptor(String containerName, Class beanClass) {
        this(containerName, beanClass.getName(), beanClass);
    }

    public IsengardBeanDescriptor(String containerName, String beanName,
            Class beanClass) {
        fBeanClass = beanClass;
        setContainerName(containerName);
        setInstanceName(beanName);
        setBeanClassName(beanClass.getName());
    }

    /**
     * Wraps an existing bean so createBean hands it back as is; the container is "controller" and
     * the instance name is the class name.
     */
    public IsengardBeanDescriptor(AIsengardBean localBean) {
        fInstance = localBean;
        fBeanClass = localBean.getClass();
        setContainerName("controller");
        setInstanceName(fBeanClass.getName());
        setBeanClassName(fBeanClass.getName());
    }

    public com.dorratra.isengard.container.beans.AIsengardBean getInstance() {
        return fInstance;
    }

    public Class getBeanClass() {
        return fBeanClass;
    }

    public String getContainerName() {
        return fContainerName;
    }

    public String getPostOfficeName() {
        return fPostOfficeName;
    }

    public void setPostOfficeName(String postOfficeName) {
        CheckParameter.notNull("Post Office Name", postOfficeName);

        // Storing the literal for an equal value makes the field the interned "main", so ==
        // comparisons against that literal succeed; any other name keeps the caller's instance.
        if (postOfficeName.equals("main"))
            fPostOfficeName = "main";
        else
            fPostOfficeName = postOfficeName;
    }

    public String getBeanClassName() {
        return fBeanClassName;
    }

    public String getInstanceName() {
        return fInstanceName;
    }

    public Object getInstanceData() {
        return fInstanceData;
    }

    public void setInstanceData(Object data) {
        fInstanceData = data;
    }

    public MessageServiceRegistration[] getMessageServices() {
        return fMessageServices;
    }

    public void setMessageServices(MessageServiceRegistration[] registrations) {
        // null resets to the shared empty array, so getMessageServices never returns null.
        fMessageServices = (registrations == null) ? kEmptyMessageServiceRegistrationArray
                : registrations;
    }

    public String toString() {
        return (new StringBuffer().append(getInstanceName()).append(" (")
                .append(getBeanClassName()).append(")")).toString();
    }

    public static final IsengardBeanDescriptor getInitialBeanDescriptor(
            String containerName, Class beanClass) {
        // With class com.x.Foo the instance name is "com.x.Foo".
        Assertion.wilyAssert(beanClass != null);
        return new IsengardBeanDescriptor(containerName, beanClass);
    }

    public static final IsengardBeanDescriptor getInitialBeanDescriptor(
            String containerName, Class beanClass, String poName) {
        IsengardBeanDescriptor des = new IsengardBeanDescriptor(containerName,
                beanClass);

        des.setPostOfficeName(poName);
        return des;
    }

    public static final IsengardBeanDescriptor getInitialBeanDescriptor(
            String containerName, String relativeBeanName, Class beanClass) {
        // The instance name is the class name, '/', then the relative name: com.x.Foo with "w1"
        // gives "com.x.Foo/w1".
        return new IsengardBeanDescriptor(containerName, (new StringBuffer())
                .append(beanClass.getName()).append('/')
                .append(relativeBeanName).toString(), beanClass);
    }

    public static final IsengardBeanDescriptor getInitialBeanDescriptor(
            String containerName, String relativeBeanName, Class beanClass,
            String poName) {
        IsengardBeanDescriptor des = new IsengardBeanDescriptor(containerName,
                (new StringBuffer()).append(beanClass.getName()).append('/')
                        .append(relativeBeanName).toString(), beanClass);

        des.setPostOfficeName(poName);
        return des;
    }

    public void readExternal(ObjectInput oin) throws IOException,
            ClassNotFoundException {
        // Must read in exactly the order writeExternal writes; the setters apply the same null
        // checks as the constructors, while the instance data is not checked.
        setBeanClassName((String) oin.readObject());
        setInstanceName((String) oin.readObject());
        setContainerName((String) oin.readObject());
        setPostOfficeName((String) oin.readObject());

        setInstanceData(oin.readObject());
    }

    public void writeExternal(ObjectOutput oin) throws IOException {
        oin.writeObject(getBeanClassName());
        oin.writeObject(getInstanceName());
        oin.writeObject(getContainerName());
        oin.writeObject(getPostOfficeName());
        oin.writeObject(getInstanceData());
    }

    private void setContainerName(String containerName) {
        CheckParameter.notNull("Container Name", containerName);
        // Same interning of "controller" that setPostOfficeName applies to "main".
        if (containerName.equals("controller"))
            fContainerName = "controller";
        else
            fContainerName = containerName;
    }

    private void setInstanceName(String instanceName) {
        CheckParameter.notNull("Instance Name", instanceName);
        fInstanceName = instanceName;
    }

    private void setBeanClassName(String className) {
        CheckParameter.notNull("Bean Class Name", className);
        fBeanClassName = className;
    }

    public Object createBean(ClassLoader loader)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // A descriptor built from a live bean returns that same object on every call; otherwise
        // each call creates a fresh instance.
        if (fInstance != null)
            return fInstance;

        if (fBeanClass == null)
            fBeanClass = Class.forName(fBeanClassName, true, loader);

        // Requires an accessible no-argument constructor on the bean class.
        return fBeanClass.newInstance();
    }
}
