package diagnostics;

/**
 * The parts of a diagnostics report e-mail: recipient, subject, body and the log file to attach.
 */
public class DiagnosticsEmail {
    public String recipient;
    public String subject;
    public String body;
    public String logFileName;

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }
}
