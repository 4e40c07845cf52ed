/*
 * Builds and serializes the business transaction model used for end-to-end tracing. One shared
 * instance does four things: it creates transactions with a random GUID and client details,
 * appends numbered steps to a transaction, and appends numbered messages to a step. Each message
 * carries a passport and a correlation id. Finally it writes the tree as XML with the Simple XML
 * library. All timestamps go through one UTC formatter. The current trace flags are shared state,
 * copied into each new step as hex text and into each new message's passport, so changing them
 * affects only steps and messages created afterwards.
 */
package com.sap.smp.client.supportability.e2e;

import android.util.Log;

import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;
import com.sap.smp.client.supportability.e2e.btxmodel.ClientTraceType;
import com.sap.smp.client.supportability.e2e.btxmodel.Message;
import com.sap.smp.client.supportability.e2e.btxmodel.TransactionStep;
import com.sap.smp.client.supportability.e2e.guid.GuidGenerator;
import com.sap.smp.client.supportability.e2e.guid.IGuid;
import com.sap.smp.client.supportability.e2e.passport.SAPPassport;
import com.sap.smp.client.version.e2etrace.ComponentVersion;

import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Business Transaction XML Controller class
 * 
 */
public class TraceController {

  // Internal Members
  private static final String DEFAULT_REQUESTLINE = "GET http://localhost HTTP/1.1";
  /**
   * Passed to the serializer's Format so the generated XML starts with this declaration.
   */
  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  private static final String CLIENT_INFORMATION = "SMPClientSDK %s Android";
  private static final String TIMESTAMP_PATTERN = "dd.MM.yyyy HH:mm:ss.SSS z";
  private static final String MESSAGE_NAME_PREFIX = "Message-";
  private static final String STEP_NAME_PREFIX = "Step-";
  private static final String REQUEST_TYPE = "http";
  private static final String XML_VERSION = "7.1.10";
  private static final String CLIENT_TYPE = "Mobile";
  private static final String LOG_TAG = "SAP-E2E-TraceController";

  /**
   * SimpleDateFormat is not thread-safe, so formatTimeStamp synchronizes on this instance before
   * using it.
   */
  private DateFormat dateFormatter;
  /**
   * Starts at statistics only (zero); it is read and written without synchronization.
   */
  private int traceFlags = TraceFlags.statisticsOnly;
  
  private TraceController() {
    dateFormatter = new SimpleDateFormat(TIMESTAMP_PATTERN);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  /**
   * Holder idiom: the instance is created when getInstance first touches this class, and class
   * initialization makes that creation thread-safe.
   */
  private static class SingletonHolder {
    private static final TraceController INSTANCE = new TraceController();
  }
  
  public static TraceController getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public void setTraceFlags(int traceFlags) {
    this.traceFlags = traceFlags;
  }
  
  public int getTraceFlags() {
    return traceFlags;
  }

  public BusinessTransaction createTransaction(String transactionName, String clientHost) {
    if (transactionName == null) {
      throw new IllegalArgumentException("Transaction name cannot be null");
    }
    
    IGuid guid = new GuidGenerator().generate128bitRandomGuid();
    String time = formatTimeStamp(System.currentTimeMillis());
    
    BusinessTransaction bTransaction = new BusinessTransaction(guid, transactionName, time);
    bTransaction.setClientHost(clientHost);
    bTransaction.setClientType(CLIENT_TYPE);
    bTransaction.setXmlVersion(XML_VERSION);
    // Example: with component version v the client information reads "SMPClientSDK v Android".
    String clientInfo = String.format(CLIENT_INFORMATION, ComponentVersion.getVersion());
    bTransaction.setClientInformation(clientInfo);
    
    return bTransaction;
  }
  
  public String generateBTX(BusinessTransaction bTransaction) throws BTXSerializationException {
    if (bTransaction == null) {
      throw new IllegalArgumentException("Transaction cannot be null");
    }
    
    // Steps without messages are removed from the model itself, not from a copy, so the removal is
    // permanent for this transaction.
    Iterator<TransactionStep> stepIt = bTransaction.getTransactionStepList().iterator();
    while (stepIt.hasNext()) {
      TransactionStep step = stepIt.next();
      if (step.getMessageList().size() == 0) {
        Log.w(LOG_TAG, "Step '" + step.getName() + "' has been removed since it contains no messages.");
        stepIt.remove();
      }
    }
    
    // Any exception from the serializer is wrapped in BTXSerializationException, naming the
    // transaction.
    Serializer serializer = new Persister(new Format(XML_DECLARATION));
    Writer writer = new StringWriter();
    String btx;
    try {
      serializer.write(bTransaction, writer);
      //generate BTX
      btx = writer.toString();
    } catch (Exception e) {
      throw new BTXSerializationException("Serialization failed for business transaction: " + bTransaction.getName(), e);
    }

    return btx;
  }
  
  public void addClientTraceToTransaction(BusinessTransaction bTransaction,
                                          String fileName,
                                          String format,
                                          String contentType,
                                          String traceValue) {
    if (bTransaction == null) {
      throw new IllegalArgumentException("Transaction cannot be null");
    }
    
    ClientTraceType clientTrace = new ClientTraceType();
    clientTrace.setFileName(fileName);
    clientTrace.setFormat(format);
    clientTrace.setContentType(contentType);
    clientTrace.setValue(traceValue);

    bTransaction.getClientTraceList().add(clientTrace);
  }

  public TransactionStep createStep(BusinessTransaction bTransaction) {
    if (bTransaction == null) {
      throw new IllegalArgumentException("Transaction cannot be null");
    }

    TransactionStep tStep;
    
    // Locking on the class object makes step creation exclusive across all transactions, so
    // reading the size and adding the step happen together. Example: a transaction with id T and
    // two steps gets index 3, id "T-3" and name "Step-3".
    synchronized (TransactionStep.class) {
      int stepIndex = bTransaction.getTransactionStepList().size() + 1;
      String id = bTransaction.getId() + "-" + String.valueOf(stepIndex);
      String name = STEP_NAME_PREFIX + String.valueOf(stepIndex);
      String time = formatTimeStamp(System.currentTimeMillis());
      // Example: TrcLvl_MEDIUM (0x0A89) gives "0a89", statistics only gives "0000", and
      // TrcLvl_NONE gives an empty string.
      String traceflags = getTraceFlagAsHexBinaryString(this.traceFlags);
      tStep = new TransactionStep(id, name, time, traceflags, bTransaction.getGuid());
      tStep.setReqType(REQUEST_TYPE);
      tStep.setIndex(stepIndex);
      bTransaction.getTransactionStepList().add(tStep);
    }

    return tStep;
  }

  private static String getTraceFlagAsHexBinaryString(int traceflag) {
    // Any value other than TrcLvl_NONE is written as lower-case hex padded to at least four
    // digits.
    return (traceflag == TraceFlags.TrcLvl_NONE) ? "" : String.format("%04x", traceflag);
  }

  public Message addMessage(TransactionStep tStep) {
    if (tStep == null) {
      throw new IllegalArgumentException("Step cannot be null");
    }

    Message message;
    
    // Messages follow the same pattern as steps: the index is the list size plus one, taken under
    // a class-wide lock.
    synchronized (Message.class) {
      //create unique ID for this message
      int messageIndex = tStep.getMessageList().size()+1;
      IGuid rootContextId = tStep.getRootContextID();
      // Each message gets its own random transaction ID, used both in its passport and as its DSR
      // GUID.
      IGuid transactionID = new GuidGenerator().generate128bitRandomGuid();
      SAPPassport passport = new SAPPassport(rootContextId, transactionID, traceFlags);
      // The correlation id joins the root context id in hex, the step index and the message index.
      // For example, root R, step 2 and the third message give "R-2-3".
      String correlationID = String.format("%1$s-%2$d-%3$d", rootContextId.toHexBinary(),
                                           tStep.getIndex(), messageIndex);
      
      message = new Message(BigInteger.valueOf(messageIndex), passport, transactionID, correlationID);
      message.setDsrGuid(transactionID.toHexBinary());
      message.setName(MESSAGE_NAME_PREFIX + messageIndex);
      // New messages start with zero counts, zero duration and a default request line until the
      // request fills them in.
      message.setSent(BigInteger.valueOf(0));
      message.setRcvd(BigInteger.valueOf(0));
      message.setDuration(BigInteger.valueOf(0));
      message.setRequestLine(DEFAULT_REQUESTLINE);
      message.setxTimestamp(formatTimeStamp(System.currentTimeMillis()));
      tStep.getMessageList().add(message);
    }

    return message;
  }

  public void addClientTraceToMessage(Message message,
                                      String fileName,
                                      String format,
                                      String contentType,
                                      String traceValue) {
    if (message == null) {
      throw new IllegalArgumentException("Message cannot be null");
    }
    
    ClientTraceType clientTrace = new ClientTraceType();
    clientTrace.setFileName(fileName);
    clientTrace.setFormat(format);
    clientTrace.setContentType(contentType);
    clientTrace.setValue(traceValue);
    
    message.getClientTraceList().add(clientTrace);
  }

  public String formatTimeStamp(long timeStamp) {
    // The shared formatter is locked so concurrent callers do not corrupt its internal state.
    synchronized (dateFormatter) {
      return dateFormatter.format(new Date(timeStamp));
    }
  }

  public String flattenHeaders(Map<String, String> fields) {
    // A null map gives null; an empty map gives an empty string.
    if (fields == null) {
      return null;
    }

    final StringBuilder retBuilder = new StringBuilder();
    for (String key : fields.keySet()) {
      retBuilder.append(key).append(": ").append(fields.get(key)).append("\r\n");
    }

    return retBuilder.toString();
  }
}
