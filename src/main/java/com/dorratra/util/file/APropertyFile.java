package com.dorratra.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Abstract class manipulate prop lists.
 */
public abstract class APropertyFile
{
	private File fFile;
	private String fRelease;
	private Properties fCurrentProps;
	private Properties fOrigProps;
	private Properties fPropsToEdit;
	private Properties fPropsToInsert;
	private Properties fPropsToAppend;
	private String fAppendComment;
	/**
	 * Written between key, "=" and value on every line this class edits, inserts or appends; empty
	 * gives "key=value".
	 */
	protected String paddingSpace = "";
	
	public APropertyFile(String sourceStr)
		throws FileNotFoundException, IOException
	{
		fFile = new File(sourceStr);
		// Read twice so the original and current tables are separate objects; edits update only
		// the current one.
		fOrigProps = PropertyFileUtils.convertFileToProperties(fFile);
		fCurrentProps = PropertyFileUtils.convertFileToProperties(fFile);
		fPropsToEdit = new Properties();
		fPropsToInsert = new Properties();
		fPropsToAppend = new Properties();
	}

	public String getRelease() { return fRelease; }
	public void setRelease(String release) { fRelease = release; }

	public String getContents() throws IOException { return FileUtils.convertFileToString(fFile); }
	public void setContents(String text) throws IOException
	{
		FileUtils.convertStringToFile(text, fFile);
		// Re-reads the file after writing so the current table matches the new text; the original
		// table is left as it was.
		fCurrentProps = PropertyFileUtils.convertFileToProperties(fFile);
	}

	public Properties getCurrentProps() { return fCurrentProps; }
	public Properties getOrigProps() { return fOrigProps; }
	public String getAppendComment() { return fAppendComment; }
	public void setAppendComment(String comment) { fAppendComment = comment; }
	
	public abstract void transformProps(APropertyFile fileToImport, APropertyFile blacklist);
	
	public void editProps(Properties propTable) throws IOException
	{
		Enumeration editEnum = propTable.propertyNames();
		while(editEnum.hasMoreElements())
		{
			String name = editEnum.nextElement().toString();
			String value = propTable.getProperty(name);
			
			PropertyFileUtils.editPropertyInFile(fFile, name, value, paddingSpace);
			fCurrentProps.put(name, value);
		}
	}
	
	public void appendProps(Properties propsToAppend) throws IOException
	{
		if( propsToAppend.size() > 0 )
		{
			Enumeration propEnum = propsToAppend.propertyNames();
			while(propEnum.hasMoreElements())
			{
				String name = propEnum.nextElement().toString();
				String value = propsToAppend.getProperty(name);
				// Doubles each backslash so the written line loads back as the same value, e.g.
				// a\b is written as a\\b.
				String escapedValue = value.replaceAll("\\\\","\\\\\\\\");
	
				// Each pair goes on its own line at the end of the file; an existing key of the
				// same name is not looked for.
				FileUtils.appendLineToFile(name+paddingSpace+"="+paddingSpace+escapedValue, fFile);
				fCurrentProps.put(name, value);
			}
		}
	}
	
	public void appendProps(Properties propsToAppend, String comment) throws IOException
	{
		if( propsToAppend.size() > 0 )
		{
			// Adds a blank line before the block, and only when there is at least one property, so
			// an empty table leaves the file untouched.
			FileUtils.appendNewLineToFile(fFile);
			
			if( comment != null && !comment.equals("") )
			{
				FileUtils.appendLineToFile("#"+comment,fFile);
			}
			appendProps(propsToAppend);
		}
	}
	
	public void insertProps(Properties propsToInsert) throws IOException
	{
		if( propsToInsert.size() > 0)
		{
			Enumeration propEnum = propsToInsert.propertyNames();
			while(propEnum.hasMoreElements())
			{
				String name = propEnum.nextElement().toString();
				String value = propsToInsert.getProperty(name);
				String escapedValue = value.replaceAll("\\\\","\\\\\\\\");
				// Unlike editProps, the value is escaped here; the current table keeps the
				// unescaped value.
				PropertyFileUtils.insertPropertyToFile(fFile, name, escapedValue, paddingSpace);
				fCurrentProps.put(name, value);
			}//end while
		
		}//end if propsToInsert.size() > 0
		
	}//end method insertProps(Properties)

	/**
	 * The buffer collects a before-and-after trace of every table but is never output.
	 */
	public void importProps(APropertyFile fileToImport, APropertyFile blacklist)
	{
		StringBuffer buf = new StringBuffer();
		
		Properties sourceProps = fileToImport.getCurrentProps();
		Properties blackProps = blacklist.getCurrentProps();
		
		buf.append("Source table - pre transform:");
		buf.append(PropertyFileUtils.convertPropertiesToString(sourceProps));
		
		buf.append("\n\nBlacklist table - pre transform:");
		buf.append(PropertyFileUtils.convertPropertiesToString(blackProps));
		
		//
		// Do transform
		//
		transformProps(fileToImport, blacklist);
		
		buf.append("Source table - post transform:");
		buf.append(PropertyFileUtils.convertPropertiesToString(sourceProps));

		buf.append("\n\nBlacklist table - post transform:");
		buf.append(PropertyFileUtils.convertPropertiesToString(blackProps));
		
		//
		// Do property comparisons
		//
		buildPropChangeTables(sourceProps, blackProps);
		
		buf.append("Edit table:");
		buf.append(PropertyFileUtils.convertPropertiesToString(fPropsToEdit));
		
		buf.append("\n\nInsert table:");
		buf.append(PropertyFileUtils.convertPropertiesToString(fPropsToInsert));

		buf.append("\n\nAppend table:");
		buf.append(PropertyFileUtils.convertPropertiesToString(fPropsToAppend));

		try
		{
			// Edits run first, then inserts, then appends; an IOException stops the later steps
			// and is only printed, not thrown.
			editProps(fPropsToEdit);
			insertProps(fPropsToInsert);
			appendProps(fPropsToAppend, fAppendComment);
		}
		catch(java.io.IOException ioe) { ioe.printStackTrace(); }
		
	}//end method importProps(APropertyFile, APropertyFile)
	
	private void buildPropChangeTables(Properties srcProps, Properties blackProps)
	{
		Enumeration srcEnum = srcProps.propertyNames();
		
		while(srcEnum.hasMoreElements())
		{
			String srcKey = srcEnum.nextElement().toString();
			
			// Any key present in the blacklist is skipped whatever its value.
			if(PropertyFileUtils.propertyExistsInTable(srcKey, blackProps)){continue;}
			
			String srcVal = srcProps.getProperty(srcKey);
			
			if( PropertyFileUtils.propertyExistsInTable(srcKey, fCurrentProps) )
			{
				String currVal = PropertyFileUtils.getPropertyValue(srcKey, fCurrentProps);
				
				// The comparison ignores case, so a value that differs only in case is not edited.
				if(!srcVal.intern().equalsIgnoreCase(currVal.intern()))
				{
					fPropsToEdit.setProperty(srcKey, srcVal);
				}
			}
			else
			{
				// Keys not yet in the file are inserted in place when the file says so, otherwise
				// collected to append at the end.
				if(PropertyFileUtils.propertyShouldBeInsertedToFile(srcKey, fFile))
				{
					fPropsToInsert.setProperty(srcKey, srcVal);
				}
				else
				{
					fPropsToAppend.setProperty(srcKey, srcVal);
				}
			}//end else
		}//end while

	}//end method buildPropChangeTables()
	
}//end class APropertyFile
