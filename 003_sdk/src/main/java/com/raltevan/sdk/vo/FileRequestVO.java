/*
 * Carries up to four files as raw byte arrays, each paired with its own file name, plus a terminal
 * id, all through plain accessors. Nothing here checks that a file has a name or that a name has a
 * file.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRequestVO extends BaseVO {
	
    private static final long serialVersionUID = 5526359772840544117L;
    /**
     * Jackson writes byte[] values to JSON as Base64 strings and reads them back from that form.
     */
    private byte[] prodFile;
    private byte[] suggestedFile;
    private byte[] tempFile;
    private byte[] terminalFile;
    private String prodFileName;
    private String suggestedFileName;
    private String tempFileName;
    private String terminalFileName;
    /**
     * terminalId is a free string, and no format check is applied to it here.
     */
    private String terminalId;
    
    
    
    /**
     * Getters and setters pass the array reference itself, so changing an array after setProdFile
     * or getProdFile also changes what this object holds.
     */
    public byte[] getProdFile() {
        return prodFile;
    }
    public void setProdFile(byte[] prodFile) {
        this.prodFile = prodFile;
    }
    public byte[] getSuggestedFile() {
        return suggestedFile;
    }
    public void setSuggestedFile(byte[] suggestedFile) {
        this.suggestedFile = suggestedFile;
    }
    public byte[] getTempFile() {
        return tempFile;
    }
    public void setTempFile(byte[] tempFile) {
        this.tempFile = tempFile;
    }
    public byte[] getTerminalFile() {
        return terminalFile;
    }
    public void setTerminalFile(byte[] terminalFile) {
        this.terminalFile = terminalFile;
    }
    public String getProdFileName() {
        return prodFileName;
    }
    public void setProdFileName(String prodFileName) {
        this.prodFileName = prodFileName;
    }
    public String getSuggestedFileName() {
        return suggestedFileName;
    }
    public void setSuggestedFileName(String suggestedFileName) {
        this.suggestedFileName = suggestedFileName;
    }
    public String getTempFileName() {
        return tempFileName;
    }
    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }
    public String getTerminalFileName() {
        return terminalFileName;
    }
    public void setTerminalFileName(String terminalFileName) {
        this.terminalFileName = terminalFileName;
    }
    public String getTerminalId() {
        return terminalId;
    }
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

}
