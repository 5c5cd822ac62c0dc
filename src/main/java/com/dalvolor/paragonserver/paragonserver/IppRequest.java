/*
 * Builds an IPP request message in memory: an 8-byte header, an operation-attributes group, a
 * job-attributes group, the end tag, and for a real job the document bytes after it. A caller
 * constructs it with the job name, sets the public fields if needed, calls one create method, then
 * reads the result with getBytes. Both create methods append to the same stream and nothing resets
 * it, so a second create call adds a second message after the first. createIppEmptyRequest always
 * sends one copy, one-sided, with no document. createIppRequest picks sides and color from
 * isDuplex and black_white and then appends dataOfPrintJob.
 */
package com.dalvolor.paragonserver.paragonserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IppRequest {
  /**
   * Header fields in the order they are written: two version bytes (1.1), a two-byte operation
   * code (0x0002, Print-Job in IPP) and a four-byte request id, which is the same value 1 for
   * every message.
   */
  private static final byte[] IPP_VERSION    = new byte[]{1, 1};
  private static final byte[] OPERATION_ID   = new byte[]{0, 2};
  private static final byte[] REQUEST_ID     = new byte[]{0, 0, 0, 1};
  /**
   * Group delimiter tags; after END_ATTRIBUTES no more attributes are read, and any bytes that
   * follow are the document.
   */
  private static final byte OPERATION_ATTRIBUTES           = 0x01;
  private static final byte JOB_ATTRIBUTES           = 0x02;
  private static final byte END_ATTRIBUTES = 0x03;
  /**
   * Value-type tags, each written as the first byte of one attribute.
   */
  private static final byte ATTRIBUTES_CHARSET_TAG    = 0x47;
  private static final byte NATURAL_LANGUAGE_TAG    = 0x48;
  private static final byte JOB_NAME_TAG    = 0x42;
  private static final byte BOOLEAN_TAG    = 0x22;
  private static final byte COPIES_TAG    = 0x21;
  private static final byte KEYWORD_TAG    = 0x44;

  private static final String SIDES_STRING = "sides";
  private static final String SIMPLE_STRING = "one-sided";
  private static final String DUPLEX_STRING = "two-sided-long-edge";
  private static final String COPIES_STRING = "copies";
  private static final String PRINT_COLOR_MODE_STRING = "print-color-mode";
  private static final String COLOR_STRING = "color";
  private static final String MONOCHROME_STRING = "monochrome";
  private static final String OUTPUT_MODE_STRING = "output-mode";
  private ByteArrayOutputStream outputStreamBytes;
  /**
   * Replaced by the constructor argument and sent as the job-name value.
   */
  private String funcType = "print";

  /**
   * Must be set before createIppRequest, because ByteArrayOutputStream.write(byte[]) throws
   * NullPointerException on null.
   */
  public byte[] dataOfPrintJob;
  /**
   * Boxed flags: if either is set to null, unboxing it in createJobAttributes throws
   * NullPointerException.
   */
  public Boolean isDuplex = false;
  public Boolean black_white = false;

  IppRequest(String type) throws IOException {
    funcType = type;
    outputStreamBytes  = new ByteArrayOutputStream();
  }

  void createIppEmptyRequest() throws IOException {
    createIppAttributes();
    createOperationAttributes();
    createJobAttributesForEmptyRequest();
    outputStreamBytes.write(END_ATTRIBUTES);
    outputStreamBytes.flush();
  }
  
  /**
   * Order matters: every attribute group must come before END_ATTRIBUTES, and the document bytes
   * must follow it.
   */
  void createIppRequest() throws IOException {
    createIppAttributes();
    createOperationAttributes();
    createJobAttributes();
    outputStreamBytes.write(END_ATTRIBUTES);
    setPrintData(dataOfPrintJob);
    outputStreamBytes.flush();
  }

  /**
   * Returns a copy of all bytes written so far; before any create call it is empty.
   */
  byte[] getBytes(){
    return outputStreamBytes.toByteArray();
  }

  private void setPrintData(byte[] printData) throws IOException {
    outputStreamBytes.write(printData);
  }
  
  private void createIppAttributes() throws IOException {
    outputStreamBytes.write(IPP_VERSION);
    outputStreamBytes.write(OPERATION_ID);
    outputStreamBytes.write(REQUEST_ID);
  }
  
  /**
   * Charset and natural-language are written first, as IPP requires them to lead the operation
   * group; job-name and ipp-attribute-fidelity follow.
   */
  private void createOperationAttributes() throws IOException {
    //delimiter tag
    outputStreamBytes.write(OPERATION_ATTRIBUTES); // 0x01

    writeAttributeToBytes(ATTRIBUTES_CHARSET_TAG, "attributes-charset", "us-ascii");
    writeAttributeToBytes(NATURAL_LANGUAGE_TAG, "attributes-natural-language", "en-us");
    writeAttributeToBytes(JOB_NAME_TAG, "job-name", funcType);
    // A boolean value is one byte, and 1 means true.
    writeAttributeToBytes(BOOLEAN_TAG, "ipp-attribute-fidelity", new byte[]{1});

  }

    private void createJobAttributesForEmptyRequest() throws IOException {
        //delimiter tag
        outputStreamBytes.write(JOB_ATTRIBUTES); // 0x02

        // The integer value is four big-endian bytes, so 0,0,0,1 means one copy.
        writeAttributeToBytes(COPIES_TAG, COPIES_STRING, new byte[]{0,0,0,1});
        writeAttributeToBytes(KEYWORD_TAG, SIDES_STRING, SIMPLE_STRING);
        
    }
  private void createJobAttributes() throws IOException {
    //delimiter tag
    outputStreamBytes.write(JOB_ATTRIBUTES); // 0x02

    writeAttributeToBytes(COPIES_TAG, COPIES_STRING, new byte[]{0,0,0,1});
    
    // sides is one-sided unless isDuplex is true, in which case pages are flipped on the long
    // edge.
    if(isDuplex) {
        writeAttributeToBytes(KEYWORD_TAG, SIDES_STRING, DUPLEX_STRING);
    }
    else {
        writeAttributeToBytes(KEYWORD_TAG, SIDES_STRING, SIMPLE_STRING);
    }
    // print-color-mode and output-mode always get the same keyword.
    if(black_white){
        writeAttributeToBytes(KEYWORD_TAG, PRINT_COLOR_MODE_STRING, MONOCHROME_STRING);
        writeAttributeToBytes(KEYWORD_TAG, OUTPUT_MODE_STRING, MONOCHROME_STRING);
    }
    else{
        writeAttributeToBytes(KEYWORD_TAG, PRINT_COLOR_MODE_STRING, COLOR_STRING);
        writeAttributeToBytes(KEYWORD_TAG, OUTPUT_MODE_STRING, COLOR_STRING);
    }
    
  }

  /**
   * String values are turned into UTF-8 bytes before they are written.
   */
  private void writeAttributeToBytes(byte tag, String attributeName, String attributeValue) throws IOException {
    writeAttributeToBytes(tag, attributeName, attributeValue.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each attribute is written as: the tag, a two-byte big-endian name length, the name, a two-byte
   * value length, and then the value. For example, for copies the name length 6 gives 0x00 0x06,
   * and the 4-byte value gives 0x00 0x04. write(int) keeps only the low 8 bits, so /256 and %256
   * split lengths up to 65535 into the high and low bytes.
   */
  private void writeAttributeToBytes(byte tag, String attributeName, byte[] attributeValue) throws IOException {
    outputStreamBytes.write(tag);
    outputStreamBytes.write(attributeName.length()/256); //HIGH
    outputStreamBytes.write(attributeName.length()%256); //LOW
    outputStreamBytes.write(attributeName.getBytes(StandardCharsets.UTF_8));
    outputStreamBytes.write(attributeValue.length/256); //HIGH
    outputStreamBytes.write(attributeValue.length%256); //LOW
    outputStreamBytes.write(attributeValue);
  }
}
