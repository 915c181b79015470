/*
 * Reports SAX parse problems to an optional feedback channel and then rethrows them. Constructor
 * flags can suppress warnings and recoverable errors separately, while fatal errors always pass
 * through. Each report fills a localized template with line, column and the parser's message.
 */
package com.dorratra.util.xml;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.utilities.properties.Messages;

import java.text.MessageFormat;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A basic XML error handler.  
 */
public class BasicXMLErrorHandler implements ErrorHandler {

	private final boolean fIgnoreWarning;
    private final boolean fIgnoreError;
    private final IModuleFeedbackChannel fModuleFeedback;
	
    /**
     * Creates a new instance.
     */
    public BasicXMLErrorHandler(boolean ignoreWarning, boolean ignoreError, IModuleFeedbackChannel moduleFeedback) {
        fIgnoreWarning = ignoreWarning;
        fIgnoreError = ignoreError;
        fModuleFeedback = moduleFeedback;
    }
    
    /** 
     * Processes a warning.
     */
    public void warning (SAXParseException exception)
    throws SAXException {
    	// With warnings ignored this returns normally, so the parser carries on.
    	if (!fIgnoreWarning) {
    		simpleHandleError(Messages.getString("BasicXMLErrorHandler.WarningMsg_Log"), exception);
    	}
    }
    
    /** 
     * Processes a recoverable error.
     */
    public void error (SAXParseException exception)
    throws SAXException {
        if (!fIgnoreError) {
	    	simpleHandleError(Messages.getString("BasicXMLErrorHandler.RecoverableErrorMsg_Log"), exception);        	
        }
    }
    
    /** 
     * Processes a non-recoverable error.
     */
    public void fatalError (SAXParseException exception)
    throws SAXException 
    {
    	simpleHandleError(Messages.getString("BasicXMLErrorHandler.FatalErrorMsg_Log"), exception);
    }

    /**
     * Every call ends by rethrowing the exception, so any problem reaching here aborts the parse;
     * with no feedback channel it is rethrown silently.
     */
    private void simpleHandleError(String errMsg, SAXParseException exception)
    	throws SAXException
    {
        if (fModuleFeedback != null) {
        	// As strings, MessageFormat does not format these as numbers, so 1234 does not become
        	// 1,234.
        	String lineNumber = ""+exception.getLineNumber();
        	String columnNumber = ""+exception.getColumnNumber();
        	fModuleFeedback.error(MessageFormat.format(Messages.getString("BasicXMLErrorHandler.XMLParsingError_Log"), 
        					lineNumber, columnNumber, exception.getMessage()));
        }
        throw exception;
    }

}
