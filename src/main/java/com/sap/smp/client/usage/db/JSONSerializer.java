package com.sap.smp.client.usage.db;

import com.sap.smp.client.usage.Timer;
import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

class JSONSerializer {
	
	/**
	 * 
	 * @param date - the {@link Date} object to be converted to string.
	 * @return {@link String} representing a date. <br>
	 * Pattern example: yyyy-MM-dd'T'HH:mm:ss.SSSZ (2015-10-14T15:12:34.567+03:00) <br>
	 * For more details {@link SimpleDateFormat}
	 */
	public static String formatDate(Date date) {
		
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. Z
		// prints the default time zone offset, for example +0300.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") {
	
		    @Override
	    	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		        StringBuffer newDate = super.format(date, toAppendTo, pos);
		        // Inserts a colon two characters before the end, so "...34.567+0300" becomes
		        // "...34.567+03:00".
		        return newDate.insert(newDate.length() - 2, ":");
		    }
		};
		return formatter.format(date);
	}
	
	/**
	 * 
	 * @param timer - {@link Timer} to be converted to JSON
	 * @return JSON {@link String} representation of {@link Timer}
	 */
	public static String serializeTimer(Timer timer) {
		
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append("\"start\":\"");
		sb.append(formatDate(timer.getStart()));
		sb.append('\"');
		
		sb.append(',');
		
		sb.append("\"duration\":");
		// Appended as a double, so 250 ms is written as 250.0.
		sb.append(timer.getDuration());
		
		sb.append('}');
		return sb.toString();
	}

	/**
	 * 
	 * @param record -{@link Record} to be converted to  JSON representation
	 * @return JSON {@link String} representation of {@link Record}
	 */
	public static String serializeRecord(Record record) {

		StringBuilder sb = new StringBuilder();
		sb.append('{');
		
		sb.append("\"recordID\":\"");
		sb.append(record.getRecordUUId());
		sb.append('\"');	
		sb.append(',');
		
		sb.append("\"type\":\"");
		sb.append(record.getType());
		sb.append('\"');	
		sb.append(',');
		
		sb.append("\"key\":\"");
		sb.append(record.getKey());
		sb.append('\"');
		sb.append(',');

		sb.append("\"info\":");
		// Info is appended unquoted and unescaped, so it must already be JSON object text. An
		// empty value becomes {}.
		if (record.getInfo().isEmpty()) {
			sb.append("{}");
		} else {
			sb.append(record.getInfo());
		}
		
		// The userSessionId field is omitted entirely when the record has no session.
		if(record.getUserSession()!=null){
			sb.append(',');
			sb.append("\"userSessionId\":\"");
			sb.append(record.getUserSession());
			sb.append('\"');
		}
		
		sb.append(',');
		sb.append("\"timestamp\":\"");
		sb.append(formatDate(new Date(record.getTimestamp())));
		sb.append('\"');

		sb.append('}');
		return sb.toString();
	}

	/**
	 * 
	 * @param deviceInfo - {@link DeviceInfo} to be converted to  JSON representation
	 * @return JSON {@link String} representation of {@link DeviceInfo}
	 */
	public static String serializeDeviceInfo(DeviceInfo deviceInfo) {
		
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		
		sb.append("\"Platform\":\"");
		sb.append(deviceInfo.getPlatform());
		sb.append('\"');
		sb.append(',');
		
		sb.append("\"Version\":\"");
		sb.append(deviceInfo.getVersion());
		sb.append('\"');
		sb.append(',');
		
		sb.append("\"Model\":\"");
		sb.append(deviceInfo.getModel());
		sb.append('\"');
		sb.append(',');
		
		sb.append("\"Application\":\"");
		sb.append(deviceInfo.getApplication());
		sb.append('\"');
		sb.append(',');
		
		sb.append("\"AppVersion\":\"");
		sb.append(deviceInfo.getApplicationVersion());
		sb.append('\"');
		
		sb.append('}');
		return sb.toString();
	}

	/**
	 * 
	 * @param report - {@link Report} to be converted to JSON representation
	 * @return JSON {@link String} representation of {@link Report}
	 */
	public static String serializeReport(Report report) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		sb.append("\"reportID\":\"");
		sb.append(report.getReportUUId());
		sb.append('\"');	
		sb.append(',');
		
		sb.append("\"type\":\"");
		sb.append(report.getType());
		sb.append('\"');
		sb.append(',');
		
		sb.append("\"info\":");
		// Returns a template, not finished JSON: the caller fills the first %s with info and the
		// second with records.
		sb.append(" %s");
		sb.append(",");
		sb.append("\"records\":");
		sb.append(" %s");		
		sb.append("}");
		return sb.toString();
	}
	
	public static String serializeInfo(Map<String,String> info) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int i=0;
		// Keys are written unescaped and only values pass through escaping. A comma follows every
		// entry except the last, and an empty map gives {}.
		for(String key : info.keySet()){
			i++;
			sb.append("\"" + key + "\":\"" + escapeSpecialCharachters(info.get(key)) + "\"");
			if(i!=info.keySet().size()){
				sb.append(",");
			}
		}
		
		sb.append("}");
		return sb.toString();	
	}
	
	private static String escapeSpecialCharachters(String payload) {
		// A null value throws NullPointerException at the first replace.
		List<String> specialCharacters = Arrays.asList( "\\", "\b", "\f", "\n", "\r","\t","\"");
		// JSON escape sequences, in the same order as specialCharacters; the backslash is handled first
		List<String> escapedCharacters = Arrays.asList( "\\\\", "\\b", "\\f", "\\n", "\\r","\\t","\\\"");

		// Replacements run in list order. If the backslash were not first, the backslash added for
		// a newline would be doubled again, turning a newline into two backslashes plus n.
		for(int index = 0; index < specialCharacters.size(); index++){
			payload = payload.replace(specialCharacters.get(index), escapedCharacters.get(index));
		}
		
		return payload;
	}
}
