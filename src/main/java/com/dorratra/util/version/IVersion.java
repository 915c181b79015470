package com.dorratra.util.version;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The release and build of a product, as read from its release strings.
 */
public interface IVersion {

    /**
     * These are the raw parts, not localized; the combined forms below take a localizer.
     */
    public String IVersion_getReleaseString();

    public String IVersion_getBuildNumberString();

    /**
     * @return the release and build in one localized line.
     */
    public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer);

    /**
     * Writes one line naming the product with its release and build.
     */
    public void IVersion_writeProductVersionBanner(IStringLocalizer localizer, IModuleFeedbackChannel feedback, String productName);
}
