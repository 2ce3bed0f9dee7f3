/*
 * Pairs a LogsEnum entry with a text value, both fixed at construction.
 */
package com.raltevan.sdk.miura.logging;

public class Log {
    private final LogsEnum message;
    private final String value;

    
    public Log(LogsEnum message,String value) {
        this.message = message;
        this.value = value;
    }

    public LogsEnum getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    @Override
	public String toString() {
		// Example: log_request with the value "abc" prints Log [Request:  abc], with two spaces,
		// because the entry's text already ends in one.
		return new StringBuilder("Log [").append(message).append(" ").append(value).append("]").toString();
	}
    
    
    
    
}
