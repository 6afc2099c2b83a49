/*
 * Holds one process-wide settings object, created in a static initializer and reached through
 * getInstance; its only setting is the SOAP-action quoting flag, which defaults to true.
 */
package quararix.olap;

public class OlapConfiguration {
    private static OlapConfiguration instance;

    protected OlapConfiguration() {
    }

    static {
        instance = new OlapConfiguration();
    }

    public static OlapConfiguration getInstance() {
        return instance;
    }

    private boolean quoteSoapAction = true;

    public boolean isQuoteSoapAction() {
        return quoteSoapAction;
    }

    public void setQuoteSoapAction(boolean quoteSoapAction) {
        this.quoteSoapAction = quoteSoapAction;
    }

}
