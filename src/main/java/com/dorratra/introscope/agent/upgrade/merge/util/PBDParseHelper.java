/*
 * Static helpers for directive lines. getKeyword reads the first token of a line through a
 * StreamTokenizer set up so that letters, digits, path characters and most punctuation form words,
 * single and double quotes delimit strings, and '#' starts a comment. stripInitialHashes and
 * removeMiddleSpacesFrom are plain string cleanups that do not use the tokenizer.
 */
package com.dorratra.introscope.agent.upgrade.merge.util;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

public class PBDParseHelper {
    /**
     * Matches one or more whitespace characters, so a run of spaces and tabs acts as a single
     * separator.
     */
    private static final String kDelimiter = "[\\s]+";

    /**
     * Each call wraps the string in a new reader and tokenizer, so no state carries over between
     * calls.
     */
    private static StreamTokenizer getTokenizer(String directive) {
        StringReader reader = new StringReader(directive);
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        initializeStream(tokenizer);
        return tokenizer;
    }

    /**
     * Leading whitespace is skipped. In "TraceOneMethodOfClass: a.b.C m" the colon counts as a
     * word character, so the keyword is "TraceOneMethodOfClass:". An empty line, or one holding
     * only a comment, gives null.
     */
    public static String getKeyword(String directive) throws IOException {
        StreamTokenizer tokenizer = getTokenizer(directive);
        String keyword = getToken(tokenizer);
        return keyword;
    }

    private static void initializeStream(StreamTokenizer tokenizer) {
        // After resetSyntax every character is ordinary and numbers are not parsed, so only the
        // ranges set below have meaning and digits stay part of words.
        tokenizer.resetSyntax();

        tokenizer.wordChars('a','z');
        tokenizer.wordChars('A','Z');
        tokenizer.wordChars('\u00A0', '\u00FF');
        // All control characters and the space are whitespace. End-of-line is not made
        // significant, so line breaks only separate tokens.
        tokenizer.whitespaceChars(0x0, 0x20); 

        // For a quoted token, sval holds the text between the quotes, without the quotes
        // themselves.
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        tokenizer.commentChar('#');

        tokenizer.wordChars(0x2F, 0x2F); //slash
        tokenizer.wordChars(0x5C, 0x5C); //backslash
        tokenizer.wordChars(0x2E, 0x2E); // dot
        tokenizer.wordChars(0x3A, 0x3A); //colon
        tokenizer.wordChars(0x5f,0x5f); //underscore
        tokenizer.wordChars(0x2d, 0x2d); // dash
        tokenizer.wordChars(0x30, 0x39); // numbers 0-9
        tokenizer.wordChars(0x3C, 0x3E); // <>
        tokenizer.wordChars(0x24, 0x24);// $
        tokenizer.wordChars(0x2B, 0x2B);// +
        tokenizer.wordChars(0x60, 0x60);// `
        tokenizer.wordChars(0x28, 0x28);// (
        tokenizer.wordChars(0x29, 0x29);// )
        tokenizer.wordChars(0x2F, 0x2F);// /
        tokenizer.wordChars(0x3B, 0x3B);// ;
        tokenizer.wordChars(0x5B, 0x5B);// [
        tokenizer.wordChars(0x5D, 0x5D);// ]
        tokenizer.wordChars(0x2C, 0x2C);// ,
        tokenizer.wordChars(0x21, 0x21);// !
        tokenizer.wordChars(0x26, 0x26); //&
        tokenizer.wordChars(0x2A, 0x2A); //*
        tokenizer.wordChars(0x7B, 0x7B); //{
        tokenizer.wordChars(0x7D, 0x7D); //}
    }

    private static String getToken(StreamTokenizer tokenizer)
            throws IOException {
        String token = null;
        int decode = tokenizer.nextToken();

        // Only a word or a quoted string gives a value; any other token type, including end of
        // input, leaves the result null.
        if (decode == StreamTokenizer.TT_WORD || decode == '"' || decode == '\'') {
            token = tokenizer.sval;
        } else if (decode != '\n' && decode != StreamTokenizer.TT_EOF) {
            String.valueOf((char) decode);
        }

        return token;
    }

    /**
     * Returns the text from the first character that is not '#', so "##key" gives "key". An empty
     * string, or one made only of '#', gives null.
     */
    public static String stripInitialHashes(String aString)
    {
        String anotherString = null;

        for(int i = 0; i < aString.length(); i++)
        {
            if(aString.charAt(i) != '#')
            {
                anotherString = aString.substring(i);
                break;
            }
        }

        return anotherString;
    }

    /**
     * Splits on whitespace runs and rejoins with a single space after each piece, so "a  b" gives
     * "a b ". Leading whitespace makes an empty first piece, so " a" gives " a ", and "" gives "
     * ".
     */
    public static String removeMiddleSpacesFrom(String aString)
    {
        String[] temp = aString.split(kDelimiter);
        StringBuffer modified = new StringBuffer();
        for(int i = 0; i < temp.length; i++)
        {
            modified.append(temp[i]);
            modified.append(" ");
        }

        return modified.toString();
    }
}
