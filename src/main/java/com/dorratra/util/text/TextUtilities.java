package com.dorratra.util.text;

/**
 * Shared message parts for building compound messages.
 */
public final class TextUtilities {

    /**
     * One instance each, created when the class loads and returned by every call, so all callers
     * share it.
     */
    private static final ILocalizableMessage kSpaceMessage = new LocalizedMessage(" ");
    private static final ILocalizableMessage kSentenceTerminatorMessage = new LocalizedMessage(".");

    private TextUtilities() {}

    /**
     * The separator placed between two parts of a compound message.
     */
    public static ILocalizableMessage getSpaceLocalizableMessage() {
        return kSpaceMessage;
    }

    /**
     * The mark that ends a compound message built as a sentence.
     */
    public static ILocalizableMessage getSentenceTerminatorLocalizableMessage() {
        return kSentenceTerminatorMessage;
    }
}
