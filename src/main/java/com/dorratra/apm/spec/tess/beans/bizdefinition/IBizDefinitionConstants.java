/*
 * Shared constants for business definition beans: the field-name keys under which bean values are
 * stored and searched, the integer codes a SearchFilter uses for value type and comparison
 * operator, and the codes and type names used for identifying parameters. SearchFilter implements
 * this interface and branches on the kFieldType* and kOperatorType* codes. TransactionComponent
 * uses the field-name strings as keys into its inherited fields map.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

public interface IBizDefinitionConstants {
  // FIELD NAMES
  final public static String kFieldNameId = "id";
  final public static String kFieldNameDescription = "description";
  final public static String kFieldNameBusinessProcessName = "businessProcessName";
  final public static String kFieldNameBusinessTransactionName = "businessTransactionName";
  final public static String kFieldNameBusinessTransactionEnabled = "enabled";
  /**
   * Both dates use ts_-prefixed names rather than the camel case of the other keys, so filters
   * must name them exactly as written here.
   */
  final public static String kFieldNameBusinessTransactionCreationDate = "ts_creation_date";
  final public static String kFieldNameBusinessTransactionLastModifiedDate = "ts_last_modified_date";
  // transaction component
  final public static String kFieldNameIncarnationId = "incarnationId";
  /**
   * These three are keys in TransactionComponent's fields map; transactionComponentName is among
   * SearchFilter's canonical names, the two flags are not.
   */
  final public static String kFieldNameTransactionComponentName = "transactionComponentName";
  final public static String kFieldNameIsIdentifying = "isIdentifying";
  final public static String kFieldNameIsResponseBased = "isResponseBased";
  // Idparam
  final public static String kFieldNameAgent = "agentName";
  final public static String kFilterTypeIDParamType = "IDParamType"; // value is a comma separated list of types, example QUERY,HTTP
  /**
   * Separator between entries of an IDParamType value, so QUERY,HTTP names the two types QUERY and
   * HTTP listed below.
   */
  final public static String kIDParamTypesSeperator = ",";

  /**
   * IBizDefinitionLibrary lists prevAgentName as searchable on components, but SearchFilter does
   * not canonicalize it, so each filter keeps the caller's string.
   */
  final public static String kFieldNamePrevAgent = "prevAgentName";
  // FILTER TYPES
  final public static int kFilterTypeIScopeDomainName = 1;
  final public static int kFilterTypeIScopeAgentName = 2;
  final public static int kFilterTypeTimName = 3;

  // FIELD DATA TYPE
  final public static int kFieldTypeString = 0;
  /**
   * SearchFilter.convertValue and passes branch on these codes; any other code gives a null match
   * value and a filter that never passes.
   */
  final public static int kFieldTypeInt = 1;
  final public static int kFieldTypeLong = 2;
  final public static int kFieldTypeDouble = 3;
  final public static int kFieldTypeBoolean = 4;
  final public static int kFieldTypeShort = 5;
  /**
   * Parsed and compared exactly like kFieldTypeLong, as a plain Long count of milliseconds.
   */
  final public static int kFieldTypeTimestampMillis = 6;
  
  // FIELD MATCH OPERATORS
  final public static int kOperatorTypeEquals = 1;
  /**
   * Boolean fields honour only Equals and NotEquals, Like applies only to String fields, and any
   * unmatched code makes the comparison return false.
   */
  final public static int kOperatorTypeNotEquals = 2;
  final public static int kOperatorTypeGreaterThan = 3;
  final public static int kOperatorTypeGreaterThanEquals = 4;
  final public static int kOperatorTypeLessThan = 5;
  final public static int kOperatorTypeLessThanEquals = 6;
  /**
   * Uses SQL-style wildcards, % for any run of characters and _ for one character, as
   * SearchFilter.like translates them.
   */
  final public static int kOperatorTypeLike = 7;

  // AB TYPES
  // name types
  final public static short kParamNameTypeLiteral = 0;
  final public static short kParamNameTypeWildcards = 1;
  final public static short kParamNameTypeRegexpr = 3;

  // param match actions
  final public static short kParamActionIGNORE = 0;
  final public static short kParamActionPattern = 1;
  final public static short kParamActionExist = 2;
  final public static short kParamActionExpression = 3;

  // callbacks and IMessageServices
  final public static String kBizDefUpdatesRegistrationServiceLocal = "BizDefUpdatesRegistrationServiceLocal";

  // idparam values
  final public static String kParamNameTypeQUERY = "QUERY";
  /**
   * Type names that appear as entries of an IDParamType filter value.
   */
  final public static String kParamNameTypeURL = "URL";
  final public static String kParamNameTypeCOOKIE = "COOKIE";
  final public static String kParamNameTypePOST = "POST";
  final public static String kParamNameTypeXML = "XML";
  final public static String kParamNameTypeHTTP = "HTTP";
  /**
   * The value is PLUG-IN with a hyphen, unlike the underscore style of the others, so compare
   * against the constant rather than its name.
   */
  final public static String kParamNameTypePLUGIN = "PLUG-IN";
  final public static String kParamNameTypeXWTGINFO = "X_WTG_INFO";
  final public static String kParamNameTypeNETEGRITYSITEMINDER = "NETEGRITY_SITEMINDER";
  final public static String kParamNameTypeNTLMAUTH = "NTLM_AUTH";
  final public static String kParamNameTypeBASICAUTH = "BASIC_AUTH";
  final public static String kParamNameTypePATH = "PATH";
}
