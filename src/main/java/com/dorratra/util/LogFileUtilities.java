package com.dorratra.util;

import com.dorratra.util.io.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Helpers for the log files named in log4j properties (keys log4j.appender.&lt;name&gt;.File).
 */
public final class LogFileUtilities
{
    private static final String kAppenderPrefix = "log4j.appender.";
    private static final String kFileSuffix = ".File";
    private static final String kNameSeparator = "_";
    private static final String kTimestampFormat = "yyyyMMdd-HHmmss-SSS";

    /**
     * The last timestamp handed out, so two calls in the same millisecond still get different
     * names.
     */
    private static long sLastTimestamp = 0;

    private LogFileUtilities()
    {
    }

    /**
     * The keys of the log4j appender file properties (log4j.appender.&lt;name&gt;.File) that
     * have a value.
     */
    public static List getAppendersBasedOnFile(Properties properties)
    {
        List result = new ArrayList();
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            // The next dot after the prefix must begin ".File", so the appender name holds no dot.
            // log4j.appender.A.File counts, but log4j.appender.A.x.File does not.
            if (key.startsWith(kAppenderPrefix) && key.endsWith(kFileSuffix)
                && key.indexOf('.', kAppenderPrefix.length()) == key.length() - kFileSuffix.length()
                && !StringUtils.isEmpty(properties.getProperty(key)))
            {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Creates the directories the log file is to be written in.
     */
    public static void ensureLogFilePath(String filePath)
    {
        // The path is trimmed, so spaces around a property value do not reach the directory name.
        // A bare "Agent.log" has no parent, and nothing is created.
        File parent = new File(filePath.trim()).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
    }

    /**
     * The file name with a timestamp (unique within this process) before its extension:
     * logs/Agent.log becomes logs/Agent_20240131-235959-123.log.
     */
    public static String appendUniqueTimestampToLogFileName(String fileName)
    {
        long now;
        synchronized (LogFileUtilities.class)
        {
            // Each call takes a later millisecond than the one before, even if the clock repeats
            // or goes back.
            now = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
            sLastTimestamp = now;
        }
        // A new SimpleDateFormat is made for each call, because that class is not thread-safe.
        return insertBeforeExtension(fileName, new SimpleDateFormat(kTimestampFormat).format(new Date(now)));
    }

    /**
     * The file name with the identifier before its extension, characters that are not letters,
     * digits, '-' or '.' replaced by '_': logs/Agent.log and "Tomcat|1" give logs/Agent_Tomcat_1.log.
     * A null identifier leaves the name as it is.
     */
    public static String appendIdentifierToLogFileName(String fileName, String identifier)
    {
        if (identifier == null)
        {
            return fileName;
        }
        StringBuffer processed = new StringBuffer(identifier.length());
        for (int i = 0; i < identifier.length(); i++)
        {
            char c = identifier.charAt(i);
            processed.append((Character.isLetterOrDigit(c) || c == '-' || c == '.') ? c : '_');
        }
        return insertBeforeExtension(fileName, processed.toString());
    }

    /**
     * Moves a log file to a new name. If the target exists it is appended to when append is true,
     * and replaced otherwise. Returns false if the file could not be moved.
     */
    public static boolean renameLogFile(String oldFileName, String newFileName, boolean append, int bufferSize)
    {
        File oldFile = new File(oldFileName);
        File newFile = new File(newFileName);
        if (!oldFile.exists())
        {
            return false;
        }
        // In replace mode the target is deleted first. If it cannot be deleted, nothing is moved.
        if (newFile.exists() && !append && !newFile.delete())
        {
            return false;
        }
        // A plain rename is tried only when there is no target. Appending, or a failed rename such
        // as one across file systems, falls through to copying.
        if (!newFile.exists() && oldFile.renameTo(newFile))
        {
            return true;
        }
        try
        {
            InputStream in = new BufferedInputStream(new FileInputStream(oldFile), bufferSize);
            try
            {
                // The target is opened for appending, so its existing content stays ahead of the
                // old log.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile, true), bufferSize);
                try
                {
                    StreamCopier.copy(in, out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return false;
        }
        // If the source cannot be deleted after the copy, both files remain and the result is
        // false.
        return oldFile.delete();
    }

    private static String insertBeforeExtension(String fileName, String insert)
    {
        int nameStart = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar)) + 1;
        int dot = fileName.lastIndexOf('.');
        // A dot in a directory name or at the start of the file name is not an extension.
        // "logs.d/Agent" gives "logs.d/Agent_x" and ".log" gives ".log_x".
        if (dot <= nameStart)
        {
            return fileName + kNameSeparator + insert;
        }
        return fileName.substring(0, dot) + kNameSeparator + insert + fileName.substring(dot);
    }
}
