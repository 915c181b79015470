package com.dorratra.webservermonitor;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the alias-to-metric map from an XML file. The map and its flags are static, so every
 * instance shares them.
 */
public class LoadCustomMetrics {

  public static HashMap customMap = new HashMap();
  public static boolean isMapValid = false;

  private String fcustomMetricsFile;
  public static boolean doneFirstLoad = false;
  int reloadTimeInMins;

  public LoadCustomMetrics(String customMetricsFile, int reloadTime) {
    fcustomMetricsFile = customMetricsFile;
    isMapValid = false;
    doneFirstLoad = false;
    reloadTimeInMins = reloadTime;
  }

  public boolean load() {
    Document doc = null;
    try {
      //If the config file does not exist - use the defaults and log an error
      if (!new File(fcustomMetricsFile).exists()) {
          IntroscopeLogger.getLogger().error("The specified configuration file " + fcustomMetricsFile + " does not exist.");
          return false;
      }

      // Clear the map on first load; afterwards reload only if the file changed recently
      if (!doneFirstLoad) {
          doneFirstLoad = true;
          customMap.clear();
      } else if (new File(fcustomMetricsFile).lastModified() < (System.currentTimeMillis() - (reloadTimeInMins * 60 * 1000 + 30000))) {
          return false;
      }

      IntroscopeLogger.getLogger().info("Loading Custom Metrics configuration file...");

      //Load the config file without resolving external entities
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setExpandEntityReferences(false);
      doc = dbf.newDocumentBuilder().parse( new FileInputStream(fcustomMetricsFile));
      Element config = doc.getDocumentElement();

      //Get a list of all the metrics
      NodeList customMetrics = config.getElementsByTagName("Metric");

      //Iterate through the list of metrics
      for (int i=0; i<customMetrics.getLength();i++) {

          //Get a metric
          Element metric = (Element)customMetrics.item(i);

          //Get the metric name
          String metricName = metric.getAttribute("name");

          //Get a list of aliases for the metric
          NodeList aliases = metric.getElementsByTagName("Alias");

          //Iterate through the aliases of the metric
          for(int j=0;j<aliases.getLength();j++)
          {
              //Get the alias Name
              Element aliasElement = (Element)aliases.item(j);
              // getAttribute returns an empty string, not null, when the attribute is missing, so
              // an alias with no name is stored under "".
              String aliasName = aliasElement.getAttribute("name");

              if (aliasName != null) {
                  isMapValid = true;

                  //Grab the optional multiplier and divisor
                  int iMultiplier = 1;
                  int iDivisor = 1;

                  //Grab the multiplier and set it to a number
                  String multiplier = aliasElement.getAttribute("multiplier");
                  if (multiplier != null && multiplier.length() > 0) {
                      // A value that is not a number throws and ends the whole load in the catch
                      // below, leaving the aliases read so far in the map.
                      iMultiplier = Integer.parseInt(multiplier);

                      //If its 0 or less something is wrong
                      if (iMultiplier <= 0) {
                          iMultiplier = 1;
                      }
                  }
                  
                  //Grab the divisor and set it to a number
                  String divisor = aliasElement.getAttribute("divisor");
                  if (divisor != null && divisor.length() > 0) {
                      iDivisor = Integer.parseInt(divisor);

                      //If its 0 or less something is wrong
                      if (iDivisor <= 0) {
                          iDivisor = 1;
                      }
                  }
                  
                  // Keys are lowercased so lookups must lowercase too; a later alias with the same
                  // name replaces an earlier one.
                  customMap.put(aliasName.toLowerCase(), new CustomMetricAlias(metricName, iMultiplier, iDivisor));
              }
          }
      }

      //For debugging - print the map to the log
      IntroscopeLogger.getLogger().debug("Map contains: " + customMap.toString());

    }
    catch( Throwable t) {
      IntroscopeLogger.getLogger().error("Error Loading Custom Configuration file " + t);
      return false;
    }
    IntroscopeLogger.getLogger().info("Loaded Custom Metrics configuration file.");
    return true;
  }

  public void clean()
  {
      this.isMapValid = false;
      this.doneFirstLoad = false;
      customMap.clear();
  }
}
