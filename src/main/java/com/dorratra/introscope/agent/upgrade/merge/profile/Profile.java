package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.IMergeable;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds properties in file order, keeping several values per key so that commented and live copies
 * of a key can be written out together.
 */
public class Profile implements IMergeable<Profile> {
  private List<Line> fHeader;
  /**
   * Maps each group to the most recently added key of that group, so keys merged in later can be
   * placed right after their group.
   */
  private Map<String, Key> fGroupMap;
  private Map<Key, List<Value>> fEntryMap;
  private Map<Key, List<Value>> fFinalMergedMap;
  private List<Key> fKeyOrderList;

  public Profile() {
    fHeader = new ArrayList<Line>();
    fGroupMap = new HashMap<String, Key>();
    fEntryMap = new LinkedHashMap<Key, List<Value>>();
    fKeyOrderList = new LinkedList<Key>();
    fFinalMergedMap = new LinkedHashMap<Key, List<Value>>();
  }

  /**
   * Gets the header for this profile object
   * 
   * @return the header
   */
  public List<Line> getHeader() {
    return Collections.unmodifiableList( this.fHeader );
  }

  /**
   * Sets the header for this profile object. Note, the header will be cleared
   * and replaced with the parameter header content.
   * 
   * @param header
   */
  public void setHeader( List<Line> header ) {
    this.fHeader.clear();
    for (Line line : header) {
      fHeader.add( line );
    }
  }

  /**
   * Adds a key and it's value to the profile
   * 
   * @param key
   * @param value
   */
  public void add( Key key, Value value ) {
    // Later keys in the same group replace earlier ones here, which moves the insertion point for
    // merged keys further down the group.
    this.fGroupMap.put( key.getGroup(), key );
    List<Value> values = null;
    if (!fEntryMap.containsKey( key )) {
      values = new ArrayList<Value>();
      fEntryMap.put( key, values );
    } else {
      values = fEntryMap.get( key );
    }

    values.add( value );
  }

  /**
   * Gets the keys in this profile
   * 
   * @return the keys in the profile
   */
  public Set<Key> getKeys() {
    return Collections.unmodifiableSet( this.fEntryMap.keySet() );
  }

  /**
   * Reads the given profile from the reader
   * 
   * @param reader
   *          - reader to read the profile
   * @return the parsed profile
   * @throws IOException
   */
  public static Profile read(BufferedReader reader) throws IOException {

	Profile profile = new Profile();
	int header = 0;

	List<Line> comments = new ArrayList<Line>();
	String line = null;
	int count = 0;

	while ((line = reader.readLine()) != null) {

		count++;

		// The first complete hash line starts the header and the second one closes it, so
		// everything read up to and including that second line becomes the header.
		if (UpgradeUtil.isCompleteHashedLine(line)) {

			comments.add(new Line(line, count));

			// setHeader copies the lines, so clearing the buffer afterwards leaves the header
			// intact.
			if (header == 1) {
				profile.setHeader(comments);
				comments.clear();
			}
			header++;

		} else if (UpgradeUtil.isBlank(line)) {

			// Blank lines are kept as empty comment lines so that spacing comes back out on write.
			comments.add(new Line("", count));

		} else if (line.trim().startsWith("#")) {

			// This can be a valid comment or a section of
			// commented out properties

			boolean success = isCommentedKey(profile, line, comments);

			// A commented key takes the pending comments into its Value, so the buffer starts
			// fresh; otherwise the line stays as a comment for the next key.
			if (success) {

				comments.clear();

			} else {

				comments.add(new Line(line, count));

			}

		} else {

			handleKey(profile, line, comments, false);
			comments.clear();

		}

	}

	return profile;
  }

  /**
   * Writes the object to the passed in writer
   * 
   * @param writer
   *          - writer to write the profile to
   * @throws IOException
   */
  public void write( Writer writer ) throws IOException {
    writer.write(this.getProfile());
    writer.flush();
  }

  /**
   * Merges this profile with the given profile
   * 
   * @param otherProfile
   *          - the profile to merge with
   * @return the merged profile
   */
  public Profile merge( Profile otherProfile ) {
    Profile profile = new Profile();
    profile.setHeader( otherProfile.fHeader );

    // Start the key order from the keys of this profile
    fKeyOrderList.clear();
    fKeyOrderList.addAll( this.fEntryMap.keySet() );

    Set<Key> commonKeys = new HashSet<Key>();

    for (Key key : this.fEntryMap.keySet()) {

      if (otherProfile.fEntryMap.containsKey( key )) {

        commonKeys.add( key );

        List<Value> lvalues = fEntryMap.get( key );
        boolean uncommentedKeyFlag = false;
        for (Value value : lvalues) {
          profile.add( key, value );
          if (!value.isCommented()) {
            uncommentedKeyFlag = true;
          }
        }

        List<Value> rvalues = otherProfile.fEntryMap.get( key );
        for (Value value : rvalues) {
          if (!lvalues.contains( value )) {
            // When the left side already has a live value, a differing live value from the right
            // is kept only as a commented line with no comments, which stops the key from being
            // set twice.
            if ((!value.isCommented()) && uncommentedKeyFlag) {
              profile.add( key, new Value( value.getValue(), true, new ArrayList<Line>() ) );
            } else {
              profile.add( key, value );
            }
          }
        }

      } else {
        List<Value> values = this.fEntryMap.get( key );
        for (Value value : values) {
          profile.add( key, value );
        }
      }
    }

    for (Key key : otherProfile.fEntryMap.keySet()) {
      if (!commonKeys.contains( key )) {

        // A new key goes right after the last known key of its group, or at the end if the group
        // is unknown. Each such insertion updates the group map, so keys added in sequence stay in
        // their original order.
        int index = this.fKeyOrderList.indexOf( fGroupMap.get( key.getGroup() ) );
        if (index != -1) {
          fKeyOrderList.add( index + 1, key );
        } else {
          fKeyOrderList.add( key );
        }

        fGroupMap.put( key.getGroup(), key );

        List<Value> values = otherProfile.fEntryMap.get( key );
        for (Value value : values) {
          profile.add( key, value );
        }
      }
    }

    commonKeys.clear();

    // Rebuilding the map from the key order list makes the written output follow this order and
    // not the order values were added.
    fFinalMergedMap = new LinkedHashMap<Key, List<Value>>();
    for (Key key : this.fKeyOrderList) {
      fFinalMergedMap.put( key, profile.fEntryMap.get( key ) );
    }

    // The merged profile now holds this call's final map; a later merge call on the same instance
    // builds a new map.
    profile.fEntryMap = fFinalMergedMap;

    return profile;
  }

  /**
   * Merges this profile with the given profile as per the given rules engine
   * 
   * @param otherProfile
   *          - the profile to merge with
   * @param engine
   *          - the rules deciding deletions and preferences
   * @return the merged profile
   */
  public Profile merge( Profile otherProfile, IRulesEngine engine ) {
    Profile profile = new Profile();
    profile.setHeader( otherProfile.fHeader );

    Map<Key, List<Value>> finalMergedMap = new LinkedHashMap<Key, List<Value>>();
    List<Key> keyOrderList = new LinkedList<Key>();
    for (Key key : this.fEntryMap.keySet()) {
      keyOrderList.add( key );
    }

    /*
     * Affect the local key order list as per the input rules engine.
     */
    Set<Key> commonKeys = new HashSet<Key>();
    for (Key key : this.fEntryMap.keySet()) {
      // Keys the engine deletes are dropped from the order and never added; because of the else
      // chain, a deleted key also never counts as a common key.
      if ((engine.isEntryDelete( IRulesEngine.MergeableType.PROFILE, key ))) {
        keyOrderList.remove( key );
      }
      else if (otherProfile.fEntryMap.containsKey( key )) {
        commonKeys.add( key );

        IRulesEngine.PreferenceType type = engine.getPreferredType( IRulesEngine.MergeableType.PROFILE, key );
        // If the preference is neither CURRENT nor UPGRADE, the common key gets no values and ends
        // up in the order with a null list.
        if (type == IRulesEngine.PreferenceType.CURRENT) {
          handleCommonKey( key, profile, this, otherProfile );
        } else if (type == IRulesEngine.PreferenceType.UPGRADE) {
          handleCommonKey( key, profile, otherProfile, this );
        }
      } else {
        List<Value> values = this.fEntryMap.get( key );
        for (Value value : values) {
          profile.add( key, value );
        }
      }
    }

    handleNonCollidingKeys( commonKeys, profile, otherProfile, keyOrderList );

    commonKeys.clear();

    for (Key key : keyOrderList) {
      finalMergedMap.put( key, profile.fEntryMap.get( key ) );
    }

    profile.fEntryMap = finalMergedMap;

    return profile;
  }

  /**
   * Handles common keys between the "current" and "upgrade" profiles as per the preference specified by the caller.
   * 
   * @param key
   *          - the common key to handle
   * @param profile
   *          - the merged profile
   * @param preferredProfile
   *          - the profile whose keys are preffered over the other
   * @param otherProfile
   *          - the other profile whose keys are brought into the merged profile only if not already brought over by the
   *          preferred profile
   */
  private void handleCommonKey( Key key, Profile profile, Profile preferredProfile, Profile otherProfile ) {
    List<Value> lvalues = preferredProfile.fEntryMap.get( key );
    boolean uncommentedKeyFlag = false;
    for (Value value : lvalues) {
      profile.add( key, value );
      if (!value.isCommented()) {
        uncommentedKeyFlag = true;
      }
    }

    List<Value> rvalues = otherProfile.fEntryMap.get( key );
    for (Value value : rvalues) {
      if (!lvalues.contains( value )) {
        if ((!value.isCommented()) && uncommentedKeyFlag) {
          profile.add( key, new Value( value.getValue(), true, new ArrayList<Line>() ) );
        } else {
          profile.add( key, value );
        }
      }
    }
  }

  /**
   * Handles non-colliding keys between the "current" and "upgrade" profiles.
   * 
   * @param commonKeys
   *          - all the common keys between the "current" and the "upgrade" profiles
   * @param profile
   *          - the merged profile
   * @param otherProfile
   *          - the profile whose non-colliding keys have to be brought in to the merged profile
   * @param keyOrderList
   *          - the order in which the keys are merged
   */
  private void handleNonCollidingKeys( Set<Key> commonKeys, Profile profile, Profile otherProfile, List<Key> keyOrderList ) {
    for (Key key : otherProfile.fEntryMap.keySet()) {
      if (!commonKeys.contains( key )) {

        // The lookup uses this instance's group map, which is filled from the receiver's own keys
        // and from keys inserted earlier in this loop.
        int index = keyOrderList.indexOf( fGroupMap.get( key.getGroup() ) );
        if (index != -1) {
          keyOrderList.add( index + 1, key );
        } else {
          keyOrderList.add( key );
        }

        fGroupMap.put( key.getGroup(), key );

        List<Value> values = otherProfile.fEntryMap.get( key );
        for (Value value : values) {
          profile.add( key, value );
        }
      }
    }

    commonKeys.clear();
  }

  /**
   * Clears the object
   */
  public void clear() {
    this.fGroupMap.clear();
    for (List<Value> values : this.fEntryMap.values()) {
      values.clear();
    }
    this.fEntryMap.clear();
  }

  /**
   * Checks whether this is a commented key that may be live but commented by the user
   * 
   * @param profile
   * @param line
   * @param comments
   */
  private static boolean isCommentedKey(Profile profile, String line, List<Line> comments) {

	boolean success = false;

	if (line.trim().startsWith("#")) {

		// Strip the hash to convert to property file format

		line = line.trim();
		String modLine = "";

		for (int i = 0; i < line.length(); i++) {

			if (line.charAt(i) != '#') {

				modLine = line.substring(i);
				break;

			}

		}

		modLine = modLine.trim();
		// The split runs on the hashed line, not on modLine, so a "=" inside the hash prefix or a
		// value containing "=" changes the token count.
		String[] tokens = line.trim().split("=");

		if ((tokens.length == 2) || modLine.endsWith("=")) {

			success = handleKey(profile, modLine, comments, true);

		}

	}

	return success;
  }

  /**
   * Make an assessment as to whether the given line represents a key or not
   * 
   * @param profile
   * @param line
   * @param comments
   * @param commented
   * 
   *          Assumption is that the line has been stripped of the initial hash or hashes
   * @return true if the line was added as a key
   */
  private static boolean handleKey(final Profile profile, final String line, final List<Line> comments,
		final boolean commented) {
	boolean success = false;
	
	// The line is split at the first "=" only, so "a=b=c" gives key "a" and value "b=c".
	final String[] tokens = line.trim().split("=", 2);

	// "key=" splits into a key and an empty value, which the next branch stores.
	if (line.trim().endsWith("=") && tokens.length == 1) {

		// This could be a key with no value, so we take the risk knowing the fact that
		// it could be junk, but is the best we can deal with at this point.

		final Key key = new Key(tokens[0]);
		final Value value = new Value("", commented, comments);
		profile.add(key, value);
		success = true;

	} else if (tokens.length == 2) {

		// We have a key alright and maybe some initial comments

		final Key key = new Key(tokens[0]);
		final Value value = new Value(tokens[1], commented, comments);

		profile.add(key, value);
		success = true;

	}
	
	return success;
  }

  /**
   * Gets this object in readable form
   * 
   * @return the object in readable form
   */
  @Override
  public String toString() {
    StringBuilder strBldr = new StringBuilder("Class: Profile\n");
    strBldr.append( this.getProfile() );
    return strBldr.toString();
  }

  /**
   * Gets this profile in a writable form
   * 
   * @return the profile
   */
  private String getProfile() {
    StringBuilder strBldr = new StringBuilder();
    String newLine = System.getProperty( "line.separator" );

    for (Line line : fHeader) {
      strBldr.append( line ).append( newLine );
    }

    for (Key key : this.fEntryMap.keySet()) {

      List<Value> values = this.fEntryMap.get( key );

      // A key whose value list is empty writes nothing, not even its comments.
      if (!values.isEmpty()) {
        for (Value value : values) {
          List<Line> lines = value.getComments();
          for (Line line : lines) {
            strBldr.append( line.getContent() ).append( newLine );
          }
          if (value.isCommented()) {
            // A commented value is written back as "#key=value", so its original hash prefix and
            // spacing are not kept.
            strBldr.append( "#" );
          }
          strBldr.append( key.getKey() + "=" + value.getValue() ).append( newLine );
        }
      }
    }

    return strBldr.toString();
  }
}
