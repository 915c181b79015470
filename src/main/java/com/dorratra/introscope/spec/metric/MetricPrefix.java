/*
 * Names a metric path: an AgentName plus an AgentMetricPrefix, whose full URL is the process URL,
 * a '|' and the path URL. Public factories go through a static cache keyed by the Integer hash of
 * that full URL, whether the prefix is described by parts, a string or a segment array. On a miss
 * the full URL string is built and parsed again by the private constructor under the class lock,
 * then stored. Deserialization reads the two parts and readResolve swaps the result for the cached
 * instance.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.org.apache.commons.collections.ReferenceMap;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public final class MetricPrefix implements Externalizable, IIsengardReadResolve
{

    private static final long serialVersionUID = 7885505708569066810L;

    /**
     * Keys are held strongly and values weakly, so a cached prefix can vanish once nothing else
     * references it; reads and writes happen only in the synchronized lookupFromCache and
     * addToCache.
     */
    private static ReferenceMap sFullPathCache = new ReferenceMap(ReferenceMap.HARD,ReferenceMap.WEAK);
    
    /**
     * Returns the cached prefix for a hash key, or null on a miss; a null key is treated as 0.
     */
    private static synchronized MetricPrefix lookupFromCache(Integer hashCode)
    {
    	//will that happen really ... hashCode == null ???
    	if (hashCode == null)
    		hashCode = new Integer(0);
    	
    	return (MetricPrefix) sFullPathCache.get(hashCode);
    }

    /**
     * Combines the process URL hash with '|', the path and, when present, the suffix, in that
     * order. Lookups from parts hit only when this equals the key addToCache stores, which is
     * fullPathURL.hashCode().
     */
    private static int getHashCode(AgentName process,AgentMetricPrefix path,String suffix)
    {
    	//hashcode of a fullpath must be a computation : 
    	//  HashCodeUtils.appendHashCode(process.getProcessURLHashCode(), "|")
    	//  HashCodeUtils.appendHashCode(process.getProcessURLHashCode() , path.hashCode, path.length())
    	//  HashCodeUtils.appendHashCode(process.getProcessURLHashCode() , suffix.hashCode, suffix.length()) if suffix !=null

    	//hashcode of an agentmetric prefix must be: path.hashCode(), path.length())
    	//hashcode of an agentname must be: agentname.hashcode()
    	//                                  
    	//appendHashCode IS NOT ASSOCIATIVE ! -> MUST BE CALCULATED IN THE RIGHT WAY
        
    	int hashToUse = process.getProcessURLHashCode();
    	hashToUse = HashCodeUtils.appendHashCode(hashToUse, "|");
    	hashToUse = HashCodeUtils.appendHashCode(hashToUse ,path.hashCode(),path.length());
        if (suffix != null)
            hashToUse = HashCodeUtils.appendHashCode(hashToUse ,suffix.hashCode(),suffix.length());
        
        return hashToUse;
    }
    
    private static MetricPrefix getFromCache(AgentName process,AgentMetricPrefix path, String suffix)
        throws BadlyFormedNameException
    {
    	int hash=getHashCode(process,path,suffix);
    	MetricPrefix result = lookupFromCache(new Integer(hash));
        // On a miss the full URL string is built and handed to addToCache, which parses it again
        // and stores the new prefix under its String hash.
        if (result == null)
            {
                //we don't have a complete fullpath -> we have a path!
                result = addToCache(createFullPath(process, path, suffix));
            }
        return result;
    }

    private static MetricPrefix getFromCache( AgentName process)
        throws BadlyFormedNameException
    {
    	// With an empty path the full URL is the bare process URL, so the process URL hash is used
    	// as the key.
    	int hash= process.getProcessURLHashCode();
    	
    	MetricPrefix result = lookupFromCache(new Integer(hash));
    	if (result == null)
            {
                //we don't have a complete fullpath -> we have a process!
                result = addToCache(process.getProcessURL());
            }
        return result;
    }    
    
    private static MetricPrefix getFromCache(
        String fullPathURL)
        throws BadlyFormedNameException
    {
        if (fullPathURL == null)
            fullPathURL = ""; // save a check in a number of places

        MetricPrefix result = lookupFromCache(new Integer(fullPathURL.hashCode()));
        if (result == null)
            {
                result = addToCache(fullPathURL);
            }

        return result;
    }

    private static synchronized MetricPrefix addToCache(String fullPathURL)
        throws BadlyFormedNameException
    {
        if (fullPathURL == null)
        	fullPathURL = ""; // save a check in a number of places
        
        Integer hashCode = new Integer(fullPathURL.hashCode());
        // Checks again under the class lock, so two threads that miss at the same time get one
        // shared instance rather than two.
        MetricPrefix result = lookupFromCache(hashCode);
        
        if (result == null)
        {
            // A BadlyFormedNameException from parsing leaves the cache unchanged.
            result = new MetricPrefix(fullPathURL);
            sFullPathCache.put(hashCode, result);
        }
        return result;
    }
    
    public static MetricPrefix getMetricPrefix(MetricPrefix fullPathToCopy)
    {
    	return fullPathToCopy;
    }
    
    public static MetricPrefix[] getMetricPrefixes(AgentName process,AgentMetricPrefix[] paths)
    {
    	MetricPrefix[] prefixes = new MetricPrefix[paths.length];
        for (int i = 0; i < prefixes.length; i++)
        {
        	prefixes[i] = getMetricPrefix(process,paths[i]);
        }
        return prefixes;
    }

    public static MetricPrefix getMetricPrefix(AgentName process,AgentMetricPrefix path)
    {
    	// Any BadlyFormedNameException is swallowed here and the method returns null instead.
    	try 
        {
    		if (path.isEmpty())
    		{
        		return getFromCache(process);
    		}
    		else
            {
            	return getFromCache(process,path,null);
            }
        }
    	catch (BadlyFormedNameException b)
    	{
    		// not going to happen
    		return null;
    	}
    }
    
    public static MetricPrefix getMetricPrefix(MetricPrefix prefixPath,String suffixString)
    throws BadlyFormedNameException
    {
    	// Extends an existing prefix by a suffix; the new full URL is the old one plus '|' and the
    	// suffix.
    	return getFromCache(prefixPath.getAgentName(),prefixPath.getAgentMetricPrefix(),suffixString);
    }
    
    public static MetricPrefix getMetricPrefix(String fullPathString)
    throws BadlyFormedNameException
    {
    	return getFromCache(fullPathString);
    }

    public static MetricPrefix getMetricPrefix(String[] segmentArray)
    throws BadlyFormedNameException
    {
    	// the first four segments form the agent name, the rest the metric prefix
    	AgentName process = AgentName.getAgentName(segmentArray,0,AgentNameParser.kSegmentCount);
    	// The agent metric prefix takes the segments from index kSegmentCount to the end of the
    	// array.
    	AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(segmentArray,AgentNameParser.kSegmentCount,segmentArray.length - AgentNameParser.kSegmentCount);
    	return getMetricPrefix(process,path);
    }

    public MetricPrefix()
    {
    }
    
    private MetricPrefix(String fullPathString)
        throws BadlyFormedNameException
    {
    	// Splits at the pivot '|'; with no pivot the whole string becomes the agent name and the
    	// metric path is empty.
    	int index = AgentName.findIndexOfPivotSeparatorInFullPath(fullPathString, "|");
    	
    	String processName;
    	String pathName;
    	
    	if (index == -1)
    	{
    		processName = fullPathString;
    		pathName = "";
    	}
    	else
    	{
    		processName = fullPathString.substring(0, index);
    		pathName = fullPathString.substring(index+1);
    	}
    	
    	fProcess = AgentName.getAgentName(processName);
    	fPath = AgentMetricPrefix.getAgentMetricPrefix(pathName);
    }

    public AgentName getAgentName()
    {
    	return fProcess;
    }
    
    public AgentMetricPrefix getAgentMetricPrefix()
    {
    	return fPath;
    }


    public String getFullPathURLWithoutDomain()
    {
        if (getAgentMetricPrefix().isEmpty())
        {
            return getAgentName().getProcessURLWithoutDomain();
        }
        return new StringBuffer() 
            .append(getAgentName().getProcessURLWithoutDomain())
            .append("|")
            .append(getAgentMetricPrefix().getPathURL())
            .toString();
    }

    public String getFullPathURL()
    {
        return createFullPath(getAgentName(), getAgentMetricPrefix(), null);
    }
    
    /**
     * Example: process URL P, path Q and suffix s give "P|Q|s"; an empty path gives "P|s", or just
     * "P" without a suffix. The buffer reserves room for both separators.
     */
    private static String createFullPath( AgentName process,  AgentMetricPrefix path, String suffixString)
    {
		if (path.isEmpty())
		{
			if (suffixString != null)
			{
				return process.getProcessURL() + "|" + suffixString;
			}
			return process.getProcessURL();
		}
		else
		{
	        String processStr = process.getProcessURL();
	        String pathStr = path.getPathURL();
	        StringBuffer sb = new StringBuffer(
	        		  processStr.length()
                    + "|".length() * 2
                    + pathStr.length()
                    + (suffixString == null ? 0 : suffixString.length()));
	        sb.append(processStr);
	        sb.append("|");
	        sb.append(pathStr);
	        if (suffixString != null)
	        {
	            sb.append("|");
	            sb.append(suffixString);
	        }
	        return sb.toString();
		}
    }
    
    public String toString()
    {
        return getFullPathURL();
    }
    
    private AgentName fProcess;
    private AgentMetricPrefix fPath;
    
    /**
     * Java serialization calls this after readExternal; it replaces the freshly read object with
     * the cached prefix for the same agent and path.
     */
    public Object readResolve()
        throws ObjectStreamException
    {
        return getMetricPrefix(fProcess, fPath);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // Order must match readExternal: agent name, then metric prefix.
        out.writeObject(fProcess);
        out.writeObject(fPath);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        fProcess = (AgentName) in.readObject();
        fPath = (AgentMetricPrefix) in.readObject();
    }
    
       public String getFullPathURLWithSimpleDomain(IStringLocalizer localizer)
       {
         
          String fullDomain = getAgentName().getDomain();
          // A DomainNameConverter is constructed from the localizer just before the static
          // convertName call; the instance itself is not kept.
          new DomainNameConverter(localizer);
          String simpleDomain = DomainNameConverter.convertName(fullDomain);
         
          String processURL = getAgentName().getProcessURLWithoutDomain();
          String path = getAgentMetricPrefix().getPathURL();
        StringBuffer sb = new StringBuffer(
                                            simpleDomain.length()
                           + 1
                           + processURL.length()
                           + 1
                           + path.length());
              // Result is simpleDomain|processURL|path, with both separators written even when the
              // path is empty.
              sb.append(simpleDomain);
              sb.append('|'); 
          sb.append(processURL);
              sb.append('|');
            sb.append(path);
          
        return sb.toString();
       }
}
