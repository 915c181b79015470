/*
 * Holds text that is already final and returns it unchanged from both rendering methods, ignoring
 * the localizer and locale. A null passed to the constructor is stored as the text "null". When
 * externalized, only that text is written and read, using writeUTF and readUTF.
 */
package com.dorratra.util.text;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

public class LocalizedMessage implements ILocalizableMessage, Externalizable {

    private static final long serialVersionUID = 8533730963758294514L;
    private String            fMessage;
    
    /**
     * Required by Externalizable; the text stays null until readExternal runs.
     */
    public LocalizedMessage() {
        super();
    }
    
    public LocalizedMessage(String message) {
        super();
        if (message == null) {
            message = "null";
        }
        fMessage = message;
        
    }

    
    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer stringLocalizer, Locale locale) {
        return fMessage;
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer stringLocalizer) {
        return fMessage;
    }


    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        fMessage = input.readUTF();
    }


    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(fMessage);
    }
}
