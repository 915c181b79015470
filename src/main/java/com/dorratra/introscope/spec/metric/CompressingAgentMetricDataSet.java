/*
 * Packs a batch of agent metric bindings into a compact form for transfer and unpacks them again
 * through toArray. The first binding sets a start time, stop time and frequency that all packed
 * entries share, so these are stored once. Bindings that share them have their integer, long or
 * string values bit-packed into int buffers, one buffer per metric. Bindings that differ are kept
 * whole. Externalization writes the shared header, the three packed groups and then the kept
 * bindings, and readExternal reads them back in that same order.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.util.bit.BitPacking;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
  * Bit-packs agent metric data that shares the first binding's frequency and
  * timeslice; bindings that differ are kept uncompressed.
  */
public class CompressingAgentMetricDataSet implements Externalizable, ICompressedTimesliceData {
   private static final long serialVersionUID = -5097803348005109597L;
   /**
    * Start timestamp in millis of the first binding; every packed entry is rebuilt with it, since
    * packing drops each value's own timestamps.
    */
   private long fStartTime;
   private long fEndTime;
   /**
    * Frequency of the first binding, shared by all packed entries. It stays null when the set was
    * built from an empty array.
    */
   private Frequency fFrequency;
   /**
    * Each packed group stays null rather than empty when no binding of that type was packed, and
    * both the externalized form and toArray treat null as "no entries".
    */
   private Data[] fIntegerBindings;
   private Data[] fLongBindings;
   private Data[] fStringBindings;
   /**
    * Bindings whose frequency or timestamps differ from the first binding's, kept as given and
    * serialized with writeObject.
    */
   private AgentMetricData[] fUncompressedBindings;
   
   /**
    * Pairs a metric with its packed int buffer. A null buffer marks a binding whose data was
    * absent, because the pack methods only allocate a buffer when there is data.
    */
   private static class Data implements Externalizable {
      private static final long serialVersionUID = -187396941075654753L;
      private AgentMetric fMetric;
      private int[] fValue;
      
      public Data() {
      }

      public Data(AgentMetric metric, int[] value) {
         fMetric = metric;
         fValue = value;
      }
      
      public AgentMetric getMetric() {
         return fMetric;
      }
      
      public int[] getValue() {
         return fValue;
      }
      
      /**
       * Mirrors writeExternal: the metric object, then a length where -1 means a null buffer, then
       * that many ints. Any other negative length means the stream is damaged.
       */
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         fMetric = (AgentMetric) in.readObject();
         int length = in.readInt();
         if(length == -1) {
            fValue = null;
         } else if(length < -1) {
            throw new StreamCorruptedException("invalid value length " + length);
         } else {
            fValue = readInts(in, length);
         }
      }

      /**
       * Grows the array only as ints are actually read, starting at no more than 1024 and doubling
       * up to the declared length, so a huge length does not allocate up front. For a length of
       * 3000 the array goes 1024, 2048, then 3000.
       */
      private static int[] readInts(ObjectInput in, int length) throws IOException {
         int[] values = new int[Math.min(length, 1024)];
         for(int i = 0; i < length; i++) {
            if(i == values.length) {
               int[] grown = new int[(int) Math.min((long) length, (long) values.length * 2)];
               System.arraycopy(values, 0, grown, 0, values.length);
               values = grown;
            }
            values[i] = in.readInt();
         }
         return values;
      }

      public void writeExternal(ObjectOutput out) throws IOException {
         out.writeObject(fMetric);
         if(fValue == null) {
            out.writeInt(-1);
         } else {
            out.writeInt(fValue.length);
            for(int i = 0; i < fValue.length; i++) {
               out.writeInt(fValue[i]);
            }
         }
      }
   }
   
   public CompressingAgentMetricDataSet() {
   }
   
   /**
    * Bindings must be non-null and each must have a frequency and data value. The first binding
    * always matches itself, so it is always packed unless its value type is unknown.
    */
   public CompressingAgentMetricDataSet(AgentMetricData[] bindings) {
      if(bindings.length > 0) {
         fStartTime = bindings[0].getDataValue().getStartTimestampInMillis();
         fEndTime = bindings[0].getDataValue().getStopTimestampInMillis();
         fFrequency = bindings[0].getFrequency();
      }
      List integerBindings = new ArrayList();
      List longBindings = new ArrayList();
      List stringBindings = new ArrayList();
      List uncompressedBindings = new ArrayList();
      for(int iter = 0; iter < bindings.length; iter++) {
         // A binding goes to the uncompressed list if any one of frequency, start or stop differs,
         // because unpacking would otherwise give it the first binding's timestamps.
         if(!bindings[iter].getFrequency().equals(fFrequency) || bindings[iter].getDataValue().getStartTimestampInMillis() != fStartTime || bindings[iter].getDataValue().getStopTimestampInMillis() != fEndTime) {
            uncompressedBindings.add(bindings[iter]);
         } else {
            if(bindings[iter].getDataValue() instanceof IntegerTimeslicedValue) {
               integerBindings.add(packIntegerTimeslice(bindings[iter]));
            } else if(bindings[iter].getDataValue() instanceof LongTimeslicedValue) {
               longBindings.add(packLongTimeslice(bindings[iter]));
            } else if(bindings[iter].getDataValue() instanceof StringTimeslicedValue) {
               stringBindings.add(packStringTimeslice(bindings[iter]));
            } else {
               Assertion.wilyFail("unknown timesliced value data type "+bindings[iter].getDataValue().getClass());
            }
         }
      }
      // Lists are turned into arrays only when non-empty, so empty groups stay null and serialize
      // as a -1 length.
      if(integerBindings.size() > 0) {
         fIntegerBindings = (Data[]) integerBindings.toArray(new Data[0]);
      }
      if(longBindings.size() > 0) {
         fLongBindings = (Data[]) longBindings.toArray(new Data[0]);
      }
      if(stringBindings.size() > 0) {
         fStringBindings = (Data[]) stringBindings.toArray(new Data[0]);
      }
      if(uncompressedBindings.size() > 0) {
         fUncompressedBindings = (AgentMetricData[]) uncompressedBindings.toArray(new AgentMetricData[0]);
      }
   }
   
   /**
    * Reads a group written by writeData. The list capacity is capped at 1024 for the same reason
    * as readInts, so a bad length cannot force a large allocation before any items are read.
    */
   private Data[] readData(ObjectInput in) throws IOException, ClassNotFoundException {
      int length = in.readInt();
      if(length == -1) {
         return null;
      } else if(length < -1) {
         throw new StreamCorruptedException("invalid data length " + length);
      } else {
         List data = new ArrayList(Math.min(length, 1024));
         for(int i = 0; i < length; i++) {
            Data item = new Data();
            item.readExternal(in);
            data.add(item);
         }
         return (Data[]) data.toArray(new Data[data.size()]);
      }
   }
   
   /**
    * Field order must match writeExternal exactly, because the stream carries no field names.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      fStartTime = in.readLong();
      fEndTime = in.readLong();
      fFrequency = (Frequency) in.readObject();
      fIntegerBindings = readData(in);
      fLongBindings = readData(in);
      fStringBindings = readData(in);
      fUncompressedBindings = (AgentMetricData[]) in.readObject();
   }
   
   /**
    * Writes -1 for a null group so the reader can tell a missing group from an empty one.
    */
   private void writeData(ObjectOutput out, Data[] data) throws IOException {
      if(data == null) {
         out.writeInt(-1);
      } else {
         out.writeInt(data.length);
         for(int i = 0; i < data.length; i++) {
            data[i].writeExternal(out);
         }
      }
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(fStartTime);
      out.writeLong(fEndTime);
      out.writeObject(fFrequency);
      writeData(out, fIntegerBindings);
      writeData(out, fLongBindings);
      writeData(out, fStringBindings);
      out.writeObject(fUncompressedBindings);
   }

   /**
    * Layout: 6 bits holding the count's bit length minus one, the count itself, 6 bits holding the
    * shared field length minus one, then value, minimum and maximum each at that field length.
    * Subtracting one lets a 64-bit length fit in 6 bits (63). If the count needs 3 bits and the
    * widest field needs 4, bitCount is 6+3+6+12 = 27.
    */
   private Data packLongTimeslice(AgentMetricData binding) {
      Assertion.wilyAssert(binding.getDataValue() instanceof LongTimeslicedValue);
      LongTimeslicedValue bindValue = (LongTimeslicedValue)binding.getDataValue();
      int countLength = 0;
      int valueLength = 0;
      int minLength = 0;
      int maxLength = 0;
      int fieldLength = 0;
      int bitCount = 0;
      boolean dataAbsent = bindValue.dataIsAbsent();
      if(!dataAbsent) {
         countLength = BitPacking.bitLengthOfLong(bindValue.getDataPointCount());
         valueLength = BitPacking.bitLengthOfLong(bindValue.getValue());
         minLength = BitPacking.bitLengthOfLong(bindValue.getMinimum());
         maxLength = BitPacking.bitLengthOfLong(bindValue.getMaximum());
         // Value, minimum and maximum all use the widest of their three lengths, so the reader
         // needs only one length to read all three.
         fieldLength = max(valueLength, minLength, maxLength);
         bitCount += 6; // for bit length of count
         bitCount += countLength; // for count of data points
         bitCount += 6; // for bit length of value, min, and max
         bitCount += fieldLength * 3;
      }
      // bitCount is positive exactly when data is present, so absent data yields a null buffer,
      // which the unpack methods read as absent.
      int[] buf = bitCount > 0 ? new int[BitPacking.getIntBufferSize(bitCount)] : null;
      if(buf != null && !dataAbsent) {
         int bitIndex = 0;
         BitPacking.writeInt(buf, bitIndex, 6, countLength - 1);
         bitIndex += 6;
         BitPacking.writeLong(buf, bitIndex, countLength, bindValue.getDataPointCount());
         bitIndex += countLength;
         BitPacking.writeInt(buf, bitIndex, 6, fieldLength - 1);
         bitIndex += 6;
         BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getValue());
         bitIndex += fieldLength;
         BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getMinimum());
         bitIndex += fieldLength;
         BitPacking.writeLong(buf, bitIndex, fieldLength, bindValue.getMaximum());
         bitIndex += fieldLength;
      }
      return new Data(binding.getAgentMetric(), buf);
   }
   
   /**
    * A null buffer gives an absent value. A buffer whose first bit is 0 gives a present value with
    * a null string. Otherwise the next 32 bits are the byte count and the bytes follow.
    */
   private AgentMetricData unpackStringTimeslice(Data compressed) {
      String value = null;
      int[] buf = compressed.getValue();
      boolean dataAbsent = buf == null;
      if(!dataAbsent) {
         int bitIndex = 0;
         if(BitPacking.readInt(buf, bitIndex++, 1) == 1) {
            int numBytes = BitPacking.readInt(buf, bitIndex, 32);
            bitIndex += 32;
            // Decodes with the platform default charset, matching the getBytes call in
            // packStringTimeslice, so packer and unpacker must share that default.
            value = new String(BitPacking.readBytes(buf, bitIndex, numBytes));
         }
      }
      // A non-null string uses the constructor that takes the string. A null string uses the one
      // that takes the absent flag, which is false when a buffer existed.
      return new AgentMetricData(compressed.getMetric(), 
                                 fFrequency, 
                                 value != null ? new StringTimeslicedValue(compressed.getMetric().getAttributeType(),
                                                                           fStartTime,
                                                                           fEndTime,
                                                                           null,
                                                                           value) : new StringTimeslicedValue(compressed.getMetric().getAttributeType(),
                                                                                                              fStartTime,
                                                                                                              fEndTime,
                                                                                                              null,
                                                                                                              dataAbsent));
   }
   
   /**
    * Must read the same layout packIntegerTimeslice writes, with a 5-bit field length rather than
    * the 6 bits used for longs. The count is still read as a long.
    */
   private AgentMetricData unpackIntegerTimeslice(Data compressed) {
      long dataCount = 0;
      int value = 0;
      int min = 0;
      int max = 0;
      int[] buf = compressed.getValue();
      boolean dataAbsent = buf == null;
      if(!dataAbsent) {
         int bitIndex = 0;
         int countLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
         bitIndex += 6;
         dataCount = BitPacking.readLong(buf, bitIndex, countLength);
         bitIndex += countLength;
         // Five bits hold the field length minus one, so integer fields run from 1 to 32 bits.
         int fieldLength = BitPacking.readInt(buf, bitIndex, 5) + 1;
         bitIndex += 5;
         value = BitPacking.readInt(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
         min = BitPacking.readInt(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
         max = BitPacking.readInt(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
      }
      return new AgentMetricData(compressed.getMetric(), 
                                 fFrequency, 
                                 new IntegerTimeslicedValue(compressed.getMetric().getAttributeType(), 
                                                            fStartTime,
                                                            fEndTime,
                                                            null,
                                                            dataCount,
                                                            dataAbsent,
                                                            value,
                                                            min,
                                                            max));
   }
      
   /**
    * Reverses packLongTimeslice step by step. Both length headers are 6 bits wide and each holds
    * its length minus one.
    */
   private AgentMetricData unpackLongTimeslice(Data compressed) {
      long dataCount = 0;
      long value = 0;
      long min = 0;
      long max = 0;
      int[] buf = compressed.getValue();
      boolean dataAbsent = buf == null;
      if(!dataAbsent) {
         int bitIndex = 0;
         int countLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
         bitIndex += 6;
         dataCount = BitPacking.readLong(buf, bitIndex, countLength);
         bitIndex += countLength;
         int fieldLength = BitPacking.readInt(buf, bitIndex, 6) + 1;
         bitIndex += 6;
         value = BitPacking.readLong(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
         min = BitPacking.readLong(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
         max = BitPacking.readLong(buf, bitIndex, fieldLength);
         bitIndex += fieldLength;
      }
      return new AgentMetricData(compressed.getMetric(), 
                                 fFrequency,
                                 new LongTimeslicedValue(compressed.getMetric().getAttributeType(), 
                                                         fStartTime,
                                                         fEndTime,
                                                         null,
                                                         dataCount,
                                                         dataAbsent,
                                                         value,
                                                         min,
                                                         max));
   }

   /**
    * Writes one bit telling whether the string is non-null and, if it is, a 32-bit byte count and
    * the bytes. For "ab" this is 1+32+16 = 49 bits. Absent data leaves the buffer null.
    */
   private Data packStringTimeslice(AgentMetricData binding) {
      Assertion.wilyAssert(binding.getDataValue() instanceof StringTimeslicedValue);
      StringTimeslicedValue bindValue = (StringTimeslicedValue)binding.getDataValue();
      byte value[] = null;
      int bitCount = 0;
      boolean dataAbsent = bindValue.dataIsAbsent();
      int[] buf = null;
      if(!dataAbsent) {
         bitCount++; // is String null bit
         if(bindValue.getString() != null) {
            value = bindValue.getString().getBytes();
            bitCount += 32; // array length
            bitCount += value.length * 8;
         }
         buf = new int[BitPacking.getIntBufferSize(bitCount)];
         int bitIndex = 0;
         BitPacking.writeInt(buf, bitIndex++, 1, value != null ? 1 : 0);
         if(value != null) {
            BitPacking.writeInt(buf, bitIndex, 32, value.length);
            bitIndex += 32;
            BitPacking.writeBytes(buf, bitIndex, value);
         }
      }
      return new Data(binding.getAgentMetric(), buf);
   }

   /**
    * Same layout as packLongTimeslice except that the field-length header is 5 bits, since the
    * fields are ints. The count keeps a 6-bit header because it is a long.
    */
   private Data packIntegerTimeslice(AgentMetricData binding) {
      Assertion.wilyAssert(binding.getDataValue() instanceof IntegerTimeslicedValue);
      IntegerTimeslicedValue bindValue = (IntegerTimeslicedValue)binding.getDataValue();
      int countLength = 0;
      int valueLength = 0;
      int minLength = 0;
      int maxLength = 0;
      int fieldLength = 0;
      int bitCount = 0;
      boolean dataAbsent = bindValue.dataIsAbsent();
      if(!dataAbsent) {
         countLength = BitPacking.bitLengthOfLong(bindValue.getDataPointCount());
         valueLength = BitPacking.bitLengthOfInt(bindValue.getValue());
         minLength = BitPacking.bitLengthOfInt(bindValue.getMinimum());
         maxLength = BitPacking.bitLengthOfInt(bindValue.getMaximum());
         fieldLength = max(valueLength, minLength, maxLength);
         bitCount += 6; // for bit length of count
         bitCount += countLength; // for count of data points
         bitCount += 5; // for bit length of value, min, and max
         bitCount += fieldLength * 3;
      }
      int[] buf = bitCount > 0 ? new int[BitPacking.getIntBufferSize(bitCount)] : null;
      if(buf != null && !dataAbsent) {
         int bitIndex = 0;
         BitPacking.writeInt(buf, bitIndex, 6, countLength - 1);
         bitIndex += 6;
         BitPacking.writeLong(buf, bitIndex, countLength, bindValue.getDataPointCount());
         bitIndex += countLength;
         BitPacking.writeInt(buf, bitIndex, 5, fieldLength - 1);
         bitIndex += 5;
         BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getValue());
         bitIndex += fieldLength;
         BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getMinimum());
         bitIndex += fieldLength;
         BitPacking.writeInt(buf, bitIndex, fieldLength, bindValue.getMaximum());
         bitIndex += fieldLength;
      }
      return new Data(binding.getAgentMetric(), buf);
   }
   
   /**
    * Returns integer entries first, then long, then string, then the uncompressed ones. The order
    * of the bindings given to the constructor is not kept.
    */
   public AgentMetricData[] toArray() {
      List bindings = new ArrayList();
      if(fIntegerBindings != null) {
         for(int iter = 0; iter < fIntegerBindings.length; iter++) {
            bindings.add(unpackIntegerTimeslice(fIntegerBindings[iter]));
         }
      }
      if(fLongBindings != null) {
         for(int iter = 0; iter < fLongBindings.length; iter++) {
            bindings.add(unpackLongTimeslice(fLongBindings[iter]));
         }
      }
      if(fStringBindings != null) {
         for(int iter = 0; iter < fStringBindings.length; iter++) {
            bindings.add(unpackStringTimeslice(fStringBindings[iter]));
         }
      }
      if(fUncompressedBindings != null) {
         for(int iter = 0; iter < fUncompressedBindings.length; iter++) {
            bindings.add(fUncompressedBindings[iter]);
         }
      }
      return (AgentMetricData[]) bindings.toArray(new AgentMetricData[bindings.size()]);
   }
   
   private static int max(int a, int b, int c) {
      int max = a > b ? a : b;
      max = max > c ? max : c;
      return max;
   }
}
