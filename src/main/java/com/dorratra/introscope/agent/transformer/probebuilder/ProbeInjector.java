package com.dorratra.introscope.agent.transformer.probebuilder;

import com.dorratra.org.objectweb.asm.ClassReader;
import com.dorratra.org.objectweb.asm.ClassVisitor;
import com.dorratra.org.objectweb.asm.ClassWriter;
import com.dorratra.org.objectweb.asm.Label;
import com.dorratra.org.objectweb.asm.MethodVisitor;
import com.dorratra.org.objectweb.asm.Opcodes;
import com.dorratra.org.objectweb.asm.Type;
import com.dorratra.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Rewrites the byte code of a class so that every method that the directives name follows the
 * probe protocol of the agent shim: on entry it loads its (already started) tracer through
 * AgentShim.ProbeBuilderEntryPoint_loadTracer, and on every return and every exception leaving the
 * method it calls IMethodTracer_finishTrace on it.
 */
final class ProbeInjector
{
	private static final String kAgentShim = "com/dorratra/introscope/agent/AgentShim";
	private static final String kMethodTracer = "com/dorratra/introscope/agent/trace/IMethodTracer";
	private static final String kLoadTracerDescriptor = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)L" + kMethodTracer + ";";

	private ProbeInjector()
	{
	}

	/**
	 * Returns the instrumented class bytes, or null if no method of the class is probed.
	 *
	 * @param loader the defining loader of the class, used to find common super classes
	 */
	static byte[] inject(byte[] classBytes, final ClassLoader loader, final ProbeDirectives directives)
	{
		ClassReader reader = new ClassReader(classBytes);
		// Interfaces are never changed, default methods included.
		if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0)
		{
			return null;
		}
		final String className = reader.getClassName().replace('/', '.');
		// Passing the reader lets unchanged methods be copied as they are. COMPUTE_FRAMES is
		// needed because the added handler changes the stack map frames.
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES)
		{
			protected ClassLoader getClassLoader()
			{
				// Classes of the bootstrap loader come with a null loader, so supertypes are then
				// looked up through the system loader.
				return loader != null ? loader : ClassLoader.getSystemClassLoader();
			}

			protected String getCommonSuperClass(String type1, String type2)
			{
				try
				{
					return super.getCommonSuperClass(type1, type2);
				}
				catch (Throwable t)
				{
					// a type that cannot be loaded here (or the class being defined itself)
					return "java/lang/Object";
				}
			}
		};
		// This is a one-element array so the anonymous visitor can set the flag.
		final boolean[] probed = { false };
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer)
		{
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
			{
				MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
				String encoding = directives.getTracerEncoding(className, name);
				// Abstract and native methods have no body to wrap, and bridge methods and
				// <clinit> are left alone. Constructors are probed only when a directive names
				// <init>.
				if (encoding == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE)) != 0 || name.equals("<clinit>"))
				{
					return visitor;
				}
				probed[0] = true;
				return new ProbeAdapter(visitor, access, name, descriptor, className, encoding);
			}
		}, ClassReader.EXPAND_FRAMES);
		return probed[0] ? writer.toByteArray() : null;
	}

	/**
	 * Adds the probe to one method: the tracer is kept in a new local, a catch-all handler around
	 * the body finishes the trace and rethrows.
	 */
	private static final class ProbeAdapter extends AdviceAdapter
	{
		private final String fClassName;
		private final String fMethodName;
		private final String fDescriptor;
		private final String fEncoding;
		private final Label fBodyStart = new Label();
		private int fTracer;

		ProbeAdapter(MethodVisitor visitor, int access, String name, String descriptor, String className, String encoding)
		{
			super(Opcodes.ASM9, visitor, access, name, descriptor);
			fClassName = className;
			fMethodName = name;
			fDescriptor = descriptor;
			fEncoding = encoding;
		}

		protected void onMethodEnter()
		{
			// The id is the hashCode of class, method, descriptor and encoding together. The same
			// combination always gives the same id, but different ones can collide.
			push((fClassName + fMethodName + fDescriptor + fEncoding).hashCode());
			push(fClassName);
			push(fMethodName);
			push(fDescriptor);
			if ((methodAccess & Opcodes.ACC_STATIC) != 0)
			{
				// Static methods have no instance, so null is passed in its place.
				visitInsn(Opcodes.ACONST_NULL);
			}
			else
			{
				// In a constructor, AdviceAdapter calls onMethodEnter after the super or this
				// constructor call, so "this" is initialized here.
				loadThis();
			}
			push(fEncoding);
			visitMethodInsn(Opcodes.INVOKESTATIC, kAgentShim, "ProbeBuilderEntryPoint_loadTracer", kLoadTracerDescriptor, false);
			fTracer = newLocal(Type.getObjectType(kMethodTracer));
			storeLocal(fTracer);
			// The protected range starts after the tracer is stored, so the handler never reads an
			// unset local.
			visitLabel(fBodyStart);
		}

		protected void onMethodExit(int opcode)
		{
			// a throw is finished by the handler, which covers the whole body
			if (opcode != Opcodes.ATHROW)
			{
				finishTrace();
			}
		}

		public void visitMaxs(int maxStack, int maxLocals)
		{
			// The handler is placed after all of the method's code, so it is reached only through
			// the exception table.
			Label handler = new Label();
			visitLabel(handler);
			finishTrace();
			visitInsn(Opcodes.ATHROW);
			// added last, so that the method's own handlers come first in the exception table
			visitTryCatchBlock(fBodyStart, handler, handler, null);
			super.visitMaxs(maxStack, maxLocals);
		}

		private void finishTrace()
		{
			loadLocal(fTracer);
			visitMethodInsn(Opcodes.INVOKEINTERFACE, kMethodTracer, "IMethodTracer_finishTrace", "()V", true);
		}
	}
}
