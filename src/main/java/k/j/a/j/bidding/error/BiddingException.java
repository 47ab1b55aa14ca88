/*
 * Unchecked exception whose message reads, for example, "load ad error: -1, params is error. ".
 */
package k.j.a.j.bidding.error;

public class BiddingException extends RuntimeException {
    public BiddingException(int code, String msg) {
        super("load ad error: " + code + ", " + msg + ". ");
    }
}
