/*
 * A loaded ad as handed to the app; status stays 0 unless setStatus changes it.
 */
package k.j.a.l;

/**
 * One loaded ad. Status 2 marks a bidding result cached after the comparison.
 */
public class AdResult {
    public String id;
    public String group;
    public int cpm;
    public int sdk;
    public int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
