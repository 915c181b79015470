/*
 * Writes XML text to a Writer from a sequence of start, attribute, text and end calls, and
 * serializes objects into that stream by reflection. Open element names sit on a stack, and
 * attributes are buffered until the opening tag is finished. The closed and empty flags decide
 * whether the next output first needs a '>' and whether endElement writes '/>' or a full closing
 * tag. Calls must nest, each startElement matched by one endElement, with attributes given right
 * after their startElement. close only verifies that nothing is left open.
 */
package com.dorratra.util.xmlserialization;

import com.dorratra.utilities.properties.Messages;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Stack;

public class XmlWriter implements IXmlWriter {
	private Writer writer;
	
	private Stack stack;
	/**
	 * Attributes of the opening tag still being built; the buffer is cleared, not replaced, each
	 * time it is written.
	 */
	private StringBuffer attrs;

	/**
	 * True while the innermost open element has no content yet, so endElement can write it
	 * self-closing.
	 */
	private boolean empty;
	/**
	 * False while an opening tag still lacks its '>'; starts true so the first startElement writes
	 * nothing before '<'.
	 */
	private boolean closed;
	
	public XmlWriter(Writer writer) 
	{
		this.writer 	= writer;
		this.closed		= true;
		this.stack 		= new Stack();
	}
	
	public void startElement(String name) throws XmlException 
	{
		try 
		{
			// Finishes the parent's opening tag, with its buffered attributes and '>', before the
			// child's '<' is written.
			closeOpeningTag();
			closed  = false;
			writer.write("<");
			writer.write(name);
			stack.add(name);
			empty = true;
		}
		catch (IOException ioe) 
		{			
			throw new XmlException(ioe);
		}				
	}
	
	public void writeElement(String name, IXmlizable element) throws XmlException 
	{
		startElement(name);
		
		writeElement(element);
		
		endElement();
	}
	
	public void writeElement(IXmlizable element) 
		throws XmlException 
	{
		if (element == null)
		{
			// A null element becomes the text NULL inside whatever element is open.
			writeText("NULL");
		}
		else if (element instanceof ICustomXmlizable)
		{
			((ICustomXmlizable) element).writeXML(this);
		}
		else
		{
			// Objects that do not write themselves are serialized field by field.
			writeJavaObjectByReflection(element);
		}
	}
	
	
	private void writeJavaObjectByReflection(Object obj) 
		throws XmlException 
	{
		try 
		{
			startElement("Object");
			// Array and list elements that are null, boxed primitives or strings are written as
			// text, "NULL" for null, like the values of primitive and string fields.
			if (obj == null || obj instanceof Number || obj instanceof String || obj instanceof Boolean || obj instanceof Character)
			{
				if (obj != null)
				{
					writeAttribute("Type", obj.getClass().getName());
				}
				writeText(obj == null ? "NULL" : obj.toString());
				endElement();
				return;
			}
			writeAttribute("Type", obj.getClass().getName());
			if (obj instanceof IXmlReferenceable)
			{
				// The UID lets Reference elements written elsewhere point at this object.
				writeAttribute("UID", ((IXmlReferenceable) obj).getXmlReferenceUID());
			}
			
			// Walks from the runtime class up through its superclasses, stopping before Object, so
			// subclass fields come first; order within a class follows getDeclaredFields, which
			// Java does not fix.
			for (Class currentClass = obj.getClass(); !currentClass.equals(Object.class); currentClass = currentClass.getSuperclass()){
				Field[] fields = currentClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++){
					Field f = fields[i];				
					if (!Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
					{
						// Lets get read private and protected fields as well.
						f.setAccessible(true);
	
						startElement("Field");
						Class type = f.getType();
						writeAttribute("Name", stripFieldNamePrefix(f.getName()));
						writeAttribute("Type", type.getName());
						
						
						startElement("Value");						
						// Number.class.isAssignableFrom(type) is true for Number and every
						// subclass of it, such as Integer or Long fields.
						if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type.equals(String.class)
						)
						{
							Object val = f.get(obj);
							writeText(val == null ? "NULL" : val.toString());
						}
						else if (type.isArray())
						{
							Object arr = f.get(obj);
							if (arr == null)
							{
								writeText("NULL");
							}
							else
							{
								startElement("Array");
								int arrLen = Array.getLength(arr);
								writeAttribute("Length", arrLen);
								for (int j = 0; j < arrLen; j++) {
									// Each array element is written as an Object element; elements
									// of primitive arrays are boxed and written as text.
									writeJavaObjectByReflection(Array.get(arr, j));
								}
								endElement();
							}
						}
						else if (List.class.isAssignableFrom(type))
						{
							List list = (List) f.get(obj);
							if (list == null)
							{
								writeText("NULL");
							}
							else
							{
								startElement("List");
								int arrLen = list.size();
								writeAttribute("Length", arrLen);
								for (int j = 0; j < arrLen; j++) {
									writeJavaObjectByReflection(list.get(j));
								}
								endElement();
							}

						}
						else if (IXmlReferenceable.class.isAssignableFrom(type))
						{
							writeElementReference((IXmlReferenceable) f.get(obj));
						}
						else if (IXmlizable.class.isAssignableFrom(type))
						{
							writeElement((IXmlizable) f.get(obj));
						}
						else
						{
							// A field type matching none of the branches stops the whole write
							// with XmlException.
							throw new XmlException(Messages.getString("XmlWriter.UnsupportedTypeError_Log",type.getName(),obj.getClass().getName(),f.getName()));
					
						}
						// Closes Value, then Field; the Object element is closed only after all
						// fields of all classes.
						endElement();
						endElement();	//field
					}
				}
			}
			endElement();
		}
		catch (IllegalAccessException e) 
		{
			throw new XmlException(e);
		}
	}


	// Names without the "f" prefix are kept as they are.
	private String stripFieldNamePrefix(String name)
	{
		if (name == null)
		{
			return null;
		}
		else if (name.startsWith("f"))
		{
			// For example fVersion becomes Version; any name starting with a lowercase f loses
			// that letter, so flag becomes lag.
			return name.substring("f".length());
		}
		else
		{
			return name;
		}
	}


	public void writeElementReference(String name, IXmlReferenceable element) 
		throws XmlException 
	{
		
		startElement(name);
		
		writeElementReference(element);
		
		endElement();
	}

	public void writeElementReference(IXmlReferenceable element) 
		throws XmlException 
	{
		if (element == null)
		{
			writeText("NULL");
		}
		else
		{
			// Having no text inside, this is written self-closing as Reference with TargetType and
			// TargetUID attributes.
			startElement("Reference");
			writeAttribute("TargetType", element.getClass().getName());
			writeAttribute("TargetUID", element.getXmlReferenceUID());
			endElement();
		}
	}
	
	/**
	 * Only buffers the attribute; it must follow startElement before any text or child, since the
	 * buffer is flushed into whichever opening tag is finished next.
	 */
	public void writeAttribute(String attr, String value) 
		throws XmlException 
	{
		if (attrs == null)
		{
			attrs = new StringBuffer();
		}
		attrs.append(" ");
		attrs.append(attr);
		attrs.append("=\"");
		attrs.append(escapeXml(value));
		attrs.append("\"");
	}
	
	public void writeAttribute(String attr, long value) 
		throws XmlException 
	{
		writeAttribute(attr, Long.toString(value));
	}
	
	public void writeAttribute(String attr, int value) 
		throws XmlException 
	{
		writeAttribute(attr, Integer.toString(value));
	}
	
	public void writeAttribute(String attr, short value) 
		throws XmlException 
	{
		writeAttribute(attr, Short.toString(value));
	}
	
	public void writeAttribute(String attr, byte value) 
		throws XmlException 
	{
		writeAttribute(attr, Byte.toString(value));
	}
	
	public void writeAttribute(String attr, boolean value) 
		throws XmlException 
	{
		writeAttribute(attr, Boolean.toString(value));
	}
	
	public void writeAttribute(String attr, float value) 
		throws XmlException 
	{
		writeAttribute(attr, Float.toString(value));
	}
	
	public void writeAttribute(String attr, double value) 
		throws XmlException 
	{
		writeAttribute(attr, Double.toString(value));
	}
	
	public void endElement() 
		throws XmlException 
	{
		try 
		{
			// An endElement without a matching startElement is reported instead of popping an
			// empty stack.
			if (stack.empty())
			{
				throw new XmlException(Messages.getString("XmlWriter.XmlException_Log"));
			}
	
			String name = (String) stack.pop();
			if (name != null) 
			{
				// For example startElement A, writeAttribute x 1, endElement gives <A x="1"/>;
				// after text or a child it gives <A x="1">...</A>.
				if (empty == true)
				{
					writeAttributes();
					writer.write("/>");
				}
				else
				{
					writer.write("</");
					writer.write(name);
					writer.write(">");
				}
				// Marks the parent as having content, so it later gets a full closing tag.
				empty = false;
				closed = true;
			}
		}
		catch (IOException ioe) 
		{			
			throw new XmlException(ioe);
		}
	}
	
	public void writeText(String text) 
		throws XmlException 
	{
		try 
		{
			// Text inside an element first finishes its opening tag, which also prevents a
			// self-closing form.
			closeOpeningTag();		
			empty = false;
			writer.write(escapeXml(text));
		}
		catch (IOException ioe) 
		{			
			throw new XmlException(ioe);
		}
	}
	
	public void close() 
		throws XmlException 
	{
		// Only verifies that every element was ended, reporting the innermost one still open; the
		// underlying Writer is neither flushed nor closed here.
		if (!stack.empty())
		{
			throw new XmlException(Messages.getString("XmlWriter.UnclosedTagsError_Log",stack.pop()));
		}
	}
	
	private void closeOpeningTag() 
		throws IOException 
	{				
		if(closed == false) 
		{			
			writeAttributes();
			closed = true;
			writer.write(">");
		}
	}
	
	private void writeAttributes() throws IOException {
		if (attrs != null)
		{
			writer.write(attrs.toString());
			// Clearing the buffer keeps these attributes from being written again into the next
			// element.
			attrs.setLength(0);
			empty = false;
		}
	}
	
	/**
	 * Replaces the five XML special characters with entities so values cannot end a tag or a
	 * quoted attribute early, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;; null is returned as
	 * null.
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer buff = new StringBuffer(s.length());
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++){
			switch (chars[i])
			{
				case '"':
					buff.append("&quot;");
					break;
				case '<':
					buff.append("&lt;");
					break;
				case '>':
					buff.append("&gt;");
					break;
				case '&':
					buff.append("&amp;");
					break;
				case '\'':
					buff.append("&apos;");
					break;
				default:
					buff.append(chars[i]);
					break;
			}
		}
		return buff.toString();
	}
}
