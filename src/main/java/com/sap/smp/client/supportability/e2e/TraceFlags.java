/*
 * Defines bit flags that are OR-ed into one int, which is written into each message's passport
 * and, as hex, into each step. It also defines preset levels built from these flags.
 * statisticsOnly and TrcLvl_LOW are both zero.
 */
package com.sap.smp.client.supportability.e2e;

/**
 * TraceFlags used to be stored in SAPPassport
 * 
 */
public interface TraceFlags {
  public static final int statisticsOnly                = 0x00000000;
  public static final int sapTraceLevel_Sql             = 0x00000001;
  public static final int sapTraceLevel_Buffer          = 0x00000002;
  public static final int sapTraceLevel_Enqueu          = 0x00000004;
  public static final int sapTraceLevel_Rfc             = 0x00000008;
  public static final int sapTraceLevel_Permission      = 0x00000010;
  public static final int sapTraceLevel_Free            = 0x00000020;
  public static final int sapTraceLevel_cFunction       = 0x00000040;
  public static final int DSR_ABAP_TRACE_FLAG           = 0x00000080;
  public static final int sapTraceLevel_AbapCondens0    = 0x00000100;
  public static final int sapTraceLevel_AbapCondens1    = 0x00000200;
  public static final int DSR_SAT_TRACE_FLAG            = 0x00000400;
  public static final int ESP_WEBSERVICE_FLAG           = 0x00000800;
  public static final int HTTP                          = 0x00001000;
  /** TrcLvl_NONE yields an empty trace flag string in a step **/
  public static final int TrcLvl_NONE                   = 0x80000000;
  /** TrcLvl_LOW corresponds to statistics trace level **/
  public static final int TrcLvl_LOW                    = 0x00000000;
  /**
   * Value 0x0A89: the SQL, RFC, DSR ABAP, condensed level 1 and web service flags.
   */
  public static final int TrcLvl_MEDIUM                 = sapTraceLevel_Sql | sapTraceLevel_Rfc | DSR_ABAP_TRACE_FLAG |
                                                          sapTraceLevel_AbapCondens1 | ESP_WEBSERVICE_FLAG;
  /**
   * Value 0x0D9F: compared with the medium level it adds buffer, enqueue, permission, condensed
   * level 0 and SAT, and it does not set condensed level 1; neither preset sets HTTP.
   */
  public static final int TrcLvl_HIGH                   = sapTraceLevel_Sql | sapTraceLevel_Buffer | sapTraceLevel_Enqueu | sapTraceLevel_Rfc |
                                                          sapTraceLevel_Permission | DSR_ABAP_TRACE_FLAG | sapTraceLevel_AbapCondens0 |
                                                          DSR_SAT_TRACE_FLAG | ESP_WEBSERVICE_FLAG;
}
