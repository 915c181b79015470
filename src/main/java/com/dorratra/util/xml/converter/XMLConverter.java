/*
 * Runs a chain of XSLT stylesheets over a batch of DOM documents and splits the result back into
 * separate documents. The public constructors, or finishInitialization after the protected
 * constructor, compile each stylesheet stream once into Templates. convert merges the input
 * documents into one document through XMLAssistant and feeds it through every stylesheet in array
 * order, with each stage's output as the next stage's input. It then splits the final tree using
 * the document type template. The error listener and parameter map are read again at each stage,
 * so setting them before convert applies them to every stylesheet.
 */
package com.dorratra.util.xml.converter;

import com.dorratra.util.xml.XMLAssistant;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class XMLConverter {
	private DocumentType fNewDocumentTypeTemplate;
	private final double fVersionNumber;
	/**
	 * Compiled stylesheets in the order of the streams given; an empty array makes convert pass
	 * its input straight through.
	 */
	private Templates[] fTemplates;
	private ErrorListener fErrorListener;
	/**
	 * Stylesheet parameters set on every stage; keys must be Strings, and entries with a null key
	 * or value are skipped.
	 */
	private Map fParameters;
	
	
	public XMLConverter(double versionNumber, InputStream[] xsltInputStreams, DocumentType newDocumentTypeTemplate, ErrorListener errorListener) throws TransformerConfigurationException {
		fVersionNumber = versionNumber;
		fTemplates = getTemplates(xsltInputStreams);
		fNewDocumentTypeTemplate = newDocumentTypeTemplate;
		fErrorListener = errorListener;
	}
	
	
	public XMLConverter(double versionNumber, InputStream[] xsltInputStreams, DocumentType newDocumentTypeTemplate) throws TransformerConfigurationException {
		fVersionNumber = versionNumber;
		fTemplates = getTemplates(xsltInputStreams);
		fNewDocumentTypeTemplate = newDocumentTypeTemplate;
		fErrorListener = null;
	}
	
	
	/**
	 * Leaves fTemplates unset, so a subclass must call finishInitialization before any convert,
	 * which reads fTemplates.length.
	 */
	protected XMLConverter(double versionNumber) {
		fVersionNumber = versionNumber;
		fNewDocumentTypeTemplate = null;
		fErrorListener = null;
	}
	
	
	protected void finishInitialization(InputStream[] xsltInputStreams, DocumentType newDocumentTypeTemplate) throws TransformerConfigurationException {
		fTemplates = getTemplates(xsltInputStreams);
		fNewDocumentTypeTemplate = newDocumentTypeTemplate;
	}


	public double getVersionNumber() {
		return fVersionNumber;
	}


	/**
	 * Wraps the document in a one-element array; with no stylesheets the result is the very same
	 * document object.
	 */
	public Document convert(Document document) throws IOException, TransformerException, ParserConfigurationException {
		Document[] documents = new Document[1];
		documents[0] = document;
		Document[] results = convert(documents);
		return results[0];
	}
	
	
	public Document[] convert(Document[] documents) throws IOException, TransformerException, ParserConfigurationException {
		Document[] convertedDocuments = new Document[0];

		// With no stylesheets the caller's own array is returned, not a copy; with stylesheets but
		// no documents a new empty array comes back.
		if (fTemplates.length == 0)
		{
			convertedDocuments = documents;
		}
		else if (documents.length > 0) 
		{
			Document superDocument = XMLAssistant.createSuperDocument(documents);
			
			Document currentDocument = superDocument;
			DOMResult currentResult = null;
			
			for (int i = 0; i < fTemplates.length; i++)
			{
				// A fresh Transformer is made for every stage of every call from the reusable
				// Templates.
				Transformer transformer = fTemplates[i].newTransformer();
				Source currentDocumentDOMSource = new DOMSource(currentDocument);
				currentResult = new DOMResult();
				
				ErrorListener errorListener = getErrorListener();
				if (errorListener != null)
				{
					transformer.setErrorListener(errorListener);
				}

				Map parameters = getParameters();
				if (parameters != null)
				{
					Iterator pi = parameters.entrySet().iterator();
					while (pi.hasNext())
					{
						Map.Entry param = (Map.Entry) pi.next();
						String paramName = (String) param.getKey();
						Object paramValue = param.getValue();
												
						if (paramName != null && paramValue != null)
						{
							transformer.setParameter(paramName, paramValue);
						}
					}
				}

				transformer.transform(currentDocumentDOMSource, currentResult);

				// The output tree of this stage becomes the source of the next one.
				currentDocument = (Document) currentResult.getNode();
			}
			
			// The last stage's output is split into documents by XMLAssistant using the stored
			// document type template.
			convertedDocuments = XMLAssistant.createSubDocuments(currentDocument, fNewDocumentTypeTemplate);
			return convertedDocuments;
		} 
		return convertedDocuments;
	}



	/**
	 * Compiles the streams with one new TransformerFactory, keeping array order; a stylesheet that
	 * fails to compile stops construction with TransformerConfigurationException.
	 */
	protected Templates[] getTemplates(InputStream[] iStreams) throws TransformerConfigurationException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		
		Collection transformers = new ArrayList();
		for (int i=0; i < iStreams.length; i++)
		{
			Source xsltSource = new StreamSource(iStreams[i]);
			Templates transformer = transformerFactory.newTemplates(xsltSource);
			transformers.add(transformer);
		}
		  
		return (Templates[]) transformers.toArray(new Templates[0]);
	}


	public ErrorListener getErrorListener() {
		return fErrorListener;
	}


	public void setErrorListener(ErrorListener errorListener) {
		fErrorListener = errorListener;
	}


	public Map getParameters() {
		return fParameters;
	}


	public void setParameters(Map parameters) {
		fParameters = parameters;
	}
}
