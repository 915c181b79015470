package com.dorratra.util.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class for file related operations. New
 * operations are added on an as-needed basis.
 */
public class FileUtils
{
   /**
    * This method returns true if the regular expression specified
    * in the first argument is found in the file specified by the
    * second argument, and false othwerwise.
    */
   public static boolean isExpressionInFile(String regEx, File fileToSearch)
      throws IOException
   {
      // Returns false, not an exception, for a bad pattern, a missing file or a read error; each
      // is only printed.
      boolean result = false;
      try
      {
         Pattern p = Pattern.compile(regEx);
         FileReader fr = new FileReader(fileToSearch);
         BufferedReader in = new BufferedReader(fr);
         String line = in.readLine();
         while (line != null)
         {
            Matcher m = p.matcher(line);
            // find matches anywhere in the line; a pattern is never matched across a line break.
            if (m.find())
            {
               result = true;
               break;
            }
            line = in.readLine();
         }
         in.close();
         fr.close();
      }
      catch (PatternSyntaxException pse)
      {
         System.out.println("Invalid regular expression: " + regEx);
         pse.printStackTrace();
      }
      catch (FileNotFoundException fnfe)
      {
         System.out.println("File not found: " + fileToSearch.toString());
         fnfe.printStackTrace();
      }
      catch (IOException ioe)
      {
         System.out.println(
            "Error accessing file: " + fileToSearch.toString());
         ioe.printStackTrace();
      }
      return result;
   }//end isExpressionInFile

   /**
    * This method returns true if the string specified
    * in the first argument is found in the file specified by the
    * second argument, and false othwerwise.
    */
   public static boolean isStringInFile(String strToSearch, String filename)
      throws IOException
   {
      boolean result = false;
      try
      {
         // Reads as UTF-8, unlike isExpressionInFile, which uses the platform default charset.
         Reader fr = new InputStreamReader(new FileInputStream(filename), "UTF-8");
         BufferedReader in = new BufferedReader(fr);
         String line = in.readLine();
         while (line != null)
         {
            if (line.indexOf(strToSearch) >= 0)
            {
               result = true;
               break;
            }
            line = in.readLine();
         }
         in.close();
         fr.close();
      }
      catch (FileNotFoundException fnfe)
      {
         System.out.println("File not found: " + filename);
         fnfe.printStackTrace();
      }
      catch (IOException ioe)
      {
         System.out.println("Error accessing file: " + filename);
         ioe.printStackTrace();
      }
      return result;
   }//end isStringInFile

   /**
    * This method appends the string specified in the first argument to the end of the
    * file path specified by the second argument.
    */
   public static void appendLineToFile(String lineToAdd, String fileStr)
      throws IOException
   {
      appendLineToFile(lineToAdd, new File(fileStr));
   }

   /**
    * This method appends the string specified in the first argument to the end of the
    * file path specified by the second argument.
    */
   public static void appendLineToFile(String lineToAdd, File fileToAppendTo)
      throws IOException
   {
      // Opens in append mode; the platform line separator follows the text.
      FileWriter fw = new FileWriter(fileToAppendTo, true);
      BufferedWriter out = new BufferedWriter(fw);
      try
      {
         out.write(lineToAdd);
         out.newLine();
      }
      catch (IOException ioe)
      {
         // A write error is printed and swallowed, so the caller gets no exception for it.
         ioe.printStackTrace();
      }
      finally
      {
         out.close();
         fw.close();
      }
   }//end method appendLineToFile(String,File)

   /**
    * This method appends a new line to the end of the file.
    */
   public static void appendNewLineToFile(String fileStr)
      throws IOException
   {
      appendNewLineToFile(new File(fileStr));
   }

   /**
    * This method appends a new line to the end of the file.
    */
   public static void appendNewLineToFile(File fileToAppendTo)
      throws IOException
   {
      FileWriter fw = new FileWriter(fileToAppendTo, true);
      BufferedWriter out = new BufferedWriter(fw);
      try
      {
         out.newLine();
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();
      }
      finally
      {
         out.close();
         fw.close();
      }
   }//end method appendNewLineToFile(File)

   /**
    * This method converts the specified file to a formatted string.
    */
   public static String convertFileToString(String fileStr) throws IOException
   {
      return convertFileToString(new File(fileStr));
   }

   /**
    * This method converts the specified file to a formatted string.
    */
   public static String convertFileToString(File f) throws IOException
   {
      StringBuffer sb = new StringBuffer();
      FileReader fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);
      // Reads in 1024-char chunks using the platform default charset; line endings are kept as in
      // the file.
      char[] buf = new char[1024];
      int num = 0;
      while ((num = br.read(buf)) != -1)
      {
         sb.append(String.valueOf(buf, 0, num));
         buf = new char[1024];
      }//end while
      br.close();
      fr.close();
      return sb.toString();
   }//end convertFileToString()

   /**
    * This method converts the specified string to a file.
    */
   public static void convertStringToFile(String s, String fileStr)
      throws IOException
   {
      convertStringToFile(s, new File(fileStr));
   }

   /**
    * This method converts the specified string to a file.
    */
   public static void convertStringToFile(String s, File f) throws IOException
   {
      FileWriter fw = new FileWriter(f);
      StringReader sr = new StringReader(s);
      BufferedReader br = new BufferedReader(sr);
      BufferedWriter bw = new BufferedWriter(fw);
      String ln = null;
      // Rewrites every line with the platform line separator, so a final line always ends with one
      // even if s did not.
      while ((ln = br.readLine()) != null)
      {
         bw.write(ln);
         bw.newLine();
      }
      br.close();
      bw.close();
      sr.close();
      fw.close();
   }//end convertStringToFile()

   /**
    * If the file is a non-absolute path, return a File object whose path is the
    * install directory followed by the file's path.  Otherwise, return
    * the File as it was passed in.
    */
   public static File getAbsoluteInstallPath(File f, String installDir)
   {
      File returnfile;
      // A relative path is joined to installDir with the platform separator; an absolute path is
      // returned as it is.
      if (!f.isAbsolute())
      {
         returnfile =
            new File(
               installDir
                  + System.getProperty("file.separator")
                  + f);
      }
      else
      {
         returnfile = f;
      }
      return returnfile;
   }

   /**
    * A useful convenience method when you don't want to instantiate a File
    * object but don't want to work with strings.
    * @see getAbsoluteInstallPath(File,String).
    */
   public static String getAbsoluteInstallPath(String fileStr, String installDir)
   {
      File returnfile = getAbsoluteInstallPath(new File(fileStr), installDir);
      return returnfile.toString();
   }

   //
   // These methods are useful for defining what "level" of parent 
   // directory one wishes to get when providing an absolute path.
   //
   // Example 1
   //		File f = new File("~/config/init/MoveClient.properties");
   // 		getRelativeParent(f, 1);	//returns "init"
   //
   // Example 2
   //		File f = new File("~/config/init/MoveClient.properties");
   // 		getRelativeParent(f, 2);	//returns "config/init"
   //
   public final int NATIVE_FILE_SEPARATOR = 0;
   public final int WINDOWS_FILE_SEPARATOR = 1;
   public final int UNIX_FILE_SEPARATOR = 2;

   public String getRelativeParent(File file, int level, int fileSeparator)
   {
      String fileSep;
      if (fileSeparator == WINDOWS_FILE_SEPARATOR)
      {
         fileSep = "\\";
      }
      else if (fileSeparator == UNIX_FILE_SEPARATOR)
      {
         fileSep = "/";
      }
      else
      {
         // Any value other than 1 or 2 falls back to the platform separator.
         fileSep = System.getProperty("file.separator");
      }
      if (level <= 0)
      {
         return "";
      }

      //Check to see if the specified level is greater than the number of parent directories
      //for the file in question.
      String fileSepRegex =
         System.getProperty("file.separator").replaceAll("\\\\", "\\\\\\\\");
      // Counts parent levels, e.g. a/b/c.txt splits into 3 parts, giving 2, so a level of 5 is cut
      // to 2.
      int pathLevels = file.toString().split(fileSepRegex).length - 1;
      if (level > pathLevels)
      {
         level = pathLevels;
      }

      //Iterate through the parent heirarchy
      File parentDir = file.getParentFile();
      String[] dirStack = new String[level];
      for (int j = 0; j < level; j++)
      {
         // Collected from the nearest parent outward, e.g. init then config, then written in
         // reverse as config/init.
         dirStack[j] = parentDir.getName();
         parentDir = parentDir.getParentFile();
      }

      //Reverse the order of the directories in the stack and return the result in a formatted
      //string
      StringBuffer sb = new StringBuffer();
      for (int j = (level - 1); j >= 0; j--)
      {
         sb.append(dirStack[j]);
         if (j > 0)
         {
            sb.append(fileSep);
         }
      }
      return sb.toString();
   }//end method getRelativeParent(File,int,int)
   
   public String getRelativeParent(File file, int level)
   {
      return getRelativeParent(file, level, NATIVE_FILE_SEPARATOR);
   }
   
	/**
	 * This method writes a specified belResource into a physical file
	 * at the specific location.  If a belResource already exists at that 
	 * location, it is overwritten.
	 */
	public static File writeResourceToFile(URL sourceUrl, String fileStr) throws IOException
	{
	    File dest = new File(fileStr);
	    InputStream in = null;
	    OutputStream out = null;
	    try
	    {
	    	 System.out.println("target = "+fileStr);
	    	 System.out.println("resource = "+sourceUrl.toString());
	
	        in = sourceUrl.openStream();
	        out = new FileOutputStream(dest);
	
	        FileUtils.copyBufferStream(in, out);
	        out.flush();
	        out.close();
	
	        in.close();
	
		}
		catch(IOException ioe)
		{
	    	System.out.println("Exception caught.");
	      if(out == null){System.out.println("out = null.");}
	      if(in == null){System.out.println("in == null");}
	      // Rethrows with only the message; the original stack trace is dropped.
	      throw new IOException(ioe.getMessage());
	   }
	   finally
	   {
	      if(out!=null)
	      {
	         out.flush();
	         out.close();
	      }
	      if(in!=null){in.close();}
	      
	   }
	    
	    return dest;
	}

	/**
	 * This method provides an efficient (relatively) streaming copy
	 * method for use in copying files, and the like.  Note that the
	 * caller is responsible for ensuring that the input stream and
	 * ouput stream are appropriately closed or reset, likewise calling
	 * flush() on the OutputStream aprior to calling close
	 */
	public static long copyBufferStream(InputStream is, OutputStream os, int bufferSizeInBytes) throws java.io.IOException
	{
		// bufferSizeInBytes must be at least 1, or each read returns 0 and the loop never ends.
		byte b[] = new byte[bufferSizeInBytes];
		return copyBufferStream(is,os,b);
	}
	
	public static long copyBufferStream(InputStream is, OutputStream os) throws java.io.IOException
	{
		final byte BUFFER[] = new byte[65536];
		
		// The buffer is new on every call, so this lock is never contended.
		synchronized(BUFFER)
		{
			return copyBufferStream(is,os,BUFFER);
		}
	}

	public static long copyBufferStream(InputStream is, OutputStream os, byte[] b) throws java.io.IOException
	{
		int read;
	
		long bytes = 0;
		
		// Returns the number of bytes copied, 0 for an empty stream; neither stream is closed.
		if( (read = is.read(b,0,b.length)) != -1 )
		{
			do
			{
				os.write(b,0,read);
		
				bytes += read;
			}
			while( (read = is.read(b,0,b.length)) != -1 );
		}
	
		os.flush();
		
		return bytes;
	}
	
	public boolean rename(String origFileStr, String newFileStr)
	{
		File origFile = new File(origFileStr);
		File newFile = new File(newFileStr);
		
		// A bare file name has no parent directory to create
		String newFileParentStr = newFile.getParent();
		// getParent is null for a bare file name, which has no directory to create.
		if(newFileParentStr != null)
		{
			File newFileParent = new File(newFileParentStr);
			if(!newFileParent.exists())
			{
				newFileParent.mkdirs();
			}
		}
		boolean success = origFile.renameTo(new File(newFileStr));
		return success;
	}
	
	public boolean renameInPlace(String origFileStr, String newName)
	{
		File origFile = new File(origFileStr);
		// The new file stays in the same directory; renameTo returns false instead of throwing.
		boolean success = origFile.renameTo(new File(origFile.getParent(),newName));
		
		return success;
	}//end method renameInPlace(String, String)
	
	private static final Charset UTF8CHARSET = Charset.forName("UTF-8");
    
	public static void convertStringToFileUtf8(String s, String outputFileName, Charset charset) throws IOException {
        
        FileOutputStream fw = new FileOutputStream(outputFileName);
        OutputStreamWriter writer = new OutputStreamWriter(fw, charset != null ? charset: UTF8CHARSET);
        StringReader sr = new StringReader(s);
        BufferedReader br = new BufferedReader(sr);
        
        try {
            String ln = null;
            while ((ln = br.readLine()) != null) {
                // Every line, including the last, is written ending in "\n" whatever the platform.
                writer.write(new StringBuffer(ln).append("\n").toString());
                
            }
        } finally {
        	if ( br!=null)
        	{
        		
        	br.close();
        	}
            if ( writer!=null)
        	{
            writer.close();
        	}
        }
        
    }//end convertStringToFileUtf8()
	//Reads the file with the given charset, or UTF-8 if none is given.
    public static String convertFileToStringUtf8(String inputFileName, Charset charset) throws IOException 
    {
    	  InputStreamReader read = new InputStreamReader(
                  new FileInputStream(inputFileName),charset != null ? charset: UTF8CHARSET);
    	  BufferedReader bufferedReader = new BufferedReader(read);
          String line = ("");
          StringBuffer sb=new StringBuffer();
          try
          {
          // Line endings become "\n", and a trailing one is added even if the file had none.
          while((line = bufferedReader.readLine()) != null) 
          {	  
        	  sb.append(line);
        	  sb.append("\n");
          }
          
          }
          finally
          {
            
        	if ( bufferedReader!=null)
        	{
        	 bufferedReader.close();
        	}
          }     
          return sb.toString();
    }

}
