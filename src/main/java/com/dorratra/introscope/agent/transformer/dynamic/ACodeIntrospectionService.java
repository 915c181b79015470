/*
 * Answers code-introspection queries with reflection, over the set of classes that the
 * instrumentation transformer reports as loaded in the VM. Every lookup by name is a linear scan
 * over that repository. When the transformer reports no repository, findClassWithMethod returns
 * null and the listing queries leave their output collection untouched. Method listings take a
 * class's declared methods and then walk its superclass chain, building ClassMethodPair entries
 * through one reusable SimpleModeledMethod buffer. Pair decoration first moves a pair to the class
 * that really declares the method. It then resolves that method through getRedefinableMethod to
 * ask the filter about redefinability and existing tracers, and to read the interface flag.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An engine that handles code-level introspection commands, such as:
 * <UL>
 * <LI>Given a class name and a method signature, find the class that actually
 * implements or inherits the method.</LI>
 * <LI>Decorating class/method pairs of loaded classes with whether the method
 * can be instrumented, whether it is already instrumented and whether its
 * class is an interface.</LI>
 * </UL>
 */
public class ACodeIntrospectionService implements ICodeIntrospectionService {
	private IAgent fAgent;
	private IModuleFeedbackChannel fFeedback;
	/**
	 * Source of the loaded-class repository; the public queries fetch it again on each call, so
	 * their answers follow what the VM holds at that moment.
	 */
	private IDynamicInstrumentationTransformer fTransformer;
	/**
	 * Decides whether a resolved method may be redefined and whether it already carries tracers.
	 */
	private IDynamicInstrumentationFilter fFilter;
	/**
	 * Module tag passed with the trace messages about names rejected from the repository.
	 */
	private static final Module kModule = new Module("CodeIntrospectionService");

	/**
	 * Message of the UnsupportedOperationException thrown by SimpleModeledMethod.
	 */
	private static final String NOT_IMPLEMENTED = "Not implemented";
	/**
	 * Prefix of the verbose text getClassMethodName stores in its result, with the rejected
	 * signature appended; descriptor, name and missing-method failures all use it.
	 */
	private static final String INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid method name in dynamic intrumentation request: ";
	private static final String INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid class name in dynamic intrumentation request: ";

	/**
	 * Get the CodeIntrospectionService
	 * 
	 * @param transformer
	 * @param filter
	 * @param agent
	 * @param feedback
	 */
	public ACodeIntrospectionService(IDynamicInstrumentationTransformer transformer,
			IDynamicInstrumentationFilter filter, IAgent agent, IModuleFeedbackChannel feedback) {
		super();
		fAgent = agent;
		fFeedback = feedback;
		fTransformer = transformer;
		fFilter = filter;
	}

	/**
	 * Find a class containing a method in a method signature
	 * 
	 * @param classPattern dotted class name
	 * @param methodSignature method descriptor
	 * @return name of the class declaring the method, the passed class name if no
	 * such method was found, or null if no class repository is available
	 */
	public String findClassWithMethod(String classPattern, String methodSignature) {
		fFeedback.trace(kModule, "input class = " + classPattern);

		// A null repository means no class information is available, and that is reported as null
		// rather than as the input name.
		IClassRedefinitionDelegate.IRedefinedClassRepository rep = fTransformer.getClasses();

		if (rep != null) {
			List targetMethodClassPairs = new ArrayList();
			// With true, inherited methods keep their superclass as class name, and the class's
			// own declarations come first, then each superclass in turn, so the first match below
			// is the nearest declaration. Example: B extends A and only A declares foo()V; the
			// list holds B's methods, then A's foo under A, so A is returned.
			this.getMethodsForClass(classPattern, true, rep, targetMethodClassPairs);
			Iterator i = targetMethodClassPairs.iterator();
			while (i.hasNext()) {
				DynamicInstrumentationResult.ClassMethodPair pair = (DynamicInstrumentationResult.ClassMethodPair) i.next();
				if (pair.getMethodSignature().equals(methodSignature)) {
					fFeedback.trace("output class = " + pair.getClassName());
					// Pair names come from the class model and may contain slashes, so they are
					// turned into dotted form before returning.
					return convertToDotNotation(pair.getClassName());
				}
			}
			fFeedback.trace("output class = " + classPattern);
			// No match, which includes the case where no loaded class has that name: the input is
			// echoed unchanged.
			return classPattern;
		}
		return null;
	}

	/**
	 * For a collection of proposed instrumentation, set certain values: whether
	 * the method can be instrumented, whether it is already instrumented and
	 * whether its class is an interface
	 * 
	 * @param requesterClassName
	 * @param classMethodPairs
	 */
	public void filterMethodCallsForInstrumentation(String requesterClassName, Collection classMethodPairs) {
		// Shared by the three lookups below for this call only, so each call starts from an empty
		// map.
		Map cache = new HashMap();
		IClassRedefinitionDelegate.IRedefinedClassRepository rep = fTransformer.getClasses();

		Iterator i = classMethodPairs.iterator();
		while (i.hasNext()) {
			DynamicInstrumentationResult.ClassMethodPair pair = (DynamicInstrumentationResult.ClassMethodPair) i.next();
			// Runs first because it may rename the pair's class, and every later lookup resolves
			// the method from that class name.
			this.upgradeByRequesterClass(rep, requesterClassName, pair);
			// A method that cannot be resolved counts as skipped, so unresolved pairs end up not
			// instrumentable.
			if (this.shouldSkip(rep, cache, pair))
				pair.setInstrumentable(false);
			else
				pair.setInstrumentable(true);
			// Both this flag and the interface flag are false when the method cannot be resolved,
			// and so they are whenever the repository is null.
			pair.setInstrumented(this.hasTracers(rep, cache, pair));
			pair.setInterface(this.isInterface(rep, cache, pair));
		}
	}

	/**
	 * For a given class, collect its declared and inherited methods
	 * 
	 * @param className dotted class name
	 * @param actualImplementingClassAsResult if true, inherited methods are reported with their superclass
	 * @param rep repository of loaded classes
	 * @param targetMethodClassPairCollection receives the class/method pairs
	 */
	private void getMethodsForClass(String className, boolean actualImplementingClassAsResult, IClassRedefinitionDelegate.IRedefinedClassRepository rep,
			Collection targetMethodClassPairCollection) {
		// Holds the matched class's public methods, inherited ones included; addInheritedMethods
		// uses it to tell which superclass methods stay visible.
		Set methods = new HashSet();
		// One buffer reused for every method; each setMethod call replaces its name and method.
		SimpleModeledMethod smm = new SimpleModeledMethod((Method) null);
		// Only the first loaded class whose reflection-friendly name equals className is listed,
		// because the loop returns right after handling it.
		for (int i = 0; i < rep.getAllClassInVM().length; i++) {
			Class clazz = rep.getAllClassInVM()[i];
			IClassName name;
			try {
				name = ClassName.getClassName(clazz.getName());
				if (name.getReflectionFriendlyQualifiedNameString().equals(className)) {
					// An IllegalStateException while listing drops this class and moves on to the
					// next candidate, keeping any pairs it already added.
					try {
						this.getDeclaredMethods(methods, smm, clazz, name, targetMethodClassPairCollection);
					} catch (IllegalStateException e) {
						// skip this class and continue with the next one
						continue;
					}

					// When false, every inherited pair is labelled with the matched class's own
					// name instead of the superclass that declares it.
					if (actualImplementingClassAsResult)
						this.addInheritedMethods(null, clazz, methods, targetMethodClassPairCollection, smm);
					else
						this.addInheritedMethods(name, clazz, methods, targetMethodClassPairCollection, smm);

					return;
				}
			} catch (InvalidClassNameException e) {
				// An invalid name, whether of a candidate or of a superclass met during the
				// inheritance walk, is only traced, and the scan goes on.
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
			// Empties the set after a matched class whose inheritance walk failed, so its public
			// methods are not used for a later candidate.
			methods.clear();
		}
		return;
	}

	/* add the declared methods */
	private void getDeclaredMethods(Set methods, SimpleModeledMethod smm, Class clazz, IClassName name, Collection methodClassPairs) {
		// Every declared method, whatever its access, becomes a pair named after the class itself
		// and is flagged abstract from its modifiers.
		Method[] declaredMethods = clazz.getDeclaredMethods();

		for (int j = 0; j < declaredMethods.length; j++) {
			smm.setMethod(declaredMethods[j]);
			DynamicInstrumentationResult.ClassMethodPair pair = new DynamicInstrumentationResult.ClassMethodPair(name.getReflectionFriendlyQualifiedNameString(), smm.methodName
					.getNameAndSignatureString());
			pair.setAbstractMethod(smm.isAbstract());
			methodClassPairs.add(pair);
		}

		// add to the set that is later used when comparing methods
		methods.addAll(Arrays.asList(clazz.getMethods()));
	}

	/* add any protected or publicly available methods of the inherited classes to the list */
	private void addInheritedMethods(IClassName originalBaseName, Class clazz, Set availableMethods, Collection result,
			SimpleModeledMethod smm) throws InvalidClassNameException {
		// Recursion stops when getSuperclass returns null, which for an interface happens at once,
		// so interfaces get no inherited entries.
		Class superClass = clazz.getSuperclass();

		if (superClass != null) {
			IClassName name = ClassName.getClassName(superClass.getName());
			Method[] declaredMethods = superClass.getDeclaredMethods();
			for (int j = 0; j < declaredMethods.length; j++) {
				// A superclass method is listed when MethodName.isProtected accepts it or when it
				// equals one of the subclass's public methods. Method.equals compares declaring
				// class, name, parameter and return types, so a public method overridden lower in
				// the chain fails the second test and is not repeated.
				if (MethodName.isProtected(declaredMethods[j]) || availableMethods.contains(declaredMethods[j])) {
					smm.setMethod(declaredMethods[j]);
					// Pairs carry the declaring superclass unless a base name was passed, which
					// then labels every level of the walk.
					IClassName declaringClassName = name;
					if (originalBaseName != null) {
						declaringClassName = originalBaseName;
					}
					DynamicInstrumentationResult.ClassMethodPair pair = new DynamicInstrumentationResult.ClassMethodPair(declaringClassName.getReflectionFriendlyQualifiedNameString(),
							smm.methodName.getNameAndSignatureString());
					pair.setAbstractMethod(smm.isAbstract());
					result.add(pair);
				}
			}
			// The same availableMethods set and base name go down each level, so the test above
			// always uses the originally matched class's public methods.
			this.addInheritedMethods(originalBaseName, superClass, availableMethods, result, smm);
		}

	}

	/**
	 * Acts only when both classes are loaded and the requester is the pair's class or a subtype of
	 * it. Example: the pair is (A, foo()V) and the requester C extends B extends A, with B
	 * overriding foo; getMethod walks C, then B, finds B's foo, and the pair is renamed to B.
	 */
	private void upgradeByRequesterClass(IClassRedefinitionDelegate.IRedefinedClassRepository rep, String requesterClassName, DynamicInstrumentationResult.ClassMethodPair pair) {
		// only classes already loaded in the VM are found
		Class requesterClass = this.getLoadedClass(rep, this.convertToDotNotation(requesterClassName));
		Class pairClass = this.getLoadedClass(rep, this.convertToDotNotation(pair.getClassName()));
		if (pairClass != null && requesterClass != null && pairClass.isAssignableFrom(requesterClass)) {
			Object method = this.getMethod(requesterClass, pair.getMethodSignature());
			if (method != null) {
				Class declaringClass = ((Method) method).getDeclaringClass();
				// Class.getName gives the binary dotted name, so a pair spelled differently is
				// rewritten into that form even for the same class.
				if (!declaringClass.getName().equals(pair.getClassName())) {
					pair.setClassName(((Method) method).getDeclaringClass().getName());
				}
			}
		}
	}

	/**
	 * A pair is not instrumentable when its method cannot be resolved or when the filter refuses
	 * to redefine it. The filter sees the class that declares the method, which may be a
	 * superclass of the pair's class.
	 */
	private boolean shouldSkip(IClassRedefinitionDelegate.IRedefinedClassRepository rep, Map cache, DynamicInstrumentationResult.ClassMethodPair pair) {
		SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
		if (m != null) {
			SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
			return !fFilter.canRedefine(cls, m);
		}
		return true;
	}

	/**
	 * An unresolved method reports no tracers.
	 */
	private boolean hasTracers(IClassRedefinitionDelegate.IRedefinedClassRepository rep, Map cache, DynamicInstrumentationResult.ClassMethodPair pair) {
		SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
		if (m != null) {
			SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
			return fFilter.hasTracers(cls, m);
		}
		return false;
	}

	/**
	 * Interface status comes from the declaring class of the resolved method, not from the pair's
	 * class name itself.
	 */
	private boolean isInterface(IClassRedefinitionDelegate.IRedefinedClassRepository rep, Map cache, DynamicInstrumentationResult.ClassMethodPair pair) {
		SimpleModeledMethod m = this.getRedefinableMethod(rep, cache, pair.getClassName(), pair.getMethodSignature());
		if (m != null) {
			SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
			return cls.isInterface();
		}
		return false;
	}

	/**
	 * Searches the declared methods of ownerClass, then of each superclass, so the nearest
	 * declaration of the signature wins; it returns null once the chain runs out. Matching uses
	 * the same name-and-signature string the pairs carry.
	 */
	private Object getMethod(Class ownerClass, String methodSignature) {
		if (ownerClass == null) {
			return null;
		}

		SimpleModeledMethod buffer = new SimpleModeledMethod((Method) null);
		Method[] declaredMethods = ownerClass.getDeclaredMethods();

		for (int j = 0; j < declaredMethods.length; j++) {
			buffer.setMethod(declaredMethods[j]);
			if (buffer.getMethodName().getNameAndSignatureString().equals(methodSignature))
				return declaredMethods[j];
		}

		return this.getMethod(ownerClass.getSuperclass(), methodSignature);
	}

	/**
	 * Get the methods from all the inherited classes
	 * 
	 * @param classPattern
	 * @param methodClassPairs this parameter is a collection of
	 *            DynamicInstrumentationResult.ClassMethodPair
	 */
	public void getMethods(String classPattern, Collection methodClassPairs) {
		// Lists with true, so inherited entries carry the superclass that declares them.
		IClassRedefinitionDelegate.IRedefinedClassRepository rep = fTransformer.getClasses();
		if (rep != null)
			this.getMethodsForClass(classPattern, true, rep, methodClassPairs);
	}

	/**
	 * Get fully qualified class names of the classes in a package
	 * 
	 * @param packagePattern
	 * @param result this parameter: a Collection - each element is the fully
	 *            quatified class name, e.g., com.dorratra.MyClass
	 */
	public void getClasses(String packagePattern, Collection result) {

		IClassRedefinitionDelegate.IRedefinedClassRepository rep = fTransformer.getClasses();
		if (rep == null)
			return;

		// Classes whose package equals the pattern in either slash or dot form are accepted, so
		// "com/dorratra" and "com.dorratra" match the same classes.
		for (int i = 0; i < rep.getAllClassInVM().length; i++) {
			Class clazz = rep.getAllClassInVM()[i];
			IClassName name;
			try {
				name = ClassName.getClassName(clazz.getName());
				String packageName = name.getPackageName().getNameString();
				String packageNameReflectionFriently = this.convertToDotNotation(packageName);
				if (packageNameReflectionFriently.equals(packagePattern) || packageName.equals(packagePattern)) {
					result.add(name.getReflectionFriendlyQualifiedNameString());
				}
			} catch (InvalidClassNameException e) {
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
		}
	}

	/**
	 * Get all the package names from the returned classes
	 * 
	 * @param result this parameter: a Collection - each element is the fully
	 *            quatified package name, e.g., com.dorratra
	 */
	public void getPackagesOrAssemblies(Collection result) {
		IClassRedefinitionDelegate.IRedefinedClassRepository rep = fTransformer.getClasses();
		if (rep == null)
			return;

		// One entry is added per loaded class, so a List result repeats a package once for each of
		// its classes, while a Set keeps it once.
		for (int i = 0; i < rep.getAllClassInVM().length; i++) {
			Class clazz = rep.getAllClassInVM()[i];
			IClassName name;
			try {
				name = ClassName.getClassName(clazz.getName());
				String packageName = name.getPackageName().getNameString();
				String packageNameReflectionFriendly = this.convertToDotNotation(packageName);
				result.add(packageNameReflectionFriendly);
			} catch (InvalidClassNameException e) {
				fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
			}
		}
	}

	/**
	 * Checks that className names a loaded class that itself declares the given signature.
	 * Failures do not throw: the exception and a verbose message go into the returned result, and
	 * null arguments return an empty result.
	 */
	public ClassMethodName getClassMethodName(IClassRedefinitionDelegate.IRedefinedClassRepository rep, String className, String methodSignature) {
		ClassMethodName result = new ClassMethodName();
		if (className == null || methodSignature == null) {
			return result;
		}
		try {
			result.setClassName(ClassName.getClassName(className));
			result.setMethodName(MethodName.getMethodName(methodSignature));
			Class clazz = this.getLoadedClass(rep, result.getClassName());

			// A class not loaded in the VM is reported as an invalid class name.
			if (clazz == null)
				throw new InvalidClassNameException(className);

			result.setInterface(clazz.isInterface());

			// Only declared methods are collected, so a method that is merely inherited ends in
			// NoSuchMethodException below.
			SortedSet methodClassPairs = new TreeSet();
			this.getDeclaredMethods(new HashSet(), new SimpleModeledMethod((Method) null), clazz, result.getClassName(),
					methodClassPairs);
			Iterator i = methodClassPairs.iterator();
			while (i.hasNext()) {
				DynamicInstrumentationResult.ClassMethodPair pair = (DynamicInstrumentationResult.ClassMethodPair) i.next();
				if (pair.getClassName().equals(clazz.getName())
						&& pair.getMethodSignature().equals(result.getMethodName().getNameAndSignatureString())) {
					result.setAbstractMethod(pair.isAbstractMethod());
					return result;
				}
			}
			// no matching method: report it through the result
			throw new NoSuchMethodException(className + "." + methodSignature);

		} catch (InvalidClassNameException e) {
			result.setException(e);
			result.setVerbose(INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + className);
		} catch (InvalidMethodDescriptorException e) {
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodSignature);
		} catch (InvalidMethodNameException e) {
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodSignature);
		} catch (NoSuchMethodException e) {
			result.setException(e);
			result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodSignature);
		}
		return result;
	}

	/**
	 * Resolves className to a loaded class, then the signature to the nearest declaring Method via
	 * getMethod, and returns a new SimpleModeledMethod around it. It returns null when the class
	 * is not loaded or no class in its superclass chain declares the signature.
	 */
	private SimpleModeledMethod getRedefinableMethod(IClassRedefinitionDelegate.IRedefinedClassRepository rep, Map foundClassMethods, String className,
			String methodSignature) {
		Class ownerClass = null;

		Object cachedClassMap = foundClassMethods.get(className);

		if (cachedClassMap == null) {
			cachedClassMap = new HashMap();
			ownerClass = this.getLoadedClass(rep, this.convertToDotNotation(className));
			((Map) cachedClassMap).put(className, ownerClass);
		}

		Object cachedMethod = null;
		if (ownerClass != null) {
			cachedMethod = ((Map) cachedClassMap).get(methodSignature);

			if (cachedMethod == null) {
				cachedMethod = this.getMethod(ownerClass, methodSignature);
				if (cachedMethod != null) {
					Class methodClass = ((Method) cachedMethod).getDeclaringClass();
					if (!methodClass.equals(ownerClass)) {
						cachedClassMap = foundClassMethods.get(methodClass.getName());
						if (cachedClassMap == null) {
							cachedClassMap = new HashMap();
							((Map) cachedClassMap).put(methodClass.getName(), methodClass);
						}
					}
					((Map) cachedClassMap).put(methodSignature, cachedMethod);
				}
			}
		}
		if (cachedMethod != null) {
			return SimpleModeledMethod.getInstance((Method) cachedMethod);
		}
		return null;
	}

	private Class getLoadedClass(IClassRedefinitionDelegate.IRedefinedClassRepository rep, IClassName className) {
		String classNameReflectionFriendly = className.getReflectionFriendlyQualifiedNameString();
		return getLoadedClass(rep, classNameReflectionFriendly);
	}

	/**
	 * Linear scan comparing Class.getName, so className must be the binary dotted form, for
	 * example java.util.Map$Entry for a nested class; the first match wins, and a null repository
	 * gives null.
	 */
	private Class getLoadedClass(IClassRedefinitionDelegate.IRedefinedClassRepository rep, String className) {
		if (rep != null) {
			for (int i = 0; i < rep.getAllClassInVM().length; i++) {
				Class clazz = rep.getAllClassInVM()[i];
				if (className.equals(clazz.getName())) {
					return clazz;
				}
			}
		}
		return null;
	}

	/**
	 * Turns a slash-separated name into dotted form, for example com/x/Y becomes com.x.Y; null
	 * becomes an empty string.
	 */
	private static String convertToDotNotation(String input) {
		if (input != null) {
			return input.replace('/', '.');
		}
		return "";
	}

	/**
	 * Minimal IModeledClass over a reflected Class; its annotation, reference and direct-interface
	 * queries always answer false, and getAllDeclaredMethods returns null.
	 */
	static class SimpleModeledClass implements IModeledClass {
		Class cls;

		public boolean containsAnnotation(IClassName annotationName) {
			return false;
		}

		public Iterator getAllDeclaredMethods() {
			return null;
		}

		/**
		 * A name rejected by ClassName is printed and answered with null.
		 */
		public IClassName getClassName() {
			try {
				return ClassName.getClassName(cls.getName());
			} catch (InvalidClassNameException e) {
				e.printStackTrace();
			}
			return null;
		}

		public IClassName getSuperClassName() {
			if (cls.getSuperclass() == null) {
				return null;
			}
			try {
				return ClassName.getClassName(cls.getSuperclass().getName());
			} catch (InvalidClassNameException e) {
				e.printStackTrace();
			}
			return null;
		}

		public boolean hasSuperClass() {
			return cls.getSuperclass() != null;
		}

		public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
			return false;
		}

		public boolean isInterface() {
			return cls.isInterface();
		}

		public boolean isValueType() {
			return cls.isPrimitive();
		}

		public boolean referencesClass(IClassName referencedName) {
			return false;
		}

		public static SimpleModeledClass getInstance(Class c) {
			SimpleModeledClass result = new SimpleModeledClass();
			result.cls = c;
			return result;
		}

		/**
		 * Loads the named type through cls's own class loader without initializing it, then tests
		 * assignability; a type not visible from that loader gives false.
		 */
		public boolean isInstanceOf(IClassName interfaceName) {
			try {
				Class interfaceClass = Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(), false, cls
						.getClassLoader());
				return interfaceClass.isAssignableFrom(cls);
			} catch (ClassNotFoundException e) {
				// the class is not visible from this class loader
			}
			return false;
		}

	}

	/**
	 * Wraps one Method together with its parsed name. Built with null it is an empty buffer:
	 * queries that check method throw UnsupportedOperationException, while isAbstract and
	 * getUnderlyingClass need a method to have been set.
	 */
	static class SimpleModeledMethod implements IModeledMethod {
		IMethodName methodName;
		Method method;

		public void setMethod(Method m) {
			this.getMethodNameFromMethod(m);
		}

		public SimpleModeledMethod(Method m) {
			this.getMethodNameFromMethod(m);
		}

		/**
		 * If parsing fails, the error is printed and both fields keep their previous values.
		 */
		private void getMethodNameFromMethod(Method m) {
			if (m == null) {
				return;
			}
			try {
				methodName = MethodName.getMethodName(m, true);
				method = m;
			} catch (InvalidMethodDescriptorException e) {
				e.printStackTrace();
			} catch (InvalidMethodNameException e) {
				e.printStackTrace();
			}
		}

		public boolean containsAnnotation(IClassName annotationName) {
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public IMethodName getMethodName() {
			return methodName;
		}

		public IModeledClass getModeledClass() {
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public Class getUnderlyingClass() {
			return method.getDeclaringClass();
		}

		public IMethodSignature getSignature() {
			if (methodName != null) {
				return methodName.getSignature();
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		/**
		 * Abstract methods report no bytecode, and any other method is taken to have some.
		 */
		public boolean hasBytecode() {
			if (method != null) {
				return !this.isAbstract();
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public boolean isClassConstructor() {
			// a static block of code
			if (method != null) {
				return method.getName().equals("<clinit>");
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		/**
		 * Always true, whether or not restricted members are included.
		 */
		public boolean isComplex() {
			return true;
		}

		public boolean isComplex(boolean includeRestricted) {
			return true;
		}

		/**
		 * Matches by name only, so any method called main counts, whatever its parameters or
		 * modifiers.
		 */
		public boolean isEntryPoint() {
			if (method != null) {
				return method.getName().equals("main");
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public boolean isInstanceConstructor() {
			// a <init> constructor
			if (method != null) {
				return method.getName().equals("<init>");
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public boolean isRemote() {
			// RMI methods declare that they can throw RemoteException
			if (method != null) {
				// Only an exact RemoteException entry in the throws clause counts, since
				// List.contains uses Class equality; a declared subclass alone gives false, as
				// does any failure to load the class.
				try {
					Class remoteException = Class.forName("java.rmi.RemoteException");
					return Arrays.asList(method.getExceptionTypes()).contains(remoteException);
				} catch (Throwable t) {
					return false;
				}
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public boolean isStatic() {
			if (method != null) {
				return Modifier.isStatic(method.getModifiers());
			}
			throw new UnsupportedOperationException(NOT_IMPLEMENTED);
		}

		public static SimpleModeledMethod getInstance(Method m) {
			return new SimpleModeledMethod(m);
		}

		public boolean isAbstract() {
			return Modifier.isAbstract(method.getModifiers());
		}

	}

}
