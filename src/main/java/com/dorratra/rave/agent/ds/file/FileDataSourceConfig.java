/*
 * Reads a file-monitor data source element into a list of directory scan specs and a props object,
 * then builds a FileSystemMonitor from both in parseConfig. Parsing works on a deep copy of the
 * element and handles its children in document order as scan-directory, fileset or property.
 * Fileset definitions are kept in a map keyed by name, so later scan-directory and include-fileset
 * elements can refer to them. When the copy ends up different from the input, notice comments and
 * a useDigest property are added, and the copy is returned by getUpdatedXMLElement.
 */
package com.dorratra.rave.agent.ds.file;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.rave.agent.config.ADataSourceConfig;
import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.rave.agent.config.DirectoryScanSpec;
import com.dorratra.rave.agent.config.IUpdatingDataSourceConfig;
import com.dorratra.rave.agent.config.parser.ElementParserHelper;
import com.dorratra.rave.agent.config.parser.PropertyParser;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.util.ExcludePattern;
import com.dorratra.util.GlobToRegularExpression;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.crimson.tree.CommentNode;
import org.apache.crimson.tree.ElementNode;
import org.apache.crimson.tree.TextNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileDataSourceConfig extends ADataSourceConfig implements IUpdatingDataSourceConfig {
   private static final String PROP_EXPLODE_ARCHIVE_FILES = "explodeArchiveFiles";
   private static final String PROP_DELAY_BETWEEN_ITERATIONS = "delayBetweenIterations";
   private static final String PROP_FILES_PER_ITERATION = "filesPerIteration";
   private static final String PROP_DELAY_BETWEEN_ARCHIVE_ITERATIONS = "delayBetweenArchiveIterations";
   private static final String PROP_ARCHIVE_FILES_PER_ITERATION = "archiveFilesPerIteration";
   private static final String PROP_MAX_FILE_SIZE_TO_UPLOAD = "maxFileSizeToUpload";
   private static final String PROP_USE_DIGEST = "useDigest";
   private static final String UNIT = "unit";
   /**
    * Maps "file-set:" plus a fileset name to its FileSetParser. It is created once in the
    * constructor and never cleared by parseConfig, so definitions from an earlier parse stay
    * visible, and a later fileset with the same name replaces the entry.
    */
   protected Map fFileSets;
   /**
    * Uses the same keys as fFileSets but holds OldFileSetParser instances. It is filled only while
    * old-style filesets are being converted, and include-fileset lookups during conversion resolve
    * against this map.
    */
   protected Map fOldFileSets;
   /**
    * Specs of enabled scan-directory elements in document order; replaced with a new list on each
    * parseConfig call.
    */
   protected List fScanDirectories;
   private FileDataSourceConfigProps fDataSourceConfigProps;
   /**
    * Rewritten copy of the data source element, or null when the input needed no rewrite; reset at
    * the start of every doParse.
    */
   protected Element updatedXMLElement;
   /**
    * False only when the element had no version attribute; while it is false, each fileset is
    * converted from the old form before being parsed.
    */
   private boolean fAssumeCurrent;
    /**
     * Receives debug output from ScanDirectoryParser; parseConfig replaces it with the caller's
     * channel before any parsing happens.
     */
    private IModuleFeedbackChannel fFeedback = new SystemOutFeedbackChannel("ChangeDetector_uninitialized");
   
   public FileDataSourceConfig() {
      fFileSets = new HashMap();
      fOldFileSets = new HashMap();
   }

   /**
    * A new scan list and default props are created before doParse, so each call starts from
    * defaults. A data source whose scan-directory elements are all disabled also fails the
    * emptiness check, since disabled ones are parsed but never added to the list.
    */
   public IPolledDataSource parseConfig(Element dataSourceRoot, IAgent agent, IModuleFeedbackChannel feedback, IStringLocalizer localizer) throws ConfigException {
      fFeedback = feedback;
      fScanDirectories = new LinkedList();
      fDataSourceConfigProps = new FileDataSourceConfigProps();
      
      doParse(dataSourceRoot);
            
      if (fScanDirectories.isEmpty()) {
        throw new ConfigException("No scan-directory elements defined for this datasource: "+dataSourceRoot.getAttribute("name"));
      }
      return new FileSystemMonitor(fScanDirectories, fDataSourceConfigProps);
   }

   /**
    * Repeats the main task every delayBetweenIterations, which is 3 by default or the configured
    * value times its unit multiplier. fDataSourceConfigProps is only set in parseConfig, so this
    * must be called after it.
    */
   public Schedule getMainTaskSchedule() {
      return Schedule.getRepetetiveSchedule(fDataSourceConfigProps.delayBetweenIterations);
   }

   protected void doParse(Element dataSourceRoot) throws ConfigException {
      // All parsing and rewriting happen on this deep copy, so the caller's element keeps its
      // content and can be compared against afterwards.
      Element clonedElement = (Element) dataSourceRoot.cloneNode(true);
      
      String version = ElementParserHelper.getOptionalAttribute(dataSourceRoot, "version");
      updatedXMLElement = null;
      fAssumeCurrent = true;
      
      // With no version, the copy is stamped 8.0 and filesets are converted from the old form.
      // With 7.1, it is stamped 8.0 and always reported as updated, but filesets are parsed as
      // current. With 8.0 it is parsed as is, and any other version is rejected.
      if( version == null ) {
         clonedElement.setAttribute( "version", "8.0" );
         fAssumeCurrent = false;
      }
      else if( version.equals( "7.1" ) ) {
         clonedElement.setAttribute( "version", "8.0" );
         updatedXMLElement = clonedElement;
      }
      else if( !version.equals( "8.0" ) ) {
         throw new ConfigException( "Unknown File Monitor DataSource Config Version: " + version );
      }
      
      // Document order matters here: a fileset must come before any scan-directory or
      // include-fileset that names it.
      for (Node child = clonedElement.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element) {
            parseElement((Element)child);
         }
      }
      
      // A difference in string form means parsing changed the copy, through the version stamp or a
      // fileset conversion; only then are the notice comment and the useDigest property added.
      if( ! clonedElement.toString().equals( dataSourceRoot.toString() ) ) {
         TextNode textNode = new TextNode("\n\t\t");
         CommentNode commentNode = new CommentNode( "One or more fileset elements were updated to fit the new schema.  " +
            "Please refer to the documentation on possible implications for the update" );
         Node firstChild = clonedElement.getFirstChild();
         
         // The comment goes before the original first child and the indentation text before the
         // comment, so the element opens with whitespace followed by the notice.
         if( firstChild != null ) {
            clonedElement.insertBefore( commentNode, firstChild );
            clonedElement.insertBefore( textNode, commentNode );
         }
         else {
            clonedElement.appendChild( commentNode );
            clonedElement.insertBefore( textNode, commentNode );
         }
         
         ElementNode useDigestElementNode = new ElementNode( "property" );
         useDigestElementNode.setAttribute( "name", PROP_USE_DIGEST );
         useDigestElementNode.setAttribute( "value", "needed" );
         // Places useDigest right after the leading run of property elements. Example: with
         // children text, property A, text, property B, text, fileset, the walk passes A and B and
         // stops at fileset with lastProperty = B, so the new property goes before the text
         // following B. If no property precedes the first other element, it goes before the first
         // non-text child. If the walk runs out of children, it is appended.
         if( firstChild != null ) {
            Node currentNode;
            boolean inserted = false;
            currentNode = firstChild;
            Node lastProperty = null;
            while( !inserted ) {
               if( currentNode instanceof Element ) {
                  if( currentNode.getNodeName().equals( "property" ) ) {
                     // A property that is the last child leaves nothing to insert before, so the
                     // new property is appended.
                     if( currentNode.getNextSibling() == null ) {
                        insertUseDigestElement( clonedElement, null );
                        inserted = true;
                        continue;
                     }
                     lastProperty = currentNode;
                     currentNode = currentNode.getNextSibling();
                     continue;
                  }
                  if( lastProperty != null ) {
                     currentNode = lastProperty.getNextSibling();
                  }
                  else {
                     currentNode = firstChild;
                     // Skips text nodes from the original first child onward, so the new property
                     // lands before the first node of another kind.
                     while( currentNode instanceof TextNode 
                        && currentNode != null ) {
                        
                        currentNode = currentNode.getNextSibling();
                     }
                  }
                  if( currentNode == null ) {
                     insertUseDigestElement( clonedElement, null );
                  }
                  else {
                     insertUseDigestElement( clonedElement, currentNode );
                  }
                  inserted = true;
               }
               else if( currentNode.getNextSibling() == null ) {
                  insertUseDigestElement( clonedElement, null );
                  inserted = true;
               }
               else {
                  currentNode = currentNode.getNextSibling();
               }
            }
         }
         else {
            insertUseDigestElement( clonedElement, null );
         }
         // Publishing the copy here makes getUpdatedXMLElement return it; for version 7.1 it was
         // already published before the children were parsed.
         updatedXMLElement = clonedElement;
      }
   }

   /**
    * Inserts the useDigest property element, preceded by an explanatory comment,
    * before the given node, or at the end when the node is null.
    *
    * @param clonedElement
    * @param currentNode
    */
   private void insertUseDigestElement(Element clonedElement, Node currentNode) {
      TextNode beforeCommentTextNode = new TextNode("\n\n\t\t");
      CommentNode useDigestCommentNode = new CommentNode( "The " + PROP_USE_DIGEST + " property has been added to your config file with the default setting of \"needed\".  " +
         "Please refer to the documentation for more information." );
      TextNode beforeElementTextNode = new TextNode( "\n\t\t" );
      TextNode afterElementTextNode = new TextNode( "\n\n\t\t" );
      ElementNode useDigestElementNode = new ElementNode( "property" );
      useDigestElementNode.setAttribute( "name", PROP_USE_DIGEST );
      useDigestElementNode.setAttribute( "value", "needed" );
      // The trailing whitespace node is placed first as an anchor, and each later node is inserted
      // before the one added just before it. The result reads: blank line, comment, newline,
      // property, blank line, then currentNode.
      if( currentNode == null ) {
         clonedElement.appendChild( afterElementTextNode );
      }
      else {
         clonedElement.insertBefore( afterElementTextNode, currentNode );
      }
      clonedElement.insertBefore( useDigestElementNode, afterElementTextNode );
      clonedElement.insertBefore( beforeElementTextNode, useDigestElementNode );
      clonedElement.insertBefore( useDigestCommentNode, beforeElementTextNode );
      clonedElement.insertBefore( beforeCommentTextNode, useDigestCommentNode );
   }
   
   /**
    * Update an existing fileset element from old-style to current.
    * Throws a config exception if the old-style fileset is not valid.
    *
    * @param element   The fileset elment to update.
    */
   private void updateFilesetElement(Element element) throws ConfigException {

      try {
        // Parse the fileset to be updated (does error checking too.)
         OldFileSetParser ofsp = new FileDataSourceConfig.OldFileSetParser();
         // Parses the old form into fOldFileSets; any ConfigException is thrown before children
         // are removed, so on failure the element is left unchanged.
         ofsp.doParse(fOldFileSets, element);
         
         // Delete the non-comment children of the fileset element so that the
         // converted child elements can be added in their place.
         Node child = element.getFirstChild();
         // After a removal the walk steps back to the previous sibling, so the following
         // getNextSibling lands on the node after the removed one. With no previous sibling, it
         // restarts at the new first child. Comment nodes are kept.
         while( child != null ) {
            if( ! ( child instanceof CommentNode ) ) {
               Node previousSibling = child.getPreviousSibling();
               element.removeChild( child );
               if( previousSibling == null ) {
                  child = element.getFirstChild();
                  continue;
               }
               child = previousSibling;
            }
            child = child.getNextSibling();
         }

         // Assign include/exclude patterns from the old-style fileset parser and 
         // initialize to empty arrays if they evaluate to null. (To make the rest cleaner.)
         String[] includes = ofsp.fIncludePatterns;
         String[] excludes = ofsp.fExcludePatterns;

         if( includes == null ) {
            includes = new String[0];
         }

         if( excludes == null ) {
            excludes = new String[0];
         }

         String lineSeparator = "\n";

         // Here the just-parsed fileset is translated into it's comparable nested structure
         // given that there are exclude patterns: every include pattern is nested
         // under each exclude element.
         if( excludes.length > 0 ) {
            for( int x = 0; x < excludes.length; x++ ) {
               ElementNode excludeElement = new ElementNode( "exclude" );
               excludeElement.setAttribute( "pattern", GlobToRegularExpression.convertGlobPattern( excludes[x] ) );
               if( includes.length > 0 ) {
                  for( int y = 0; y < includes.length; y++ ) {
                     ElementNode includeElement = new ElementNode( "include" );
                     includeElement.setAttribute( "pattern", GlobToRegularExpression.convertGlobPattern( includes[y] ) );
                     excludeElement.appendChild( new TextNode( lineSeparator + "\t\t\t\t" ) );
                     excludeElement.appendChild( includeElement );
                  }
               }
               excludeElement.appendChild( new TextNode( lineSeparator + "\t\t\t" ) );         
               element.appendChild( new TextNode( lineSeparator + "\t\t\t" ) );
               element.appendChild( excludeElement );
            }
         }
            // If there are no excludes but there are includes, they must be
            // included but commented out.  A comment block is created to
            // accomplish this, preceded by comments explaining the conversion.
         else if( includes.length > 0 ) {
            CommentNode commentNode = new CommentNode( 
               "Since there are no exclude elements in this fileset, there is no semantic equivalent for the current version." );
            element.appendChild( new TextNode( lineSeparator + "\t\t\t" ) );
            element.appendChild( commentNode );
            element.appendChild( new TextNode( lineSeparator + "\t\t\t" ) );
            commentNode = new CommentNode( "The conversion process will comment out the include elements." );
            element.appendChild( commentNode );
            CommentNode includeComment = new CommentNode();
            // The converted include elements are written as text inside a single comment, so they
            // appear in the file but are never parsed.
            StringBuffer includeNodes = new StringBuffer();
            if( includes.length > 0 ) {
               for( int y = 0; y < includes.length; y++ ) {
                  includeNodes.append( lineSeparator );
                  includeNodes.append( "\t\t\t\t" );
                  includeNodes.append( "<include pattern=\"" ); 
                  includeNodes.append( GlobToRegularExpression.convertGlobPattern( includes[y] ) );
                  includeNodes.append( "\" />" );
               }
            }
            includeNodes.append( lineSeparator );
            includeNodes.append( "\t\t\t" );
            includeComment.setData( includeNodes.toString() );
            element.appendChild( new TextNode( lineSeparator + "\t\t\t" ) );
            element.appendChild( includeComment );
         }
         // Puts the closing tag on its own line; with neither excludes nor includes, this
         // whitespace is the only child added back beside the kept comments.
         element.appendChild( new TextNode( lineSeparator + "\t\t" ) );
      }
      catch( ConfigException ce ) {
         // This exception is thrown from the fileset parser if the fileset
         // cannot be updated.  Only the error for exclude elements with
         // sub-nodes is allowable.
         if( ce.getMessage().equals( OldFileSetParser.EXCLUDE_HAS_SUB_NODES_ERROR ) ) {
            // In this case, the fileset could not be updated, but the overall config.
            // is still valid.
            fAssumeCurrent = true;
            // Returning leaves the element unchanged, so parseElement then parses it as current
            // form. Because fAssumeCurrent is now true, later filesets in this parse are not
            // converted either.
            return;
         }
         // This error was unexpected so rethrow it up to the parser.
         throw ce;
      }
   }

   /**
    * Handles one child of the data source element. Any element name other than scan-directory,
    * fileset or property, and any unknown property name, fails the whole parse.
    */
   private void parseElement(Element element) throws ConfigException {
      String elementName = element.getNodeName();
      if (elementName.equals("scan-directory")) {
         ScanDirectoryParser parser = new ScanDirectoryParser();
         parser.doParse(fFileSets, fScanDirectories, element);
      }
      else if (elementName.equals("fileset")) {
         
         if( ! fAssumeCurrent ) {
            // Conversion rewrites the element in place on the copy, so the FileSetParser below
            // reads the current form unless conversion was abandoned.
            updateFilesetElement( element );
         }
         
         FileSetParser parser = new FileDataSourceConfig.FileSetParser();
         parser.doParse(fFileSets, element);
      }
      else if (elementName.equals("property")) {
         PropertyParser propParser = new PropertyParser(element);
         String propName = propParser.getName();
         if( PROP_EXPLODE_ARCHIVE_FILES.equals( propName ) ) {
            fDataSourceConfigProps.explodeArchiveFiles = propParser.getBooleanValue();
         }
         else if( PROP_DELAY_BETWEEN_ITERATIONS.equals( propName ) ) {
            // The delay is the integer value times the multiplier PropertyParser derives from the
            // unit attribute, with 1 passed as the default. Example: value 5 with a multiplier of
            // 60 gives 300.
            fDataSourceConfigProps.delayBetweenIterations = 
                     propParser.getIntValue()*propParser.getTimeUnitMultiplier( UNIT, 1 );
         }
         else if( PROP_FILES_PER_ITERATION.equals( propName ) ) {
            fDataSourceConfigProps.filesPerIteration = propParser.getIntValue();
         }
         else if( PROP_DELAY_BETWEEN_ARCHIVE_ITERATIONS.equals( propName ) ) {
            fDataSourceConfigProps.delayBetweenArchiveIterations =
                     propParser.getIntValue()*propParser.getTimeUnitMultiplier( UNIT, 1 );
         }
         else if( PROP_ARCHIVE_FILES_PER_ITERATION.equals( propName ) ) {
            fDataSourceConfigProps.filesPerArchiveIteration = propParser.getIntValue();
         }
         else if( PROP_MAX_FILE_SIZE_TO_UPLOAD.equals( propName ) ) {
            // Uses the same scaling with a data-size multiplier; for example, value 50 with a
            // multiplier of 1024 gives the default 51200.
            fDataSourceConfigProps.maxFileSizeToUpload = 
                     propParser.getIntValue()*propParser.getDataSizeUnitMultilplier( UNIT, 1 );
         }
         else if( PROP_USE_DIGEST.equals( propName ) ) {
            // Values are compared case-insensitively: "always" and "never" set the mode, and
            // anything besides those and "needed" is rejected.
            String useDigestValue = propParser.getOptionalAttributeValue( "value" );
            // a missing value or "needed" leaves the current setting unchanged
            if( useDigestValue != null
               && !useDigestValue.equalsIgnoreCase( "needed" ) ) {
               if( useDigestValue.equalsIgnoreCase( "always" ) ) {
                  fDataSourceConfigProps.useDigest = FileDataSourceConfigProps.USE_DIGEST_ALWAYS;
               }
               else if( useDigestValue.equalsIgnoreCase( "never" ) ) {
                  fDataSourceConfigProps.useDigest = FileDataSourceConfigProps.USE_DIGEST_NEVER;
               }
               else {
                  throw new ConfigException( "Invalid value for property " + propName + ": " + useDigestValue );
               }
            }
         }
         else  {
            throw new ConfigException( "Invalid property " + propParser );
         }
      }
      else {
        throw new ConfigException("Invalid element: "+elementName);
      }
   }
   
   
   /**
    * Null unless the last doParse produced a rewritten copy.
    */
   public Element getUpdatedXMLElement() {
      return updatedXMLElement;
   }
   
   public boolean shouldExistingElementBeBackedUp() {
      return true;
   }
   
    public String getDataSourceType() {
        return "FSMonitor";
    }


   
   /**
    * Non-static because it logs through the outer fFeedback. It turns one scan-directory element
    * into a DirectoryScanSpec from the root directory, a recursive flag defaulting to true, a
    * filter built from the referenced fileset, and the excluded subdirectories.
    */
   private class ScanDirectoryParser {
      
      public void doParse(Map fileSets, List scanDirectories, Element element) throws ConfigException {
         String directoryName = ElementParserHelper.getRequiredAttribute(element, "name");
         boolean recursive = ElementParserHelper.getBooleanAttribute(element, "recursive",true);
         String fileSetName = ElementParserHelper.getRequiredAttribute(element, "fileset");
         boolean enabled = ElementParserHelper.getBooleanAttribute(element, "enabled",true);
         boolean fullPath = ElementParserHelper.getBooleanAttribute(element, "fullpath",false);
         
         fFeedback.debug("fullpath property is set to : " +fullPath);
         
         // The fileset must already be in fFileSets, which means it was defined earlier in the
         // document or by an earlier parse.
         FileSetParser fsp = (FileSetParser)fileSets.get(FileSetParser.getUniqueIdentifier(fileSetName));
         if( fsp == null ) {
           throw new ConfigException("Referenced fileset not defined before scan-directory element: "+fileSetName);
         }

         File rootDirectory = new File(directoryName);
         // A set of Files, so a subdirectory listed twice is excluded once. Each name is resolved
         // against the root; for example, root /data and exclude tmp give /data/tmp.
         HashSet excludeSubDirectoriesSet = new HashSet();
         
         for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
               parseChild((Element)child, excludeSubDirectoriesSet, rootDirectory);
            }
         }
         

         File[] excludeSubDirectories = new File[excludeSubDirectoriesSet.size()];
         excludeSubDirectoriesSet.toArray(excludeSubDirectories);
         

         DirectoryScanSpec spec = null;
         
         // fullpath selects a filter that matches canonical paths instead of bare file names.
         if(fullPath == true){
          spec = new DirectoryScanSpec(rootDirectory, recursive, fsp.createFileSetFullPath(), excludeSubDirectories);        
         }else{
          spec = new DirectoryScanSpec(rootDirectory, recursive, fsp.createFileSet(), excludeSubDirectories);
         }

         // A disabled directory is still fully validated but left out of the scan list.
         if(enabled == true){
          scanDirectories.add(spec);
         }
      }
      /**
       * Only exclude children are accepted under scan-directory; anything else fails the parse.
       */
      private void parseChild(Element child, HashSet excludeSubDirectoriesSet, File rootDirectory) throws ConfigException {
         String name = child.getNodeName();
         if (name.equals("exclude")) {
            String subDirectory = ElementParserHelper.getRequiredAttribute(child, "name");
            File subDirectoryFile = new File(rootDirectory,subDirectory);
            excludeSubDirectoriesSet.add( subDirectoryFile );
            return;
         }
         throw new ConfigException( "Unexpected Node: " + name);
      }
      
   }


   /**
    * Parses a current-form fileset into ExcludePattern objects, each carrying its nested include
    * patterns, and registers itself in the map under getUniqueIdentifier(name).
    */
   private static class FileSetParser {
      private String fName;
      private ExcludePattern[] fExcludePatterns;
      
      public void doParse(Map fileSets, Element element) throws ConfigException{
         fName = ElementParserHelper.getRequiredAttribute(element, "name");
         
         HashSet excludePatterns = new HashSet();
         
         for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
               parseChild((Element)child, excludePatterns, fileSets);
            }
         }
         
         fExcludePatterns = new ExcludePattern[excludePatterns.size()];
         excludePatterns.toArray(fExcludePatterns);

         // Registration happens after all children are parsed, so a fileset cannot include itself,
         // and a duplicate name replaces the earlier entry.
         fileSets.put( getUniqueIdentifier(fName), this );
      }
      private void parseChild(Element child, HashSet excludeSet, Map fileSets) throws ConfigException {
         String name = child.getNodeName();
         if (name.equals("exclude")) {
            String exclude = ElementParserHelper.getRequiredAttribute(child, "pattern", false);
            ExcludePattern excludePattern =new ExcludePattern(exclude); 
            excludeSet.add( excludePattern );
            // Only include elements may sit under an exclude, and each one adds its pattern to
            // that exclude's ExcludePattern.
            for (Node includeChild = child.getFirstChild(); includeChild != null; includeChild = includeChild.getNextSibling()) {
               if (includeChild instanceof Element) {
                  if( ! includeChild.getNodeName().equals("include")) {
                     throw new ConfigException("Unexpected or invalid node: " + includeChild.getNodeName());
                  }
                  String include = ElementParserHelper.getRequiredAttribute((Element)includeChild, "pattern",false);
                  excludePattern.addIncludePattern( include );
               }
            }
            return;
         }
         if (name.equals("include-fileset")) {
            String fileSetName = child.getAttribute("name");
            if( fileSetName == null ) {
               throw new ConfigException("Expected File set name for include-fileset");
            }
            // Copies the referenced fileset's ExcludePattern objects into this set, so both
            // filesets share the same instances. The referenced fileset must have been parsed
            // earlier.
            FileSetParser fsp = (FileSetParser)fileSets.get( getUniqueIdentifier( fileSetName ) );
            if (fsp != null) {
               if( fsp.fExcludePatterns != null ) {
                  for( int i = 0; i < fsp.fExcludePatterns.length; i++ ) {
                     excludeSet.add( fsp.fExcludePatterns[i] );
                  }
               }
            }
            else {
                throw new ConfigException("Could not find included fileset: " + fileSetName);
            }
            return;
         }
         throw new ConfigException( "Unexpected Node: " + name);
      }
      /**
       * Each call builds a new filter over the same pattern array.
       */
      public FilePatternFilter createFileSet() {
         return new FilePatternFilter(fExcludePatterns);
      }
      public FilePatternFilter createFileSetFullPath() {
         FilePatternFilter filePatrnFilter = new FilePatternFilter(fExcludePatterns);
         filePatrnFilter.setFullPath(true);
                 
         return filePatrnFilter;
      }
      /**
       * Both parsers use this prefix, but they store into different maps, so old and current
       * entries never collide.
       */
      public static String getUniqueIdentifier( String name ) {
         return "file-set:" + name;
      }
   }

   
    /**
     * Reads the old fileset form, where exclude and include are sibling elements, into flat string
     * arrays used by updateFilesetElement. An exclude with children is treated as a sign of the
     * current form and raises EXCLUDE_HAS_SUB_NODES_ERROR.
     */
    private static class OldFileSetParser {
        public static final String EXCLUDE_HAS_SUB_NODES_ERROR = "exclude has sub-nodes!";
        public String fName;
        public String[] fExcludePatterns;
        public String[] fIncludePatterns;
   
       public void doParse(Map fileSets, Element element) throws ConfigException{
          fName = ElementParserHelper.getRequiredAttribute(element, "name");
          
          HashSet excludePatterns = new HashSet();
          HashSet includePatterns = new HashSet();
          
          for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
             if (child instanceof Element) {
                parseChild((Element)child, excludePatterns, includePatterns, fileSets);
             }
          }
          
          fExcludePatterns = new String[excludePatterns.size()];
          excludePatterns.toArray(fExcludePatterns);
          fIncludePatterns = new String[includePatterns.size()];
          includePatterns.toArray(fIncludePatterns);
          
          fileSets.put( getUniqueIdentifier(fName), this );
        }
    
       private void parseChild(Element child, HashSet excludeSet, HashSet includeSet, Map fileSets) throws ConfigException {
          String name = child.getNodeName();
          if (name.equals("exclude")) {
             String pattern = child.getAttribute("pattern");
             // The pattern is recorded before the child check, but a throw abandons this parser
             // before it is put in the map.
             excludeSet.add( pattern );
             // Any child node counts, including whitespace text, so an exclude whose tags enclose
             // only a space also raises this error.
             if( child.getChildNodes().getLength() > 0 ) {
                throw new ConfigException(EXCLUDE_HAS_SUB_NODES_ERROR);
             }
          }
          else if (name.equals("include")) {
             String pattern = child.getAttribute("pattern");
             includeSet.add( pattern );
          }
          else if (name.equals("include-fileset")) {
             String fileSetName = child.getAttribute("name");
             if( fileSetName == null ) {
                throw new ConfigException("Expected File set name for include-fileset");
             }
             // Unlike FileSetParser, this merges both the excludes and the includes of the
             // referenced fileset.
             OldFileSetParser fsp = (OldFileSetParser)fileSets.get( getUniqueIdentifier( fileSetName ) );
             if (fsp != null) {
                if (fsp.fExcludePatterns != null) {
                   for( int i = 0; i < fsp.fExcludePatterns.length; i++ ) {
                      excludeSet.add( fsp.fExcludePatterns[i] );
                   }
                }
                if (fsp.fIncludePatterns != null) {
                   for( int i = 0; i < fsp.fIncludePatterns.length; i++ ) {
                      includeSet.add( fsp.fIncludePatterns[i] );
                   }
                }
             }
             else {
                throw new ConfigException("Could not find included fileset: " + fileSetName);
            }
          }
          else {
             throw new ConfigException( "Unexpected Node: "+name);
          }
       }
       
       public static String getUniqueIdentifier( String name ) {
          return "file-set:" + name;
       }
    }

}
