/*
 * Stand-in for the operator's premium SMS billing, which can't be had here. It sends nothing:
 * every order answers unpaid (sent false) unless a test sets paid.
 */
package unnamed;

public class SmsSender {

    /** What every order answers; false, and only a test sets it */
    static boolean paid = false;

    /** Whether the last order went through */
    public boolean sent;

    public void sendSms(String number, String text) {
        sent = paid;
    }

    public void sendSms(String channel, int type, int product, int count, int flags, int order, int price,
            String model) {
        sent = paid;
    }
}
