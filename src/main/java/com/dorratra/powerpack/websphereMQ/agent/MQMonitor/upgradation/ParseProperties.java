package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parses property file and find the keys and values. This class is highly coupled with constants class of Upgradation.
 * It uses all the key values and their abbreviations as per WS-MQ agent as provided in Constants.java for parsing.
 */
public class ParseProperties{

    private static final char	COMMENTCHAR = '#';
    private static final String	SUBKEY_DELIMTER = ",";
    private static final String	KEY_VALUE_DELIMTER = ":";

    public static void main(String[] args) {
    }


    /** This method load the merged properties from subKey list in the given main key
     * and key list . This works only for key list within same propertyfile.
     * @param mainKey main key used in merging key list, ex: queueRulePublish
     * @param absoluteKeys absoluteKeys list
     * @param partKeys parts of key ex: goodPrior, badPrior
     * @param is inputStream
     * @return a properties object that merged list
     */

    public static Properties load(String mainKey, ArrayList absoluteKeys, ArrayList partKeys, InputStream is){
        // absoluteKeys may be null; only the main key, part keys and stream are required.
        if ((mainKey == null) || (partKeys == null) || (is == null))
            return null;

        // Lines no longer than mainKey cannot hold it, so they skip the key test.
        int mainKeyLength = mainKey.length();
        Properties p = new Properties();

        ArrayList lines = new ArrayList();

        ArrayList allPossibleKeys = new ArrayList();

        if(absoluteKeys != null){
            for(int i = 0; i < absoluteKeys.size(); i++){
                // Keys carry the trailing colon so a prefix match cannot hit a longer key, e.g.
                // "q1" does not match "q10:".
                allPossibleKeys.add(new StringBuffer(String.valueOf(absoluteKeys.get(i))).append(KEY_VALUE_DELIMTER).toString());
            }

        }


        try{
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while (null != (line = reader.readLine())) {
                if (line.length() > 0 && line.charAt(0) != COMMENTCHAR) {
                    if (line.length() > mainKeyLength) {
                        int firstIndex = line.indexOf(KEY_VALUE_DELIMTER);
                        if (firstIndex == -1) {
                            lines.add(line.trim());
                            continue;
                        }
                        String key = line.substring(0, firstIndex);

                        // The key is compared with the colon added, so mainKey must be passed
                        // ending in ":".
                        key = key.trim()+KEY_VALUE_DELIMTER;

                        if(key.equals(mainKey)){
                            String value = line.substring(firstIndex + 1, line.length()).trim();
                            if(value != null){
                                p.setProperty(mainKey.trim(), value.trim());
                                // Each comma-separated entry becomes a prefix for every part key,
                                // e.g. "Q1" and "goodPrior" give "Q1goodPrior:".
                                StringTokenizer subKeys = new StringTokenizer(value, SUBKEY_DELIMTER);
                                while(subKeys.hasMoreTokens()){
                                    String k = subKeys.nextToken().trim();
                                    // build the full keys for this sub key
                                    for(int i = 0; i < partKeys.size(); i++){
                                        String partK = String.valueOf(partKeys.get(i));
                                        allPossibleKeys.add(new StringBuffer(k).append(partK).append(KEY_VALUE_DELIMTER).toString());
                                    }
                                }
                            }
                        } else {
                            lines.add(line.trim());
                        }
                    } else {
                        lines.add(line.trim());
                    }
                }
            }// while

            // filter out all useful properties
            String line1 = null;
            String key1 = null;
            int len = 0;
            String k = null;
            // Only lines kept above are matched, so matching runs after the whole stream is read
            // and every possible key is known.
            for(int i = 0; i < lines.size(); i++){
                line1 = (String)lines.get(i);
                len = line1.length();
                for(int j = 0; j < allPossibleKeys.size(); j++){
                    k = (String)allPossibleKeys.get(j);
                    if(len >= k.length()){
                        int valueIndex = 0;
                        key1 = line1.substring(0, k.length());
                        // A key followed by spaces before the colon, as in "key : val", is re-read
                        // up to the real colon.
                        if(!key1.endsWith(" ") && !key1.endsWith("\t")){
                            valueIndex = k.length();
                        }else{
                            // case of Prop : val,
                            int delimiterIndex = line1.indexOf(KEY_VALUE_DELIMTER, key1.length());
                            if(delimiterIndex != -1){
                                key1 = line1.substring(0, delimiterIndex-1);
                                key1 = key1.trim()+KEY_VALUE_DELIMTER;
                                valueIndex = delimiterIndex+1;
                            }else{
                                valueIndex = k.length();
                            }

                        }
                        if(key1.equals(k)){
                            String value = line1.substring(valueIndex).trim();
                            p.setProperty(key1.substring(0, key1.length()-1).trim(), value.trim());
                            // Each key is taken once; later lines with the same key are ignored,
                            // unlike Properties.load where the last wins.
                            allPossibleKeys.remove(k);
                            break;
                        }
                    }

                }
            }

        }catch (IOException exp){
            // A read error is only printed, and the properties collected so far are still
            // returned.
            exp.printStackTrace();
        }
        return p;
    }


}
