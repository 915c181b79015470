/*
 * Expands placeholder tokens in a name template with details of the probed method taken from a
 * ProbeIdentification. The invocation-based entry point pulls that identification from the
 * invocation's probe information and hands off to the cached-path method, which checks each token
 * in a fixed order and replaces every occurrence of it. Empty package and container names fall
 * back to fixed bracketed labels.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;

public final class DefaultNameFormatter implements ICachedNameFormatter
{

public static final String kFormatSubstitutionPrefix = "{";

public static final String kMethodPlaceHolder = "{method}";

public static final String kClassNamePlaceHolder = "{classname}";

public static final String kPackageNamePlaceHolder = "{packagename}";

public static final String kNamespaceNamePlaceHolder = "{namespacename}";

public static final String kPackageAndClassNamePlaceHolder = "{packageandclassname}";

public static final String kNamespaceAndClassNamePlaceHolder = "{namespaceandclassname}";

public static final String kAssemblyNamePlaceHolder = "{assemblyname}";

public static final String kFullClassNamePlaceHolder = "{fullclassname}";

public DefaultNameFormatter()
{
}

public DefaultNameFormatter(IAgent agent)
{
}

/**
 * Dereferences sampleData and its probe information, so both must be non-null.
 */
public final String INameFormatter_format(String unformatted, InvocationData sampleData)
{
	return ICachedNameFormatter_format(unformatted, sampleData.getProbeInformation().getProbeIdentification(), sampleData.getInvocationObject());
}

/**
 * A null template is returned as null. Each replacement runs on the result of the earlier ones, so
 * the order below decides the output if a substituted value itself contains a later token.
 * Example: "{packagename}.{classname}#{method}" for class Foo in an empty package, method run,
 * gives "<Unnamed Package>.Foo#run".
 */
public final String ICachedNameFormatter_format(String unformatted, ProbeIdentification pi, Object sampleTracedObject)
{
	String out = unformatted;
	if(out != null)
	{
		if(out.indexOf(kClassNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kClassNamePlaceHolder, pi.getRuntimeSimpleClassName());
		}
		if(out.indexOf(kPackageNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kPackageNamePlaceHolder, getRuntimePackageNameForFormatting(pi));
		}
		if(out.indexOf(kNamespaceNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kNamespaceNamePlaceHolder, getRuntimeNamespaceNameForFormatting(pi));
		}
		if(out.indexOf(kPackageAndClassNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kPackageAndClassNamePlaceHolder, pi.getRuntimePackageAndClassName());
		}
		if(out.indexOf(kNamespaceAndClassNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kNamespaceAndClassNamePlaceHolder, pi.getRuntimePackageAndClassName());
		}
		if(out.indexOf(kMethodPlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kMethodPlaceHolder, pi.getProbeMethodName());
		}
		if(out.indexOf(kAssemblyNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kAssemblyNamePlaceHolder, getRuntimeContainerNameForFormatting(pi));
		}
		if(out.indexOf(kFullClassNamePlaceHolder, 0) >= 0)
		{
			out = StringUtils.replace(out, kFullClassNamePlaceHolder, pi.getRuntimeFullClassName());
		}
	}
	return out;
}

/**
 * Returns the runtime package name, or a bracketed label when it is null or empty, so classes in
 * the default package still show a visible name.
 */
private static String getRuntimePackageNameForFormatting(ProbeIdentification probeId)
{
	final String out;
	final String pkg = probeId.getRuntimePackageName();
	if((pkg != null) && (pkg.length() != 0)) {
		out = pkg;
	} else {
		out = "<Unnamed Package>";
	}
	return out;
}

/**
 * Reads the same runtime package name as the package variant and applies the same fallback rule,
 * only with a namespace label.
 */
private static String getRuntimeNamespaceNameForFormatting(ProbeIdentification probeId)
{
	final String out;
	final String pkg = probeId.getRuntimePackageName();
	if((pkg != null) && (pkg.length() != 0)) {
		out = pkg;
	} else {
		out = "<Unnamed Namespace>";
	}
	return out;
}

/**
 * Supplies the value for the assembly token from the container name, with a label when that name
 * is null or empty.
 */
private static String getRuntimeContainerNameForFormatting(ProbeIdentification probeId)
{
	final String out;
	final String container = probeId.getRuntimeContainerName();
	if((container != null) && (container.length() != 0)) {
		out = container;
	} else {
		out = "<Unknown Assembly>";
	}
	return out;
}
	
}
