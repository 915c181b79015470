/*
 * Formats business transaction metric names by filling in placeholders with values from the
 * IBizTrx stored in the invocation data under "BusinessTrxData". The four placeholders are handled
 * in a fixed order: definition, process, transaction, then component. Only the first occurrence of
 * each is replaced. The work is done in a per-thread reusable builder. Any failure is reported
 * through the agent's feedback channel, and the name is then returned unformatted.
 */
package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

/**
 * This implementation of the INameFormatter class is used to format Business Transaction Metric names.
 */
public class BizTrxNameFormatter implements INameFormatter
{
   /**
    * Used only to report formatting failures.
    */
   private IModuleFeedbackChannel fFeedback;

   /**
    * Placeholders are kept as char arrays so their length gives the end of the span to replace.
    * For example, "{Business Process}" is 18 chars, so a match at index 5 replaces indices 5 to
    * 23.
    */
   private static final char[] kBusinessDefinitionPlaceHolder = new String ("{Business Definition}").toCharArray ();
   private static final char[] kBusinessProcessPlaceHolder = new String ("{Business Process}").toCharArray ();
   private static final char[] kBusinessTransactionPlaceHolder = new String ("{Business Transaction}").toCharArray ();
   private static final char[] kBusinessTransactionComponentPlaceHolder = new String ("{Business Transaction Component}").toCharArray ();


   /**
    * One builder per thread, so concurrent format calls never share a buffer. Each call loads its
    * name with setString before searching.
    */
   private static ThreadLocal NameFormatterBuilder = new ThreadLocal ()
      {
         protected Object initialValue ()
         {
            return new WilyStringBuilder ();
         }
      };



   public BizTrxNameFormatter (IAgent pAgent)
   {
      fFeedback = pAgent.IAgent_getModuleFeedback ();
   }



   public String INameFormatter_format (String pName, InvocationData pData)
   {
      Assertion.wilyAssert (pName != null);
      // Starting from pName means that if any step throws, the caller gets the unformatted name
      // back.
      String lResult = pName;
      try
      {
         WilyStringBuilder lBldr = (WilyStringBuilder) NameFormatterBuilder.get ();
         lBldr.setString (pName);

         // Each later search scans the whole builder. A replacement text that itself contains a
         // later placeholder is therefore substituted in a following step.
         int lIndex = lBldr.indexOf (kBusinessDefinitionPlaceHolder);
         if (lIndex >= 0)
         {
            String lReplacementText = getBusinessDefinitionName (pData);
            // The builder is reassigned from replace's return value.
            lBldr = lBldr.replace (lIndex, lIndex + kBusinessDefinitionPlaceHolder.length, lReplacementText);
         }

         lIndex = lBldr.indexOf (kBusinessProcessPlaceHolder);
         if (lIndex >= 0)
         {
            String lReplacementText = getBusinessProcessName (pData);
            lBldr = lBldr.replace (lIndex, lIndex + kBusinessProcessPlaceHolder.length, lReplacementText);
         }

         lIndex = lBldr.indexOf (kBusinessTransactionPlaceHolder);
         if (lIndex >= 0)
         {
            String lReplacementText = getBusinessTransactionName (pData);
            lBldr = lBldr.replace (lIndex, lIndex + kBusinessTransactionPlaceHolder.length, lReplacementText);
         }

         lIndex = lBldr.indexOf (kBusinessTransactionComponentPlaceHolder);
         if (lIndex >= 0)
         {
            String lReplacementText = getBusinessTransactionComponentName (pData);
            lBldr = lBldr.replace (lIndex, lIndex + kBusinessTransactionComponentPlaceHolder.length, lReplacementText);
         }

         lResult = lBldr.toString ();
      }
      catch (ThreadDeath t)
      {
         // ThreadDeath is rethrown so a thread stop is not swallowed. Every other Throwable is
         // logged instead.
         throw t;
      }
      catch (Throwable t)
      {
         try
         {
            fFeedback.error ("An error occurred formatting business definition name.");
            fFeedback.verbose (t);
         }
         catch (ThreadDeath t2)
         {
            throw t2;
         }
         catch (Throwable t2)
         {
            // Don't allow success or failure condition to bleed through
         }
      }
      return (lResult);
   }


   /**
    * If no IBizTrx is stored, the getters below throw a NullPointerException. The format method's
    * catch turns this into returning the original name.
    */
   protected IBizTrx getBizTrx (InvocationData pData)
   {
      Assertion.wilyAssert (pData != null);
      IBizTrx lBiztrx = (IBizTrx) pData.get ("BusinessTrxData");
      return (lBiztrx);
   }

   protected String getBusinessDefinitionName (InvocationData pData)
   {
      IBizTrx lBiztrx = getBizTrx(pData);
      return (lBiztrx.getBizFullName());
   }

   protected String getBusinessProcessName (InvocationData pData)
   {
      IBizTrx lBiztrx = getBizTrx(pData);
      return (lBiztrx.getBizProcessName());
   }

   protected String getBusinessTransactionName (InvocationData pData)
   {
      IBizTrx lBiztrx = getBizTrx(pData);
      return (lBiztrx.getBizTrxName());
   }

   protected String getBusinessTransactionComponentName (InvocationData pData)
   {
      IBizTrx lBiztrx = getBizTrx(pData);
      return (lBiztrx.getBizTrxComponentName());
   }

}
