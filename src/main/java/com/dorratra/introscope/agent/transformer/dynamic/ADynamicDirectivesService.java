package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.File;
import java.io.IOException;

/**
 * a service instance responsible for collecting dynamic instrumentation directives
 * from a set of directories, which are created if they do not exist.
 */
public class ADynamicDirectivesService implements IDynamicDirectivesService {
	/**
	 * Directories are fixed at construction and handed unchanged to every collection callback.
	 */
	String[] directories;
	
	public ADynamicDirectivesService(IAgent agent,String[] input) {
		super();
		this.directories = input;
		for (int i = 0; i < directories.length; i++) {
			// A dummy child is appended so that the parent of the path is the directory itself;
			// that directory is then created if missing.
			this.checkExistDirectory(directories[i] + File.separator + "dummy");
		}
	}

	// this is to check for the directory, make if needed
	private void checkExistDirectory(String path){
		if (!new File(new File(path).getParent()).exists())
    	{
			// mkdir creates only the last level and fails silently if the parents are missing or
			// creation fails.
			new File(new File(path).getParent()).mkdir();
    	}
	};
	
	/**
	 * not supported; delivers a result with status 102 to the listener
	 * 
	 * @param listener
	 * @param userQuery
	 * @param showOnlyPermanents
	 * @param engine
	 * @param schemaPolicy
	 * @param feedback
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String userQuery,
			boolean showOnlyPermanents, IDynamicInstrumentationService engine, IClassSchemaPolicy schemaPolicy,
			IModuleFeedbackChannel feedback) {
		
		// Status 102 is the same not-supported code returned by
		// addDynamicInstrumentationDirective.
		listener.deliverResult(new DynamicDirectivesResult(102));
		return;
	}
	
	/**
	 * 
	 * @param engine
	 * @param schemaPolicy
	 * @param collectionCallback
	 * @param feedback
	 * @return DynamicDirectivesResult containing status for completion of the operation
	 * @throws ALocalizableException
	 * @throws IOException
	 */
	public DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService engine,
			IClassSchemaPolicy schemaPolicy, IDynamicDirectivesServiceCallback collectionCallback,
			IModuleFeedbackChannel feedback) throws ALocalizableException, IOException {

		for (int i = 0; i < directories.length; i++) {
			collectionCallback.addToCollection(directories[i]);
		}
			// Always reports status 0 once every directory has been passed to the callback;
			// callback exceptions propagate instead.
			return new DynamicDirectivesResult(DynamicInstrumentationResult.kNormalStatus);
	}
	
	/**
	 * 
	 * @param directiveId id for directive passed in as int
	 * @param engine dynamic instrumentation service
	 * @param schemaPolicy schema policy implementation (passed in as IClassSchemaPolicy)
	 * @param collectionCallback
	 * @param feedback feedback channel (IModuleFeedbackChannel)
	 * @return DynamicDirectivesResult with status 102, as this operation is not supported
	 */
	public DynamicDirectivesResult addDynamicInstrumentationDirective(int directiveId,
			IDynamicInstrumentationService engine, IClassSchemaPolicy schemaPolicy,
			IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback) {
		
		return new DynamicDirectivesResult(102);
	}

}
