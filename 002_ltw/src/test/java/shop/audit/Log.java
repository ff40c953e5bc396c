package shop.audit;

//excluded from the trace
public class Log {
    public static void write(String item) {
    }
}
