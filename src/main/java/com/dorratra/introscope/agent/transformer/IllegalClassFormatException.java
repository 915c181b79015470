package com.dorratra.introscope.agent.transformer;

/**
 * This exception is thrown from the ClassFileTransformer.transform
 * method when the classfileBuffer's contents are invalid.
 */
public class IllegalClassFormatException extends Exception 
{
	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -1586412407438920941L;

	/**
	 * Used when the class file is rejected and there are no details to give.
	 */
	public IllegalClassFormatException()
    {
    }

    /**
     * The message describes why the class file bytes were rejected.
     */
    public IllegalClassFormatException(String message)
    {
        super(message);
    }
}
