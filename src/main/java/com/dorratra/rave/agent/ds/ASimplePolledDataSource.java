package com.dorratra.rave.agent.ds;

/**
 * Base class for polled data sources built on {@link ASimpleDataSource}.
 */
public abstract class ASimplePolledDataSource extends ASimpleDataSource implements IPolledDataSource {

    /**
     * Called right after the listener is set, so subclasses may use getFeedback and getDSInstance
     * here.
     */
    protected abstract void init();

    public void init(IDataSourceListener listener) {
        super.init(listener);
        init();
    }
}
