/*
 * Names one mailbox by its post office's specifier and its mailbox number. It is serializable, and
 * equals and hashCode cover both fields, so an address works as a hash key.
 */
package com.dorratra.isengard.postoffice;

import java.io.Serializable;

/**
 * Address of a {@link Mailbox}: the specifier of its post office and its mailbox number.
 */
public final class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PostOfficeSpecifier fPostOffice;
    private final int fMailboxNumber;

    public Address(PostOfficeSpecifier postOffice, int mailboxNumber) {
        fPostOffice = postOffice;
        fMailboxNumber = mailboxNumber;
    }

    public PostOfficeSpecifier getPostOffice() {
        return fPostOffice;
    }

    public int getMailboxNumber() {
        return fMailboxNumber;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address other = (Address)o;
        // The int comparison runs first as the cheap test; a null post office throws
        // NullPointerException here.
        return fMailboxNumber == other.fMailboxNumber && fPostOffice.equals(other.fPostOffice);
    }

    public int hashCode() {
        // For example, a specifier hashing to 7 with mailbox 3 gives 7 * 31 + 3 = 220; int
        // overflow wraps silently.
        return fPostOffice.hashCode() * 31 + fMailboxNumber;
    }

    /** Gives "hub:postoffice#number". */
    public String toString() {
        return fPostOffice.toString() + '#' + fMailboxNumber;
    }
}
