/*
 * Reads a database data-source XML element into a driver name, connection URL, credentials, driver
 * class path, SQL queries and an optional schedule, then builds a polled data source from those
 * values. parseConfig calls doParse to fill the fields, then loads DBDataSource through a private
 * URLClassLoader built over the driver class path and constructs it reflectively with the parsed
 * values. While parsing, doParse may build a deep-cloned, rewritten copy of the element. The copy
 * gets version 8.0, hex-encoded encrypted credentials with isClearText="false", and driverJar
 * moved to driverClasspath. Callers read that copy through getUpdatedXMLElement along with the
 * backup flag.
 */
package com.dorratra.rave.agent.ds.db;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.rave.agent.config.ADataSourceConfig;
import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.config.IUpdatingDataSourceConfig;
import com.dorratra.rave.agent.config.parser.ConfigFileParser;
import com.dorratra.rave.agent.config.parser.ElementParserHelper;
import com.dorratra.rave.agent.config.parser.ScheduleParser;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.utils.Utilities;
import com.dorratra.util.PropertyNotFoundException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DataSourceConfig for the database.
 * 
 */
public class DBDataSourceConfig extends ADataSourceConfig implements IUpdatingDataSourceConfig {

    /**
     * Set from a schedule child element; stays null when the element has none, which
     * getMainTaskSchedule then returns.
     */
    private Schedule fSchedule;
    
    /**
     * Holds String queries, one per sql child that has non-blank text, in document order;
     * parseConfig turns it into a String array.
     */
    protected List fQueries;
    
    protected String fDriver;
    
    protected String fConnectionURL;
    
    protected String fUsername;
    
    /**
     * After doParse this is the plain-text password, decrypted first when the element marks it as
     * not clear text.
     */
    protected String fPassword;
    
    /**
     * Comes from driverJar if present, otherwise from driverClasspath; parseConfig turns it into
     * URLs for the class loader.
     */
    private String fDriverClassPath;
    
    /**
     * Starts true and is only ever set to false, by doParse when it re-encodes credentials;
     * nothing shown sets it back.
     */
    protected boolean shouldExistingElementBeBackedUp;
    
    /**
     * Null when the parsed element needs no rewrite, otherwise a deep clone carrying the changed
     * attributes.
     */
    protected Element updatedXMLElement;
    
    /**
     * Default ctor.
     */
    public DBDataSourceConfig() {
        fQueries = new LinkedList();
        shouldExistingElementBeBackedUp = true;
    }

    /**
     * Returns a new DBDataSource configured based on this.
     * 
     * @return     The new DBDataSource
     */
    public IPolledDataSource parseConfig(Element dataSourceRoot, IAgent agent, IModuleFeedbackChannel feedback, IStringLocalizer localizer) throws ConfigException {
    	
    	// Must run first because the reflective constructor call below reads the fields doParse
    	// sets; its ConfigException propagates without a feedback report.
    	doParse(dataSourceRoot);
    	
        try {
        	
        	String[] urlStrings = ConfigFileParser.getDriverURLStrings(fDriverClassPath);
        	URL[] urls = ConfigFileParser.getURLFromStrings(urlStrings);

            //create the cl
            DBDataSourceClassloader loader = new DBDataSourceClassloader(urls, DBDataSource.class.getClassLoader(), feedback);

            // Initializes the class through the custom loader, which defines DBDataSource itself.
            // Classes it references, such as the JDBC driver, then resolve through that loader,
            // which searches the driver URLs after the parent.
            Class clz = Class.forName(DBDataSource.class.getName(), true, loader);
            
            // The parameter list must match a public DBDataSource constructor taking driver, URL,
            // username, password and the query array, or NoSuchMethodException is raised. The cast
            // to IPolledDataSource works because the loader forwards that interface to the parent.
            Constructor constructor = clz.getConstructor(new Class[] { String.class, String.class, String.class, String.class,
                    String[].class });
            
            String[] queries = (String[]) fQueries.toArray(new String[fQueries.size()]);
            IPolledDataSource dataSource = (IPolledDataSource) constructor.newInstance(new Object[] { fDriver, fConnectionURL, fUsername, fPassword, queries });

            return dataSource;
        }
        catch (PropertyNotFoundException pnfe) {
            feedback.error("Failed creating DB Data Source!", pnfe);
            throw new ConfigException(pnfe.getMessage());
        }
        catch (MalformedURLException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (ClassNotFoundException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (SecurityException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (NoSuchMethodException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (IllegalArgumentException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (InstantiationException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (IllegalAccessException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
        catch (InvocationTargetException e) {
            feedback.error("Failed creating DB Data Source!", e);
            throw new ConfigException(e.getMessage());
        }
    }

    /**
     * Get the scheduling information for this DB DataSource.
     * 
     * @return  The schedule or <code>null</code> if not set.
     */
    public Schedule getMainTaskSchedule() {
        return fSchedule;
    }

    /**
     * Parse the given DOM Element.
     * 
     * @param dataSourceRoot
     * @throws ConfigException on configuration errors
     */
    protected void doParse(Element dataSourceRoot) throws ConfigException {
        
        // Cleared so a rewrite left over from an earlier parse on this instance is not reported
        // again.
        updatedXMLElement = null;
        
        // A missing version or 7.1 gets a clone stamped 8.0, 8.0 is accepted unchanged, and any
        // other value such as 7.0 throws.
        String version = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "version");
        if (version == null) {
        	// The deep clone leaves the caller's live element untouched; all later rewrites go
        	// into this same copy.
        	Element clonedElement = (Element)dataSourceRoot.cloneNode(true);
        	clonedElement.setAttribute("version", "8.0");
        	updatedXMLElement = clonedElement;
        }
        else if (version.equals("7.1")) {
        	Element clonedElement = (Element)dataSourceRoot.cloneNode(true);
        	clonedElement.setAttribute("version", "8.0");
        	updatedXMLElement = clonedElement;
        }
        else if (!version.equals("8.0")) {
            throw new ConfigException("Unknown DB DataSource Config Version: " + version);
        }

        //no try/catch, these are mandatory
        fDriver = ElementParserHelper.getRequiredAttribute(dataSourceRoot, "driver");
        fConnectionURL = ElementParserHelper.getRequiredAttribute(dataSourceRoot, "url");
        
        // The encryptor and decryptor share one key, so values written in the rewrite section
        // decrypt here on the next parse.
        int key = 3939834;
        SimpleEncryptor encryptor = new SimpleEncryptor(key);
        SimpleDecryptor decryptor = new SimpleDecryptor(key);

        fUsername = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "username");
        fPassword = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "password");
        
        // Credentials are processed only when both are present; exactly one present throws below,
        // and neither present leaves both null.
        if (fUsername != null && fPassword != null) {
        	// Only "false", in any case, means the stored values are encoded. Absent or any other
        	// value, such as "no", is treated as plain text and scheduled for re-encoding.
        	String isClearTextString = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "isClearText");
        	boolean pwNeedsUpdating = false;
        	if (isClearTextString == null) {
        		pwNeedsUpdating = true;
        	}
        	else if (!isClearTextString.equalsIgnoreCase("false")) {
        		//assume password is clear text
        		pwNeedsUpdating = true;
        	}
        	else {
        		//decrypt username/password
        		try {
	        		if (fUsername != null) {
	        			// Hex text becomes raw bytes, the decryptor transforms them in place, and
	        			// the String uses the platform default charset.
	        			byte[] userNameBytes = decodeHex(fUsername);
	        			decryptor.transformInPlace(userNameBytes);
	        			fUsername = new String(userNameBytes);
	        		}
	        		if (fPassword != null) {
		        		byte[] passwordBytes = decodeHex(fPassword);
	        			decryptor.transformInPlace(passwordBytes);
		            	fPassword = new String(passwordBytes);
	        		}
        		}
        		catch (Exception e) {
        			throw new ConfigException("Error while decrypting stored username and password!\n" + e.getMessage());
        		}
        	}
        	
        	// Re-encoding reuses the clone from the version check if one exists, so both changes
        	// land in one element. The backup flag is cleared at this point.
        	if (pwNeedsUpdating) {
        		shouldExistingElementBeBackedUp = false;
        		
        		if (updatedXMLElement == null) {
        			Element clonedElement = (Element)dataSourceRoot.cloneNode(true);
        			updatedXMLElement = clonedElement;
        		}

        		updatedXMLElement.setAttribute("isClearText", "false");
        		if (fUsername != null) {
	            	// getBytes uses the platform default charset, matching the new String call in
	            	// the decrypt branch.
	            	byte[] userNameBytes = fUsername.getBytes();
	            	encryptor.transformInPlace(userNameBytes);
	            	String userNameHexString = encodeHex(userNameBytes);
	            	updatedXMLElement.setAttribute("username", userNameHexString);
        		}
        		if (fPassword != null) {
	            	byte[] passwordBytes = fPassword.getBytes();
	            	encryptor.transformInPlace(passwordBytes);
	            	String passwordHexString = encodeHex(passwordBytes);
	            	updatedXMLElement.setAttribute("password", passwordHexString);
        		}
        	}
        }
        else if (((fUsername == null) && (fPassword != null)) || ((fUsername != null) && (fPassword == null))) {
            if (fUsername == null) {
                throw new ConfigException("username attribute is required if password is supplied for database datasource config!");
            }

            throw new ConfigException("password attribute is required if username is supplied for database datasource config!");
        }
        
        //driver class path needs to first be searched for using driverJar
        fDriverClassPath = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "driverJar", false);
        // Without driverJar, driverClasspath becomes mandatory and its absence fails the parse.
        if (fDriverClassPath == null) {
        	//check driverClasspath
        	fDriverClassPath = ElementParserHelper.getRequiredAttribute(dataSourceRoot, "driverClasspath", false);
        } else {
        	
    		// A driverJar value is migrated in the copy: the attribute is removed and re-added as
    		// driverClasspath with backslashes doubled. fDriverClassPath itself keeps the raw
    		// value.
    		if (updatedXMLElement == null) {
    			Element clonedElement = (Element)dataSourceRoot.cloneNode(true);
    			updatedXMLElement = clonedElement;
    		}
    		
    		updatedXMLElement.removeAttribute("driverJar");

    		String fileName = replaceEscapeCharacters(fDriverClassPath);
    		updatedXMLElement.setAttribute("driverClasspath", fileName);
        }

        // Only element children reach parseChild; whitespace text and comments directly under the
        // root are skipped.
        for (Node child = dataSourceRoot.getFirstChild(); child != null; child = child.getNextSibling()) {

            if (!(child instanceof Element)) {
                continue;
            }
            
            parseChild((Element) child);
        }
    }

    /**
     * Accepts only sql and schedule children; any other element name fails the whole parse.
     */
    private void parseChild(Element child) throws ConfigException {
        String name = child.getNodeName();

        if (name.equals("sql")) {

            /*
             * Takes the last non-empty text node as the query
             */
            NodeList list = child.getChildNodes();

            // Scans backwards and stops at the first non-blank text, so only nodes after the
            // chosen one are checked. For example, a comment after "SELECT 1" throws, a comment
            // before it is never reached, and an all-blank sql adds nothing.
            for (int count = list.getLength() - 1; count >= 0; count--) {

                Node queryElement = list.item(count);

                short nodeType = queryElement.getNodeType();
                if (nodeType != Node.TEXT_NODE && nodeType != Node.CDATA_SECTION_NODE) {
                    throw new ConfigException("Unexpected or invalid node: " + queryElement.getNodeName());
                }

                // Needed because getData is only available on Text, which covers both text and
                // CDATA nodes.
                if (!(queryElement instanceof Text)) {
                    throw new ConfigException("Unexpected or invalid node: " + queryElement.getNodeName());
                }

                String query = ((Text) queryElement).getData().trim();
                if (!query.equals("")) {
                	fQueries.add(query);
                	break;
                }
            }
        }
        else if (name.equals("schedule")) {
            // A later schedule element replaces an earlier one.
            fSchedule = ScheduleParser.getSchedule(child);
        }
        else {
            throw new ConfigException("Unexpected or invalid node: " + name);
        }
    }

    /**
     * Defines DBDataSource from its own class-file bytes, so this loader, not the parent, becomes
     * its defining loader and resolves the classes it references.
     */
    private static class DBDataSourceClassloader extends URLClassLoader {
    	private IModuleFeedbackChannel feedback;
    	
        private DBDataSourceClassloader(URL[] classPath, ClassLoader parentClassloader, IModuleFeedbackChannel feedback) {
        	super(classPath, parentClassloader);
            this.feedback = feedback;
        }

        public synchronized Class loadClass(String name) throws ClassNotFoundException {
            
            // Every other name follows normal parent-first delegation, so shared types such as
            // IPolledDataSource stay identical to the caller's.
            if (!name.equals(DBDataSource.class.getName())) {
                //forward to parent - important
                return super.loadClass(name);
            }
            
            byte[] classBytes;
            try {
                ClassLoader cl = super.getParent();
                // For example, a.b.C maps to the resource a/b/C.class.
                String className = name.replace('.','/').concat(".class");
                // A null parent means the bootstrap loader, so the class file is read through the
                // system class loader's resources instead.
                if (cl != null) {
                	classBytes = Utilities.toByteArray(cl.getResourceAsStream(className));
                } else {
                	classBytes = Utilities.toByteArray(ClassLoader.getSystemResourceAsStream(className));
                }
            }
            catch (IOException e) {
            	// Reported, then rethrown unchecked; parseConfig has no handler for a plain
            	// RuntimeException, so it propagates out of it.
            	feedback.error("Failed loading class " + name);
                throw new RuntimeException(e.getMessage());
            }
            return defineClass(name, classBytes, 0, classBytes.length);
        }
    }

	public String getDataSourceType() {
		return "DBMonitor";
	}
    
    /**
     * Writes two lowercase hex digits per byte, high nibble first; null or empty input returns
     * null.
     */
    private static String encodeHex(byte[] in) {
        byte ch = 0x00;
        int i = 0;
        if (in == null || in.length <= 0) {
            return null;
        }

        String pseudo[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
        StringBuffer out = new StringBuffer(in.length * 2);
        while (i < in.length) {
            // Tracing byte 0xA5: the mask gives 0xA0, stored as -96. The shift on the
            // sign-extended int gives 0x0FFFFFFA, which becomes -6 as a byte. The final mask
            // leaves 10, so "a" is written, then the low nibble adds "5".
            ch = (byte) (in[i] & 0xF0);
            ch = (byte) (ch >>> 4);
            ch = (byte) (ch & 0x0F);
            out.append(pseudo[ch]);
            ch = (byte) (in[i] & 0x0F);
            out.append(pseudo[ch]);
            i++;
        }
        String rslt = new String(out);
        return rslt;
    }
    
    private static byte[] decodeHex(String data) throws Exception {
        return decodeHex(data.toCharArray());
    }
    
    /**
     * Each pair of characters becomes one byte, for example "a5" gives (10 << 4) | 5 = 165, stored
     * as -91. An odd length is rejected before anything is decoded.
     */
    private static byte[] decodeHex(char[] data) throws Exception {
        int len = data.length;
        if ((len & 0x01) != 0) {
            throw new Exception("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }
    
    /**
     * Character.digit accepts upper and lower case, so "A5" and "a5" decode alike; the index is
     * only used in the error message.
     */
    private static int toDigit(char ch, int index) throws Exception {
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new Exception("Illegal hexadecimal charcter " + ch + " at index " + index);
        }
        return digit;
    }

	public Element getUpdatedXMLElement() {
		return updatedXMLElement;
	}
	
	public  boolean shouldExistingElementBeBackedUp() {
		return shouldExistingElementBeBackedUp;
	}
	
	/**
	 * Doubles each lone backslash and leaves an existing pair as a pair. For example, C:\lib
	 * becomes C:\\lib, a\\b stays a\\b, a trailing backslash becomes two, and an empty string
	 * returns empty.
	 */
	private static String replaceEscapeCharacters(String string) {
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		do {
            int tempIndex = string.indexOf('\\', index);
            if (tempIndex == -1) {
            	buffer.append(string.substring(index));
            } else {
            	buffer.append(string.substring(index, tempIndex));
            	buffer.append("\\\\");
            	// A backslash in the last position ends the loop; otherwise the scan resumes after
            	// the following character if that character is also a backslash.
            	if (tempIndex + 1 >= string.length()) {
            		tempIndex = -1;
            	} else {
            		char testChar = string.charAt(tempIndex + 1);
            		if (testChar == '\\') {
            			tempIndex += 2;
            		} else {
            			tempIndex++;
            		}
            	}
            }
            index = tempIndex;
		} while (index != -1);
		return buffer.toString();
	}
}
