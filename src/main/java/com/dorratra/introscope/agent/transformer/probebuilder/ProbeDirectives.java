package com.dorratra.introscope.agent.transformer.probebuilder;

import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.upgrade.merge.util.PBDParseHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The probe builder directives: which methods of which classes get which tracers.
 * <p>
 * A directives file is read line by line in the PBD syntax: blank lines and lines starting with '#'
 * are skipped, every other line is <code>Keyword: value</code>. The one keyword is
 * <code>Probe</code>, its value is
 * <pre>
 * Probe: &lt;class name&gt; &lt;method name or *&gt; &lt;tracer factory class&gt; [parameters]
 * </pre>
 * where <code>*</code> stands for every method of the class but its constructors and static
 * initializer, and the parameters (the rest of the line) are an AttributeListing such as
 * <code>name=Sample|Work:Average Response Time (ms)</code>. A line with another keyword, too few
 * fields or a tracer factory class that cannot be loaded is reported and skipped.
 */
public final class ProbeDirectives
{
	/**
	 * The profile key naming the directives files (comma separated; relative names are taken
	 * from the profile's directory).
	 */
	public static final String kDirectivesFilesKey = "introscope.agent.probebuilder.directives";
	public static final String kProbeKeyword = "Probe";
	/**
	 * A "*" method is stored as null in the probe entry.
	 */
	private static final String kAllMethods = "*";

	/** class name (dotted) to the list of String[] { method name or null, tracer encoding } */
	private final Map fProbesByClass = new HashMap();

	/**
	 * Reads the given directives files; a file that cannot be read is reported and skipped.
	 *
	 * @param tracerLoader the class loader that the agent loads tracer factories with
	 */
	public static ProbeDirectives read(File[] files, ClassLoader tracerLoader, IModuleFeedbackChannel feedback)
	{
		ProbeDirectives directives = new ProbeDirectives();
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				// FileReader decodes the file with the platform default charset.
				BufferedReader reader = new BufferedReader(new FileReader(files[i]));
				try
				{
					// If reading fails partway, the directives already read from that file are
					// kept.
					directives.read(reader, files[i].getPath(), tracerLoader, feedback);
				}
				finally
				{
					reader.close();
				}
			}
			catch (IOException ioe)
			{
				feedback.error("Unable to read the probe builder directives file " + files[i].getPath() + ": " + ioe.getMessage());
			}
		}
		return directives;
	}

	/**
	 * Reads the directives of one source into this set.
	 */
	public void read(BufferedReader reader, String source, ClassLoader tracerLoader, IModuleFeedbackChannel feedback) throws IOException
	{
		String line;
		int number = 0;
		while ((line = reader.readLine()) != null)
		{
			// Skipped lines are counted too, so the number in a warning is the line number in the
			// file.
			++number;
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("#"))
			{
				continue;
			}
			String problem = addDirective(line, tracerLoader);
			if (problem != null)
			{
				feedback.warn("Skipping probe builder directive at " + source + ":" + number + " (" + problem + "): " + trimmed);
			}
		}
	}

	/**
	 * Adds the directive of one line; returns null, or what is wrong with the line.
	 */
	private String addDirective(String line, ClassLoader tracerLoader) throws IOException
	{
		String keyword = PBDParseHelper.getKeyword(line);
		// The keyword is compared with its colon and with case, so "probe:" or "Probe :" are
		// rejected.
		if (keyword == null || !keyword.equals(kProbeKeyword + ":"))
		{
			return "unknown keyword, expected " + kProbeKeyword + ":";
		}
		// The value starts after the first occurrence of the keyword in the untrimmed line.
		String value = line.substring(line.indexOf(keyword) + keyword.length()).trim();
		StringTokenizer tokenizer = new StringTokenizer(value);
		if (tokenizer.countTokens() < 3)
		{
			return "expected a class, a method or " + kAllMethods + " and a tracer factory class";
		}
		String className = tokenizer.nextToken();
		String methodName = tokenizer.nextToken();
		String tracerName = tokenizer.nextToken();
		// nextToken("") changes the delimiter set to empty, which returns the rest of the line
		// with inner spaces kept. For example, "name=A B" stays one parameter string.
		String parameters = tokenizer.hasMoreTokens() ? tokenizer.nextToken("").trim() : "";
		try
		{
			// The class is loaded without being initialized, so no tracer static initializer runs
			// while directives are read.
			if (!ITracerFactory.class.isAssignableFrom(Class.forName(tracerName, false, tracerLoader)))
			{
				return tracerName + " is not a tracer factory";
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			return "unknown tracer factory class " + tracerName;
		}
		catch (LinkageError le)
		{
			return "unknown tracer factory class " + tracerName;
		}
		// Duplicate directives are not merged. Each one adds its own entry, and both apply.
		List probes = (List) fProbesByClass.get(className);
		if (probes == null)
		{
			probes = new ArrayList();
			fProbesByClass.put(className, probes);
		}
		// The tracer encoding is the AgentShim's: factory class and its encoded parameters.
		String encoding = tracerName + AttributeListing.kExternalSeparator + new AttributeListing(parameters).save();
		probes.add(new String[] { kAllMethods.equals(methodName) ? null : methodName, encoding });
		return null;
	}

	/**
	 * Whether a directive names the class (dotted name).
	 */
	public boolean namesClass(String className)
	{
		return fProbesByClass.containsKey(className);
	}

	/**
	 * The names of the classes that the directives name.
	 */
	public String[] getClassNames()
	{
		return (String[]) fProbesByClass.keySet().toArray(new String[fProbesByClass.size()]);
	}

	/**
	 * The tracer encoding of the directives that apply to the method, or null if none does.
	 */
	public String getTracerEncoding(String className, String methodName)
	{
		List probes = (List) fProbesByClass.get(className);
		if (probes == null)
		{
			return null;
		}
		StringBuffer encoding = null;
		for (int i = 0; i < probes.size(); i++)
		{
			String[] probe = (String[]) probes.get(i);
			// A "*" entry applies to every method except the ones whose names start with '<', that
			// is <init> and <clinit>. A named entry needs an exact match, so it can still name
			// "<init>".
			boolean applies = probe[0] == null ? !methodName.startsWith("<") : probe[0].equals(methodName);
			if (applies)
			{
				if (encoding == null)
				{
					encoding = new StringBuffer(probe[1]);
				}
				else
				{
					// Several matching entries are joined with the same separator. For example,
					// two directives on run give "T1" + sep + "p1" + sep + "T2" + sep + "p2".
					encoding.append(AttributeListing.kExternalSeparator).append(probe[1]);
				}
			}
		}
		return encoding == null ? null : encoding.toString();
	}
}
