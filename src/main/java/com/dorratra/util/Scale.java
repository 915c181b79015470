/*
 * Holds a mutable axis scale: the current min and max, defaults to reset to, and per-end flags for
 * growing to fit a value (expand) or shrinking around a data range (collapse). expandScale and
 * collapseScale apply a fixed 10% headroom, then pass both ends through WilyMath.roundToDecimal;
 * the raw variants take the headroom as an argument. A scale is persisted either as a DOM element
 * whose eight children are written and read in one fixed order, or via Externalizable with
 * matching write and read order. Static helpers format values through NumberFormatter.
 */
package com.dorratra.util;

import com.dorratra.util.xml.BadlyFormedXMLException;
import com.dorratra.util.xml.NodeListElementIterator;
import com.dorratra.util.xml.XMLAssistant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Scale implements Externalizable {

	/**
	 * This is the version identifier for serializable objects.
	 */
	private static final long	serialVersionUID						= 4648691300105478300L;

	/**
	 * Decimal places used to round friendly expand or collapse results and to format shortened
	 * non-integral values.
	 */
	private static final int	kFriendlyDecimalPlaces					= 1;

	/**
	 * Fraction added as margin: of the value itself when expanding, of the data span on each side
	 * when collapsing.
	 */
	private static final double	kFriendlyHeadroom						= 0.1;

	private static final String	kScaleElementName						= "Scale"; //$NON-NLS-1$

	private static final String	kScaleMinElementName					= "ScaleMin"; //$NON-NLS-1$

	private static final String	kScaleMaxElementName					= "ScaleMax"; //$NON-NLS-1$

	private static final String	kScaleDefaultMinElementName				= "ScaleDefaultMin"; //$NON-NLS-1$

	private static final String	kScaleDefaultMaxElementName				= "ScaleDefaultMax"; //$NON-NLS-1$

	private static final String	kScaleAutoExpandMinElementName			= "ScaleAutoExpandMin"; //$NON-NLS-1$

	private static final String	kScaleAutoExpandMaxElementName			= "ScaleAutoExpandMax"; //$NON-NLS-1$

	private static final String	kScaleAutoCollapseMinElementName		= "ScaleAutoCollapseMin"; //$NON-NLS-1$

	private static final String	kScaleAutoCollapseMaxElementName		= "ScaleAutoCollapseMax"; //$NON-NLS-1$

	/**
	 * Public no-arg constructor, needed by Externalizable; the field initializers give 0..10 with
	 * expansion on and collapse off.
	 */
	public Scale() {
	}

	/**
	 * Unlike the no-arg constructor, all four auto flags start off here, and the defaults equal
	 * the given bounds.
	 */
	public Scale(double min, double max) {
		fDefaultMin = min;
		fMin = min;
		fDefaultMax = max;
		fMax = max;
		fAutoExpandMax = false;
		fAutoExpandMin = false;
		fAutoCollapseMax = false;
		fAutoCollapseMin = false;
	}

	public Scale(double min,
			 double max,
			 double defaultMin,
			 double defaultMax,
			 boolean autoExpandMin,
			 boolean autoExpandMax,
			 boolean autoCollapseMin,
			 boolean autoCollapseMax) {
		fMin = min;
		fMax = max;
		fDefaultMin = defaultMin;
		fDefaultMax = defaultMax;
		fAutoExpandMax = autoExpandMax;
		fAutoExpandMin = autoExpandMin;
		fAutoCollapseMax = autoCollapseMax;
		fAutoCollapseMin = autoCollapseMin;
	}

	/**
	 * Reads eight consecutive child elements, each paired with its expected name, in the order
	 * doCreateDOMElement writes them: min, max, default min, default max, expand min, expand max,
	 * collapse min, collapse max.
	 */
	public Scale(Element element) throws BadlyFormedXMLException {
		NodeListElementIterator scaleElementIterator = new NodeListElementIterator(element);

		Element scaleMinElement = scaleElementIterator.nextXMLElement();
		fMin = XMLAssistant.parseDOMElementAsDouble(scaleMinElement, kScaleMinElementName);

		Element scaleMaxElement = scaleElementIterator.nextXMLElement();
		fMax = XMLAssistant.parseDOMElementAsDouble(scaleMaxElement, kScaleMaxElementName);

		Element scaleDefaultMinElement = scaleElementIterator.nextXMLElement();
		fDefaultMin = XMLAssistant.parseDOMElementAsDouble(scaleDefaultMinElement, kScaleDefaultMinElementName);

		Element scaleDefaultMaxElement = scaleElementIterator.nextXMLElement();
		fDefaultMax = XMLAssistant.parseDOMElementAsDouble(scaleDefaultMaxElement, kScaleDefaultMaxElementName);

		Element scaleAutoExpandMinElement = scaleElementIterator.nextXMLElement();
		fAutoExpandMin = XMLAssistant.parseDOMElementAsBoolean(scaleAutoExpandMinElement, kScaleAutoExpandMinElementName);

		Element scaleAutoExpandMaxElement = scaleElementIterator.nextXMLElement();
		fAutoExpandMax = XMLAssistant.parseDOMElementAsBoolean(scaleAutoExpandMaxElement, kScaleAutoExpandMaxElementName);

		Element scaleAutoCollapseMinElement = scaleElementIterator.nextXMLElement();
		fAutoCollapseMin = XMLAssistant.parseDOMElementAsBoolean(scaleAutoCollapseMinElement, kScaleAutoCollapseMinElementName);

		Element scaleAutoCollapseMaxElement = scaleElementIterator.nextXMLElement();
		fAutoCollapseMax = XMLAssistant.parseDOMElementAsBoolean(scaleAutoCollapseMaxElement, kScaleAutoCollapseMaxElementName);
	}

	/**
	 * Builds a new Scale field by field instead of using Object.clone, so no Cloneable is needed.
	 */
	public Object clone() {
		Scale scale = new Scale(fMin, fMax);
		scale.fDefaultMin = fDefaultMin;
		scale.fDefaultMax = fDefaultMax;
		scale.fAutoExpandMax = fAutoExpandMax;
		scale.fAutoExpandMin = fAutoExpandMin;
		scale.fAutoCollapseMax = fAutoCollapseMax;
		scale.fAutoCollapseMin = fAutoCollapseMin;
		return scale;
	}

	public boolean equals(Object objScale) {
		if (!(objScale instanceof Scale)) {
			return false;
		}
		Scale scale = (Scale) objScale;
		if (scale.fMin == (fMin) && scale.fMax == (fMax) && scale.fDefaultMin == fDefaultMin &&
			scale.fDefaultMax == fDefaultMax && scale.fAutoExpandMax == fAutoExpandMax &&
			scale.fAutoExpandMin == fAutoExpandMin && scale.fAutoCollapseMax == fAutoCollapseMax &&
			scale.fAutoCollapseMin == fAutoCollapseMin) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Mixes the same eight fields that equals compares, with a distinct constant for each flag
	 * state.
	 */
	public int hashCode() {
		int hash = 17;
		hash = hash * 37 + (fAutoExpandMax ? 34573 : 343460);
		hash = hash * 37 + (fAutoExpandMin ? 38457 : 340);
		hash = hash * 37 + (fAutoCollapseMax ? 47 : 3459);
		hash = hash * 37 + (fAutoCollapseMin ? 48762 : 12265);
		hash = hash * 37 + (new Double(fMin).hashCode());
		hash = hash * 37 + (new Double(fMax).hashCode());
		hash = hash * 37 + (new Double(fDefaultMin).hashCode());
		hash = hash * 37 + (new Double(fDefaultMax).hashCode());
		return hash;
	}

	/**
	 * int arguments are widened to double; min above max is stored as given.
	 */
	public void setBounds(int min, int max) {
		fMin = min;
		fMax = max;
	}

	public void setMin(int min) {
		fMin = min;
	}

	public void setMax(int max) {
		fMax = max;
	}

	public void setMin(long min) {
		fMin = min;
	}

	public void setMax(long max) {
		fMax = max;
	}

	public double getMin() {
		return fMin;
	}

	public double getMax() {
		return fMax;
	}

	/**
	 * Negative when max lies below min.
	 */
	public double getBreadth() {
		return fMax - fMin;
	}

	public void setDefaultMin(int min) {
		fDefaultMin = min;
	}

	public void setDefaultMax(int max) {
		fDefaultMax = max;
	}

	public void setDefaultMin(long min) {
		fDefaultMin = min;
	}

	public void setDefaultMax(long max) {
		fDefaultMax = max;
	}

	public double getDefaultMin() {
		return fDefaultMin;
	}

	public double getDefaultMax() {
		return fDefaultMax;
	}

	/**
	 * The reset methods leave the defaults unchanged.
	 */
	public void resetMinToDefault() {
		fMin = fDefaultMin;
	}

	public void resetMaxToDefault() {
		fMax = fDefaultMax;
	}

	public void resetToDefault() {
		fMin = fDefaultMin;
		fMax = fDefaultMax;
	}

	public void setAutoExpand(boolean autoExpand) {
		fAutoExpandMin = autoExpand;
		fAutoExpandMax = autoExpand;
	}

	public void setAutoExpandMax(boolean autoExpandMax) {
		fAutoExpandMax = autoExpandMax;
	}

	public void setAutoExpandMin(boolean autoExpandMin) {
		fAutoExpandMin = autoExpandMin;
	}

	public void setAutoCollapse(boolean autoCollapse) {
		fAutoCollapseMin = autoCollapse;
		fAutoCollapseMax = autoCollapse;
	}

	public void setAutoCollapseMax(boolean autoCollapseMax) {
		fAutoCollapseMax = autoCollapseMax;
	}

	public void setAutoCollapseMin(boolean autoCollapseMin) {
		fAutoCollapseMin = autoCollapseMin;
	}

	/**
	 * Turns both expand and collapse for the min end on or off; getAutoScaleMin is true only when
	 * both are on.
	 */
	public void setAutoScaleMin(boolean autoScale) {
		setAutoExpandMin(autoScale);
		setAutoCollapseMin(autoScale);
	}

	public void setAutoScaleMax(boolean autoScale) {
		setAutoExpandMax(autoScale);
		setAutoCollapseMax(autoScale);
	}

	public boolean getAutoExpandMin() {
		return fAutoExpandMin;
	}

	public boolean getAutoExpandMax() {
		return fAutoExpandMax;
	}

	/**
	 * True only in expand-only mode; with collapse also on, the end counts as auto-scaled instead.
	 */
	public boolean getAutoExpandMinDerived() {
		if (fAutoExpandMin && (!fAutoCollapseMin)) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean getAutoExpandMaxDerived() {
		if (fAutoExpandMax && (!fAutoCollapseMax)) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean getAutoScaleMin() {
		if (fAutoExpandMin && fAutoCollapseMin) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean getAutoScaleMax() {
		if (fAutoExpandMax && fAutoCollapseMax) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean getAutoCollapseMin() {
		return fAutoCollapseMin;
	}

	public boolean getAutoCollapseMax() {
		return fAutoCollapseMax;
	}

	/**
	 * Inclusive at both ends; if min exceeds max, no value is within bounds.
	 */
	public boolean withinBounds(double value) {
		if (fMin <= value && fMax >= value) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Acts only for a value outside the bounds. With scale 0..10, expand-max on and value 25, max
	 * becomes 25 × 1.1 = 27.5, while min stays 0 because 0 is below 25 × 0.9. Both ends are then
	 * rounded, even if only one moved.
	 */
	public void expandScale(double value) {
		if (!withinBounds(value)) {
			rawExpandScale(value, kFriendlyHeadroom);
			fMin = WilyMath.roundToDecimal(fMin, kFriendlyDecimalPlaces);
			fMax = WilyMath.roundToDecimal(fMax, kFriendlyDecimalPlaces);
		}
	}

	public void collapseScale(Range range) {
		if (rawCollapseScale(range, kFriendlyHeadroom)) {
			fMin = WilyMath.roundToDecimal(fMin, kFriendlyDecimalPlaces);
			fMax = WilyMath.roundToDecimal(fMax, kFriendlyDecimalPlaces);
		}
	}

	/**
	 * Candidates are pushed away from zero: value -20 with headroom 0.1 gives min -22 and max -18.
	 * Ends only move outward, and only when their expand flag is set; value 0 gives candidates of
	 * 0.
	 */
	public void rawExpandScale(double value, double headroom) {
		double min = (value < 0) ? value * (1 + headroom) : value * (1 - headroom);
		double max = (value > 0) ? value * (1 + headroom) : value * (1 - headroom);
		if (fAutoExpandMin) {
			fMin = (fMin < min) ? fMin : min;
		}
		if (fAutoExpandMax) {
			fMax = (fMax > max) ? fMax : max;
		}
	}

	/**
	 * Pads each side of the data range by span × headroom. Range [4,6] with headroom 0.1 gives
	 * 3.8..6.2, and ends only move inward when their collapse flag is set. A zero span becomes
	 * 1/headroom, so [5,5] pads to 4..6. An empty Range stores 0 and 0, so it collapses around 0.
	 * The return value tells whether either end moved.
	 */
	public boolean rawCollapseScale(Range range, double headroom) {
		double min = range.getLowerBound();
		double max = range.getUpperBound();
		double scaleLength = (max - min);
		if (scaleLength == 0) {
			scaleLength = 1 / headroom;
		}
		min -= scaleLength * headroom;
		max += scaleLength * headroom;
		boolean changed = false;
		if (fAutoCollapseMin) {
			if (min > fMin) {
				fMin = min;
				changed = true;
			}
		}
		if (fAutoCollapseMax) {
			if (max < fMax) {
				fMax = max;
				changed = true;
			}
		}
		// After a change, breadth must be at least two paddings. Example: collapse-min only, max
		// 3.9, range [4,6] makes min 3.8, which leaves breadth 0.1 < 0.4, so min is lowered to 3.9
		// - 0.4 = 3.5. When max may collapse, max is raised instead.
		double minimumSize = 2 * (scaleLength * headroom);
		if (changed) {
			if ((fMax - fMin) < minimumSize) {
				if (fAutoCollapseMax) {
					fMax = fMin + minimumSize;
				}
				else {
					fMin = fMax - minimumSize;
				}
			}
		}
		return changed;
	}

	/**
	 * Uses the default locale and the shortened form.
	 */
	public static String getNicelyFormattedString(double value) {
		return getNicelyFormattedString(value, true, Locale.getDefault());
	}

	public static String getNicelyFormattedString(double value, boolean shorten) {
		return getNicelyFormattedString(value, shorten, Locale.getDefault());
	}

	/**
	 * A value equal to its long cast (3.0) takes the long overloads; others (2.5) take the double
	 * path, as do NaN and values beyond the long range, whose cast no longer matches.
	 */
	public static String getNicelyFormattedString(double value, boolean shorten, Locale locale) {
		String nicelyFormattedString;
		if (shorten) {
			if ((long)value == value) {
				nicelyFormattedString = NumberFormatter.getNumericalApproximationString((long)value, locale);
			}
			else {
				nicelyFormattedString = NumberFormatter.getNumericalApproximationString(value, kFriendlyDecimalPlaces, locale);
			}
		}
		else {
			if ((long)value == value) {
				nicelyFormattedString = NumberFormatter.getNumericalString((long)value, locale);
			}
			else {
				nicelyFormattedString = NumberFormatter.getNumericalString(value, locale);
			}
		}
		return nicelyFormattedString;
	}

	/**
	 * Appends a new Scale element to the given parent; its children must keep this order for the
	 * Element constructor to read them back.
	 */
	public void doCreateDOMElement(Document doc, Element element) {
		Element scaleElement = doc.createElement(kScaleElementName);

		Element scaleMinElement = XMLAssistant.createDOMElementForDouble(doc, kScaleMinElementName, fMin);
		Element scaleMaxElement = XMLAssistant.createDOMElementForDouble(doc, kScaleMaxElementName, fMax);
		Element scaleDefaultMinElement = XMLAssistant.createDOMElementForDouble(doc, kScaleDefaultMinElementName, fDefaultMin);
		Element scaleDefaultMaxElement = XMLAssistant.createDOMElementForDouble(doc, kScaleDefaultMaxElementName, fDefaultMax);
		Element scaleAutoExpandMinElement = XMLAssistant.createDOMElementForBoolean(doc, kScaleAutoExpandMinElementName, fAutoExpandMin);
		Element scaleAutoExpandMaxElement = XMLAssistant.createDOMElementForBoolean(doc, kScaleAutoExpandMaxElementName, fAutoExpandMax);
		Element scaleAutoCollapseMinElement = XMLAssistant.createDOMElementForBoolean(doc,
																					  kScaleAutoCollapseMinElementName,
																					  fAutoCollapseMin);
		Element scaleAutoCollapseMaxElement = XMLAssistant.createDOMElementForBoolean(doc,
																					  kScaleAutoCollapseMaxElementName,
																					  fAutoCollapseMax);

		scaleElement.appendChild(scaleMinElement);
		scaleElement.appendChild(scaleMaxElement);
		scaleElement.appendChild(scaleDefaultMinElement);
		scaleElement.appendChild(scaleDefaultMaxElement);
		scaleElement.appendChild(scaleAutoExpandMinElement);
		scaleElement.appendChild(scaleAutoExpandMaxElement);
		scaleElement.appendChild(scaleAutoCollapseMinElement);
		scaleElement.appendChild(scaleAutoCollapseMaxElement);

		element.appendChild(scaleElement);
	}

	public String toString() {
		return new StringBuffer(getClass().getName()).append(", min: ") //$NON-NLS-1$
			.append(fMin)
			.append(", max: ") //$NON-NLS-1$
			.append(fMax)
			.append(", defaultMin: ") //$NON-NLS-1$
			.append(fDefaultMin)
			.append(", defaultMax: ") //$NON-NLS-1$
			.append(fDefaultMax)
			.append(", autoExpandMin: ") //$NON-NLS-1$
			.append(fAutoExpandMin)
			.append(", autoExpandMax: ") //$NON-NLS-1$
			.append(fAutoExpandMax)
			.append(", autoCollapseMin: ") //$NON-NLS-1$
			.append(fAutoCollapseMin)
			.append(", autoCollapseMax: ") //$NON-NLS-1$
			.append(fAutoCollapseMax)
			.toString();
	}

	/**
	 * The flags are written expand-max first, unlike the XML order; readExternal must read them in
	 * exactly this sequence.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(fMin);
		out.writeDouble(fMax);
		out.writeDouble(fDefaultMin);
		out.writeDouble(fDefaultMax);
		out.writeBoolean(fAutoExpandMax);
		out.writeBoolean(fAutoExpandMin);
		out.writeBoolean(fAutoCollapseMax);
		out.writeBoolean(fAutoCollapseMin);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fMin = in.readDouble();
		fMax = in.readDouble();
		fDefaultMin = in.readDouble();
		fDefaultMax = in.readDouble();
		fAutoExpandMax = in.readBoolean();
		fAutoExpandMin = in.readBoolean();
		fAutoCollapseMax = in.readBoolean();
		fAutoCollapseMin = in.readBoolean();
	}

	/**
	 * These initial values matter only for the no-arg constructor; the other constructors and
	 * readExternal overwrite every field.
	 */
	private double	fMin					= 0.0;

	private double	fMax					= 10.0;

	private double	fDefaultMin				= 0.0;

	private double	fDefaultMax				= 10.0;

	private boolean	fAutoExpandMax			= true;

	private boolean	fAutoExpandMin			= true;

	private boolean	fAutoCollapseMax		= false;

	private boolean	fAutoCollapseMin		= false;
}
