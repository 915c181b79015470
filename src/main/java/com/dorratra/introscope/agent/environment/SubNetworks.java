/*
 * Reads a text table of subnets into three lists: private IPv4, private IPv6, and IPv6 tunnelling.
 * Each entry line is a keyword, "private" or "tunnel", then whitespace and "address/bits". Text
 * after '#' is ignored. A line that cannot be used is reported through feedback with its 1-based
 * line number, and reading goes on. The no-argument constructor leaves all lists empty.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubNetworks {
  private static final int PRIVATE_IPV4_SUBNETS = 0;
  private static final int PRIVATE_IPV6_SUBNETS = 1;
  private static final int IPV6_TUNNELING_SUBNETS = 2;
  /**
   * The position of a keyword in this array is the code that getFirstWord returns; PRIVATE is the
   * position of "private".
   */
  private static final String[] FIRST_WORDS = {"private", "tunnel"};
  private static final int PRIVATE = 0;
  
  /**
   * Indexed by the three list constants above.
   */
  private final List[] subNets = new List[] { new ArrayList(), new ArrayList(), new ArrayList() };
  
  public SubNetworks() {
  }
  
  public SubNetworks(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subnetworksStream) {
    BufferedReader br = null;
    try {
      try {
        br = new BufferedReader(new InputStreamReader(subnetworksStream));
        String line = br.readLine();
        int lineNumber = 1;
        while (line != null) {
          if (!this.processLine(line)) {
            // A bad line is only reported, so the lines before and after it still load.
            feedback.error(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_Line_Format_Error", Integer.toString(lineNumber)));
          }
          line = br.readLine();
          lineNumber++;
        } 
      } catch (IOException e) {
        feedback.error(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Read_Error", e.getMessage()));
      }
    } finally {
      // The reader is closed in finally even after a read error; a failure while closing is
      // ignored.
      if (br != null)
        try {
          br.close();
        }
        catch (IOException e) {
        }
    }
  }
  
  private boolean processLine(String line) {
    int hashPos = line.indexOf('#');
    if (hashPos >= 0) {
      line = line.substring(0, hashPos);
    }
    line = line.trim();
    if (line.length() == 0) {
      return true;
    }
    int firstWord = this.getFirstWord(line);
    if (firstWord >= 0) {
      String subNetSpec = line.substring(FIRST_WORDS[firstWord].length());
      if (subNetSpec.length() > 0 && Character.isWhitespace(subNetSpec.charAt(0))) {
        subNetSpec = subNetSpec.trim();
        int slashPos = subNetSpec.indexOf('/');
        // slashPos must be greater than zero, so a spec with no address before the slash is
        // rejected.
        if (slashPos > 0) {
          try {
            SubNetworkDescriptor subNet = new SubNetworkDescriptor(subNetSpec.substring(0, slashPos), Integer.parseInt(subNetSpec.substring(slashPos + 1)));
            if (subNet.isIPv4()) {
              if (firstWord == PRIVATE) {
                subNets[PRIVATE_IPV4_SUBNETS].add(subNet);
                return true;
              }
            }
            else {
              if (firstWord == PRIVATE) {
                subNets[PRIVATE_IPV6_SUBNETS].add(subNet);
              }
              else {
                subNets[IPV6_TUNNELING_SUBNETS].add(subNet);
              }
              return true;
            }
          } catch (NumberFormatException e) {
          } catch (IllegalArgumentException e) {
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Matches a keyword as a prefix of the line; -1 means neither keyword starts the line.
   */
  private int getFirstWord(String line) {
    for(int i = 0; i < FIRST_WORDS.length; i++) {
      if (line.startsWith(FIRST_WORDS[i])) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * These getters return the internal lists themselves, so changes made by a caller affect this
   * table.
   */
  public List getPrivateIPv4SubNets() {
    return subNets[PRIVATE_IPV4_SUBNETS];
  }
  
  public List getPrivateIPv6SubNets() {
    return subNets[PRIVATE_IPV6_SUBNETS];
  }
  
  public List getIPv6TunnelingSubNets() {
    return subNets[IPV6_TUNNELING_SUBNETS];
  }
}
